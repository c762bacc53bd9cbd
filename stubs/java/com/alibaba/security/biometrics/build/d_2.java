/* Plain stand-in for the face-verification SDK, which no registry serves: a processor of
 * the chain; d(ctx) handles a request when a(ctx) takes it, else hands it to the next one, b(). */
package com.alibaba.security.biometrics.build;

import android.content.Context;

import com.alibaba.security.biometrics.AuthContext;

public abstract class d_2 {
    protected AuthContext c;
    private d_2 next;

    /** Sets the next processor of the chain; returns this one. */
    public d_2 a(d_2 next) {
        this.next = next;
        return this;
    }

    public d_2 b() {
        return next;
    }

    /** The context of the request being handled. */
    public Context c() {
        return c.getContext();
    }

    /** Whether this processor takes the request; the base one takes none. */
    protected boolean a(AuthContext authContext) {
        return false;
    }

    /** Handles the request; true when handled. */
    protected abstract boolean b(AuthContext authContext);

    protected void c(AuthContext authContext) {
        c = authContext;
    }

    public boolean d(AuthContext authContext) {
        boolean ret = false;
        if (a(authContext)) {
            c(authContext);
            authContext.setAuthState(AuthContext.AuthState.PROCESSING);
            ret = b(authContext);
        }
        if (!ret && b() != null) {
            ret = b().d(authContext);
        }
        return ret;
    }
}

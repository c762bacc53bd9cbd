/* Plain stand-in for the face-verification SDK, which no registry serves: the state of the
 * running check that its screen reads and writes. */
package com.alibaba.security.biometrics.build;

import android.os.Bundle;

import java.io.Serializable;

public class r implements j_2 {
    private static final r a = new r();
    int width, height, state, retries;
    private final Bundle stats = new Bundle();
    private final Result result = new Result(), actionResult = new Result();

    public static r a() {
        return a;
    }

    public void e(int width) {
        this.width = width;
    }

    public void f(int height) {
        this.height = height;
    }

    /** The app's own statistics, sent back with the result. */
    public Bundle c() {
        return stats;
    }

    /** Retries of the check. */
    public int v() {
        return retries;
    }

    public Result k() {
        return result;
    }

    public Result l() {
        return actionResult;
    }

    /** Receives the check's state. */
    public j_2 o() {
        return this;
    }

    @Override
    public void a(int state) {
        this.state = state;
    }

    /** A check's result: end time, return code, retries. */
    public static class Result implements Serializable {
        long et;
        int r, rt;

        public void setEt(long et) {
            this.et = et;
        }

        public void setR(int r) {
            this.r = r;
        }

        public void setRt(int rt) {
            this.rt = rt;
        }
    }
}

package cn.renvodor.v6app.imagepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.g_2;
import com.bumptech.glide.r.f_2;

public class GlideImageLoader implements d.e.a.l.a_2 {
    @Override
    public void a(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // a and b both pass resizeX and resizeY as the size pair and request HIGH priority. They
        // differ only in how the request starts.
        com.bumptech.glide.b_2.t(context)
                .n()
                .y0(uri)
                .a(new f_2()
                        .V(resizeX, resizeY)
                        .X(g_2.HIGH)
                        .h())
                .w0(imageView);
    }

    @Override
    public void b(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        com.bumptech.glide.b_2.t(context)
                .t(uri)
                .a(new f_2()
                        .V(resizeX, resizeY)
                        .X(g_2.HIGH)
                        .h())
                .w0(imageView);
    }

    /**
     * Square request with a placeholder: resize is used for both width and height.
     */
    @Override
    public void c(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        com.bumptech.glide.b_2.t(context)
                .h()
                .y0(uri)
                .a(new f_2()
                        .V(resize, resize)
                        .W(placeholder)
                        .c())
                .w0(imageView);
    }

    /**
     * Same request as c. The single resizeX value is used for both dimensions, so 300 gives 300 by
     * 300.
     */
    @Override
    public void d(Context context, int resizeX, Drawable placeholder, ImageView imageView, Uri uri) {
        com.bumptech.glide.b_2.t(context)
                .h()
                .y0(uri)
                .a(new f_2()
                        .V(resizeX, resizeX)
                        .W(placeholder)
                        .c())
                .w0(imageView);
    }
}

/*
 * Lets the Matisse picker load media through Glide. Full-size loads scale into the requested box
 * with fitCenter at high priority. Thumbnail loads decode a still bitmap, force a square size,
 * show the placeholder while loading and fill the cell with centerCrop.
 */
package cn.renvodor.v6app.imagepicker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.RequestOptions;
import com.zhihu.matisse.engine.ImageEngine;

public class GlideImageLoader implements ImageEngine {
    @Override
    public void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // loadGifImage and loadImage both pass resizeX and resizeY as the size pair and request HIGH priority. They
        // differ only in how the request starts.
        Glide.with(context)
                .asGif()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resizeX, resizeY)
                        .priority(Priority.HIGH)
                        .fitCenter())
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri) {
        // fitCenter keeps the aspect ratio inside the box: a 4000 by 3000 image with an override
        // of 1000 by 1000 is scaled by 0.25 to 1000 by 750.
        Glide.with(context)
                .load(uri)
                .apply(new RequestOptions()
                        .override(resizeX, resizeY)
                        .priority(Priority.HIGH)
                        .fitCenter())
                .into(imageView);
    }

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // centerCrop scales until both sides cover the square and trims the rest. A 400 by 300
        // image at resize 200 becomes 267 by 200, then is cropped to 200 by 200.
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resize, resize)
                        .placeholder(placeholder)
                        .centerCrop())
                .into(imageView);
    }

    /**
     * Same request as loadThumbnail. The single resizeX value is used for both dimensions, so 300 gives 300 by
     * 300.
     */
    @Override
    public void loadGifThumbnail(Context context, int resizeX, Drawable placeholder, ImageView imageView, Uri uri) {
        // Because of asBitmap, an animated GIF shows here as a still frame rather than animating.
        Glide.with(context)
                .asBitmap()
                .load(uri)
                .apply(new RequestOptions()
                        .override(resizeX, resizeX)
                        .placeholder(placeholder)
                        .centerCrop())
                .into(imageView);
    }
}

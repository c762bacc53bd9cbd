/*
 * Stand-in for the Matisse picker library (com.zhihu.matisse), which no registry serves: the
 * builder of one pick; forResult hands it to the picker screen (it holds the engine, which cannot
 * be parcelled) and starts the screen.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.zhihu.matisse.engine.ImageEngine;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.ui.MatisseActivity;

import java.util.Set;

public final class SelectionCreator {
    /** The pick that the picker screen shows. */
    public static SelectionCreator current;

    private final Activity activity;
    public final Set<MimeType> mimeTypes;
    public boolean countable;
    public boolean capture;
    public CaptureStrategy captureStrategy;
    public int maxSelectable = 1;
    public int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    public float thumbnailScale = 0.5f;
    public ImageEngine imageEngine;

    SelectionCreator(Activity activity, Set<MimeType> mimeTypes) {
        this.activity = activity;
        this.mimeTypes = mimeTypes;
    }

    public SelectionCreator countable(boolean countable) {
        this.countable = countable;
        return this;
    }

    public SelectionCreator capture(boolean capture) {
        this.capture = capture;
        return this;
    }

    public SelectionCreator captureStrategy(CaptureStrategy captureStrategy) {
        this.captureStrategy = captureStrategy;
        return this;
    }

    public SelectionCreator maxSelectable(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    public SelectionCreator restrictOrientation(int orientation) {
        this.orientation = orientation;
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        this.thumbnailScale = scale;
        return this;
    }

    public SelectionCreator imageEngine(ImageEngine imageEngine) {
        this.imageEngine = imageEngine;
        return this;
    }

    public void forResult(int requestCode) {
        current = this;
        activity.startActivityForResult(new Intent(activity, MatisseActivity.class), requestCode);
    }
}

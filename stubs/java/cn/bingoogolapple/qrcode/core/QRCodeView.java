// Stand-in for BGAQRCode's QRCodeView, which no registry serves: shows the back camera's preview,
// hands each preview frame to decode() off the main thread while spotting, answers the delegate
// on the main thread and draws the scan frame.
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class QRCodeView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    public interface Delegate {
        void onScanQRCodeSuccess(String result);

        /**
         * This stub never calls onCameraAmbientBrightnessChanged, while BGAQRCode's own QRCodeView
         * calls it from the preview frames to report dark or bright surroundings.
         */
        void onCameraAmbientBrightnessChanged(boolean isDark);

        void onScanQRCodeOpenCameraError();
    }

    private final Paint paint = new Paint();
    private Delegate delegate;
    private Camera camera;
    private Camera.Size size;
    private boolean surfaceReady, spotting, decoding, showRect;

    public QRCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        setWillNotDraw(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setColor(Color.GREEN);
    }

    /** The text of the QR code in an NV21 frame, or null. */
    protected abstract String decode(byte[] data, int width, int height);

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void startCamera() {
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open(); // null when there is no back camera
            Camera.Parameters p = camera.getParameters();
            if (p.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                camera.setParameters(p);
            }
            size = p.getPreviewSize();
            camera.setPreviewCallback(this);
            if (surfaceReady) {
                surfaceCreated(getHolder());
            }
        } catch (RuntimeException e) {
            stopCamera();
            delegate.onScanQRCodeOpenCameraError();
        }
    }

    public void stopCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startSpotAndShowRect() {
        spotting = showRect = true;
        invalidate();
    }

    public void onDestroy() {
        stopCamera();
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera c) {
        if (!spotting || decoding) {
            return;
        }
        decoding = true;
        int w = size.width, h = size.height;
        new Thread(() -> {
            String text = decode(data, w, h);
            post(() -> {
                decoding = false;
                if (text != null && spotting) {
                    spotting = false;
                    delegate.onScanQRCodeSuccess(text);
                }
            });
        }).start();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                stopCamera();
                delegate.onScanQRCodeOpenCameraError();
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (showRect) {
            int side = Math.min(getWidth(), getHeight()) * 2 / 3;
            int left = (getWidth() - side) / 2, top = (getHeight() - side) / 2;
            canvas.drawRect(left, top, left + side, top + side, paint);
        }
    }
}

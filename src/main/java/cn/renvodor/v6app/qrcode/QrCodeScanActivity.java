/*
 * Full-screen QR scanner that finishes with a result as soon as one code is read or the camera
 * fails to open. The ZXing view is set up in onCreate, scans between onStart and onStop, and is
 * released in onDestroy. Both outcomes return with result code 10030 and differ only in the
 * extra's key.
 */
package cn.renvodor.v6app.qrcode;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cn.bingoogolapple.qrcode.core.QRCodeView;
import cn.bingoogolapple.qrcode.zxing.ZXingView;
import cn.com.jxjtjt.jtApp.R;

/**
 * 二维码识别页面
 * <p>
 * 成功: resultCode=10030, extras: content
 * 失败: resultCode=10030, extras: cameraError string 描述信息
 */
public class QrCodeScanActivity extends AppCompatActivity implements QRCodeView.Delegate {
    private ZXingView zxingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);

        zxingView = findViewById(R.id.zxingview);
        zxingView.setDelegate(this);
    }

    @Override
    protected void onDestroy() {
        zxingView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The camera runs only while the activity is visible; onStop releases it, and onStart
        // restarts scanning when the user returns.
        zxingView.startCamera();
        zxingView.startSpotAndShowRect();
    }

    @Override
    protected void onStop() {
        zxingView.stopCamera();
        super.onStop();
    }

    @Override
    public void onScanQRCodeSuccess(String result) {
        Log.d("QrCodeScanActivity", "qr code content:" + result);
        vibrate();
        // Finishing here means scanning stops after the first decoded code.
        finishWithResult("content", result);
    }

    @Override
    public void onCameraAmbientBrightnessChanged(boolean isDark) {
    }

    @Override
    public void onScanQRCodeOpenCameraError() {
        Log.e("QrCodeScanActivity", "打开相机出错");
        finishWithResult("cameraError", "打开相机出错");
    }

    private void finishWithResult(String keyOfExtraData, String value) {
        Intent data = new Intent(this, QrCodeScanActivity.class);
        data.putExtra(keyOfExtraData, value);
        setResult(10030, data);
        finish();
    }

    private void vibrate() {
        Vibrator vibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
        // Vibrates for 200 milliseconds as feedback for a successful read.
        vibrator.vibrate(200);
    }
}

/*
 * Shows a centred status line, decodes a QR code from the picture of CameraStandIn.takePicture()
 * and finishes with its text. RxJava runs decode() on Schedulers.io() and hands the outcome to the
 * main thread. There, either the result is set and the activity finishes, or the status text
 * changes and the screen stays open. scanDisposable ties the work to the activity, and onDestroy
 * disposes it so no outcome is delivered afterwards.
 */
package com.jalrorix.commonlib.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.jalrorix.commonlib.camera.CameraStandIn;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * QR scanner: the QR code in the camera's picture is decoded and returned as the "result" extra
 * (RESULT_OK). Extra "orientation": the screen orientation to scan in.
 */
public class ScannerActivity extends AppCompatActivity {
    private TextView statusText;
    private Disposable scanDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the orientation stays unspecified and the system chooses.
        setRequestedOrientation(getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
        statusText = new TextView(this);
        statusText.setGravity(Gravity.CENTER);
        statusText.setText("正在扫描二维码…");
        setContentView(statusText);
        // Each creation of the activity scans once.
        scan();
    }

    private void scan() {
        scanDisposable = Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                return decode();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String text) {
                        Intent data = new Intent();
                        data.putExtra("result", text);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Any failure in decode lands here, whether no code is found or an
                        // exception comes while taking the picture. No result is set, so the
                        // caller gets RESULT_CANCELED when the user leaves.
                        statusText.setText("未识别到二维码");
                    }
                });
    }

    /**
     * The text of the QR code in the camera's picture.
     */
    private static String decode() throws Exception {
        Bitmap bitmap = CameraStandIn.takePicture();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel: a 640x480 picture needs 307200 entries.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The bitmap is recycled once its pixels are copied; the luminance source reads only the
        // array.
        bitmap.recycle();
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        // Every three corner-like marks are tried: a patch of the code that looks like one would
        // otherwise hide the code from the reader
        return new QRCodeMultiReader().decodeMultiple(image)[0].getText();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scanDisposable.dispose();
    }
}

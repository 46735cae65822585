package com.jalrorix.commonlib.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * Base screen: toasts, a progress dialog, message dialogs; a subclass with @Subscribe methods is
 * registered on the default EventBus from onCreate to onDestroy.
 */
public class AbsFunctionActivity extends AppCompatActivity {
    private static final int REQUEST_SCANNER = 0x5C4;
    private DialogUtil.LoadingDialog progressDialog;
    private ScannerCallback scannerCallback;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (hasSubscribeMethod()) {
            EventBus.getDefault().register(this);
        }
    }

    private boolean hasSubscribeMethod() {
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                return true;
            }
        }
        return false;
    }

    public void toast(String msg) {
        Utils.toast(this, msg);
    }

    public void showProgress(String msg) {
        hideProgress();
        progressDialog = DialogUtil.showLoadingDialog(this, msg, false, null);
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /**
     * A progress dialog the user may cancel (back key or a tap outside), which runs listener.
     */
    public void showCancelableProgress(String msg, DialogInterface.OnCancelListener listener) {
        hideProgress();
        progressDialog = DialogUtil.showLoadingDialog(this, msg, true, listener);
    }

    /**
     * The progress dialog open now, or null.
     */
    public DialogUtil.LoadingDialog getLoadingDialog() {
        return progressDialog;
    }

    public void updateProgress(String msg) {
        if (progressDialog != null) {
            progressDialog.setMessage(msg);
        }
    }

    public interface ScannerCallback {
        /**
         * result: the text of the QR code scanned; data: more of the scan, none from this scanner.
         */
        void onScannerResult(String result, String data);
    }

    /**
     * Opens the QR scanner; the text it reads goes to the callback (nothing when the scan is
     * given up).
     */
    public void onStartScanner(ScannerCallback callback) {
        scannerCallback = callback;
        startActivityForResult(new Intent(this, ScannerActivity.class), REQUEST_SCANNER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SCANNER && scannerCallback != null) {
            ScannerCallback callback = scannerCallback;
            scannerCallback = null;
            if (resultCode == RESULT_OK && data != null) {
                callback.onScannerResult(data.getStringExtra("result"), null);
            }
        }
    }

    /**
     * DialogUtil.showImageDialog without an image.
     */
    public void showImageDialog(Activity activity, String title, String msg, String tip, DialogUtil.Action single,
                                DialogUtil.Action left, DialogUtil.Action right, View.OnClickListener closeListener) {
        DialogUtil.showImageDialog(activity, null, title, msg, tip, single, left, right, closeListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}

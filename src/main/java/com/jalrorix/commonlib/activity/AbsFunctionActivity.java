package com.jalrorix.commonlib.activity;

import android.app.Activity;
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
    private DialogUtil.LoadingDialog progressDialog;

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

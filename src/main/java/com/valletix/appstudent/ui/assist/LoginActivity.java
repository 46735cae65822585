/*
 * Signs an assistant in. It restores the last account name, keeps the login button or password
 * field above the soft keyboard, and on login posts the account, password, device id, a timestamp
 * and a signature to the server. If ControlClient reports being online, a confirmation dialog
 * comes first, and cancelling it closes the screen. A successful reply stores the session and user
 * id, syncs cookies, and either opens AssistMainActivity or, for a demo profile, just closes; an
 * error reply shows the server's description.
 */
package com.valletix.appstudent.ui.assist;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valletix.appstudent.R;
import com.valletix.appstudent.device.ControlClient;
import com.valletix.appstudent.holder.DemoClassIdHolder;
import com.valletix.appstudent.model.AssistantInfo;
import com.valletix.appstudent.util.ApiUrls;
import com.valletix.appstudent.util.AppSetup;
import com.valletix.appstudent.util.DeviceInfoHelper;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.MD5Util;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.PreferenceUtil;
import com.jalrorix.util.Utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class LoginActivity extends AppCompatActivity {

    private EditText passwordInput;
    private EditText accountInput;
    /**
     * Current vertical scroll of the root view while the keyboard is open. It is recomputed on
     * every global layout and reset to 0 when the keyboard closes.
     */
    private int scrollOffset;
    private Disposable loginDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist_login);
        AppSetup.init(this);
        initViews();
    }

    private void initViews() {
        ViewGroup rootView = (ViewGroup) findViewById(R.id.root_view);
        Button button = (Button) findViewById(R.id.btn_login);
        accountInput = (EditText) findViewById(R.id.et_user);
        passwordInput = (EditText) findViewById(R.id.et_pwd);
        // Pre-fills the account saved after the last successful login. An empty value leaves the
        // field blank.
        String account = PreferenceUtil.getSharePref(this, "username", "");
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
        }

        // On a tablet the whole button is kept visible; on a phone only the password field is.
        if (Utils.isTablet(this)) {
            keepViewAboveKeyboard(rootView, button);
        } else {
            keepViewAboveKeyboard(rootView, passwordInput);
        }
    }

    private void keepViewAboveKeyboard(final View rootView, final View input) {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int keypadHeight = screenHeight - r.bottom;
                // A gap of more than 100 pixels below the visible frame counts as an open
                // keyboard. Anything smaller is treated as closed.
                if (keypadHeight > 100) {
                    // keyboard is opened
                    int[] location = new int[2];
                    input.getLocationInWindow(location);
                    int inputViewBottom = location[1] + input.getHeight();
                    // dy is how far the input's bottom lies below the visible area.
                    // getLocationInWindow already reflects the current scroll, so adding dy
                    // settles once it reaches 0, and a negative dy scrolls back. Example: a
                    // visible bottom of 1100 and an input bottom of 1250 give dy 150 and a scroll
                    // of 150; on the next layout the input bottom is 1100 and dy is 0.
                    int dy = inputViewBottom - r.bottom;
                    scrollOffset += dy;
                } else {
                    // keyboard is closed
                    scrollOffset = 0;
                }
                rootView.scrollTo(0, scrollOffset);
            }
        });
    }

    /**
     * Checks only that both fields are non-empty, showing a toast for the first empty one. Returns
     * true when login may proceed.
     */
    private boolean validateInput() {
        if (TextUtils.isEmpty(accountInput.getText())) {
            Utils.toast(this, "请输入您的手机号");
            return false;
        }
        if (TextUtils.isEmpty(passwordInput.getText())) {
            Utils.toast(this, "请输入您的密码");
            return false;
        }
        return true;
    }

    public void onLogin(View view) {
        // When ControlClient reports online, the user must confirm before login() runs.
        if (ControlClient.getInstance().isOnline()) {
            showConfirmDialog();
        } else {
            login();
        }
    }

    private void showConfirmDialog() {
        DialogUtil.Action actionCancel = new DialogUtil.Action();
        actionCancel.action = "取消";
        actionCancel.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling closes the whole login screen, not just the dialog.
                finish();
            }
        };

        DialogUtil.Action actionConfirm = new DialogUtil.Action();
        actionConfirm.action = "确认";
        actionConfirm.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        };

        DialogUtil.showImageDialog(this,
                null,
                "登录提醒",
                "当前WIFI下已有助教登录,确认要登录踢掉其他已登录助教吗?",
                null,
                null,
                actionCancel,
                actionConfirm,
                null);
    }

    private void login() {
        if (!validateInput()) {
            return;
        }
        String url = ApiUrls.getBaseUrl() + "login";
        HashMap<String, String> params = new HashMap<>();
        params.put("type", "助教");
        params.put("username", accountInput.getText().toString());
        params.put("password", passwordInput.getText().toString());
        String devId = DeviceInfoHelper.getInstance().deviceId;
        params.put("dev_id", devId);
        // Seconds since the epoch.
        long time = System.currentTimeMillis() / 1000;
        params.put("time", String.valueOf(time));
        // The signature is the MD5 of the device id followed by the timestamp plus one, joined as
        // text. For an id of "abc" and a time of 1000, the hashed string is "abc1001".
        String sign = devId + (time + 1);
        sign = MD5Util.md5(sign);
        params.put("sign", sign);
        // The loading dialog is dismissed in both the success and the error consumer.
        final DialogUtil.LoadingDialog loadingDialog = DialogUtil.showLoadingDialog(this, "登录中…", false, null);
        loginDisposable = ApiHandler.getBaseApi()
                .commonFieldPost(url, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        loadingDialog.dismissAllowingStateLoss();
                        String retcode = jsonObject.get("retcode").getAsString();
                        if (TextUtils.equals(retcode, "SUCC")) {
                            // The username is saved only on success, so the next launch pre-fills
                            // it.
                            PreferenceUtil.setSharePref(LoginActivity.this, "username", accountInput.getText().toString());
                            Utils.toast(LoginActivity.this, "登录成功");
                            JsonElement data = jsonObject.get("data");
                            Gson gson = new Gson();
                            AssistantInfo info = gson.fromJson(data, AssistantInfo.class);
                            PreferenceUtil.setSessionId(LoginActivity.this, info.sessionid);
                            PreferenceUtil.setLongLoginUserId(LoginActivity.this, Long.valueOf(info.user_id));
                            NetworkUtil.syncCookie(LoginActivity.this, url);
                            // When demo data is present, the demo flag chooses between closing and
                            // opening the main screen. In both cases the demo class ids are posted
                            // on the EventBus afterwards.
                            if (info.demo_data != null) {
                                if (info.demo_data.get("is_demo_profile").getAsBoolean()) {
                                    onDemoLogin(info);
                                } else {
                                    goToMain(info);
                                }
                                JsonArray array = info.demo_data.get("demo_class_id").getAsJsonArray();
                                EventBus.getDefault().post(new DemoClassIdHolder(array));
                            } else {
                                goToMain(info);
                            }
                        } else {
                            String description = jsonObject.get("description").getAsString();
                            Utils.toast(LoginActivity.this, description);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerUtil.e(throwable, throwable.toString());
                        loadingDialog.dismissAllowingStateLoss();
                        // Only connection, timeout and unknown-host failures show a toast. Any
                        // other error is logged and just dismisses the dialog.
                        if (throwable instanceof ConnectException ||
                                throwable instanceof SocketTimeoutException ||
                                throwable instanceof UnknownHostException) {
                            Utils.toast(LoginActivity.this, "网络连接异常");
                        }
                    }
                });
    }

    /**
     * Passes the avatar, name and rate to the main screen, then finishes so that Back does not
     * return to the login screen.
     */
    private void goToMain(AssistantInfo info) {
        Intent intent = new Intent(this, AssistMainActivity.class);
        intent.putExtra("head_img", info.head_img);
        intent.putExtra("name", info.name);
        intent.putExtra("user_rate", info.user_rate);
        startActivity(intent);
        finish();
    }

    /**
     * A demo login only closes this screen.
     */
    private void onDemoLogin(AssistantInfo info) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loginDisposable != null) {
            loginDisposable.dispose();
        }
    }
}

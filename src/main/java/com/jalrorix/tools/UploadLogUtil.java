/*
 * Sends the in-memory log text kept by Logger to the server as one form post. The request runs on
 * an RxJava io thread and the answer is handled on the main thread, where the optional loading
 * dialog is closed, success is read from the JSON field retcode, the log is cleared if asked, and
 * a toast may report the outcome. Both shorter overloads pass a null note, and the Context one
 * never clears the log.
 */
package com.jalrorix.tools;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class UploadLogUtil {

    /**
     * Posts the text the app has logged to the server (form field "log" of /api/upload_log).
     * showLoading: a loading dialog while it runs; showResult: a toast with the outcome;
     * clearAfterUpload: the log is emptied once the server took it.
     */
    public static void uploadLog(Activity activity, boolean showLoading, boolean showResult,
                                 boolean clearAfterUpload) {
        uploadLog(activity, showLoading, showResult, null, clearAfterUpload);
    }

    public static void uploadLog(Context context, boolean showLoading, boolean showResult) {
        uploadLog(context, showLoading, showResult, null, false);
    }

    /**
     * The same with a note (may be null) sent above the log text; the loading dialog needs an
     * activity as the context.
     */
    public static void uploadLog(final Context activity, boolean showLoading, final boolean showResult,
                                 String message, final boolean clearAfterUpload) {
        // A context that is not an Activity gets no dialog even with showLoading true;
        // loadingDialog is then null, which both handlers check.
        final DialogUtil.LoadingDialog loadingDialog = showLoading && activity instanceof Activity
                ? DialogUtil.showLoadingDialog((Activity) activity, "正在上传日志…", false, null) : null;
        // The log text is read once here, while Logger.clearLog later empties the whole buffer,
        // including lines added during the upload.
        final String log = message == null ? Logger.getLogText() : message + "\n" + Logger.getLogText();
        Map<String, String> params = new HashMap<>();
        params.put("log", log);
        // The address is the app's base URL plus /api/upload_log, and params is the whole form
        // body.
        ApiHandler.getBaseApi().commonFieldPost(Utils.getBaseUrl(activity) + "/api/upload_log", params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject result) {
                        if (loadingDialog != null) {
                            loadingDialog.dismissAllowingStateLoss();
                        }
                        JsonElement retcode = result.get("retcode");
                        // Only a retcode of exactly "SUCC" counts as success; a missing retcode
                        // counts as failure.
                        boolean success = retcode != null && TextUtils.equals(retcode.getAsString(), "SUCC");
                        if (success && clearAfterUpload) {
                            Logger.clearLog();
                        }
                        if (showResult) {
                            JsonElement description = result.get("description");
                            // On failure the server's description is shown when present, otherwise
                            // a fixed failure message.
                            Utils.toast(activity, success ? "日志上传成功"
                                    : description != null ? description.getAsString() : "日志上传失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        if (loadingDialog != null) {
                            loadingDialog.dismissAllowingStateLoss();
                        }
                        // The error is logged through Logger, so it is also added to the log text
                        // that was to be uploaded.
                        LoggerUtil.e(throwable, "日志上传失败");
                        if (showResult) {
                            Utils.toast(activity, "日志上传失败");
                        }
                    }
                });
    }
}

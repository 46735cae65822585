/*
 * Stand-in for the Tencent IM chat library's TimUtils (com.tencent.qcloud.timchat, not served
 * here): the dialog that asks why a chat message is reported.
 */
package com.tencent.qcloud.timchat.utils;

import android.app.Activity;
import android.view.View;

import com.jalrorix.commonlib.dialog.DialogUtil;
import com.othershe.nicedialog.BaseNiceDialog;

import java.util.ArrayList;
import java.util.List;

public class TimUtils {
    private static final String[] ABUSE_REASONS = {"广告骚扰", "色情低俗", "辱骂攻击", "其他"};

    public interface AbuseListener {
        void onReportAbuse(String reason);
    }

    /**
     * One button per reason; the chosen one is handed to the listener.
     */
    public static BaseNiceDialog showChooseAbuseReasonDialog(Activity activity, final AbuseListener listener) {
        List<DialogUtil.Action> actions = new ArrayList<>();
        for (final String reason : ABUSE_REASONS) {
            DialogUtil.Action action = new DialogUtil.Action();
            action.action = reason;
            action.listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onReportAbuse(reason);
                }
            };
            actions.add(action);
        }
        return DialogUtil.showButtonsDialog(activity, "举报", "请选择举报原因", actions);
    }
}

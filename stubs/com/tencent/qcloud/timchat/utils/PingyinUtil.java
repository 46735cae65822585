/*
 * Stand-in for the Tencent IM chat library's PingyinUtil (com.tencent.qcloud.timchat, not served
 * here): marks in a name the characters that matched a search.
 */
package com.tencent.qcloud.timchat.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

public class PingyinUtil {
    private static final int HIGHLIGHT_COLOR = 0xFF00B9FF;

    /**
     * Shows text in the view with each character that occurs in keywords coloured.
     */
    public static void showTextHighlight(TextView view, String text, String keywords) {
        if (text == null) {
            view.setText(null);
            return;
        }
        SpannableString span = new SpannableString(text);
        if (!TextUtils.isEmpty(keywords)) {
            for (int i = 0; i < text.length(); i++) {
                if (keywords.indexOf(text.charAt(i)) >= 0) {
                    span.setSpan(new ForegroundColorSpan(HIGHLIGHT_COLOR), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        view.setText(span);
    }
}

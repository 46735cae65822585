package com.jalrorix.tools;

import android.content.Context;

import com.jalrorix.util.PreferenceUtil;

public class CerticationUtil {

    /**
     * Whether the signed-in user's real-name certification is done (the preference "certication"
     * is "1" once it is).
     */
    public static boolean isCertication(Context context) {
        return "1".equals(PreferenceUtil.getSharePref(context, "certication", ""));
    }
}

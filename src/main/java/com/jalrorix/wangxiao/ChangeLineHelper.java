package com.jalrorix.wangxiao;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.jalrorix.util.PreferenceUtil;

/**
 * Video routes: a route key is the host (with port, if any) that serves the videos instead of the
 * host in their url. The chosen key is kept in the preferences.
 */
public class ChangeLineHelper {
    private static final String ROUTE_KEY = "video_route";

    public static String getRoute(Context context) {
        return PreferenceUtil.getSharePref(context, ROUTE_KEY, null);
    }

    public static void saveRoute(Context context, String key) {
        PreferenceUtil.setSharePref(context, ROUTE_KEY, key);
    }

    /**
     * The url as the server gave it, with no route applied.
     */
    public static String getUrlWithoutRoute(Context context, String videoUrl) {
        return videoUrl;
    }

    /**
     * The url on the saved route: its host replaced by the route key (unchanged when no route is
     * saved).
     */
    public static String getRealVideoUrl(Context context, String videoUrl) {
        String route = getRoute(context);
        if (TextUtils.isEmpty(route) || TextUtils.isEmpty(videoUrl)) {
            return videoUrl;
        }
        return Uri.parse(videoUrl).buildUpon().encodedAuthority(route).build().toString();
    }
}

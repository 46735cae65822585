package com.jalrorix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.jalrorix.util.network.NetWorkHelper;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class NetworkUtil {

    /**
     * Hands the cookies the HTTP client holds for the url (the login cookie) to the
     * WebView cookie store, so web pages of that server are signed in too.
     */
    public static void syncCookie(Context context, String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        if (httpUrl == null) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Cookie cookie : NetWorkHelper.getOkHttpClient().cookieJar().loadForRequest(httpUrl)) {
            cookieManager.setCookie(url, cookie.toString());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(context).sync();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}

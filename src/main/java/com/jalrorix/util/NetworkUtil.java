/*
 * Network helpers: copying the shared OkHttp client's cookies for a URL into the WebView cookie
 * store, checking the active connection and its type, and downloading a URL into a file.
 * downloadFile blocks and writes to a side file first, renaming it into place only after the whole
 * body was read.
 */
package com.jalrorix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.jalrorix.util.network.NetWorkHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkUtil {

    /**
     * Hands the cookies the HTTP client holds for the url (the login cookie) to the
     * WebView cookie store, so web pages of that server are signed in too.
     */
    public static void syncCookie(Context context, String url) {
        HttpUrl httpUrl = HttpUrl.parse(url);
        // An unparsable URL makes the sync do nothing.
        if (httpUrl == null) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        for (Cookie cookie : NetWorkHelper.getOkHttpClient().cookieJar().loadForRequest(httpUrl)) {
            // Each cookie goes in as its Set-Cookie style text, attributes included, under the
            // given URL.
            cookieManager.setCookie(url, cookie.toString());
        }
        // From API 21 CookieManager.flush writes the cookies to storage; older versions use
        // CookieSyncManager for that.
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

    public static boolean isNetworkConnected(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isWiFi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // Ethernet counts as Wi-Fi here, so a wired connection also gives true; a null manager or
        // no active network gives false.
        return info != null && info.isConnected()
                && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Downloads url into file (blocking; the folder is made if needed). The file appears only once
     * complete.
     */
    public static void downloadFile(OkHttpClient client, String url, File file) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        try {
            // A non-2xx status or a missing body fails before any file is touched.
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("HTTP " + response.code() + ": " + url);
            }
            // getParentFile() is null for a bare file name, so file must have a folder in its
            // path.
            file.getParentFile().mkdirs();
            // Writing to name + ".download" first means file itself never holds a partial
            // download.
            File temp = new File(file.getPath() + ".download");
            OutputStream out = new FileOutputStream(temp);
            try {
                InputStream in = response.body().byteStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
            // Runs after out is closed, so the renamed file holds every byte; renameTo reports
            // failure by returning false, which becomes an IOException here.
            if (!temp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } finally {
            // Closing the response releases the connection in every case, the early throw
            // included.
            response.close();
        }
    }
}

/*
 * Gives the whole process one OkHttpClient, built on first use with 15 s connect and 30 s read
 * timeouts and an in-memory cookie jar. Every call on that client shares the jar's cookie list, so
 * a cookie set by one response goes out with later requests to matching URLs.
 */
package com.jalrorix.util.network;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class NetWorkHelper {
    private static final NetWorkHelper INSTANCE = new NetWorkHelper();
    private static OkHttpClient okHttpClient;

    public static NetWorkHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The user agent of the system's HTTP stack.
     */
    public String getUa() {
        return System.getProperty("http.agent", "");
    }

    /**
     * The class lock makes two first calls on different threads get the same client.
     */
    public static synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cookieJar(new MemoryCookieJar())
                    .build();
        }
        return okHttpClient;
    }

    /**
     * Keeps the cookies servers set (the login cookie) for the life of the process.
     */
    private static class MemoryCookieJar implements CookieJar {
        private final List<Cookie> cookies = new ArrayList<>();

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> newCookies) {
            // Each new cookie first drops any stored one with equal name, domain and path, so
            // there is at most one per triple.
            for (Cookie cookie : newCookies) {
                Iterator<Cookie> iterator = cookies.iterator();
                while (iterator.hasNext()) {
                    Cookie old = iterator.next();
                    if (old.name().equals(cookie.name()) && old.domain().equals(cookie.domain())
                            && old.path().equals(cookie.path())) {
                        iterator.remove();
                    }
                }
                // An already expired cookie only removes the old one, so a server can clear a
                // cookie this way.
                if (cookie.expiresAt() > System.currentTimeMillis()) {
                    cookies.add(cookie);
                }
            }
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> result = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Cookie cookie : cookies) {
                // Expired cookies stay in the list but are skipped here.
                if (cookie.expiresAt() > now && cookie.matches(url)) {
                    result.add(cookie);
                }
            }
            return result;
        }
    }
}

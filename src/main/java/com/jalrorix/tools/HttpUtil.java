package com.jalrorix.tools;

import com.jalrorix.util.network.NetWorkHelper;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class HttpUtil {

    /**
     * The body of a GET, on the shared client; blocks, so call it off the main thread. An answer
     * other than 2xx is an IOException.
     */
    public static String httpGet(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        Response response = NetWorkHelper.getOkHttpClient().newCall(request).execute();
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + ": " + url);
            }
            return response.body().string();
        } finally {
            response.close();
        }
    }
}

package com.jalrorix.wangxiao.api;

import com.jalrorix.util.Utils;
import com.jalrorix.util.network.NetWorkHelper;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The class screens' calls, on the shared HTTP client (it keeps the login cookie); relative paths
 * go to the school server (the setting server.url).
 */
public class ApiHandler {
    private static Api baseApi;

    public static synchronized Api getBaseApi() {
        if (baseApi == null) {
            baseApi = new Retrofit.Builder()
                    .baseUrl(Utils.getBaseUrl(null) + "/")
                    .client(NetWorkHelper.getOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(Api.class);
        }
        return baseApi;
    }
}

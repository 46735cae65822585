package com.jalrorix.commonlib.common;

import com.google.gson.JsonObject;
import com.jalrorix.util.network.NetWorkHelper;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * JSON calls to the school server (the system property server.url); the shared HTTP client keeps
 * the login cookie.
 */
public class ApiHandler {
    private static BaseApi baseApi;

    public static synchronized BaseApi getBaseApi() {
        if (baseApi == null) {
            baseApi = new Retrofit.Builder()
                    .baseUrl(System.getProperty("server.url") + "/")
                    .client(NetWorkHelper.getOkHttpClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(BaseApi.class);
        }
        return baseApi;
    }

    public interface BaseApi {
        @GET
        Observable<JsonObject> commonJsonGet(@Url String url);

        @FormUrlEncoded
        @POST
        Observable<JsonObject> commonFieldPost(@Url String url, @FieldMap Map<String, String> fields);
    }
}

package com.jalrorix.commonlib.common;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.FriendResult;
import com.jalrorix.util.network.NetWorkHelper;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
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

        /**
         * A JSON body posted to the url; the answer as it comes.
         */
        @POST
        Observable<ResponseBody> commonRequest(@Url String url, @Body JsonElement body);

        /**
         * A friend request (action "req") with a note to the user uid.
         */
        @FormUrlEncoded
        @POST("api/add_friend")
        Observable<FriendResult> addFriend(@Field("uid") String uid, @Field("action") String action, @Field("msg") String msg);
    }
}

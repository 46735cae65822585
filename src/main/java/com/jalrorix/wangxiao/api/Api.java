package com.jalrorix.wangxiao.api;

import com.google.gson.JsonObject;
import com.jalrorix.wangxiao.bean.ClassScore;
import com.jalrorix.wangxiao.bean.ExerciseReview;
import com.jalrorix.wangxiao.bean.MedalQueryInfo;
import com.jalrorix.wangxiao.bean.NextLesson;
import com.jalrorix.wangxiao.bean.PkInfo;
import com.jalrorix.wangxiao.bean.Zuoye;

import io.reactivex.Observable;
import retrofit2.Response;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * Calls of the class screens. Most take the full address the class hands out (room links or the
 * http_urls of the lesson).
 */
public interface Api {
    @GET
    Observable<MedalQueryInfo> getMedals(@Url String url);

    @GET
    Observable<ClassScore> getClassScore(@Url String url);

    @GET
    Observable<PkInfo> getPkInfo(@Url String url);

    @GET
    Observable<ExerciseReview> getExerciseReview(@Url String url);

    @GET
    Observable<NextLesson> getNextLesson(@Url String url);

    @GET
    Observable<Zuoye> getKehouZuoYe(@Url String url);

    /**
     * Signs the scanned login code of a PC in as this user, for the class at wsUrl (a URL already
     * encoded; the form encodes it again as a field value, so the "&" of its query stays in it).
     * Answer: {"retcode": "SUCC" or an error code, "description": text}.
     */
    @FormUrlEncoded
    @POST("api/token_fire")
    Observable<JsonObject> requestTokenFire(@Field("app") String app, @Field("token") String token,
                                            @Field("user_id") String userId,
                                            @Field("ws_url") String wsUrl);

    /**
     * Sends the quick evaluation; the level is in the address.
     */
    @POST
    Observable<Response<Void>> postEvaluate(@Url String url);
}

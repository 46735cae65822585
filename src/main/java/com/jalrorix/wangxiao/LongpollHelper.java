/*
 * Long-polls a server URL and hands each returned JSON array to a single Callback on the main
 * thread. One shared instance holds the polling state, and setMe() must be called before start()
 * because every request reads me.watching, along with the timeout and last_id. Each request runs
 * on an io thread, parses the response as an array, raises last_id to the highest "id" seen, emits
 * the array and completes. repeatWhen then starts the next poll at once, and retryWhen starts it
 * again one second after an error. stop() cancels the subscription, which ends the loop.
 */
package com.jalrorix.wangxiao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.tools.HttpUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.bean.Races;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class LongpollHelper {
    private static LongpollHelper sInstance;
    private static final byte[] sInstanceLock = new byte[0];
    /**
     * Written on the io thread after each response and read when building the next URL; it only
     * ever grows because Math.max is used.
     */
    private long last_id;
    /**
     * Set in onSubscribe; start() keeps only the most recent loop here, and that loop is the one
     * stop() cancels.
     */
    private Subscription subscription;
    private Callback callback;
    private String originUrl;
    private int timeout;
    private Races.User me;

    private LongpollHelper() {

    }

    /**
     * The second null check inside the lock stops two threads that both passed the first check
     * from each creating an instance.
     */
    public static LongpollHelper getInstance() {
        if (sInstance == null) {
            synchronized (sInstanceLock) {
                if (sInstance == null) {
                    sInstance = new LongpollHelper();
                }
            }
        }
        return sInstance;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setLast_id(long last_id) {
        this.last_id = last_id;
    }

    public void setMe(Races.User me) {
        this.me = me;
    }

    public void start(String originUrl) {
        this.originUrl = originUrl;
        Flowable.create(new FlowableOnSubscribe<JsonArray>() {
                    @Override
                    public void subscribe(FlowableEmitter<JsonArray> emitter) throws Exception {
                        String result;
                        try {
                            // The parameters start with "&", so originUrl must already carry a
                            // query string. With timeout 30 and last_id 12 the URL ends in
                            // "&timeout=30&watching=<watching>&last-message-id=12".
                            result = HttpUtil.httpGet(LongpollHelper.this.originUrl + "&timeout=" + timeout
                                    + "&watching=" + me.watching + "&last-message-id=" + last_id);
                        } catch (IOException e) {
                            // stop() interrupts the poll under way; its error then goes nowhere
                            // instead of to RxJava's global handler (which ends the process).
                            emitter.tryOnError(e);
                            return;
                        }
                        // A response that is not a JSON array of objects throws here;
                        // Flowable.create turns that into an error, which the retryWhen stage
                        // below retries one second later.
                        JsonArray jsonArray = new JsonParser().parse(result).getAsJsonArray();
                        for (int i = 0; i < jsonArray.size(); i++) {
                            JsonObject obj = jsonArray.get(i).getAsJsonObject();
                            // Objects without "id" count as 0 and so never lower last_id: from 12,
                            // ids 13, 15 and a missing one give 15.
                            long id = obj.has("id") ? obj.get("id").getAsLong() : 0;
                            last_id = Math.max(last_id, id);
                        }
                        // Each request yields exactly one array and then completes, and that
                        // completion is what triggers repeatWhen.
                        emitter.onNext(jsonArray);
                        emitter.onComplete();
                    }
                }, BackpressureStrategy.LATEST)
                .repeatWhen(new Function<Flowable<Object>, Publisher<?>>() {
                    @Override
                    public Publisher<?> apply(Flowable<Object> objectFlowable) throws Exception {
                        return objectFlowable.map(new Function<Object, Object>() {
                            @Override
                            public Object apply(Object o) throws Exception {
                                Logger.d("repeat poll");
                                return o;
                            }
                        });
                    }
                })
                .retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
                    @Override
                    public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                        return throwableFlowable.map(new Function<Throwable, Throwable>() {
                            @Override
                            public Throwable apply(Throwable throwable) throws Exception {
                                Logger.e(throwable, "retry after 1s");
                                return throwable;
                            }
                        }).delay(1L, TimeUnit.SECONDS);
                    }
                })
                .takeUntil(new Predicate<JsonElement>() {
                    @Override
                    public boolean test(JsonElement jsonElement) throws Exception {
                        return false;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonArray>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        subscription = s;
                        // Requests practically unlimited items; with the LATEST strategy only the
                        // newest array is kept if the main thread falls behind.
                        subscription.request(Integer.MAX_VALUE);
                    }

                    @Override
                    public void onNext(JsonArray jsonArray) {
                        Logger.d("onNext: " + jsonArray);
                        if (callback != null) {
                            callback.onMessage(jsonArray);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d("onError:" + t);
                        if (callback != null) {
                            callback.onError(t);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Logger.d("onComplete");
                    }
                });
    }

    /**
     * Cancelling tears down the repeat and retry chain so no further request starts; clearing the
     * field makes a second stop() do nothing.
     */
    public void stop() {
        if (subscription != null) {
            subscription.cancel();
            subscription = null;
        }
    }

    /**
     * The Subscriber invokes both methods on the main thread.
     */
    public interface Callback {
        void onMessage(JsonArray jsonArray);
        void onError(Throwable t);
    }
}

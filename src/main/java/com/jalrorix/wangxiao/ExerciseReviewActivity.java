/*
 * Loads an exercise review from the URL in the "url" extra on an io thread, then on the main
 * thread builds a page from the "wangxiao_plugin" plugin, hands it the review's exercises, and
 * puts it over the whole content area. A failure is logged and shown as a toast. The subscription
 * is kept so onDestroy can dispose of it.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.ExerciseReview;

import org.joor.Reflect;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * The exercises of a class with their right answers: the ExerciseReview the url extra gives, on
 * the plugin's review page.
 */
@Route(path = "/jalrorixWangXiao/exerciseReview")
public class ExerciseReviewActivity extends BaseActivity {
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request runs on io and its callbacks run on the main thread, because the fragment
        // transaction below has to run there.
        disposable = ApiHandler.getBaseApi().getExerciseReview(getIntent().getStringExtra("url"))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ExerciseReview>() {
                    @Override
                    public void accept(ExerciseReview review) {
                        // pluginFragment names the class inside the plugin, so a subclass can show
                        // another plugin page with the same loading and error handling.
                        BaseFragment fragment = RePluginUtil.asInstance("wangxiao_plugin", pluginFragment(), BaseFragment.class);
                        // Called by name through reflection, because BaseFragment here has no
                        // setExerciseList; the exercises are set before the transaction below
                        // attaches the fragment.
                        Reflect.on(fragment).call("setExerciseList", review.exercises);
                        // commitAllowingStateLoss lets the page go in even when the result arrives
                        // after the activity has saved its state, where a plain commit would
                        // throw.
                        getSupportFragmentManager().beginTransaction()
                                .replace(android.R.id.content, fragment)
                                .commitAllowingStateLoss();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        Logger.e(e, "getExerciseReview onError");
                        toast("题目加载失败");
                    }
                });
    }

    /**
     * The plugin's page for the exercises.
     */
    protected String pluginFragment() {
        return "com.valletix.wangxiao_plugin.ExerciseReviewFragment";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops a request still in flight, so neither callback runs against this
        // destroyed activity.
        disposable.dispose();
    }
}

/*
 * Starts the app by asking for storage-write and phone-state permissions. After that grant it
 * installs plugins from assets on an io thread, then opens TodayLessonActivity whether the install
 * succeeded or failed. The read-storage request is made after the first grant, and its callback
 * only logs, so navigation does not wait for it. The subscription is kept so onDestroy can dispose
 * it and prevent a late navigation.
 */
package com.valletix.appstudent.ui;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.valletix.appstudent.ui.student.TodayLessonActivity;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class SplashActivity extends AppCompatActivity {

    private Disposable loadDisposable;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PermissionUtil.requestPermissionFirst(this, new PermissionUtil.GrantedCallback() {
            @Override
            public void action() {
                preloadPlugin();
                PermissionUtil.requestPermissionFirst(SplashActivity.this, new PermissionUtil.GrantedCallback() {
                    @Override
                    public void action() {
                        Logger.i("SplashActivity", "读权限申请成功");
                    }
                }, Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    private void preloadPlugin() {
        // Nothing starts if the activity is already finishing, so a closing screen triggers
        // neither the install nor the navigation.
        if (!isFinishing()) {
           Observable.create(new ObservableOnSubscribe<Object>() {
                @Override
                public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                    RePluginUtil.installPluginFromAssets(SplashActivity.this);
                    // A single empty item signals success, and onComplete is never emitted, so
                    // navigation happens in onNext. An exception thrown by the install goes to
                    // onError instead.
                    emitter.onNext("");
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            loadDisposable = d;
                        }

                        @Override
                        public void onNext(Object o) {
                            gotoTodayLesson();
                        }

                        @Override
                        public void onError(Throwable e) {
                            Logger.e("预加载出错: " + e.toString());
                            // A failed install still moves on to TodayLessonActivity.
                            gotoTodayLesson();
                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    private void gotoTodayLesson() {
        Intent intent = new Intent(this, TodayLessonActivity.class);
        startActivity(intent);
        finish();
        // Passing zero for both animations makes the switch to the lesson screen immediate.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops delivery on the main thread, so gotoTodayLesson is not called on a
        // destroyed activity.
        if (loadDisposable != null) {
            loadDisposable.dispose();
        }
    }
}

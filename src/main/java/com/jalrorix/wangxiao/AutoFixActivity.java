package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.util.Logger;
import com.jalrorix.util.network.NetWorkHelper;
import com.jalrorix.videocache.VideoCacheDirs;
import com.jalrorix.videocache.file.FileNameGenerator;
import com.jalrorix.wangxiao.event.ChangeLineEvent;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Repairs the class video: the cached copy of the video (extra "origin_url", on the chosen route)
 * is deleted and the video is checked on the server; then the class screen rebuilds its player,
 * from the second repair on (extra "fix_times") without the cache.
 */
public class AutoFixActivity extends AbsFunctionActivity {
    private Disposable disposable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setGravity(Gravity.CENTER);
        status.setText("正在修复视频播放…");
        setContentView(status);
        final String url = ChangeLineHelper.getRealVideoUrl(this, getIntent().getStringExtra("origin_url"));
        final boolean useSysCache = getIntent().getIntExtra("fix_times", 1) > 1;
        disposable = Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return fix(url);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean reachable) {
                        toast(reachable ? "修复完成" : "视频地址无法访问，请检查网络");
                        EventBus.getDefault().post(new ChangeLineEvent(false, useSysCache, url, 0));
                        finish();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        Logger.d("修复失败：" + throwable);
                        toast("视频地址无法访问，请检查网络");
                        EventBus.getDefault().post(new ChangeLineEvent(false, useSysCache, url, 0));
                        finish();
                    }
                });
    }

    /**
     * Deletes the cached copy of url; whether the server answers for it.
     */
    private boolean fix(String url) throws Exception {
        File file = new File(VideoCacheDirs.getCacheDir(this), new FileNameGenerator().generate(url));
        new File(file.getPath() + ".download").delete();
        if (file.delete()) {
            Logger.d("已删除缓存：" + file);
        }
        Response response = NetWorkHelper.getOkHttpClient()
                .newCall(new Request.Builder().url(url).header("Range", "bytes=0-0").build()).execute();
        try {
            return response.isSuccessful();
        } finally {
            response.close();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (disposable != null) {
            disposable.dispose();
        }
    }
}

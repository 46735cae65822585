/*
 * Runs three checks and shows each result as it arrives. detect() tests the network at once on the
 * main thread, then starts the server request and the camera capture as two RxJava jobs on the io
 * scheduler, whose results come back on the main thread. Both jobs go into one
 * CompositeDisposable, which each new run and onDestroy clear, so results from an earlier run or
 * from a closed screen are dropped. show() is the one place that turns a boolean into the text and
 * colour.
 */
package com.jalrorix.wangxiao.detect;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.commonlib.camera.CameraStandIn;
import com.jalrorix.tools.HttpUtil;
import com.jalrorix.util.NetworkUtil;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.R;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Checks the tablet for the class: network, the school server and the camera, each shown as
 * 正常 or 异常; the camera's picture is shown too.
 */
public class DetectionActivity extends AppCompatActivity {
    /**
     * Holds the two jobs of the current run; clear() disposes them but leaves the container usable
     * for the next run.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private TextView networkResult;
    private TextView serverResult;
    private TextView cameraResult;
    private ImageView cameraPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_detection);
        networkResult = findViewById(R.id.detect_network_result);
        serverResult = findViewById(R.id.detect_server_result);
        cameraResult = findViewById(R.id.detect_camera_result);
        cameraPicture = findViewById(R.id.detect_camera_picture);
        findViewById(R.id.detect_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                detect();
            }
        });
        findViewById(R.id.detect_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        detect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes pending jobs so their main-thread callbacks don't touch the views of a
        // destroyed activity.
        disposables.clear();
    }

    private void detect() {
        // Pressing the again button while checks are still pending would otherwise let the old
        // jobs overwrite the new run's results.
        disposables.clear();
        // The network check is synchronous, so its final text is already shown before the other
        // two show 检测中....
        show(networkResult, NetworkUtil.isNetworkAvailable(this));
        serverResult.setText("检测中...");
        cameraResult.setText("检测中...");
        disposables.add(Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                try {
                    // Only whether the GET throws matters; the response body is ignored. An
                    // exception becomes false, so a failed request ends in onNext(false), and this
                    // subscriber needs no error handler.
                    HttpUtil.httpGet(Utils.getBaseUrl(DetectionActivity.this) + "/api/get_time");
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean ok) {
                        show(serverResult, ok);
                    }
                }));
        disposables.add(Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                // A thrown exception, or a null return, which RxJava 2's fromCallable turns into a
                // NullPointerException, goes to the error consumer below.
                return CameraStandIn.takePicture();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap picture) {
                        cameraPicture.setImageBitmap(picture);
                        show(cameraResult, true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Clears any picture left by an earlier successful run, so a stale image
                        // does not sit next to 异常.
                        cameraPicture.setImageDrawable(null);
                        show(cameraResult, false);
                    }
                }));
    }

    private void show(TextView view, boolean ok) {
        view.setText(ok ? "正常" : "异常");
        view.setTextColor(ok ? 0xFF27AE60 : 0xFFE53935);
    }
}

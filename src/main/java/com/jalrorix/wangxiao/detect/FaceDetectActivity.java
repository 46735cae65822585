/*
 * Runs a countdown on a main-looper Handler alongside one camera capture on the io scheduler, and
 * whichever ends first decides the result. RESULT_CANCELED is set at start, so the timeout, the
 * skip button and back all return canceled. Only detected() switches the result to RESULT_OK,
 * stops the countdown and closes after OK_SHOWN_MS. Any picture the camera returns counts as a
 * detection, and nothing in the picture is examined here.
 */
package com.jalrorix.wangxiao.detect;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.commonlib.camera.CameraStandIn;
import com.jalrorix.wangxiao.R;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Checks before class that the student is in front of the camera, for at most "sec" seconds.
 * Someone in the camera's picture ends it with RESULT_OK; running out of time or "跳过" ends it
 * canceled.
 */
public class FaceDetectActivity extends AppCompatActivity {
    private static final long OK_SHOWN_MS = 1500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView tipsView;
    private TextView timerView;
    private ImageView preview;
    private Disposable disposable;
    private int secondsLeft;
    /**
     * Shows secondsLeft, then decrements and reposts itself a second later; with sec 3 it shows 3,
     * 2 and 1 at 0, 1 and 2 s and finishes at 3 s.
     */
    private final Runnable countdown = new Runnable() {
        @Override
        public void run() {
            if (secondsLeft <= 0) {
                finish();
                return;
            }
            timerView.setText(secondsLeft + "秒");
            secondsLeft--;
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_face_detect);
        tipsView = findViewById(R.id.face_tips);
        timerView = findViewById(R.id.timer_text);
        preview = findViewById(R.id.face_preview);
        findViewById(R.id.face_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Defaults to 10 when the extra is missing; a value of 0 or less makes the first countdown
        // run call finish() during onCreate.
        secondsLeft = getIntent().getIntExtra("sec", 10);
        setResult(RESULT_CANCELED);
        tipsView.setText("请正对摄像头");
        countdown.run();
        disposable = Observable.fromCallable(new Callable<Bitmap>() {
            @Override
            public Bitmap call() throws Exception {
                return CameraStandIn.takePicture();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Bitmap>() {
                    @Override
                    public void accept(Bitmap picture) {
                        preview.setImageBitmap(picture);
                        detected();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // The countdown keeps running after a camera error, so the screen still
                        // times out and returns canceled.
                        tipsView.setText("没有摄像头的画面，请检查摄像头");
                    }
                });
    }

    private void detected() {
        // Otherwise the countdown could finish the activity during the 1.5 s the message is shown,
        // cutting the message short.
        handler.removeCallbacks(countdown);
        tipsView.setText("检测到你啦，上课要认真哦");
        setResult(RESULT_OK);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, OK_SHOWN_MS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes both the countdown and the pending delayed finish.
        handler.removeCallbacksAndMessages(null);
        if (disposable != null) {
            disposable.dispose();
        }
    }
}

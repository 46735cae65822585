package com.jalrorix.wangxiao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.event.NewEnterEvent;
import com.jalrorix.wangxiao.event.ScreenChangedEvent;
import com.jalrorix.wangxiao.util.RxTimerUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base of the class screen's fragments: the host activity, a Handler whose messages go to
 * handleMessage, the default EventBus from onCreate to onDestroy, and the host's callbacks (stage
 * and race ticks, player, speech engine), which do nothing unless overridden.
 */
public class BaseFragment extends Fragment implements Handler.Callback {
    protected BaseActivity activity;
    protected Handler handler = new Handler(Looper.getMainLooper(), this);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (BaseActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * The host as the class screen, or null when the host is another screen or none.
     */
    public WangXiaoActivity getWxActivity() {
        return activity instanceof WangXiaoActivity ? (WangXiaoActivity) activity : null;
    }

    public BaseActivity getBaseActivity() {
        return activity;
    }

    /**
     * Runs next.onFinish() on the main thread after ms, unless the fragment is gone by then.
     */
    public void delayHandle(long ms, final RxTimerUtil.IRxNext next) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null) {
                    next.onFinish();
                }
            }
        }, ms);
    }

    public void onStageTimeTick(Schedule.Stage stage, int seconds) {
    }

    public void onRaceTimeTick(Races.Race race, int seconds) {
    }

    public void onGetRaceResult(Races.Result result) {
    }

    public void onGetRaceStatistics(String statistics) {
    }

    public void playStateChange(boolean playReady, int state) {
    }

    public void playUpdate(long duration, long position, long bufferPosition) {
    }

    public void handleEngineInit(boolean success) {
    }

    public void handleEngineVolume(int volume) {
    }

    public void handleEngineResult(EvalResult result) {
    }

    /**
     * What the fragment shows, as a picture (null without a view).
     */
    public Bitmap getScreenShot() {
        View view = getView();
        if (view == null || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUserJoin(NewEnterEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenModeChanged(ScreenChangedEvent event) {
    }
}

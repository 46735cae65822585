/*
 * Keeps the screen on, ignores the back button and runs app setup on creation. It also offers
 * helpers to set the window brightness, blink a view's background and read the cached route list.
 * Both blink helpers store their RxJava timer in one field, so starting either blink disposes the
 * running one first. The timer is disposed again when the view is no longer shown or the activity
 * is destroyed.
 */
package com.valletix.appstudent.ui.student;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valletix.appstudent.R;
import com.valletix.appstudent.model.KeyNamePair;
import com.valletix.appstudent.util.AppSetup;
import com.jalrorix.util.FileUtil;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

@SuppressLint("Registered")
public class RouteListActivity extends AppCompatActivity {

    /**
     * Left empty, so pressing back does nothing on this screen.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppSetup.setup(this);
    }

    void setBrightness(int brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Maps a 0–255 level onto the window's 0–1 brightness, so 128 gives about 0.50. Only this
        // window changes, not the system setting.
        layoutParams.screenBrightness = brightness / 255f;
        window.setAttributes(layoutParams);
    }

    private Disposable blinkTimer;

    void startBlinkRed(final View view) {
        // Emits at once and then every 500 ms. Even ticks show one colour and odd ticks the other,
        // for a full cycle every second. Any running timer is disposed first, as in startBlinkBlue.
        stopBlink();
        blinkTimer = Observable.interval(0, 500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long tick) throws Exception {
                onTick(tick);
            }

            public void onTick(Long index) throws Exception {
                // A hidden view stops the timer, but the rest of this tick still runs, so the view
                // gets one more colour change.
                if (!view.isShown()) {
                    stopBlink();
                }
                if (index % 2 == 0) {
                    view.setBackgroundColor(getResources().getColor(R.color.colorLightRed2));
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.colorLightRed3));
                }
            }
        });
    }

    /**
     * Blue counterpart of startBlinkRed. Calling either one while the other runs replaces it,
     * because both keep their timer in blinkTimer.
     */
    void startBlinkBlue(final View view) {
        stopBlink();
        blinkTimer = Observable.interval(0, 500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long tick) throws Exception {
                onTick(tick);
            }

            public void onTick(Long index) throws Exception {
                if (!view.isShown()) {
                    stopBlink();
                }
                if (index % 2 == 0) {
                    view.setBackgroundColor(getResources().getColor(R.color.colorLightBlue));
                } else {
                    view.setBackgroundColor(getResources().getColor(R.color.colorLightBlue4));
                }
            }
        });
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.dispose();
        }
    }

    /**
     * Reads the cached file named routes as UTF-8 JSON and parses it with Gson into KeyNamePair
     * objects. Returns null only when reading throws IOException; Gson's parse errors are
     * unchecked and pass through uncaught.
     */
    List<KeyNamePair> loadRoutes() {
        String content;
        try {
            content = FileUtil.FileToString(FileUtil.getCachedFile(this, "routes"), "utf-8");
            Gson gson = new Gson();
            return gson.fromJson(content, new TypeToken<List<KeyNamePair>>() {
            }.getType());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing 0, 0 cancels the transition animation when leaving this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes the blink timer so it stops changing a view after the activity is gone.
        stopBlink();
    }
}

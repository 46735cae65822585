/*
 * Measures network quality in three chained steps started by the button: a single shell ping sets
 * the delay, a server request returns the URL of a test file, and that file is downloaded while
 * the device-wide received-byte counter is sampled each second for about 30 seconds. Each step is
 * subscribed on a background scheduler and delivered on the main thread, where it updates the
 * labels, animates a dial needle and at the end highlights the matching rows of the speed and
 * delay tables. The button is disabled while a run is going and offers a restart after success or
 * failure. onDestroy disposes the three subscriptions, stops the needle animation and cancels the
 * download.
 */
package com.valletix.appstudent.ui.assist;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.valletix.appstudent.R;
import com.valletix.appstudent.cache.CacheManager;
import com.valletix.appstudent.util.ApiUrls;
import com.valletix.appstudent.util.ShellUtil;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.util.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class AssistNetworkFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, set in onAttach and cleared in onDetach. It is the Context for toasts, the
     * Wi-Fi service and the download, so those calls need the fragment to be attached.
     */
    private AssistMainActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an AssistMainActivity, otherwise this cast throws.
        this.activity = (AssistMainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_assist_network, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * Set once the needle pivot has been placed, so the pivot setup and display reset run only the
     * first time the page becomes visible.
     */
    private boolean mPivotInited;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !mPivotInited) {
            // A pivot at the bottom centre makes the needle swing around its base. The view's
            // width and height are only known after layout, which is why this waits for the page
            // to be shown instead of running in bindViews.
            needleView.setPivotX(needleView.getWidth() / 2);
            needleView.setPivotY(needleView.getHeight());
            mPivotInited = true;
            resetDisplay();
        }
    }

    private ImageView needleView;
    private Button startButton;

    private TextView delayValue;
    private TextView downloadValue;
    private TextView brandValue;

    /**
     * Parallel arrays indexed by highlightResults: speedTexts and numberTexts hold the five
     * download-speed bands, and delayTexts and stableTexts hold the four delay bands.
     */
    private TextView[] speedTexts;
    private TextView[] numberTexts;
    private TextView[] stableTexts;
    private TextView[] delayTexts;

    /**
     * The running needle animation, kept so that a new rotation or onDestroy can cancel it.
     */
    private ObjectAnimator animator;

    private void bindViews(View root) {
        needleView = (ImageView) root.findViewById(R.id.assist_network_node);
        TextView nameView = (TextView) root.findViewById(R.id.assist_network_name);
        delayValue = (TextView) root.findViewById(R.id.assist_network_delay_value);
        downloadValue = (TextView) root.findViewById(R.id.assist_network_download_value);
        brandValue = (TextView) root.findViewById(R.id.assist_network_brand_value);
        startButton = (Button) root.findViewById(R.id.assist_network_button);
        startButton.setOnClickListener(this);

        speedTexts = new TextView[5];
        numberTexts = new TextView[5];
        stableTexts = new TextView[4];
        delayTexts = new TextView[4];

        speedTexts[0] = (TextView) root.findViewById(R.id.assist_network_speed_value1);
        speedTexts[1] = (TextView) root.findViewById(R.id.assist_network_speed_value2);
        speedTexts[2] = (TextView) root.findViewById(R.id.assist_network_speed_value3);
        speedTexts[3] = (TextView) root.findViewById(R.id.assist_network_speed_value4);
        speedTexts[4] = (TextView) root.findViewById(R.id.assist_network_speed_value5);
        numberTexts[0] = (TextView) root.findViewById(R.id.assist_network_number_value1);
        numberTexts[1] = (TextView) root.findViewById(R.id.assist_network_number_value2);
        numberTexts[2] = (TextView) root.findViewById(R.id.assist_network_number_value3);
        numberTexts[3] = (TextView) root.findViewById(R.id.assist_network_number_value4);
        numberTexts[4] = (TextView) root.findViewById(R.id.assist_network_number_value5);
        delayTexts[0] = (TextView) root.findViewById(R.id.assist_network_delay_value1);
        delayTexts[1] = (TextView) root.findViewById(R.id.assist_network_delay_value2);
        delayTexts[2] = (TextView) root.findViewById(R.id.assist_network_delay_value3);
        delayTexts[3] = (TextView) root.findViewById(R.id.assist_network_delay_value4);
        stableTexts[0] = (TextView) root.findViewById(R.id.assist_network_stable_value1);
        stableTexts[1] = (TextView) root.findViewById(R.id.assist_network_stable_value2);
        stableTexts[2] = (TextView) root.findViewById(R.id.assist_network_stable_value3);
        stableTexts[3] = (TextView) root.findViewById(R.id.assist_network_stable_value4);

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            WifiInfo info = wifi.getConnectionInfo();
            String name = info.getSSID();
            // The SSID is reported wrapped in quotes
            if (name.startsWith("\"") && name.endsWith("\"")) {
                // For example, a reported name of "Lab" in quotes is shown as Lab. A name that
                // lacks either quote is shown unchanged.
                name = name.substring(1, name.length() - 1);
            }
            nameView.setText(name);
        }

        // The button starts in state 0, enabled and labelled to start a test.
        setButtonState(0);
    }

    /**
     * Returns every table cell to the normal colour. resetDisplay calls it so no highlight from a
     * previous run remains.
     */
    private void resetTextColors() {
        for (TextView t : speedTexts) {
            t.setTextColor(getResources().getColor(R.color.colorLightBlack));
        }
        for (TextView t : numberTexts) {
            t.setTextColor(getResources().getColor(R.color.colorLightBlack));
        }
        for (TextView t : delayTexts) {
            t.setTextColor(getResources().getColor(R.color.colorLightBlack));
        }
        for (TextView t : stableTexts) {
            t.setTextColor(getResources().getColor(R.color.colorLightBlack));
        }
    }

    /**
     * Dims every cell so that only the two rows re-coloured by highlightResults stand out.
     */
    private void setGrayTextColors() {
        for (TextView t : speedTexts) {
            t.setTextColor(getResources().getColor(R.color.colorLightBlack4));
        }
        for (TextView t : numberTexts) {
            t.setTextColor(getResources().getColor(R.color.colorLightBlack4));
        }
        for (TextView t : delayTexts) {
            t.setTextColor(getResources().getColor(R.color.colorLightBlack4));
        }
        for (TextView t : stableTexts) {
            t.setTextColor(getResources().getColor(R.color.colorLightBlack4));
        }
    }

    /**
     * Takes speed in megabits per second and delay in milliseconds. Speed below 30, 30 to 50, 50
     * to 80, 80 to 100, and 100 or more map to indexes 0 to 4. Delay below 100, 100 to 300, 300 to
     * 500, and 500 or more map to 0 to 3. Each lower bound is inclusive, so exactly 50 lands in
     * index 2. Example: 45 Mbps with 250 ms highlights speed row 1 and delay row 1.
     */
    private void highlightResults(float speed, float delay) {
        setGrayTextColors();
        int speedIndex;
        int delayIndex;
        if (speed < 30) {
            speedIndex = 0;
        } else if (speed < 50) {
            speedIndex = 1;
        } else if (speed < 80) {
            speedIndex = 2;
        } else if (speed < 100) {
            speedIndex = 3;
        } else {
            speedIndex = 4;
        }
        speedTexts[speedIndex].setTextColor(getResources().getColor(R.color.colorLightRed3));
        numberTexts[speedIndex].setTextColor(getResources().getColor(R.color.colorLightRed3));

        if (delay < 100) {
            delayIndex = 0;
        } else if (delay < 300) {
            delayIndex = 1;
        } else if (delay < 500) {
            delayIndex = 2;
        } else {
            delayIndex = 3;
        }
        delayTexts[delayIndex].setTextColor(getResources().getColor(R.color.colorLightRed3));
        stableTexts[delayIndex].setTextColor(getResources().getColor(R.color.colorLightRed3));
    }

    /**
     * State 0 is the idle start button, 1 is a disabled running button, and 2 is an enabled
     * restart button. Any other value leaves the button as it is.
     */
    private void setButtonState(int state) {
        switch (state) {
            case 0:
                startButton.setEnabled(true);
                startButton.setBackgroundResource(R.drawable.assist_button_background_blue);
                startButton.setText(getString(R.string.assist_network_start));
                break;
            case 1:
                startButton.setEnabled(false);
                startButton.setBackgroundResource(R.drawable.assist_button_background_gray);
                startButton.setText(getString(R.string.assist_network_running));
                break;
            case 2:
                startButton.setEnabled(true);
                startButton.setBackgroundResource(R.drawable.assist_button_background_blue);
                startButton.setText(getString(R.string.assist_network_restart));
                break;
        }
    }

    /**
     * Zeroes the three labels and puts the needle at -112.5 degrees, the same angle rotateNeedle
     * gives for a speed of zero.
     */
    private void resetDisplay() {
        delayValue.setText(Utils.format("%dms", 0));
        downloadValue.setText(Utils.format("%dm/s", 0));
        brandValue.setText(Utils.format("%.1fMbps", 0f));
        needleView.setRotation(-112.5f);
        resetTextColors();
    }

    /**
     * Cancelling first lets the new animation begin from wherever the needle currently sits,
     * because it animates from getRotation().
     */
    private void rotateNeedle(float downloadSpeed) {
        if (animator != null) {
            animator.cancel();
        }
        // The dial spans 225 degrees for 0..100 Mbps
        float percent = downloadSpeed * 8 / 100;
        // downloadSpeed is in megabytes per second; multiplying by 8 gives megabits, and dividing
        // by 100 gives the fraction of the dial. Example: 5 MB/s gives 40, so percent is 0.4 and
        // the angle is -112.5 + 90 = -22.5. Nothing clamps percent, so above 12.5 MB/s the angle
        // passes +112.5.
        float angle = -112.5f + 225f * percent;
        animator = ObjectAnimator.ofFloat(needleView, "rotation", needleView.getRotation(), angle);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Reads the received-byte total for the whole device, not just this app, so any other traffic
     * during the test is counted too. Returns 0 when the platform does not support the counter.
     */
    private float getRxMegabytes() {
        if (TrafficStats.getTotalRxBytes() == TrafficStats.UNSUPPORTED) {
            return 0;
        } else {
            // The first division by 1024 works on a long and truncates to whole kilobytes. The
            // second, by 1024f, gives fractional megabytes.
            return TrafficStats.getTotalRxBytes() / 1024 / 1024f;
        }
    }

    /**
     * Disables the button first so a run cannot be started twice, then clears the previous result
     * and begins the chain with pingServer.
     */
    @Override
    public void onClick(View v) {
        setButtonState(1);
        resetDisplay();
        pingServer();
    }

    /**
     * Whole-number delay from the ping, kept for highlightResults at the end of the run.
     */
    private float pingMs;

    public void pingServer() {
        pingDisposable = Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                // Sends one echo request to the host named by the ping.host system property, or to
                // a default. The command runs on the io scheduler, off the main thread.
                String cmd = "ping -c 1 " + System.getProperty("ping.host", "app-server.example");
                String log = ShellUtil.execCommand(cmd, false).output;
                emitter.onNext(log);
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        // Read the round-trip time from the last line of the ping output
                        String[] logArray = s.split(ShellUtil.LINE_SEPARATOR);
                        s = logArray[logArray.length - 1];
                        // Takes the text between the first '/' at or after index 20 and the next
                        // '.'. On a summary line like 'rtt min/avg/max/mdev = 12.3/45.6/78.9/1.2
                        // ms' that text is "45", the whole-number part of the average. A missing
                        // '/' or '.' makes substring throw, and the error goes to the error
                        // consumer below.
                        int i = s.indexOf("/", 20);
                        int j = s.indexOf(".", i);
                        String msg = s.substring(i + 1, j);
                        pingMs = Float.valueOf(msg);
                        delayValue.setText(Utils.format("%.0fms", pingMs));

                        // The speed request starts only after the delay has been shown, so the
                        // steps never overlap.
                        startSpeedTest();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // No reply or no summary line: the run ends here and the button offers a
                        // restart.
                        LoggerUtil.e(throwable, throwable.toString());
                        Utils.toast(activity, "网络异常");
                        setButtonState(2);
                    }
                });
    }


    /**
     * One disposable per stage, all disposed in onDestroy.
     */
    private Disposable pingDisposable;
    private Disposable speedDisposable;
    private Disposable samplingDisposable;

    private void startSpeedTest() {
        // Asks the server for the test file. The download starts only when retcode is "SUCC";
        // otherwise a toast is shown and the button offers a restart.
        String url = ApiUrls.getBaseUrl() + "speed_detect";
        speedDisposable = ApiHandler.getBaseApi().commonJsonGet(url)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject jsonObject) throws Exception {
                        String retcode = jsonObject.get("retcode").getAsString();
                        if (TextUtils.equals(retcode, "SUCC")) {
                            JsonElement data = jsonObject.get("data");
                            JsonObject dataObject = data.getAsJsonObject();
                            String videoUrl = dataObject.get("video_url").getAsString();
                            downloadTestFile(videoUrl);
                        } else {
                            // The server's own description becomes the toast text.
                            Utils.toast(activity, jsonObject.get("description").getAsString());
                            setButtonState(2);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        LoggerUtil.e(throwable, throwable.getMessage());
                        Utils.toast(activity, "网络异常");
                        setButtonState(2);
                    }
                });
    }

    private void downloadTestFile(String url) {
        LoggerUtil.e(url);
        File tempFolder = ApiUrls.getDownloadDir();
        File[] files = tempFolder.listFiles();
        // Every file in the download directory is deleted before the new download begins.
        for (File file : files) {
            file.delete();
        }
        File file = new File(tempFolder, "speed");
        // Cancelling any earlier download under the same tag first keeps two test downloads from
        // running at once.
        CacheManager.getInstance().cancelDownload("test_download");
        CacheManager.getInstance().startDownload(activity, url, -1L, "test_download", "test_download", file.getAbsolutePath());
        // Sampling starts as soon as the download is requested, and the byte baseline is taken at
        // that moment.
        startSpeedSampling();
    }

    /**
     * lastRxMb is the counter at the previous tick and feeds the per-second speed. startRxMb is
     * the counter when sampling began and feeds the 30-second average.
     */
    private float lastRxMb;
    private float startRxMb;

    private void startSpeedSampling() {
        samplingDisposable = Observable.interval(1, TimeUnit.SECONDS)
                .doOnSubscribe(new Consumer<Disposable>() {
                    @Override
                    public void accept(Disposable disposable) throws Exception {
                        // This runs on subscription, one second before the first tick, so both
                        // baselines start equal to the current counter.
                        startRxMb = getRxMegabytes();
                        lastRxMb = getRxMegabytes();
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        LoggerUtil.e("当前： " + aLong);
                        float rxMb = getRxMegabytes();
                        // Ticks are numbered from 0, one per second. Ticks 0 to 28 show the
                        // megabytes received in the last second, and tick 29, about 30 seconds in,
                        // ends the run. Example: a counter of 120.0 at the previous tick and 122.5
                        // now shows 2.5m/s and moves the needle to 2.5 MB/s.
                        if (aLong < 29) {
                            float speed = rxMb - lastRxMb;
                            downloadValue.setText(Utils.format("%.1fm/s", speed));
                            rotateNeedle(speed);
                            lastRxMb = rxMb;
                        } else {
                            // Disposing from inside its own consumer stops further ticks, and the
                            // download is cancelled so it does not keep running after the
                            // measurement.
                            samplingDisposable.dispose();
                            CacheManager.getInstance().cancelDownload("test_download");
                            // Averages over the whole run: total megabytes since the start divided
                            // by 30 seconds. Example: 90 MB gives 3.0m/s and 24.0Mbps, and
                            // highlightResults receives 24, which falls in the lowest speed band.
                            float speed = (getRxMegabytes() - startRxMb) / 30;
                            downloadValue.setText(Utils.format("%.1fm/s", speed));
                            brandValue.setText(Utils.format("%.1fMbps", speed * 8));
                            rotateNeedle(speed);
                            highlightResults(speed * 8, pingMs);
                            setButtonState(2);
                        }
                    }
                });
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached activity.
        activity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pingDisposable != null) {
            pingDisposable.dispose();
        }
        if (speedDisposable != null) {
            speedDisposable.dispose();
        }
        if (samplingDisposable != null) {
            samplingDisposable.dispose();
        }
        if (animator != null) {
            animator.cancel();
        }
        // The download tag is cancelled even if sampling never started.
        CacheManager.getInstance().cancelDownload("test_download");
    }
}

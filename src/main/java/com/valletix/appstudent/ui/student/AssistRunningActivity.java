/*
 * Shows the progress for a device alias as a round bar plus percentage text. It starts from intent
 * extras and then follows AliasProgressBean events from EventBus, delivered on the main thread.
 * Both sources set alias and progress and call updateView. A progress of -1 hides the progress
 * views. The first other value after a hidden period calls setBrightness(102) once.
 */
package com.valletix.appstudent.ui.student;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.holder.AliasProgressBean;
import com.valletix.appstudent.view.RoundProgressBar;
import com.jalrorix.util.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AssistRunningActivity extends RouteListActivity {

    private RoundProgressBar progressBar;
    private TextView progressText;
    private TextView aliasText;

    private String alias;
    private int progress;
    /**
     * True while progress is being shown. It makes setBrightness run only on the change from
     * hidden to shown, not on every update.
     */
    private boolean started;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist_running);
        bindViews();
        handleIntent(getIntent());
        EventBus.getDefault().register(this);
    }

    private void bindViews() {
        aliasText = findViewById(R.id.stu_device_alias_preparing);
        progressBar = findViewById(R.id.stu_device_progress);
        progressText = findViewById(R.id.stu_device_text_progress);
    }

    private void handleIntent(Intent intent) {
        alias = intent.getStringExtra("alias");
        // A missing extra gives 0, so the screen opens showing the bar at zero rather than hidden.
        progress = intent.getIntExtra("progress", 0);
        updateView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onProgress(AliasProgressBean aliasProgressBean) {
        alias = aliasProgressBean.getAlias();
        progress = aliasProgressBean.getProgress();
        updateView();
    }

    private void updateView() {
        aliasText.setText(alias);
        // The value -1 means no progress to show. It also clears started, so the next real value
        // counts as a fresh start.
        if (progress == -1) {
            started = false;
            progressBar.setVisibility(View.GONE);
            progressText.setVisibility(View.GONE);
        } else {
            if (!started) {
                started = true;
                // This runs once per run of values other than -1. For example, the sequence -1,
                // 10, 20 calls it at 10 only; after another -1, the following value calls it
                // again.
                setBrightness(102);
            }
            progressBar.setVisibility(View.VISIBLE);
            progressText.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
            progressText.setText(Utils.format("%d%%", progress));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}

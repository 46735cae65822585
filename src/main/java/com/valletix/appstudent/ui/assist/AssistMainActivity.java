/*
 * Shows an assistant's screen. The avatar, name and rating come from the launching intent, and
 * three menu items either switch a two-page pager or ask to leave. The device and network menus
 * toggle their indicators and select page 0 or 1 without animation. The lesson menu asks for
 * confirmation and then finishes the activity. A long press on the version label offers to upload
 * logs. startScanner opens a QR scanner, and its result is posted on the default EventBus as a
 * QrUrlHolder.
 */
package com.valletix.appstudent.ui.assist;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.Group;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.appstudent.R;
import com.valletix.appstudent.holder.QrUrlHolder;
import com.valletix.appstudent.util.AppSetup;
import com.jalrorix.commonlib.activity.ScannerActivity;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.view.HackyViewPager;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.PermissionUtil;
import com.jalrorix.tools.UploadLogUtil;
import com.jalrorix.util.Utils;
import com.willy.ratingbar.ScaleRatingBar;

import org.greenrobot.eventbus.EventBus;

public class AssistMainActivity extends AppCompatActivity implements View.OnClickListener {

    private ImageView avatarView;
    private TextView nameView;
    private ScaleRatingBar ratingBar;
    private Group deviceIndicator;
    private Group lessonIndicator;
    private Group networkIndicator;
    private HackyViewPager pager;
    private View deviceMenu;
    private View lessonMenu;
    private View networkMenu;
    private TextView versionView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The flag keeps the screen on while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_assit_main);
        // From API 23 the status bar is made transparent in light mode. Older versions get a light
        // grey bar instead, and fitStatusBar is applied to the root view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppSetup.setTransparentStatusBar(this);
            AppSetup.setStatusBarLightMode(this, true);
        } else {
            AppSetup.setStatusBarColor(this, Color.LTGRAY);
            AppSetup.fitStatusBar(findViewById(R.id.root_view));
        }
        // Views must be bound first, because setListeners and initData both use the fields set in
        // bindViews.
        bindViews();
        setListeners();
        initData();
    }

    private void bindViews() {
        avatarView = findViewById(R.id.assist_avatar);
        nameView = findViewById(R.id.assist_name);
        ratingBar = findViewById(R.id.assist_rating);
        deviceMenu = findViewById(R.id.assist_device_menu);
        lessonMenu = findViewById(R.id.assist_lesson_menu);
        networkMenu = findViewById(R.id.assist_network_menu);
        deviceIndicator = findViewById(R.id.assist_device_indicator);
        lessonIndicator = findViewById(R.id.assist_lesson_indicator);
        networkIndicator = findViewById(R.id.assist_network_indicator);
        pager = findViewById(R.id.assist_pager);
        versionView = findViewById(R.id.assist_version);
    }

    private void setListeners() {
        deviceMenu.setOnClickListener(this);
        lessonMenu.setOnClickListener(this);
        networkMenu.setOnClickListener(this);
        versionView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showUploadLogDialog();
                // Returning false reports the long press as not consumed.
                return false;
            }
        });
    }

    private void initData() {
        Intent intent = getIntent();
        String headImg = intent.getStringExtra("head_img");
        String name = intent.getStringExtra("name");
        // user_rate defaults to 0 when it is absent. It is divided by 10 for the rating bar, so a
        // value of 45 shows as 4.5.
        float userRate = intent.getFloatExtra("user_rate", 0);
        GlideUtil.loadImage(this, headImg, avatarView);
        nameView.setText(name);
        ratingBar.setRating(userRate / 10);
        versionView.setText(Utils.format("版本：V%s", Utils.getVersionName(this)));
        // The pager is locked, and the menu clicks below change pages with setCurrentItem.
        pager.setLocked(true);
        AssistPagerAdapter adapter = new AssistPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.assist_device_menu:
                // Showing one indicator hides the other, so after a device or network click only
                // that menu's indicator is visible. Passing false skips the page-change animation.
                deviceIndicator.setVisibility(View.VISIBLE);
                networkIndicator.setVisibility(View.GONE);
                pager.setCurrentItem(0, false);
                break;
            case R.id.assist_lesson_menu:
                // The lesson menu does not change pages. Leaving is confirmed in a dialog first.
                showExitDialog();
                break;
            case R.id.assist_network_menu:
                networkIndicator.setVisibility(View.VISIBLE);
                deviceIndicator.setVisibility(View.GONE);
                pager.setCurrentItem(1, false);
                break;
        }

    }

    private void showUploadLogDialog() {
        DialogUtil.Action cancel = new DialogUtil.Action();
        cancel.action = "取消";
        cancel.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        DialogUtil.Action ok = new DialogUtil.Action();
        ok.action = "确定";
        ok.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Log upload starts only when the confirm action is chosen. Cancel has an empty
                // listener.
                UploadLogUtil.uploadLog(AssistMainActivity.this, true, true, true);
            }
        };
        DialogUtil.showImageDialog(this, null, "发送日志", "是否发送日志", null, null, cancel, ok, null);
    }

    private void showExitDialog() {
        DialogUtil.Action cancel = new DialogUtil.Action();
        cancel.action = "取消";
        cancel.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };
        DialogUtil.Action ok = new DialogUtil.Action();
        ok.action = "确认";
        ok.listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming finishes this activity, which returns to the previous screen in the
                // back stack.
                finish();
            }
        };
        DialogUtil.showImageDialog(this, null, "温馨提示", "即将退出当前页面，请确保所有设备已准备完成！", null, null, cancel, ok, null);
    }

    /**
     * Package-private, so classes in this package can start a scan. The scanner opens only from
     * the camera-permission callback, and request code 100 links its reply to onActivityResult.
     */
    void startScanner() {
        PermissionUtil.requestPermission(this, new PermissionUtil.GrantedCallback() {
            @Override
            public void action() {
                Intent intent = new Intent(AssistMainActivity.this, ScannerActivity.class);
                intent.putExtra("orientation", 0);
                startActivityForResult(intent, 100);
            }
        }, Manifest.permission.CAMERA);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful reply to request 100 is handled, so a cancelled scan posts nothing.
        // The scanned text is wrapped in a QrUrlHolder and posted for EventBus subscribers.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            String result = data.getStringExtra("result");
            EventBus.getDefault().post(new QrUrlHolder(result));
        }
    }
}

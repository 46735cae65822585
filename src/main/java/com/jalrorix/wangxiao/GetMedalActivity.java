/*
 * Shows the user's avatar and name from the extras and one row for each medal in the "medal_msg"
 * list. Tapping a row's get button posts that medal object on the default EventBus and removes the
 * row. When no rows are left the screen closes, and the close button closes it at any time. If the
 * list extra is absent, the list stays empty until the user closes the screen.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrorix.tools.GlideUtil;
import com.jalrorix.wangxiao.bean.MedalQueryInfo;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

/**
 * The medals of a class waiting to be taken. Each one taken is posted on the EventBus (the report
 * then drops it); the screen closes once none is left.
 * Extras: "medal_msg" (the list), "user_name", "user_headimg".
 */
public class GetMedalActivity extends AppCompatActivity {
    private LinearLayout medalList;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_get_medal);
        // The default icon serves as both the placeholder and the error image for the head.
        GlideUtil.loadImage(this, getIntent().getStringExtra("user_headimg"), R.drawable.wx_default_icon,
                R.drawable.wx_default_icon, true, 0, (ImageView) findViewById(R.id.medal_user_head));
        ((TextView) findViewById(R.id.medal_user_name)).setText(getIntent().getStringExtra("user_name"));
        findViewById(R.id.medal_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        medalList = findViewById(R.id.medal_list);
        // An unchecked cast: the extra is read as a Serializable and assumed to be a list of
        // MedalMsg; a missing extra leaves the list empty.
        List<MedalQueryInfo.MedalMsg> medals = (List<MedalQueryInfo.MedalMsg>) getIntent().getSerializableExtra("medal_msg");
        if (medals != null) {
            for (MedalQueryInfo.MedalMsg medal : medals) {
                addMedal(medal);
            }
        }
    }

    private void addMedal(final MedalQueryInfo.MedalMsg medal) {
        // Inflated with the list as parent but not attached, so it gets LinearLayout params;
        // addView at the end of this method attaches it.
        final View item = LayoutInflater.from(this).inflate(R.layout.layout_wx_medal_item, medalList, false);
        GlideUtil.loadImage(this, medal.img, R.drawable.wx_medal, R.drawable.wx_medal, false, 0,
                (ImageView) item.findViewById(R.id.medal_img));
        ((TextView) item.findViewById(R.id.medal_name)).setText(medal.name);
        item.findViewById(R.id.medal_get).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The MedalMsg instance from the extras is posted as it is, so subscribers get the
                // exact medal that was taken.
                EventBus.getDefault().post(medal);
                medalList.removeView(item);
                // Children are counted after the removal, so the last medal taken closes the
                // screen: with two medals the first tap leaves 1 and the second leaves 0 and
                // finishes.
                if (medalList.getChildCount() == 0) {
                    finish();
                }
            }
        });
        medalList.addView(item);
    }
}

/*
 * Shows the assignment stage: once the view exists, fillData parses the current stage's JSON
 * content into a Zuoye, builds one clickable row per exercise and adjusts the frame width
 * depending on whether an image URL is present. After the rows are built it posts a delayed
 * PLAY_SOUND message, which handleMessage turns into a sound on the activity. The dataShow flag is
 * shared between calls, so the rows are built once per fragment instance. Timer ticks for the same
 * stage name refresh the countdown text, and onDestroy drops any queued message.
 */
package com.jalrorix.wangxiao;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Zuoye;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.CenterImageSpan;

/**
 * 作业
 */
public class ZuoYeFragment extends BaseFragment {
    /**
     * Message code posted by fillData and consumed in handleMessage; any other what value goes to
     * the base handler.
     */
    private static final int PLAY_SOUND = 1;
    private TextView tvCountTime;
    private TextView titleView;
    private TextView tipsView;
    private Zuoye zuoye;
    private ImageView zuoYeImg;
    private View zuoYeFrame;
    private LinearLayout zuoYeList;
    /**
     * Set only after a Zuoye has been rendered; from then on fillData returns early and never
     * rebuilds the list.
     */
    private boolean dataShow;

    public static ZuoYeFragment newInstance() {
        return new ZuoYeFragment();
    }


    /**
     * Returns true only for PLAY_SOUND; the sound is skipped when activity is null, but the
     * message still counts as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == PLAY_SOUND) {
            if (activity != null) {
                activity.playSound("08公布结果-信息上浮呈现.mp3");
            }
            return true;
        }
        return super.handleMessage(msg);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_zuo_ye, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        fillData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending PLAY_SOUND (and any other queued message or callback), so nothing is
        // handled after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    private void findViews(View view) {
        tvCountTime = view.findViewById(R.id.timer_text);
        titleView = view.findViewById(R.id.title_view);
        tipsView = view.findViewById(R.id.tips_view);
        zuoYeImg = view.findViewById(R.id.zuo_ye_img);
        zuoYeFrame = view.findViewById(R.id.zuo_ye_frame);
        zuoYeList = view.findViewById(R.id.zuo_ye_list);
    }

    /**
     * Needs findViews to have run; a null zuoYeList means the views were not found and nothing is
     * done.
     */
    private void fillData() {
        if (zuoYeList == null || dataShow) {
            return;
        }
        // The stage content is parsed only while the current stage has this name and non-null
        // content; otherwise the zuoye field keeps whatever it held before, which is null on a
        // fresh instance, so nothing is shown.
        if (activity.isCurrentStage("布置作业")) {
            if (activity.getCurrentStage().content != null) {
                Logger.d("布置作业", "content = " + activity.getCurrentStage().content);
                // Gson fills Zuoye's fields from the JSON keys with the same names; malformed JSON
                // throws a JsonSyntaxException.
                zuoye = new Gson().fromJson(activity.getCurrentStage().content, Zuoye.class);
            }
        }
        if (zuoye != null) {
            dataShow = true;
            tipsView.setText(zuoye.tips);
            titleView.setText(zuoye.title);
            // Clears earlier rows first so that a second fill does not duplicate them.
            zuoYeList.removeAllViews();
            for (int i = 0; i < zuoye.exercise.size(); i++) {
                final Zuoye.ExerciseBean exerciseBean = zuoye.exercise.get(i);
                // Inflated with attachToRoot false so the list's layout params apply; the row is
                // added explicitly at the end of the loop.
                View itemView = getLayoutInflater().inflate(R.layout.layout_zuo_ye_item, zuoYeList, false);
                TextView titleView = itemView.findViewById(R.id.zuo_ye_title);
                TextView scoreView = itemView.findViewById(R.id.zuo_ye_score);
                View itemRoot = itemView.findViewById(R.id.itemRoot);
                // Numbering starts at 1 and each "<br>" becomes a line break, e.g. i = 0 with
                // title "A<br>B" shows "1.A" and "B" on two lines.
                titleView.setText((i + 1) + "." + exerciseBean.title.replaceAll("<br>", "\n"));
                scoreView.setText("+" + exerciseBean.score + "学分");
                itemRoot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The final exerciseBean is captured per row, so each click opens that
                        // row's own target before toggling the control bar.
                        activity.openView(exerciseBean.target);
                        toggleControlBar();
                    }
                });
                zuoYeList.addView(itemView);
            }

            // The cast requires zuoYeFrame to sit in a ConstraintLayout; its right edge is tied to
            // one guideline when there is an image and to another otherwise, and setLayoutParams
            // is what applies the change.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) zuoYeFrame.getLayoutParams();
            if (!TextUtils.isEmpty(zuoye.img_url)) {
                layoutParams.rightToRight = R.id.v_guideline3;
                Glide.with(activity).load(zuoye.img_url).into(zuoYeImg);
            } else {
                layoutParams.rightToRight = R.id.v_guideline2;
            }
            zuoYeFrame.setLayoutParams(layoutParams);

            zuoYeList.setVisibility(View.VISIBLE);
            // A 100 ms delay puts the sound just after the list becomes visible; onDestroy cancels
            // it if the fragment goes away first.
            handler.sendMessageDelayed(Message.obtain(handler, PLAY_SOUND), 100);
        }
    }


    private void toggleControlBar() {
        activity.toggleControlBar();
    }

    @Override
    public void onStageTimeTick(Schedule.Stage stage, int time) {
        // tvCountTime is null until findViews runs, and ticks for other stages are ignored.
        if (stage.name.equals("布置作业") && tvCountTime != null) {
            // The "ICON" text is drawn as the centered countdown image, followed by the time
            // string from WxUtils.makeTimeString in bold.
            Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                    .append(WxUtils.makeTimeString(time), new StyleSpan(Typeface.BOLD));
            tvCountTime.setText(spanny);
        }
    }
}

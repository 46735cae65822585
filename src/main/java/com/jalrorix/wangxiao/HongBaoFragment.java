/*
 * Runs the red packet rain. When the view is created, and again on each stage change, it asks the
 * class activity for access, but only once and only while the current stage is "抢红包中". An
 * "allowed" HongBaoAccessEvent starts a MSG_DROP message that re-posts itself and adds one packet
 * per DROP_INTERVAL. Each packet falls from just above the top to the bottom and is then removed.
 * Tapping a packet stops its fall and sends its id through openHongBao, and the
 * HongBaoContentEvent that follows shows the gain for a moment. The event handlers run on the main
 * thread, so the views and nextId are used from one thread.
 */
package com.jalrorix.wangxiao;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.event.HongBaoAccessEvent;
import com.jalrorix.wangxiao.event.HongBaoContentEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.util.AnimUtil;
import com.jalrorix.wangxiao.util.WxUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Random;

/**
 * The red packet rain over the whole screen. At "抢红包中" it asks the class for access; with
 * access "allowed" packets fall, and a tapped packet is opened (its number goes to the class,
 * which answers with the content).
 */
public class HongBaoFragment extends BaseFragment {
    private static final int MSG_DROP = 1;
    /**
     * Milliseconds between two drops, which gives two packets a second.
     */
    private static final long DROP_INTERVAL = 500;
    private final Random random = new Random();
    private FrameLayout rainLayout;
    private TextView tipsView;
    private TextView gainView;
    /**
     * Set once access has been asked for and never cleared here, so later stage changes don't ask
     * again for this fragment instance.
     */
    private boolean accessRequested;
    /**
     * Starts at 1 and goes up by one per packet; a tapped packet's own id is what openHongBao
     * receives.
     */
    private long nextId = 1;

    public static HongBaoFragment newInstance() {
        return new HongBaoFragment();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == MSG_DROP) {
            dropPacket();
            // Posting again after each drop keeps the rain going at one packet per interval until
            // the pending messages are removed.
            handler.sendEmptyMessageDelayed(MSG_DROP, DROP_INTERVAL);
            return true;
        }
        return super.handleMessage(msg);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_hong_bao, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rainLayout = view.findViewById(R.id.hong_bao_rain);
        tipsView = view.findViewById(R.id.hong_bao_tips);
        gainView = view.findViewById(R.id.hong_bao_gain);
        tipsView.setText("红包雨马上开始");
        requestAccess();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        requestAccess();
    }

    private void requestAccess() {
        // All three conditions must hold; if the stage becomes "抢红包中" after the view exists,
        // onStageChanged makes this call again.
        if (!accessRequested && activity.isCurrentStage("抢红包中") && getWxActivity() != null) {
            accessRequested = true;
            getWxActivity().getHongBaoAccess();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAccess(HongBaoAccessEvent event) {
        // Access can arrive before onViewCreated has found the views, and in that case the event
        // is ignored.
        if (rainLayout == null) {
            return;
        }
        if ("allowed".equals(event.access)) {
            tipsView.setText("快点落下的红包！");
            // Removing pending drops first keeps a repeated "allowed" event from starting a second
            // chain, which would double the rate.
            handler.removeMessages(MSG_DROP);
            handler.sendEmptyMessage(MSG_DROP);
        } else {
            tipsView.setText("这次不能抢红包，看看同学们抢吧");
        }
    }

    /**
     * The content of a packet this user opened.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onContent(HongBaoContentEvent event) {
        if (gainView == null) {
            return;
        }
        // With count 5 the text is "+5 " followed by content_type.
        gainView.setText(WxUtils.format("+%d %s", event.count, event.content_type));
        gainView.setVisibility(View.VISIBLE);
        AnimUtil.animScale(gainView, 300, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The gain stays up for one second after the 300 ms scale animation; INVISIBLE
                // keeps its space in the layout.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gainView.setVisibility(View.INVISIBLE);
                    }
                }, 1000);
            }
        });
    }

    private void dropPacket() {
        final int width = Utils.dp2px(activity, 48);
        final int height = Utils.dp2px(activity, 60);
        final ImageView packet = new ImageView(activity);
        packet.setImageResource(R.drawable.wx_hongbao_packet);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        // Keeps the whole packet inside the area: with a 1080 px area and a 144 px packet the
        // margin is 0 to 935. Math.max(1, ...) keeps nextInt from getting zero or less, which
        // would throw, when the area isn't laid out yet or is narrower than a packet.
        params.leftMargin = random.nextInt(Math.max(1, rainLayout.getWidth() - width));
        rainLayout.addView(packet, params);
        // From -height, fully above the top, down to the area's height, just below the bottom
        // edge.
        final ObjectAnimator fall = ObjectAnimator.ofFloat(packet, View.TRANSLATION_Y, -height, rainLayout.getHeight());
        // A fall lasts 3000 to 4499 ms, so packets fall at different speeds.
        fall.setDuration(3000 + random.nextInt(1500));
        fall.setInterpolator(new LinearInterpolator());
        fall.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Animator.cancel also ends the animation, so this runs for a tapped packet too
                // and removes it at once.
                rainLayout.removeView(packet);
            }
        });
        final long id = nextId++;
        packet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling ends the fall and the end listener removes the packet, even when no
                // class activity is there to open it.
                fall.cancel();
                if (getWxActivity() != null) {
                    activity.playSound("07-点击按钮.mp3");
                    getWxActivity().openHongBao(id);
                }
            }
        });
        fall.start();
    }
}

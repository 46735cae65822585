package com.jalrorix.wangxiao;
import android.graphics.Color;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.commonlib.dialog.DialogUtil;
import com.jalrorix.commonlib.dialog.JalrorixNiceDialog;
import com.jalrorix.commonlib.model.EvalResult;
import com.jalrorix.commonlib.view.emojicon.ImageSpanAlignCenter;
import com.jalrorix.commonlib.view.emojicon.TimSmileUtils;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Exercise;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.bean.Room;
import com.jalrorix.wangxiao.event.TriggerPrivateMessageEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.othershe.nicedialog.BaseNiceDialog;
import com.othershe.nicedialog.ViewConvertListener;
import com.othershe.nicedialog.c;
import com.tencent.qcloud.timchat.model.AtInfo;
import com.tencent.qcloud.timchat.utils.TimUtils;
import com.transitionseverywhere.e;
import com.transitionseverywhere.k;
import com.transitionseverywhere.m;
import io.reactivex.b.h;
import io.reactivex.disposables.b;
import io.reactivex.e.a;
import io.reactivex.t;
import java.math.BigDecimal;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {
    private TextView tvScoreExplain;

    private BaseNiceDialog baseNiceDialog;

    private CameraFragment cameraFragment;

    private BaseFragment fullscreenFragment;

    private Races races;
    
    private Races.Result[] raceResults;
    
    private int currentRaceIndex = -1;
    
    private long raceTimestamp;

    private long raceDelay;

    private FrameLayout viewCountDownLayout;

    private ImageView ivCountDown;

    public void showZhuJiaoDetail(final int type) {
        // Any open dialog is dismissed first, because baseNiceDialog tracks only one dialog at a
        // time.
        hideIMDialog();
        baseNiceDialog = JalrorixNiceDialog.init()
                .setLayoutId(R.layout.layout_wx_zhujiao_detail)
                .setConvertListener(new ViewConvertListener() {
                    @Override
                    protected void convertView(c holder, BaseNiceDialog dialog) {
                        TextView zhujiaoName = (TextView) holder.a(R.id.zhujiao_name);
                        ImageView zhujiaoHead = (ImageView) holder.a(R.id.zhujiao_head);
                        TextView zhujiaoTitle = (TextView) holder.a(R.id.zhujiao_title);
                        TextView zhujiaoInfo = (TextView) holder.a(R.id.tvZhuJiaoInfo);
                        zhujiaoInfo.setMovementMethod(new ScrollingMovementMethod());
                        ImageView zhujiaoBg = (ImageView) holder.a(R.id.ivZhuJiaoBg);
                        TextView tvFavorRate = (TextView) holder.a(R.id.tvFavorRate);
                        TextView tvFlowerCount = (TextView) holder.a(R.id.tvFlowerCount);
                        holder.a(R.id.ivZhuJiaoClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                hideIMDialog();
                            }
                        });
                        Room data = getRoomData();
                        if (data != null && data.lesson != null) {
                            int flowerCount = 0;
                            String title;
                            String bg;
                            String name;
                            String info;
                            String head;
                            BigDecimal goodRate;
                            // Type 0 selects the AI instructor fields and type 1 the instructor
                            // fields. Any other value falls back to the teacher fields.
                            if (type == 0) {
                                Room.User teacher = room.getUser(room.lesson.AI_instructor_id);
                                flowerCount = teacher != null ? teacher.flower_count : 0;
                                bg = data.lesson.AI_instructor_full_body_shot;
                                info = data.lesson.AI_instructor_introduction;
                                name = data.lesson.AI_instructor_name;
                                head = data.lesson.AI_instructor_head_img;
                                title = data.lesson.AI_instructor_sign;
                                goodRate = new BigDecimal(data.lesson.AI_instructor_favorable_good_rate);
                            } else if (type == 1) {
                                Room.User teacher = room.getUser(room.lesson.instructor_id);
                                flowerCount = teacher != null ? teacher.flower_count : 0;
                                bg = data.lesson.instructor_full_body_shot;
                                info = data.lesson.instructor_introduction;
                                name = data.lesson.instructor_name;
                                head = data.lesson.instructor_head_img;
                                title = data.lesson.instructor_sign;
                                goodRate = new BigDecimal(data.lesson.instructor_favorable_good_rate);
                            } else {
                                Room.User teacher = room.getUser(room.lesson.teacher_id);
                                flowerCount = teacher != null ? teacher.flower_count : 0;
                                bg = data.lesson.teacher_full_body_shot;
                                info = data.lesson.teacher_introduction;
                                name = data.lesson.teacher_name;
                                head = data.lesson.teacher_head_img;
                                title = data.lesson.teacher_sign;
                                goodRate = new BigDecimal(data.lesson.teacher_favorable_good_rate);
                            }
                            GlideUtil.loadImage(WangXiaoActivity.this, bg, R.drawable.wx_zhujiao_alert_ai_bg, R.drawable.wx_zhujiao_alert_ai_bg, false, 1, zhujiaoBg);
                            zhujiaoName.setText(name);
                            tvFlowerCount.setText(WxUtils.format("%s朵", Utils.formatCount(WangXiaoActivity.this, flowerCount)));
                            // The rate is rounded half-up to one decimal, and "%%" prints a
                            // literal percent sign. For example, 97.25 becomes "97.3%".
                            tvFavorRate.setText(WxUtils.format("%s%%", String.valueOf(goodRate.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue())));
                            zhujiaoInfo.setText(info);
                            zhujiaoTitle.setText(title);
                            GlideUtil.loadImage(WangXiaoActivity.this, head, R.drawable.wx_default_icon, R.drawable.wx_default_icon, false, 4, zhujiaoHead);
                        }

                    }
                })
                .setOutCancel(true)
                .setWidth(300)
                .setAnimStyle(R.style.DialogEnterExitAnimation)
                .show(getSupportFragmentManager());
    }

    public void showScoreExplain() {
        // The pending message 106 is removed first, so repeated calls restart the 2,000 ms window
        // instead of an earlier message firing sooner.
        handler.removeMessages(106);
        tvScoreExplain.setVisibility(View.VISIBLE);
        handler.sendEmptyMessageDelayed(106, 2000);
    }

    private void hideScoreExplain() {
        tvScoreExplain.setVisibility(View.GONE);
    }

    public void showCountDownTime(int count) {
        // The views are looked up once, on first use, and reused afterwards.
        if (viewCountDownLayout == null) {
            viewCountDownLayout = (FrameLayout) findViewById(R.id.viewCountdownLayout);
            ivCountDown = (ImageView) viewCountDownLayout.findViewById(R.id.wx_iv_count_down);
        }
        // Only counts from 1 to 10 are shown, and they map to COUNT_DOWN_NUMBER[count - 1], so
        // count 3 uses entry 2. Zero or any other value hides the layout.
        if (count > 0 && count <= 10) {
            viewCountDownLayout.setVisibility(View.VISIBLE);
            // The image is hidden before the transition is set up and shown after it. On old
            // devices the transition is skipped and the image simply appears.
            ivCountDown.setVisibility(View.GONE);
            playSound("05抢红包-倒计时.mp3");
            ivCountDown.setImageResource(COUNT_DOWN_NUMBER[count - 1]);
            if (!isOldDevice()) {
                m transition = new m().b(new com.transitionseverywhere.a.a(3.5f))
                        .b(new e())
                        .b(new FastOutLinearInInterpolator());
                k.a(viewCountDownLayout, transition);
            }
            ivCountDown.setVisibility(View.VISIBLE);
        } else {
            viewCountDownLayout.setVisibility(View.GONE);
        }
    }

    private void showAbuseReasonDialog(final String messageId, final String msgContent, final Room.User user) {
        // The reason dialog is stored in baseNiceDialog so that hideIMDialog can dismiss it like
        // the other menus.
        baseNiceDialog = TimUtils.showChooseAbuseReasonDialog(this, new TimUtils.AbuseListener() {
            @Override
            public void onReportAbuse(String reason) {
                reportAbuse(String.valueOf(user.id), messageId, msgContent, reason);
            }
        });
    }

    public void showStudentDialog(final String messageId, final String msgContent, final Room.User user, boolean isZhujiao) {
        if (user == null) {
            return;
        }
        // The menus are built only when getImStatus() is 2. In any other state the call does
        // nothing.
        if (getImStatus() == 2) {
            View.OnClickListener addFriendListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFriend(user);
                }
            };
            View.OnClickListener reportListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAbuseReasonDialog(messageId, msgContent, user);
                }
            };
            boolean isNmb = user.isStudent();
            String[] items;
            View.OnClickListener[] listeners;
            // Both student branches build the same menu. A user who is not a student gets no
            // dialog at all.
            if (isZhujiao && isNmb) {
                items = new String[]{null, "举报"};
                listeners = new View.OnClickListener[]{null, reportListener};
            } else if (!isZhujiao && isNmb) {
                items = new String[]{null, "举报"};
                listeners = new View.OnClickListener[]{null, reportListener};
            } else {
                return;
            }
            hideIMDialog();
            baseNiceDialog = DialogUtil.showTwoLineSixBtnDialog(this, user.name, "", items, listeners, true, user.head_img, R.drawable.wx_default_icon);
        }

    }

    public void showTeacherDialog(final String msgId, final String msgContent, final Room.User user, boolean isZhujiao, boolean ban) {
        if (user == null) {
            return;
        }
        if (getImStatus() == 2) {
            View.OnClickListener deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMsg(msgId, user);
                }
            };
            View.OnClickListener ban10mListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    banUser(user.id, 600);
                }
            };
            View.OnClickListener banTodayListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The whole-lesson ban is passed as 2 * 3600 = 7200, while the ten-minute ban
                    // is 600.
                    banUser(user.id, 2 * 3600);
                }
            };
            View.OnClickListener whisperListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new TriggerPrivateMessageEvent(user));
                }
            };
            View.OnClickListener addFriendListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addFriend(user);
                }
            };
            View.OnClickListener unbanListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unbanUser(user.id);
                }
            };
            // Items and listeners are parallel arrays, so a label at position i runs the listener
            // at position i. Reorder both together.
            String[] items;
            View.OnClickListener[] listeners;
            if (isZhujiao) {
                // When ban is true, the withdraw-message entry is left out of the menu.
                if (ban) {
                    items = new String[]{"私信", "禁言十分钟", "禁言整节课", "解除禁言"};
                    listeners = new View.OnClickListener[]{whisperListener, ban10mListener, banTodayListener, unbanListener};
                } else {
                    items = new String[]{"私信", "撤除消息", "禁言十分钟", "禁言整节课", "解除禁言"};
                    listeners = new View.OnClickListener[]{whisperListener, deleteListener, ban10mListener, banTodayListener, unbanListener};
                }
            } else {
                if (ban) {
                    items = new String[]{"私信", "禁言十分钟", "禁言整节课", "解除禁言"};
                    listeners = new View.OnClickListener[]{whisperListener, ban10mListener, banTodayListener, unbanListener};
                } else {
                    items = new String[]{"私信", "禁言十分钟", "撤除消息", "禁言整节课", "解除禁言"};
                    listeners = new View.OnClickListener[]{whisperListener, ban10mListener, deleteListener, banTodayListener, unbanListener};
                }
            }
            hideIMDialog();
            baseNiceDialog = DialogUtil.showTwoLineSixBtnDialog(this, user.name, "", items, listeners, true, user.head_img, R.drawable.wx_default_icon);
        }

    }

    public void showInstructorDialog(final String msgId, final Room.User user) {
        if (user == null) {
            return;
        }
        if (getImStatus() == 2) {
            View.OnClickListener deleteListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteMsg(msgId, user);
                }
            };
            String[] items = new String[]{"撤除消息"};
            View.OnClickListener[] listeners = new View.OnClickListener[]{deleteListener};
            hideIMDialog();
            baseNiceDialog = DialogUtil.showTwoLineSixBtnDialog(this, user.name, "", items, listeners, true, user.head_img, R.drawable.wx_default_icon);
        }

    }

    protected void hideIMDialog() {
        // The field is cleared only when the dialog is actually showing. A dialog that is not
        // showing keeps its reference until the next successful hide.
        if (baseNiceDialog != null && baseNiceDialog.getDialog() != null && baseNiceDialog.getDialog().isShowing()) {
            // Dismissing while allowing state loss avoids an exception when this runs after the
            // activity state is saved.
            baseNiceDialog.dismissAllowingStateLoss();
            baseNiceDialog = null;
        }
    }

    @Override
    public void showDanmuAt(List<AtInfo> infos) {
        Spanny span = new Spanny();
        boolean hasSmile = false;
        // Type 0 entries are text that may contain smileys. Type 1 entries are @mentions.
        for (AtInfo info : infos) {
            if (info.type == 0) {
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(info.content);
                // Once any entry sets hasSmile, it stays true for the rest of the loop.
                if (TimSmileUtils.addSmiles(this, spannable)) {
                    hasSmile = true;
                } else if (!hasSmile) {
                    hasSmile = false;
                } else {
                    hasSmile = true;
                }
                span.append(spannable);
            }
            if (info.type == 1) {
                // A mention of the logged-in user is matched as "nmb_" plus the login id. It is
                // coloured and marks the danmu the same way as text with smileys.
                if (info.userId != null && info.userId.equals("nmb_" + Utils.getLoginUserId(this))) {
                    span.append("@" + info.nickName + " ", new ForegroundColorSpan(-16729601));
                    hasSmile = true;
                } else {
                    span.append("@").append(info.nickName).append(" ");
                }
            }
        }
        DanMuHelper.getInstance().showDanmu(span, Color.WHITE, hasSmile);
    }


    public void showDanmuOnFlower(Room.User accepter, Room.User sender, int count) {

        // Both users must be non-null, because their names are read directly.
        Spanny spanny = new Spanny()
                .append(sender.name)
                .append("送给")
                .append(accepter.name)
                .append("鲜花")
                .append("[鲜花]", new ImageSpanAlignCenter(this, R.drawable.wx_send_flower));

        DanMuHelper.getInstance().showDanmu(spanny, Color.RED, true);
    }

    private void showDanmuOnUserEnter(Room.User user){
        Spanny spanny = new Spanny()
                .append(user.name, new ForegroundColorSpan(-16729601))
                .append("进入教室");

        DanMuHelper.getInstance().showDanmu(spanny, -16729601, true);
    }

    private void showDanmuOnUserLeave(Room.User user){
        Spanny spanny = new Spanny()
                .append(user.name, new ForegroundColorSpan(-16729601))
                .append("离开教室");

        DanMuHelper.getInstance().showDanmu(spanny, -16729601, true);
    }


    @Override
    protected void showDanmuOfType(String content, int type) {
        // Types other than 1, 2 and 3 show nothing.
        if (type == 1) {
            showDanmu(content, Color.WHITE);
        } else if (type == 2) {
            showDanmu(content, Color.RED);
        } else if (type == 3) {
            showDanmu(content, -16729601);
        }
    }

    private void showDanmu(String text, int color) {
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        boolean isSmiledText = TimSmileUtils.addSmiles(this, spannable);
        DanMuHelper.getInstance().showDanmu(spannable, color, isSmiledText);
    }

    /**
     * 设置弹幕显示、隐藏
     * @param show
     */
    public void setDanmuShow(boolean show) {
        DanMuHelper.getInstance().setDanmuShow(show);
    }

    public void setDanmuVisible(boolean visible) {
        DanMuHelper.getInstance().setDanmuVisible(visible);
    }

    @Override
    public void initResult(boolean success, int errCode, String errMsg) {
        super.initResult(success, errCode, errMsg);
        // Engine callbacks go to the fullscreen fragment only while it is visible and the activity
        // is not finishing. The base class always handles them first.
        if (fullscreenFragment != null && fullscreenFragment.isVisible() && !isFinishing()) {
            fullscreenFragment.handleEngineInit(success);
        }
    }

    @Override
    public void onVolume(int volume) {
        super.onVolume(volume);
        if (fullscreenFragment != null && fullscreenFragment.isVisible() && !isFinishing()) {
            fullscreenFragment.handleEngineVolume(volume);
        }
    }

    @Override
    public void onResult(EvalResult result) {
        super.onResult(result);
        if (fullscreenFragment != null && fullscreenFragment.isVisible() && !isFinishing()) {
            fullscreenFragment.handleEngineResult(result);
        }
    }

    public CameraFragment getCameraFragment() {
        return cameraFragment;
    }

    private void requestRaces() {
        // With no URL configured, no races are loaded and the index stays as it was.
        if (TextUtils.isEmpty(race_url)) {
            log("race_url为空");
            return;
        }
        // A failure after the retries is only logged, so races, raceResults and currentRaceIndex
        // keep their previous values.
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(race_url))
                .retry(3)
                .map(new h<JsonObject, Races>() {
                    @Override
                    public Races apply(JsonObject json) throws Exception {
                        log("requestRaces: " + json);
                        Races races = new Gson().fromJson(json, Races.class);
                        return races;
                    }
                })
                .subscribeOn(a.b())
                .observeOn(io.reactivex.a.b.a.a())
                .subscribe(new t<Races>() {

                    @Override
                    public void onSubscribe(b d) {

                    }

                    @Override
                    public void onNext(Races races) {
                        parseRaces(races);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("race_url error: " + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * The first race marked "进行中" wins and stops the scan. Otherwise the earliest "未开始" race is
     * used. If neither exists, no race request is made.
     */
    private void parseRaces(final Races races) {
        this.races = races;
        log("race总共场次：" + races.total);
        // The results array is sized from races.total, not from the length of the races list. The
        // scan below uses the list length.
        raceResults = new Races.Result[races.total];
        // This is reset so a fresh list never keeps an index from an earlier one.
        currentRaceIndex = -1;
        int next = -1;
        for (int i = 0; i < races.races.size(); i++) {
            Races.Race it = races.races.get(i);
            if ("进行中".equals(it.status)) {
                currentRaceIndex = i;
                break;
            } else if ("未开始".equals(it.status)) {
                if (next == -1) {
                    log("该场未开始：" + i);
                    next = i;
                }
            } else {
                log("该场已结束：" + i);
            }
        }
        if (currentRaceIndex == -1) {
            log("未找到进行中场次");
            if (next != -1) {
                log("选择下一个未开始场次");
                currentRaceIndex = next;
            }
        }
        if (currentRaceIndex == -1) {
            log("全部场次都已结束");
            return;
        }
        log("选择场次：" + currentRaceIndex);
        requestRace(currentRaceIndex, true);
    }

    private void requestRace(final int index, final boolean first) {
        Races.Race race = races.races.get(index);
        // retry(3) resubscribes up to three times after a failure, so up to four requests are
        // made. A final failure is only logged and leaves the race state as it was.
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(race.url))
                .retry(3)
                .map(new h<JsonObject, Races.Race>() {
                    @Override
                    public Races.Race apply(JsonObject json) throws Exception {
                        Races.Race race = new Gson().fromJson(json, Races.Race.class);
                        return race;
                    }
                })
                .subscribeOn(a.b())
                .observeOn(io.reactivex.a.b.a.a())
                .subscribe(new t<Races.Race>() {

                    @Override
                    public void onSubscribe(b d) {

                    }

                    @Override
                    public void onNext(Races.Race race) {
                        // The fetched race replaces the summary entry at the same index, so later
                        // reads of races.races see the full data.
                        races.races.set(index, race);
                        parseRace(index, race, first);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("requestRace error: " + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });

    }

    /**
     * With first=true, this sets up the fragment, timer and watch state. Every call, first or not,
     * ends by starting the long poll for the index.
     */
    private void parseRace(final int index, Races.Race race, boolean first) {
        raceTimestamp = race.timestamp;
        if (first) {
            long start = Utils.parseTimeString2(race.start_at);
            // raceDelay is the server start time plus the server's offset into the race, minus the
            // local clock. For example, a start of 1,000,000 ms, a timestamp of 5,000 and a local
            // clock of 1,004,000 give a delay of 2,000 ms. It is set only on the first fetch.
            raceDelay = start + race.timestamp - System.currentTimeMillis();
            log("服务器本地时间差ms: " + raceDelay);
            // If the server's offset has already reached the race's total length, this race is
            // skipped and the next index is fetched with first=false. For that race only the long
            // poll is started; the timer and fragment setup below are not run.
            if (race.timestamp >= race.getTotalTimeMs()) {
                log("本场timestamp已过，请求下一场数据");
                currentRaceIndex++;
                requestRace(currentRaceIndex, false);
                return;
            }
            long remaining = race.getTotalTimeMs() - race.timestamp;
            log("本场总时间：" + race.getTotalTimeMs() + ", timestamp：" + race.timestamp + ", 剩余时间：" + remaining);
            initRaceFragment();
            startRaceTimer(remaining);
            updateWatchState(race, remaining);
        }
        startLongPoll(index);
    }

    /**
     * This finds which exercise is running from the time left in the race. Exercises are walked
     * from last to first, and show_result_duration counts as time after the last one.
     */
    private void updateWatchState(Races.Race race, long remaining) {
        int result_duration = race.show_result_duration;
        // If every exercise passes the check, index stays 0 and is treated like the first
        // exercise.
        int index = 0;
        // Walk back from the last exercise to find the one running at the remaining time
        for (int i = race.exercises.size() - 1; i >= 0; i--) {
            Exercise exercise = race.exercises.get(i);
            // Example: result duration 10,000, max durations [30,000, 30,000, 30,000], remaining
            // 45,000. At i=2, 40,000 < 45,000, so the sum becomes 40,000. At i=1, 70,000 is not
            // below 45,000, so index is 1.
            if (exercise.max_duration + result_duration < remaining) {
                result_duration += exercise.max_duration;
            } else {
                index = i;
                break;
            }
        }
        Races.User user = race.me;
        // Watching is set only when chances is not negative. The first exercise gives 0, and any
        // later one gives 1.
        if (user.chances >= 0) {
            user.watching = index == 0 ? 0 : 1;
        }
    }
}

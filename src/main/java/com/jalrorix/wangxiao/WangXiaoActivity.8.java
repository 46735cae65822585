package com.jalrorix.wangxiao;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.a.d;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import com.alibaba.android.arouter.facade.annotation.Route;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.tools.GlideUtil;
import com.jalrorix.tools.LoggerUtil;
import com.jalrorix.tools.RePluginUtil;
import com.jalrorix.util.ImageUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Utils;
import com.jalrorix.wangxiao.bean.Races;
import com.jalrorix.wangxiao.event.LongpollEvent;
import com.jalrorix.wangxiao.util.BitmapUtil;
import com.jalrorix.wangxiao.util.RxTimerUtil;
import com.jalrorix.wangxiao.util.guide.GuideHelper;
import io.reactivex.b.h;
import io.reactivex.disposables.b;
import io.reactivex.e.a;
import io.reactivex.t;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

@Route(path = "/jalrorixWangXiao/openClass")
public class WangXiaoActivity extends BaseActivity {
    private int raceCountdown;//当前比赛的倒计时
    private Races races;//比赛列表
    public List<Races.Race> getRaces() {
        return races.races;
    }

    private Races.Result[] raceResults;//比赛结果列表
    public Races.Result[] getRaceResults() {
        return raceResults;
    }

    private BaseFragment liveFragment;//上课展示的Fragment
    private BaseFragment fullscreenFragment;//全屏的时候展示的Fragment


    /**
     * currentRaceIndex starts at -1, so this must not be called before a race index is set.
     */
    public Races.Race getCurrentRace() {//获取当前比赛
        return getRaces().get(currentRaceIndex);
    }
    //获取当前比赛结果
    private void getRaceResult(final int index) {
        Races.Race race = races.races.get(index);
        // retry(3) resubscribes after an error, so there are up to four attempts before onError.
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(race.result_url))
                .retry(3)
                .map(new h<JsonObject, Races.Result>() {
                    @Override
                    public Races.Result apply(JsonObject jsonObject) throws Exception {
                        log("getRaceResult: " + jsonObject);
                        return new Gson().fromJson(jsonObject, Races.Result.class);
                    }
                })
                .subscribeOn(a.b())
                .observeOn(io.reactivex.a.b.a.a())
                .subscribe(new t<Races.Result>() {
                    @Override
                    public void onSubscribe(b d) {
                    }

                    @Override
                    public void onNext(Races.Result result) {
                        // Stored by race index. raceResults must have a slot for every race.
                        raceResults[index] = result;
                        if (fullscreenFragment != null) {
                            fullscreenFragment.onGetRaceResult(result);
                        }
                        if (liveFragment != null) {
                            liveFragment.onGetRaceResult(result);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("getRaceResult error: " + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    //显示比赛页面
    private void initRaceFragment() {
        GuideHelper.hideGuide();
        liveFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.CompetitionFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.live_frame, liveFragment)
                .commitAllowingStateLoss();
    }
    //展示比赛答题的全屏页面
    private void initRaceExerciseFragment() {
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.RaceExerciseFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fullscreen_frame, fullscreenFragment)
                .commitAllowingStateLoss();
    }
    //展示比赛结果的全屏页面
    private void initRaceResultFragment() {
        fullscreenFragment = RePluginUtil.asInstance("wangxiao_plugin", "com.valletix.wangxiao_plugin.CompetitionResultFragment", BaseFragment.class);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fullscreen_frame, fullscreenFragment)
                .commitAllowingStateLoss();

    }
    @Override
    //倒计时触发： 进行比赛和结果的倒计时处理
    protected void onRaceTimerTick(int seconds) {
        Logger.i("onRaceTimerTick: " + seconds);
        raceCountdown = seconds;
        Races.Race race = getCurrentRace();
        // Above the combined exercise and result time, only the background music changes, and only
        // once on entering the phase.
        if (seconds > race.exercise_duration + race.show_result_duration) {//只跑背景音乐就好
            if (race_state != 1) {
                race_state = 1;
                stopAllBgMusic();
                startBgMusic();
            }
        }

        // The live fragment gets the tick before any fullscreen fragment is swapped in below.
        if (liveFragment != null) {
            liveFragment.onRaceTimeTick(race, seconds);
        }

        if (seconds <= race.exercise_duration + race.show_result_duration) {//比赛中
            // Screen mode 0 is switched to fullscreen on every tick inside the race window, not
            // only on the first one.
            if (getScreenMode() == 0) {
                changeFullscreen();
            }
            if (seconds >= race.show_result_duration) {//比赛进行时
                // Creates the exercise fragment once. Calling it again would replace the fragment
                // and lose the answer state on every tick.
                if (race_state != 2) {
                    initRaceExerciseFragment();
                    handleFullscreen(true);
                    race_state = 2;
                    stopAllBgMusic();
                    startBgMusic();
                }
            }
        }
        // Strictly below show_result_duration, so the tick equal to it still belongs to the
        // exercise phase.
        if (seconds < race.show_result_duration) {//结果展示
            if (race_state != 3) {
                getRaceResult(currentRaceIndex);
                initRaceResultFragment();
                // Requests the next race while this one's result is on screen, so it is ready when
                // the timer finishes. The last race requests nothing.
                if (currentRaceIndex < getRaces().size() - 1) {
                    requestRace(currentRaceIndex + 1, false);
                }
                race_state = 3;
                stopAllBgMusic();
            }
        }
        // Runs after any fragment swap above, so a fragment created on this tick also receives
        // this tick.
        if (fullscreenFragment != null) {
            fullscreenFragment.onRaceTimeTick(race, seconds);
        }
    }

    @Override
    //比赛倒计时结束
    protected void onRaceTimerFinished() {
        Logger.i("onRaceTimerFinished");
        // Reset before the stage check, so the next race's first tick always re-enters its phase
        // work.
        race_state = 0;
        //只在课前预习阶段继续比赛流程
        if(!isCurrentStage("课前预习")){
            return ;
        }

        handleFullscreen(false);
        if (fullscreenFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(fullscreenFragment)
                    .commitAllowingStateLoss();
            fullscreenFragment = null;
        }

        // The last race ends the flow: long polling stops and the ranking is fetched instead of
        // starting another timer.
        if (currentRaceIndex == getRaces().size() - 1) {//比赛结束
            race_state = 4;
            stopAllBgMusic();
            startBgMusic();
            LongpollHelper.getInstance().stop();
            //比赛结束后 展示比赛的排名信息
            getRaceStatistics();
            // The guide check waits 6000 ms, leaving time for the ranking to load and be seen
            // first.
            new RxTimerUtil().timer(6000, new RxTimerUtil.IRxNext() {
                @Override
                public void onFinish() {
                    checkShowGuide();
                }

                @Override
                public void onTick(Long number) {
                }
            });
        } else {
            // Advances before reading getCurrentRace, so the timer uses the next race's total
            // time.
            currentRaceIndex++;
            startRaceTimer(getCurrentRace().getTotalTimeMs());
        }
    }

    //开启长轮询
    private void startLongPoll(final int index) {
        // Stops the previous poll before the callback is swapped, so a message for the old race
        // cannot reach the new callback.
        LongpollHelper.getInstance().stop();
        LongpollHelper.getInstance().setCallback(new LongpollHelper.Callback() {
            @Override
            public void onMessage(JsonArray array) {
                // index is captured, so messages update the race this poll was started for, even
                // after currentRaceIndex has moved on.
                parseMessage(index, array);
            }

            @Override
            public void onError(Throwable e) {

            }
        });
        Races.Race race = getRaces().get(index);
        LongpollHelper.getInstance().setTimeout(3);
        // Starts the new race's messages from id 0, since the helper is shared between races.
        LongpollHelper.getInstance().setLast_id(0);
        LongpollHelper.getInstance().setMe(race.me);
        LongpollHelper.getInstance().start(getRealUrl(race.message_url));
    }

    //处理收到的所有长轮询消息
    private void parseMessage(int index, JsonArray array) {
        boolean refresh_live_control = false;
        Races.Race race = getRaces().get(index);
        // Every message needs a "type" string and a "data" object. Without them, parsing throws
        // and the rest of the batch is dropped. Types other than welcome and fail are ignored.
        for (int i = 0; i < array.size(); i++) {
            JsonObject object = array.get(i).getAsJsonObject();
            String type = object.get("type").getAsString();
            JsonObject data = object.get("data").getAsJsonObject();
            switch (type) {
                case "welcome":
                    refresh_live_control = true;
                    // Counts are overwritten only when present, so a message that lacks one keeps
                    // the previous value.
                    if (data.has("total_user_count")) {
                        // 总参赛人数
                        int total_user_count = data.get("total_user_count").getAsInt();
                        race.total_user_count = total_user_count;
                    }
                    if (data.has("failed_user_count")) {
                        // 失败人数
                        int failed_user_count =  data.get("failed_user_count").getAsInt();
                        race.failed_user_count = failed_user_count;
                    }
                    if (data.has("reward_score")) {
                        // 奖励币
                        int reward_score =  data.get("reward_score").getAsInt();
                        race.reward_score = reward_score;
                    }
                    if (data.has("user")) {
                        JsonObject userObject = data.get("user").getAsJsonObject();
                        Races.User user = new Gson().fromJson(userObject, Races.User.class);
                        if (race.users == null) {
                            race.users = new ArrayList<>();
                        }
                        // contains and indexOf use Races.User equality, so a user already in the
                        // list is replaced in place and never added twice.
                        if (race.users.contains(user)) {//已存在于集合中，替换为新的数据
                            int userIndex = race.users.indexOf(user);//用户在集合中的位置
                            race.users.set(userIndex, user);
                        } else {//不存在于集合中
                            race.users.add(user);
                        }
                    }

                    break;
                case "fail":
                    refresh_live_control = true;
                    if (data.has("total_user_count")) {//总参赛人数
                        int total_user_count =  data.get("total_user_count").getAsInt();
                        race.total_user_count = total_user_count;
                    }
                    if (data.has("failed_user_count")) {
                        int failed_user_count = data.get("failed_user_count").getAsInt();
                        race.failed_user_count = failed_user_count;
                    }
                    if (data.has("reward_score")) {
                        int reward_score = data.get("reward_score").getAsInt();
                        race.reward_score = reward_score;
                    }
                    if (data.has("user")) {
                        JsonObject gameUserObject = data.get("user").getAsJsonObject();
                        long gameUserId = gameUserObject.get("id").getAsLong();
                        int gameUserChance = gameUserObject.get("chances").getAsInt();
                        // A fail for a user not yet in the list is dropped. Its counts above still
                        // apply.
                        Races.User gameUser = race.getUser(gameUserId);
                        if (gameUser != null) {
                            gameUser.chances = gameUserChance;
                            // Remove and re-add moves the failed user to the end of the list.
                            race.users.remove(gameUser);
                            race.users.add(gameUser);
                        }
                    }
                    break;
            }
        }
        // One event per batch, posted only when at least one welcome or fail was handled.
        if (refresh_live_control) {
            LoggerUtil.d("发送onLongpollMessage消息");
            EventBus.getDefault().post(new LongpollEvent());
        }
    }

    public void postRaceMessage(String json) {
        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(json);
        ApiHandler.getBaseApi().commonRequest(getRealUrl(getCurrentRace().message_url), element)
                .retry(3)
                .subscribeOn(a.b())
                .observeOn(io.reactivex.a.b.a.a())
                .subscribe(new t<ResponseBody>() {
                    @Override
                    public void onSubscribe(b d) {
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        log("postRaceMessage result: " + responseBody);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("postRaceMessage error: " + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }


    //获取比赛排名的数据
    public void getRaceStatistics() {
        ApiHandler.getBaseApi().commonJsonGet(getRealUrl(races.statistics_url))
                .retry(3)
                .subscribeOn(a.b())
                .observeOn(io.reactivex.a.b.a.a())
                .subscribe(new t<JsonObject>() {
                    @Override
                    public void onSubscribe(b d) {
                    }

                    @Override
                    public void onNext(JsonObject jsonObject) {
                        log("getRaceStatistics result: " + jsonObject);
                        if (liveFragment != null) {
                            liveFragment.onGetRaceStatistics(jsonObject.toString());
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        log("getRaceStatistics error: " + e);
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
    //获取我当前的卡次（默认 0）
    public int getMyCurrentChance() {
        if (getCurrentRace().me != null) {
            return getCurrentRace().me.chances;
        }
        if (getCurrentRace().users != null) {
            for (Races.User user : getCurrentRace().users) {
                if (user.id == Utils.getLongLoginUserId(this)) {
                    return user.chances;
                }
            }
        }
        return 0;
    }

    public int getRaceCountdown() {
        return raceCountdown;
    }

    public Races.Rule getRule() {
        return races.rule;
    }

    private int currentRaceIndex = -1;

    public int getCurrentRaceIndex() {
        return currentRaceIndex;
    }

    /**
     * Race phase: 0 idle or reset at timer end, 1 waiting with background music only, 2 exercise
     * running, 3 showing the result, 4 every race finished. Each phase's one-time work runs only
     * when this value changes.
     */
    private int race_state = 0;

    public int getRaceState() {
        return this.race_state;
    }

    private boolean isShareBitmapBuild;

    public void shareRaceImage(final Races.Winner winner) {
        // Stops a second share image being built while one is in progress. The flag is cleared
        // only after the file is written.
        if (isShareBitmapBuild) {
            return;
        }
        isShareBitmapBuild = true;
        if (winner != null && winner.reward != null) {
            GlideUtil.loadDrawable(this, winner.thumbnail, 0, 0, false, 1, new GlideUtil.Callback() {
                @Override
                public void onResourceReady(Drawable drawable) {
                    Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                    bitmap = BitmapUtil.getRaceShareBitmap(WangXiaoActivity.this, bitmap, winner);
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
                    // The name carries a timestamp to the second, so shares made in different
                    // seconds never overwrite each other.
                    String name = "race_image_" + format.format(new Date()) + ".jpg";
                    File file = new File(getCacheDir(), name);
                    ImageUtil.compressBmpToFile(bitmap, Bitmap.CompressFormat.JPEG, 100, file);
                    // Recycled only after compressing. From here on only the file is used.
                    bitmap.recycle();
                    showShareImage(file);
                    isShareBitmapBuild = false;
                }

                @Override
                public void onLoadFailed(Drawable drawable) {

                }
            });
        }

    }

    private boolean isEvaluateAnim;
    private boolean isShowEvaluate;
    private int evaluatePosition = -1;

    private void showEvaluate() {
        // Without a survey link there is nothing to submit, so the panel is never shown.
        if (room.links == null || TextUtils.isEmpty(room.links.survey)) {
            return;
        }
        isShowEvaluate = true;
        evaluateLayout.setVisibility(View.VISIBLE);
        final RxTimerUtil rxTimerUtil = new RxTimerUtil();
        // With no choice after 10000 ms, level 0 is submitted, the same as closing the panel.
        rxTimerUtil.timer(10000, new RxTimerUtil.IRxNext() {
            @Override
            public void onFinish() {
                submitEvaluate(room.links.survey + "?level=0");
                hideEvaluate();
            }

            @Override
            public void onTick(Long number) {
            }
        });
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        final int[] imgResIds = new int[]{R.drawable.wx_ic_evaluate_1,
                R.drawable.wx_ic_evaluate_2,R.drawable.wx_ic_evaluate_3,
                R.drawable.wx_ic_evaluate_4, R.drawable.wx_ic_evaluate_5};
        final String[] strings = new String[]{"很差","较差", "一般","好", "很好"};
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        // 评价选项条目：图标和文字
        class EvaluateViewHolder extends RecyclerView.ViewHolder {
            final ImageView iv;
            final TextView tv;

            EvaluateViewHolder(View itemView) {
                super(itemView);
                iv = itemView.findViewById(R.id.iv);
                tv = itemView.findViewById(R.id.tv);
            }
        }

        recyclerView.setAdapter(new RecyclerView.Adapter<EvaluateViewHolder>() {
            @NonNull
            @Override
            public EvaluateViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rv_item_evaluate, parent, false);
                return new EvaluateViewHolder(itemView);
            }

            @Override
            public void onBindViewHolder(@NonNull final EvaluateViewHolder holder, final int position) {
                holder.iv.setImageResource(imgResIds[position]);
                holder.tv.setText(strings[position]);
                holder.tv.setTextColor(0xFF999999);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Re-binds the item picked before, which resets its text color to grey.
                        if (evaluatePosition != -1) {
                            int tempPos = evaluatePosition;
                            notifyItemChanged(tempPos);
                        }
                        rxTimerUtil.cancel();
                        // Kept outside the adapter so the next click knows which item to reset.
                        evaluatePosition = position;
                        holder.tv.setTextColor(0xFFFFCF0D);
                        holder.iv.setScaleX(0.2f);
                        holder.iv.setScaleY(0.2f);
                        d fling = new d(holder.iv, d.d, 1f);
                        fling.d().a(1500f);
                        fling.d().b(0.5f);
                        fling.a();
                        d flingY = new d(holder.iv, d.e, 1f);
                        flingY.d().a(1500f);
                        flingY.d().b(0.5f);
                        flingY.a();
                        // The panel hides when the X animation ends. The Y animation is not
                        // listened to.
                        fling.a(new android.support.a.b.b_2() {
                            @Override
                            public void onAnimationEnd(android.support.a.b animation, boolean canceled, float value, float velocity) {
                                hideEvaluate();
                            }
                        });
                        if (room.links != null && !TextUtils.isEmpty(room.links.survey)) {
                            // Item positions 0 to 4 become levels 1 to 5. Level 0 is kept for
                            // timeout and close.
                            submitEvaluate(room.links.survey + "?level=" + (position + 1));
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                return strings.length;
            }
        });
        findViewById(R.id.iv_evaluate_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitEvaluate(room.links.survey + "?level=0");
                rxTimerUtil.cancel();
                hideEvaluate();
            }
        });
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
        evaluateLayout.clearAnimation();
        evaluateLayout.startAnimation(animation);
    }

    private void submitEvaluate(String url) {
        com.jalrorix.wangxiao.api.ApiHandler.getBaseApi()
                .postEvaluate(url)
                .subscribeOn(a.b())
                .observeOn(io.reactivex.a.b.a.a())
                .subscribe(new t<Response<Void>>() {
                    @Override
                    public void onSubscribe(b d) {

                    }

                    @Override
                    public void onNext(Response<Void> voidResponse) {
                        Logger.d("提交评价成功");
                    }

                    @Override
                    public void onError(Throwable e) {
                        Logger.d("提交评价失败");
                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    private void hideEvaluate() {
        // The timer, the close button and a rating can all call this. The flag keeps a second exit
        // animation from restarting one already running.
        if (isEvaluateAnim)
            return;
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.push_right_out);
        evaluateLayout.clearAnimation();
        isEvaluateAnim = true;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                evaluateLayout.setVisibility(View.GONE);
                isEvaluateAnim = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        evaluateLayout.startAnimation(animation);
    }

    private ViewGroup evaluateLayout;

    /**
     * Must match the request code used when face detection is started, or the result below is
     * never handled.
     */
    private int FaceDetectRequestCode = 32;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FaceDetectRequestCode) {
            // The screen is unlocked whatever the result, including cancel.
            lockScreen(false);
            if (resultCode == RESULT_OK) {//检测成功，显示提示后淡出
                final View face_tips = findViewById(R.id.iv_face_tips);
                final View face_tips_2 = findViewById(R.id.iv_face_tips_2);
                face_tips.setVisibility(View.VISIBLE);
                face_tips_2.setVisibility(View.VISIBLE);
                face_tips.setAlpha(1f);
                face_tips_2.setAlpha(1f);
                // Fades the alpha from 1 to 0 over 500 ms. Both tips are hidden once the alpha
                // reaches 0.
                final ValueAnimator animator = ObjectAnimator.ofFloat(1, 0);
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (Float) animation.getAnimatedValue();
                        face_tips.setAlpha(alpha);
                        face_tips_2.setAlpha(alpha);
                        if (alpha == 0) {
                            face_tips.setVisibility(View.GONE);
                            face_tips_2.setVisibility(View.GONE);
                        }
                    }
                });
                // The tips stay fully visible for 3000 ms. The fade is skipped if the activity is
                // finishing by then.
                face_tips.postDelayed(new Runnable() {
                    @Override
                    public void run() {//3秒后开始淡出
                        if (!isFinishing()) {
                            animator.start();
                        }
                    }
                }, 3000);
            }
        }
        // Called for every request code, so other results still reach the base class and
        // fragments.
        super.onActivityResult(requestCode, resultCode, data);
    }
}

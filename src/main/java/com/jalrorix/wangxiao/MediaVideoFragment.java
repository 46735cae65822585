/*
 * Plays a class video inside a fragment and keeps its position locked to a class clock that the
 * hosting activity supplies. It also turns vertical drags into volume and brightness changes.
 * onCreate reads the arguments written by newInstance and creates the player. Once the
 * TextureView's surface exists, initPlayerData sets the data source (through a caching proxy
 * unless the system player was requested) and prepares it asynchronously; onPrepared then calls
 * startVideoPlayback, which seeks to the clock position before starting. On stage ticks,
 * fixPlayerDelay compares clock time with player position at most every five seconds and pauses,
 * resumes or seeks to close the gap. Lifecycle callbacks, stage events and socket errors all pass
 * through resumeVideoPlay or pauseVideoPlay.
 */
package com.jalrorix.wangxiao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.exoplayer.lib.AndroidMediaPlayer;
import com.google.android.exoplayer.lib.EventLogger;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.google.gson.Gson;
import com.jakewharton.rxbinding2.view.RxView;
import com.jalrorix.util.Logger;
import com.jalrorix.util.Spanny;
import com.jalrorix.util.network.NetWorkHelper;
import com.jalrorix.videocache.CacheListener;
import com.jalrorix.videocache.CacheProxy;
import com.jalrorix.videocache.VideoCacheDirs;
import com.jalrorix.wangxiao.bean.Schedule;
import com.jalrorix.wangxiao.bean.Video;
import com.jalrorix.wangxiao.event.ChangeLineEvent;
import com.jalrorix.wangxiao.event.StageChangeEvent;
import com.jalrorix.wangxiao.event.WsErrorEvent;
import com.jalrorix.wangxiao.util.WxUtils;
import com.jalrorix.wangxiao.view.CenterImageSpan;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements the surface-texture listener so that loading, resuming and pausing follow the
 * lifetime of the TextureView's surface.
 */
public class MediaVideoFragment extends BaseFragment implements TextureView.SurfaceTextureListener{
    private static final String TAG = "MediaVideoFragment";
    private TextureView textureView;
    private View errorLayout;
    private TextView loadingLayout;
    private View loadingProgress;
    private String loadingText;
    private ViewConfiguration viewConfiguration;
    /**
     * Counts player errors. It returns to zero only when the fourth error shows the error layout.
     */
    private int errorCount;
    private boolean isLoading;
    /**
     * Wall-clock time of the last delay check. A value of 0 makes the next playing tick check at
     * once, because the gap exceeds 5000 ms.
     */
    private long syncTime;
    private String url;
    private boolean useSysPlayer;
    /**
     * Milliseconds into the video at which the current stage begins. The elapsed stage time is
     * added to it to get the position the player should be at.
     */
    private int video_start_at;
    /**
     * Bounds the window in fixPlayerDelay: the player may be up to this many ms ahead and still be
     * corrected by waiting instead of seeking.
     */
    private int LONGEST_SEEK_OFFSET = 1500; // seek最长时间ms
    private boolean isBackground = false;
    private TextView debugText;
    private TextView countTime;
    private TextView seekTime;
    /**
     * True only between a corrective seek and the next call to fixFinish or fixPlayerDelay.
     */
    private boolean fixingDelay = false;
    private View rootView;
    /**
     * seekCount, lastSeektime and lastExoPisition record each corrective seek made by
     * fixPlayerDelay.
     */
    private int seekCount = 0;
    private long lastSeektime = 0;
    private long lastExoPisition = 0;

    /**
     * What codes are handled: MSG_BUFFER_PERCENT checks whether the whole video is cached and
     * reports it; MSG_FIRST_FRAME hides the first-frame placeholder.
     */
    private static final int MSG_BUFFER_PERCENT = 100;
    private static final int MSG_FIRST_FRAME = 101;
    private AndroidMediaPlayer exoPlayer;
    // The surface on the current texture, released when that texture is destroyed.
    private Surface videoSurface;
    private EventLogger eventLogger;
    private CacheProxy proxy;
    /**
     * Proxy download progress from 0 to 100, updated by cacheListener; it is set to 100 straight
     * away when the URL is already cached.
     */
    private int downloadPercent;
    /**
     * Player buffering percent from onBufferingUpdate; showLoading compares it with
     * downloadPercent.
     */
    private int bufferPercent;
    private DefaultTrackSelector trackSelector;
    private VideoRendererEventListener videoRendererEventListener = new VideoRendererEventListener() {
        @Override
        public void onVideoEnabled(DecoderCounters counters) {

        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        }

        @Override
        public void onVideoInputFormatChanged(Format format) {

        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {

        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {
            Logger.d("onRenderedFirstFrame");
            // Waits one second after the first frame before hiding the placeholder view.
            handler.sendEmptyMessageDelayed(MSG_FIRST_FRAME, 1000);
        }

        @Override
        public void onVideoDisabled(DecoderCounters counters) {

        }
    };
    private BandwidthMeter.EventListener eventListener = new BandwidthMeter.EventListener() {
        @Override
        public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
            // Bytes per second divided by 1024. For example, 512000 bytes in 500 ms gives
            // 512000000 / 512000 = 1000.
            Logger.d("onBandwidthSample:elapsedMs="+elapsedMs+", bytes="+bytes+", speed="+(bytes*1000f/(elapsedMs*1024))+"kb/s");
        }
    };
    private View firstFrameView;
    private File cachedFile;
    /**
     * Class-clock time at which the loading overlay was last shown. It is reported as the start of
     * the loading interval when the overlay hides.
     */
    private long bufferStart;
    /**
     * Whether, when loading began, the data was already cached or the player buffer was not ahead
     * of the proxy download.
     */
    private boolean isBuffered;
    /**
     * Whether the loading overlay is currently up. showLoading skips repeated calls with the same
     * state, and delay checks are held off while it is true.
     */
    private boolean isBufferingShow;
    private AudioManager audioManager;
    /**
     * -1 means not yet known: the first brightness drag reads the system value before stepping
     * from it.
     */
    private int mBrightness = -1;
    private GestureDetector gestureDetector;
    /**
     * Posted by fixPlayerDelay when the player runs ahead, so playback resumes once the clock has
     * caught up.
     */
    private Runnable fixRunnable = new Runnable() {
        @Override
        public void run() {
            fixFinish();
        }
    };
    /**
     * Added to every corrective seek target in fixPlayerDelay.
     */
    private long longestSeekSpendTimeMs;//seek最长时间ms

    /**
     * The bundle keys here must match the keys that onCreate reads back.
     */
    public static MediaVideoFragment newInstance(String url, int video_start_at, boolean useSysPlayer) {
        MediaVideoFragment fragment = new MediaVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putInt("video_start_at", video_start_at);
        bundle.putBoolean("use_sys_player", useSysPlayer);
        fragment.setArguments(bundle);
        return fragment;
    }

    public int getDownloadPercent() {
        return downloadPercent;
    }

    /**
     * True without a class activity, and otherwise only in the video lecture or break stages;
     * every play decision is gated on it.
     */
    private boolean isVideoStage() {
        return getWxActivity() == null || activity.isCurrentStage("视频授课")
                || activity.isCurrentStage("课间休息");
    }

    public String getUrl() {
        return url;
    }

    public void setVideoStart(int video_start_at) {
        this.video_start_at = video_start_at;
    }

    private void pauseVideoPlay() {
        if (exoPlayer != null){
            Logger.d("暂停视频");
            exoPlayer.pause();
        }
    }

    /**
     * Priority 100 makes EventBus deliver to this subscriber before lower-priority subscribers on
     * the main thread, so playback follows the new stage first.
     */
    @SuppressWarnings("UnusedParameters")
    @Subscribe(priority = 100, threadMode = ThreadMode.MAIN)
    public void onStageChanged(StageChangeEvent event) {
        resumeVideoPlay();
    }

    protected void resumeVideoPlay() {
        // Backgrounded or outside the video and break stages always means pause. Otherwise, when
        // getPlayWhenReady() is false playback is started; a player in any state other than
        // prepared or initialized gets its data reloaded.
        if (!isVideoStage() || isBackground) {
            pauseVideoPlay();
        } else if (exoPlayer != null) {
            if (!exoPlayer.getPlayWhenReady()){
                Logger.d("播放视频");
                startVideoPlayback();
            } else if (exoPlayer.getState() != AndroidMediaPlayer.State.STATE_PREPARED && exoPlayer.getState() != AndroidMediaPlayer.State.STATE_INITIALIZED){
                Logger.d("初始化视频");
                showError(false);
                initPlayerData();
            }
        }
    }

    /**
     * Pauses on a socket error. startVideoPlayback will not start again until the activity reports
     * a connection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWsError(WsErrorEvent event) {
        pauseVideoPlay();
    }

    /**
     * Any state other than the four listed maps to "?".
     */
    private static String getStateString(AndroidMediaPlayer.State playbackState) {
        String text = "?";
        switch (playbackState) {
            case STATE_PREPARING:
                text = "Buffering";
                break;
            case STATE_PREPARED:
                text = "Ready";
                break;
            case STATE_IDLE:
                text = "Idle";
                break;
            case STATE_END:
                text = "Ended";
                break;
        }
        return text;
    }

    /**
     * Runs on each class-clock tick with the seconds left in the stage. During the break it shows
     * a countdown, and during video lecture it hides it. While playing, it assembles a status
     * summary and, at most every five seconds, runs delay correction.
     */
    @Override
    public void onStageTimeTick(Schedule.Stage stage, int left_seconds) {
        super.onStageTimeTick(stage, left_seconds);
        if (stage.name.equals("课间休息")) {
            if (countTime != null) {
                countTime.setVisibility(View.VISIBLE);
                // The "ICON" text is covered by the countdown image; the bold remaining time and a
                // trailing phrase follow it.
                Spanny spanny = new Spanny("ICON", new CenterImageSpan(activity, R.drawable.wx_countdown_icon))
                        .append(WxUtils.makeTimeString(left_seconds), new StyleSpan(Typeface.BOLD))
                        .append(" 后上课");
                countTime.setText(spanny);
            }
        } else if (stage.name.equals("视频授课")) {
            if (countTime != null) {
                countTime.setVisibility(View.GONE);
            }
        }
        if (exoPlayer != null && getWxActivity() != null) {
            StringBuilder sb = new StringBuilder();
            sb.append("播放器状态:").append(getStateString(exoPlayer.getState())).append('\n');
            sb.append("play:").append(exoPlayer.getPlayWhenReady()).append('\n');
            sb.append("isLoading:").append(isLoading).append('\n');
            sb.append("播放器缓冲:").append(bufferPercent).append('%').append('\n');
            if (isPlaying()) {
                // 视频延迟
                long currentPosition = exoPlayer.getCurrentPosition();
                long duration = exoPlayer.getDuration();
                // Example: position 30000 and duration 120000 give 25. An unknown or zero duration
                // gives 0 and avoids dividing by zero.
                long percent = (duration > 0 ? (currentPosition * 100 / duration) : 0);
                sb.append(WxUtils.makeTimeString((int) (currentPosition/1000))).append('-').append(WxUtils.makeTimeString((int) (duration/1000))).append('(').append(percent).append('%').append(')').append('\n');

                // Target position is class time minus stage start plus the stage's video offset.
                // For example, 100000 − 40000 + 5000 = 65000 ms.
                long realTime = getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at + video_start_at;
                sb.append("真实时间:").append(WxUtils.makeTimeString((int) (realTime/1000))).append("\n");
                // Positive means the player is behind the class clock; negative means it is ahead.
                int videoDelay = (int) (realTime - currentPosition);
                sb.append("视频延迟:").append(videoDelay).append("ms\n");
                // Skipped while the loading overlay is up, because a buffering player would look
                // late and trigger needless seeks.
                if (!isBufferingShow && System.currentTimeMillis() - syncTime > 5000) {
                    syncTime = System.currentTimeMillis();
                    Logger.d(WxUtils.format("stage index:%d, getCurrentTime:%d, start_at:%d, video_start_at:%d, 视频延迟:%d", activity.getCurrentStage().index, getWxActivity().getCurrentTime(), activity.getCurrentStage().start_at, video_start_at, videoDelay));
                    fixPlayerDelay();
                }
            }
            if (downloadPercent > 0) {
                sb.append("缓存:").append(downloadPercent).append("%");
                if (cachedFile != null) {
                    sb.append("\n大小:").append(cachedFile.length());
                }
            }
        }
    }

    /**
     * Milliseconds left in the video. It is 0 with no player, or when the position has reached the
     * duration.
     */
    public long getVideoLeft(){
        if (exoPlayer != null) {
            long currentPosition = exoPlayer.getCurrentPosition();
            long duration = exoPlayer.getDuration();
            Logger.d("getVideoLeft(ms): "+currentPosition+"/"+duration);
            return duration > currentPosition ? duration-currentPosition : 0;
        }else {
            return 0;
        }
    }

    public long getVideoCurrentPosition(){
        if (exoPlayer != null){
            return exoPlayer.getCurrentPosition();
        }else {
            return 0;
        }
    }

    /**
     * Brings the player to the class position in three bands, where d is the target minus the
     * position. If −1500 < d < −200, the player is ahead: it pauses and fixRunnable resumes after
     * −d ms (d = −800 waits 800 ms). If −200 ≤ d ≤ 500, it is close enough and fixFinish resumes.
     * Otherwise it seeks by d plus longestSeekSpendTimeMs (d = 2000 at 60000 seeks to 62000). It
     * does nothing when there is no class activity, the stage is not a video stage, the fragment
     * is in the background, or there is no connection.
     */
    private void fixPlayerDelay() {
        if (getWxActivity() == null || !isVideoStage() || isBackground || !getWxActivity().isConnected) {
            fixingDelay = false;
            return;
        }
        long stageCurrent = getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at + video_start_at;
        long playerCurrent = exoPlayer.getCurrentPosition();
        long delay = stageCurrent - playerCurrent;
        if (-LONGEST_SEEK_OFFSET < delay && delay < -200) {
            Logger.i(TAG, "校正：等待" + delay);
            fixingDelay = false;
            // The delay is negative here, so −delay is the positive wait in ms.
            handler.postDelayed(fixRunnable, -delay);
            pauseVideoPlay();
        } else if (delay <= 500 && delay > -LONGEST_SEEK_OFFSET) {
            fixFinish();
        } else {
            seekCount++;
            lastSeektime = System.currentTimeMillis();
            lastExoPisition = playerCurrent;
            fixingDelay = true;
            playerCurrent += delay + longestSeekSpendTimeMs;
            Logger.i(TAG, "校正: delay=" + delay + " seekTo=" + playerCurrent);
            seekTo(playerCurrent);
        }
    }

    /**
     * Negative targets are ignored. The value is cast to int, so it must fit in int milliseconds.
     */
    public void seekTo(long ms) {
        if (ms >= 0) {
            exoPlayer.seekTo((int) ms);
        }
    }

    /**
     * Ends a correction: resumes through the usual stage and background checks, and hides the
     * loading overlay.
     */
    private void fixFinish() {
        fixingDelay = false;
        resumeVideoPlay();
        showLoading(false);
    }

    /**
     * The player is created here, before any view exists; data loading waits for the surface.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        gestureDetector = new GestureDetector(activity, gestureListener);
        viewConfiguration = ViewConfiguration.get(activity);
        Bundle bundle = getArguments();
        if (bundle != null) {
            url = bundle.getString("url");
            video_start_at = bundle.getInt("video_start_at");
            useSysPlayer = bundle.getBoolean("use_sys_player");
        }
        initPlayer();
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx_video, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Returning false lets the view's own touch handling run, so the RxView click below still
        // fires. UP and CANCEL end the current drag and hide the volume panel.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    stopScroll();
                }
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        this.firstFrameView = view.findViewById(R.id.first_frame_bg);
        this.volumeLayout = view.findViewById(R.id.volume_layout);
        this.volumeProgress = view.findViewById(R.id.volume);
        this.volumeTitle = view.findViewById(R.id.volume_title);
        this.debugText = view.findViewById(R.id.debug_text);
        this.countTime = view.findViewById(R.id.timer_text);
        this.seekTime = view.findViewById(R.id.seekTime);
        this.textureView = view.findViewById(R.id.texture_view);
        // The surface callbacks drive loading, resuming and pausing of the player.
        textureView.setSurfaceTextureListener(this);
        this.errorLayout = view.findViewById(R.id.error_layout);
        loadingLayout = view.findViewById(R.id.loading_layout);
        loadingProgress = view.findViewById(R.id.loading_progress);
        view.findViewById(R.id.retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        // throttleFirst passes only the first click in each second, so quick taps toggle the
        // control bar once.
        RxView.clicks(view)
                .throttleFirst(1, TimeUnit.SECONDS)
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Object>() {
                    @Override
                    public void accept(Object o) throws Exception {
                        activity.toggleControlBar();
                    }
                });
    }

    /**
     * Releases the player and stops cache callbacks for this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
        if (proxy != null) {
            proxy.unregisterCacheListener(cacheListener);
        }
    }

    /**
     * Records the cache file. On each change in percent, it replaces any pending
     * MSG_BUFFER_PERCENT with a single fresh one.
     */
    private CacheListener cacheListener = new CacheListener() {
        @Override
        public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
            cachedFile = cacheFile;
            if (downloadPercent != percentsAvailable) {
                Logger.d("缓存中: " + percentsAvailable+", cacheFile="+cacheFile);
                downloadPercent = percentsAvailable;
                handler.removeMessages(MSG_BUFFER_PERCENT);
                Message msg = handler.obtainMessage(MSG_BUFFER_PERCENT);
                handler.sendMessage(msg);
            }
        }

        @Override
        public void onContentLength(long contentLength) {
            // The class screen checks the length against the video's size on the server.
            EventBus.getDefault().post(new ChangeLineEvent(true, useSysPlayer, url, contentLength));
        }
    };

    /**
     * MSG_BUFFER_PERCENT reports the video as cached only when the percent is 100 and the proxy
     * also confirms the URL is cached.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what){
            case MSG_BUFFER_PERCENT:
                if (downloadPercent == 100 && proxy!=null && proxy.isCached(url)){
                    if (getWxActivity() != null)
                        getWxActivity().reportVideoCached(getWxActivity().getCurrentTime());
                }
                return true;
            case MSG_FIRST_FRAME:
                firstFrameView.setVisibility(View.GONE);
                return true;
        }
        return super.handleMessage(msg);
    }

    public void changeLoadingText(String text) {
        this.loadingText = text;
    }

    /**
     * Shows or hides the loading overlay only on a change of state. Showing records when loading
     * began and whether the data was buffered. Hiding reports that interval to the activity if the
     * stage is a video stage. Without a class activity, it returns before updating the state.
     */
    private void showLoading(boolean show) {
        if (isBufferingShow == show) {
            return;
        }
        Logger.i("showLoading " + show);
        if (getWxActivity() == null) {
            return;
        }
        loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        // Custom text applies only while showing and is cleared on hide, so a changed loading text
        // lasts for one loading episode.
        loadingLayout.setText(show && loadingText != null ? loadingText : "上课画面加载中...");
        loadingLayout.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            loadingText = null;
        }
        if (show) {
            // && binds tighter than ||, so this is (proxy present and URL cached) or bufferPercent
            // ≤ downloadPercent.
            isBuffered = proxy != null && proxy.isCached(url) || bufferPercent <= downloadPercent;
            bufferStart = getWxActivity().getCurrentTime();
        } else if (isBufferingShow && isVideoStage()) {
            getWxActivity().reportVideoLoading(bufferStart, getWxActivity().getCurrentTime(), isBuffered);
        }
        // Updated last, so the hide branch above still sees the earlier true state guaranteed by
        // the early return.
        isBufferingShow = show;
    }

    private void showError(boolean show) {
        errorLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Creates the player once. mCallback receives its events, and the Handler is bound to the
     * calling thread.
     */
    private void initPlayer() {
        if (exoPlayer == null) {
            Handler handler = new Handler();
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter(handler, eventListener);
            new DefaultRenderersFactory(getActivity(), null, DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF);
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            eventLogger = new EventLogger(trackSelector);
            exoPlayer = new AndroidMediaPlayer(C.STREAM_TYPE_MUSIC, mCallback);
            exoPlayer.create();
        }
    }

    /**
     * Does nothing beyond a toast for an empty URL. Otherwise, through the proxy (unless the
     * system player is used) it registers for cache progress and plays the proxy URL. A paused
     * player is restarted; any other state gets the data source and prepareAsync, and onPrepared
     * continues the flow.
     */
    private void initPlayerData() {
        Logger.d("initPlayerData: "+url);
        if (TextUtils.isEmpty(url)){
            activity.toast("视频地址异常");
            return;
        }
        showLoading(true);
        String playUrl = url;
        if (useSysPlayer) {
            Logger.d("使用系统播放器播放");
        } else {
            if (proxy==null){
                proxy = VideoCacheDirs.getProxy(getActivity());
            }

            // Marking 100% and posting the message lets handleMessage report a fully cached video
            // at once.
            if (proxy.isCached(url) && activity != null) {
                downloadPercent = 100;
                handler.removeMessages(MSG_BUFFER_PERCENT);
                Message msg = handler.obtainMessage(MSG_BUFFER_PERCENT);
                handler.sendMessage(msg);
            }
            playUrl = proxy.getProxyUrl(url);
            proxy.registerCacheListener(cacheListener, url);
        }
        AndroidMediaPlayer.State state = exoPlayer.getState();
        if (state == AndroidMediaPlayer.State.STATE_PAUSED){
            showError(false);
            exoPlayer.start();
        }else {
            exoPlayer.setDataSource(playUrl);
            exoPlayer.prepareAsync();
        }
    }

    /**
     * Builds an extractor-based media source for the URL, using the shared user agent.
     */
    private MediaSource buildMediaSource(String url) {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity, NetWorkHelper.getInstance().getUa(), bandwidthMeter);
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        return new ExtractorMediaSource(Uri.parse(url), dataSourceFactory, extractorsFactory, null, null);
    }

    private void retry() {
        showError(false);
        initPlayerData();
    }

    /**
     * Detaches the surface before release. Nulling the fields makes the later null checks skip the
     * player.
     */
    private void releaseMediaPlayer() {
        if (exoPlayer != null) {
            exoPlayer.setSurface(null);
            exoPlayer.release();
            exoPlayer = null;
            eventLogger = null;
            trackSelector = null;
        }
    }

    private AndroidMediaPlayer.Listener mCallback = new AndroidMediaPlayer.Listener() {
        @Override
        public void onError(int what, int extra) {
            Logger.e(TAG, "onError: " + what + ", " + extra);
            if (proxy!=null) {
                final File cacheFile = proxy.getCacheFile(url);
                File[] dirFiles = cacheFile.getParentFile().listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(cacheFile.getName());
                    }
                });
                if (dirFiles != null) {
                    for (File file : dirFiles) {
                        if (file.exists()) {
                            Logger.d("delete cache File(" + file.length() + "): " + file);
                            file.delete();
                        }
                    }
                }
            }
            VideoCacheDirs.reset();
            proxy = null;
            exoPlayer.reset();
            errorCount++;
            // The first three counted errors retry, but only while the error layout is hidden. The
            // fourth shows the layout and clears the count, leaving recovery to the retry button.
            if (errorCount > 3) {
                errorCount = 0;
                showError(true);
            } else {
                if (errorLayout.getVisibility() != View.VISIBLE){
                    retry();
                }
            }
        }

        @Override
        public void onInfo(int what, int extra) {
            Logger.w(TAG, "onInfo: " + what + ", " + extra);
            // Buffering start and end toggle the loading overlay. Buffering end and rendering
            // start schedule the placeholder to hide a second later.
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    isLoading = true;
                    showLoading(isLoading);
                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    handler.sendEmptyMessageDelayed(MSG_FIRST_FRAME, 1000);
                    isLoading = false;
                    showLoading(isLoading);
                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    handler.sendEmptyMessageDelayed(MSG_FIRST_FRAME, 1000);
                    break;
            }
        }

        @Override
        public void onBufferingUpdate(int percent) {
            Logger.d(TAG, "onBufferingUpdate:" + percent);
            bufferPercent = percent;
        }

        @Override
        public void onVideoSizeChanged(int width, int height) {

        }

        @Override
        public void onCompletion() {

        }

        @Override
        public void onSeekComplete() {

        }

        // Preparation finished, so start with the clock-aligned seek.
        @Override
        public void onPrepared() {
            startVideoPlayback();
        }
    };

    private View volumeLayout;
    private ProgressBar volumeProgress;
    private TextView volumeTitle;

    /**
     * Wraps the new texture in a Surface for the player. An idle player loads its data; otherwise
     * playback resumes, and clearing syncTime forces a delay check on the next tick.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.i(TAG, "onSurfaceTextureAvailable: playbackState=" + getStateString(exoPlayer.getState()));
        videoSurface = new Surface(surface);
        exoPlayer.setSurface(videoSurface);
        if (exoPlayer.getState() == AndroidMediaPlayer.State.STATE_IDLE) {
            initPlayerData();
        } else {
            resumeVideoPlay();
            syncTime = 0;
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        Logger.i("onSurfaceTextureSizeChanged:"+width+"x"+height);
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture. The player is paused and
     * detached first so it stops drawing to the Surface being released.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.i(TAG, "onSurfaceTextureDestroyed: ");
        if (exoPlayer == null) {
            return false;
        } else {
            pauseVideoPlay();
            exoPlayer.setSurface(null);
            videoSurface.release();
            return true;
        }
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Returns the TextureView's current frame as a bitmap, or null when no surface is available.
     */
    public Bitmap captureVideoShot() {
        return textureView.getBitmap();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Clearing isBackground before resuming lets resumeVideoPlay start playback again.
     */
    @Override
    public void onResume() {
        super.onResume();
        isBackground = false;
        resumeVideoPlay();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set before pausing, so stage ticks and events cannot restart playback while in the
        // background.
        isBackground = true;
        pauseVideoPlay();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Both checks require the prepared state and differ only in getPlayWhenReady.
     */
    protected boolean isPaused(){
        return exoPlayer.getState() == AndroidMediaPlayer.State.STATE_PREPARED && !exoPlayer.getPlayWhenReady();
    }

    protected boolean isPlaying(){
        return exoPlayer.getState() == AndroidMediaPlayer.State.STATE_PREPARED && exoPlayer.getPlayWhenReady();
    }

    private void startVideoPlayback(){
        // A replay (no class screen) has no class clock to follow: it plays from where it is.
        if (getWxActivity() == null) {
            exoPlayer.start();
            return;
        }
        // Without a connection nothing is started.
        if (!getWxActivity().isConnected) {
            Logger.w("ws not connected");
            return;
        }
        if (!isVideoStage()){
            Logger.w("not in video stage");
            exoPlayer.pause();
            return;
        }
        showError(false);
        // Elapsed stage time. Only lagging by more than 500 ms causes a seek here; being ahead is
        // left to fixPlayerDelay. For example, elapsed 20000, offset 5000 and position 24000 give
        // pass = 1000 and a seek to 25000.
        long seek = getWxActivity().getCurrentTime() - activity.getCurrentStage().start_at;
        long cur = exoPlayer.getCurrentPosition();
        long pass = seek + video_start_at - cur;
        if (pass > 500) {
            seekTo(seek+video_start_at);
        }
        exoPlayer.start();
    }

    /**
     * Index of the last stage already sought ahead to, so each later video stage is sought only
     * once.
     */
    private int preSeekIndex = 0;

    /**
     * Seeks ahead to where the next video stage begins, plus 200 ms. It looks only at stages after
     * the current one, parses the stage content as a Video, and stops when it reaches a video
     * stage whose index is at or below preSeekIndex. Stages with no content, or a missing player,
     * are passed over.
     */
    public void preSeek(){
        if (activity == null || activity.isFinishing())
            return;
        Schedule scheduleData = getWxActivity().getScheduleData();
        if (scheduleData == null)
            return;
        List<Schedule.Stage> stages = scheduleData.stages;
        if (stages == null || stages.size() == 0)
            return;
        Schedule.Stage current = activity.getCurrentStage();
        int currentIndex = current.index;
        for (Schedule.Stage stage : stages) {
            if (stage.index > currentIndex) {
                if (stage.isVideoStage()) {
                    if (stage.index <= preSeekIndex){
                        break;
                    }
                    if (stage.content != null) {
                        Video video = new Gson().fromJson(stage.content, Video.class);
                        if (exoPlayer != null) {
                            seekTo(video.video_start_at + 200);
                            preSeekIndex = stage.index;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each drag locks a direction on its first scroll event, and stopScroll clears it on touch up
     * or cancel.
     */
    private int scrollState = SCROLL_NONE;
    private static final int SCROLL_NONE = 0;
    private static final int SCROLL_V = 1;
    private static final int SCROLL_H = 2;

    private void startScroll() {
        scrollIndex = 0;
    }

    private int scrollIndex = 0;
    /**
     * Skips every eighth call, starting with the first, to slow the step rate. It ignores moves
     * under a quarter of the touch slop (16 px slop gives 4 px). A vertical drag changes volume on
     * the right half of the view and brightness on the left half; positive distanceY means the
     * finger moved up, which increases the value.
     */
    private void doScroll(MotionEvent e1, float distanceY) {
        int mask = scrollIndex % 8;
        scrollIndex++;
        if (mask == 0) { // 每八次跳过一次
            return;
        }
        if (Math.abs(distanceY) < (viewConfiguration.getScaledTouchSlop() / 4)){
            return;
        }
        if (scrollState == SCROLL_V) { // 垂直方向滚动
            float oldX = e1.getX();
            if (oldX > rootView.getWidth() / 2) {
                scrollVolume(distanceY > 0);
            } else {
                scrollBrightness(distanceY > 0);
            }
        }
    }

    private void stopScroll() {
        scrollState = SCROLL_NONE;
        if (volumeLayout.isShown()) {
            volumeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * onDown returns true because the detector sends scroll and double-tap events only after the
     * down event is consumed.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            int mode = activity.getScreenMode();
            // Double-tap changes fullscreen only on tablets, with a non-zero screen mode, an
            // unlocked control bar and no forced fullscreen.
            if (mode != 0 && WxUtils.isTablet(activity) && !activity.isControlBarLocked() && !activity.forceFullscreen) {
                activity.changeFullscreen();
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A locked control bar swallows scrolls, so no volume or brightness changes happen.
            if (activity != null && activity.isControlBarLocked()) {
                return true;
            }
            // The first scroll event only picks the direction; changes start with the next event.
            if (scrollState == SCROLL_NONE) {
                if (Math.abs(distanceX) > Math.abs(distanceY)) {
                    scrollState = SCROLL_H;
                } else {
                    scrollState = SCROLL_V;
                }
                startScroll();
            } else if (scrollState == SCROLL_V) {
                doScroll(e1, distanceY);
            }
            return true;
        }
    };

    /**
     * Steps the music stream by one system step with no system UI, then shows the new level in the
     * shared panel.
     */
    private void scrollVolume(boolean increase) {
        Logger.d(TAG, "scrollVolume: " + increase);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, increase ? AudioManager.ADJUST_RAISE : AudioManager.ADJUST_LOWER, 0);
        if (!volumeLayout.isShown()) {
            volumeLayout.setVisibility(View.VISIBLE);
        }
        int total = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        volumeProgress.setMax(total);
        int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeProgress.setProgress(current);
        int icon = current <= 0 ? R.drawable.ic_volume_off : R.drawable.ic_volume_up;
        volumeTitle.setText("音量");
        volumeTitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    /**
     * Steps brightness by 10 on a 0–255 scale, clamped at both ends; for example, 250 + 10 becomes
     * 255. The icon is chosen by thirds: below 85, below 170, or above.
     */
    private void scrollBrightness(boolean increase) {
        Logger.d(TAG, "scrollBrightness: " + increase);
        if (!volumeLayout.isShown()) {
            volumeLayout.setVisibility(View.VISIBLE);
        }
        if (mBrightness < 0 || mBrightness > 255) {
            mBrightness = getSystemBrightness();
        }
        mBrightness = mBrightness + (increase ? 10 : -10);
        if (mBrightness < 0) mBrightness = 0;
        if (mBrightness > 255) mBrightness = 255;
        setScreenBrightness(mBrightness);
        volumeProgress.setMax(255);
        volumeProgress.setProgress(mBrightness);
        int icon = mBrightness < 85 ? R.drawable.ic_brightness_low : (mBrightness < 170 ? R.drawable.ic_brightness_medium : R.drawable.ic_brightness_high);
        volumeTitle.setText("亮度");
        volumeTitle.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
    }

    /**
     * Values below 1 are not applied, so the window is never set to zero brightness. The level is
     * applied to this window only, as a fraction: 128 gives about 0.502.
     */
    private void setScreenBrightness(int brightnessTmp) {
        if (brightnessTmp < 1) return;
        if (activity != null) {
            Window window = activity.getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.screenBrightness = brightnessTmp / 255.0f;
            window.setAttributes(lp);
        }
    }

    /**
     * 获取系统的亮度值
     */
    private int getSystemBrightness() {
        // Returns 0 if the setting cannot be read.
        int systemBrightness = 0;
        try {
            systemBrightness = Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return systemBrightness;
    }
}

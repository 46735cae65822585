/*
 * Wraps one android.media.MediaPlayer, mirrors its lifecycle in the state field and forwards each
 * of its callbacks to the one Listener. create() must run before any other call: it builds the
 * player and installs the callbacks, which move state to PREPARED, ERROR or END. The usual order
 * is setDataSource, prepareAsync, then start. seekTo may come earlier, since pendingSeekMs keeps
 * the position until onPrepared sends it; start before the media is ready only sets playWhenReady.
 * Errors from the wrapper's own calls reach the listener later, posted to the main thread through
 * mainHandler.
 */
package com.google.android.exoplayer.lib;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

/**
 * The app's player: plays a url on a Surface with android.media.MediaPlayer and keeps the player's
 * state, ExoPlayer style: start() asks for playback (getPlayWhenReady), which begins once the media
 * is prepared.
 */
public class AndroidMediaPlayer {

    /**
     * STATE_PREPARED also stands for playing, since start() sets it again; STATE_END follows
     * completion and still counts as ready in isReady.
     */
    public enum State {
        STATE_IDLE, STATE_INITIALIZED, STATE_PREPARING, STATE_PREPARED, STATE_PAUSED, STATE_END, STATE_ERROR
    }

    public interface Listener {
        void onError(int what, int extra);

        void onInfo(int what, int extra);

        void onBufferingUpdate(int percent);

        void onVideoSizeChanged(int width, int height);

        void onCompletion();

        void onSeekComplete();

        void onPrepared();
    }

    private final int streamType;
    private final Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private State state = State.STATE_IDLE;
    private boolean playWhenReady;
    /**
     * Milliseconds to seek to once prepared; -1 means none, so any value from 0 up is a real
     * request.
     */
    private int pendingSeekMs = -1;

    public AndroidMediaPlayer(int streamType, Listener listener) {
        this.streamType = streamType;
        this.listener = listener;
    }

    public void create() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(streamType);
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                state = State.STATE_PREPARED;
                // A seek queued while not ready is sent now and cleared, so it runs once:
                // seekTo(5000) during PREPARING becomes mp.seekTo(5000) here.
                if (pendingSeekMs >= 0) {
                    mp.seekTo(pendingSeekMs);
                    pendingSeekMs = -1;
                }
                listener.onPrepared();
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                state = State.STATE_ERROR;
                listener.onError(what, extra);
                // Returning true tells MediaPlayer the error is handled, so it does not also call
                // the completion listener.
                return true;
            }
        });
        mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                listener.onInfo(what, extra);
                return true;
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                listener.onBufferingUpdate(percent);
            }
        });
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                listener.onVideoSizeChanged(width, height);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                state = State.STATE_END;
                // getPlayWhenReady reads false after the end, the same as after pause.
                playWhenReady = false;
                listener.onCompletion();
            }
        });
        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                listener.onSeekComplete();
            }
        });
        // A new player starts idle, so the first setDataSource does not reset it.
        state = State.STATE_IDLE;
    }

    public State getState() {
        return state;
    }

    /**
     * Whether playback was asked for (start) and not stopped since (pause, reset, the end).
     */
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Sets the media to play, resetting the player first unless it is idle. A url the player
     * can't take is reported to the listener's onError.
     */
    public void setDataSource(String url) {
        // Every other state, ERROR and END included, is reset first, since MediaPlayer takes a
        // data source only when idle.
        if (state != State.STATE_IDLE) {
            reset();
        }
        try {
            mediaPlayer.setDataSource(url);
            state = State.STATE_INITIALIZED;
        } catch (Exception e) {
            // postError sets ERROR at once, but onError reaches the listener only after this
            // method returns, with MEDIA_ERROR_IO as extra.
            postError(MediaPlayer.MEDIA_ERROR_IO);
        }
    }

    public void prepareAsync() {
        // Only a fresh data source is prepared; in any other state, e.g. a second call while
        // PREPARING, the call does nothing.
        if (state != State.STATE_INITIALIZED) {
            return;
        }
        try {
            mediaPlayer.prepareAsync();
            state = State.STATE_PREPARING;
        } catch (IllegalStateException e) {
            postError(MediaPlayer.MEDIA_ERROR_UNKNOWN);
        }
    }

    public void start() {
        // The request is kept even when not ready; MediaPlayer.start is called only in PREPARED,
        // PAUSED or END.
        playWhenReady = true;
        if (isReady()) {
            mediaPlayer.start();
            state = State.STATE_PREPARED;
        }
    }

    public void pause() {
        playWhenReady = false;
        // Only PREPARED moves to PAUSED; isPlaying keeps pause() from reaching a prepared player
        // that never started.
        if (state == State.STATE_PREPARED) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            state = State.STATE_PAUSED;
        }
    }

    public void reset() {
        mediaPlayer.reset();
        state = State.STATE_IDLE;
        playWhenReady = false;
        // A seek queued for the old media is dropped with it.
        pendingSeekMs = -1;
    }

    /**
     * Releases the player and drops the callbacks it has posted, so none reaches the listener afterwards.
     */
    public void release() {
        mainHandler.removeCallbacksAndMessages(null);
        mediaPlayer.release();
        state = State.STATE_IDLE;
        playWhenReady = false;
    }

    public void setSurface(Surface surface) {
        mediaPlayer.setSurface(surface);
    }

    /**
     * Seeks now when the media is ready, else once it is prepared.
     */
    public void seekTo(int ms) {
        if (isReady()) {
            mediaPlayer.seekTo(ms);
        } else {
            // Only the last queued position is kept; a later seekTo overwrites it.
            pendingSeekMs = ms;
        }
    }

    public long getCurrentPosition() {
        // Before the media is ready, position and duration read 0 instead of querying the player.
        return isReady() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public long getDuration() {
        return isReady() ? mediaPlayer.getDuration() : 0;
    }

    private boolean isReady() {
        return state == State.STATE_PREPARED || state == State.STATE_PAUSED || state == State.STATE_END;
    }

    private void postError(final int extra) {
        state = State.STATE_ERROR;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // what is always MEDIA_ERROR_UNKNOWN; extra carries the code passed in, IO or
                // UNKNOWN.
                listener.onError(MediaPlayer.MEDIA_ERROR_UNKNOWN, extra);
            }
        });
    }
}

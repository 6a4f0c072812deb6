// Stand-in for the video player library's view: a real player over android.media.MediaPlayer,
// showing the video on a SurfaceView child. It has no controls of its own.
package com.halilibo.bettervideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class BetterVideoPlayer extends FrameLayout {

    private static final int TICK_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private SurfaceHolder surfaceHolder;
    private Window window;
    private Uri source;
    private BetterVideoCallback callback;
    private ProgressCallback progressCallback;

    private boolean prepared;
    private boolean released;
    private boolean autoPlay;
    private boolean hideControlPlay;
    private boolean hideControlsOnPlay;

    private final Runnable prepareRunnable = this::prepare;

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isPlaying()) {
                return;
            }
            int position = getCurrentPosition();
            int duration = getDuration();
            if (progressCallback != null) {
                progressCallback.onVideoProgressUpdate(position, duration);
            }
            if (callback != null) {
                callback.onPositionChanged(position, BetterVideoPlayer.this);
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public BetterVideoPlayer(Context context) {
        super(context);
        init(context);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BetterVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(mp -> {
            prepared = true;
            if (callback != null) {
                callback.onPrepared(this);
            }
            if (autoPlay) {
                start();
            }
        });
        mediaPlayer.setOnCompletionListener(mp -> {
            stopTicking();
            keepWindowOn(false);
            if (callback != null) {
                callback.onCompletion(this);
            }
        });
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            stopTicking();
            keepWindowOn(false);
            if (callback != null) {
                callback.onError(this, new Exception("MediaPlayer error what=" + what + " extra=" + extra));
            }
            return true;
        });
        mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            if (callback != null) {
                callback.onBuffering(percent);
            }
        });

        SurfaceView surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder = holder;
                attachDisplay();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                surfaceHolder = null;
                attachDisplay();
            }
        });
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /**
     * This stub only stores the flag and never reads it, as it draws no controls; the library's
     * player uses it to hide its own play button.
     */
    public void setHideControlPlay(boolean hide) {
        this.hideControlPlay = hide;
    }

    /**
     * Stored but never read in this stub; in the library this hides the player's own controls once
     * playback starts.
     */
    public void setHideControlsOnPlay(boolean hide) {
        this.hideControlsOnPlay = hide;
    }

    /**
     * Does nothing in this stub, which has no progress bar; the library shows or hides a thin
     * progress bar along the bottom of the player.
     */
    public void setBottomProgressBarVisibility(boolean visible) {
    }

    /** Stores the source and posts its preparation to the main looper. */
    public void setSource(Uri uri) {
        this.source = uri;
        handler.removeCallbacks(prepareRunnable);
        handler.post(prepareRunnable);
    }

    /** Keeps the window so the screen stays on while playing. */
    public void setWindow(Window window) {
        this.window = window;
    }

    public void setCallback(BetterVideoCallback callback) {
        this.callback = callback;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        this.progressCallback = progressCallback;
    }

    public boolean isPlaying() {
        if (mediaPlayer == null || !prepared) {
            return false;
        }
        try {
            return mediaPlayer.isPlaying();
        } catch (IllegalStateException e) {
            return false;
        }
    }

    /** True once the source is prepared. */
    public boolean isPrepared() {
        return prepared;
    }

    public void start() {
        if (mediaPlayer == null || !prepared) {
            return;
        }
        try {
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            return;
        }
        keepWindowOn(true);
        if (callback != null) {
            callback.onStarted(this);
            callback.onPlayStateChanged(true);
        }
        stopTicking();
        handler.post(tickRunnable);
    }

    public void pause() {
        if (mediaPlayer != null && prepared) {
            try {
                mediaPlayer.pause();
            } catch (IllegalStateException ignored) {
                // Not in a pausable state.
            }
        }
        stopTicking();
        keepWindowOn(false);
        if (callback != null) {
            callback.onPaused(this);
            callback.onPlayStateChanged(false);
        }
    }

    /** Toggles between playing and paused. */
    public void toggle() {
        if (isPlaying()) {
            pause();
        } else {
            start();
        }
    }

    public void seekTo(int ms) {
        if (mediaPlayer == null || !prepared) {
            return;
        }
        try {
            mediaPlayer.seekTo(ms);
        } catch (IllegalStateException ignored) {
            // Not in a seekable state.
        }
    }

    public void setVolume(float left, float right) {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.setVolume(left, right);
        } catch (IllegalStateException ignored) {
            // Not in a state that accepts volume.
        }
    }

    public int getDuration() {
        if (mediaPlayer == null || !prepared) {
            return 0;
        }
        try {
            return mediaPlayer.getDuration();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public int getCurrentPosition() {
        if (mediaPlayer == null || !prepared) {
            return 0;
        }
        try {
            return mediaPlayer.getCurrentPosition();
        } catch (IllegalStateException e) {
            return 0;
        }
    }

    public void stop() {
        stopTicking();
        keepWindowOn(false);
        if (mediaPlayer != null && prepared) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException ignored) {
                // Not in a stoppable state.
            }
        }
        // A stopped MediaPlayer must be prepared again before it can play.
        prepared = false;
        if (callback != null) {
            callback.onStopped(this);
        }
    }

    public void reset() {
        stopTicking();
        keepWindowOn(false);
        prepared = false;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
            } catch (IllegalStateException ignored) {
                // Nothing to reset.
            }
        }
    }

    public void release() {
        stopTicking();
        handler.removeCallbacks(prepareRunnable);
        keepWindowOn(false);
        prepared = false;
        released = true;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void prepare() {
        if (released || mediaPlayer == null || source == null) {
            return;
        }
        if (callback != null) {
            callback.onPreparing(this);
        }
        stopTicking();
        prepared = false;
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(getContext(), source);
            attachDisplay();
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(this, e);
            }
        }
    }

    private void attachDisplay() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.setDisplay(surfaceHolder);
        } catch (IllegalStateException | IllegalArgumentException ignored) {
            // The surface is gone or the player is not ready for it.
        }
    }

    private void stopTicking() {
        handler.removeCallbacks(tickRunnable);
    }

    private void keepWindowOn(boolean on) {
        if (window == null) {
            return;
        }
        if (on) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}

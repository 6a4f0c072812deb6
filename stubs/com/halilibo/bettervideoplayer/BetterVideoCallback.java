// Stand-in for the video player library's player callback: the events BetterVideoPlayer reports.
package com.halilibo.bettervideoplayer;

public interface BetterVideoCallback {
    void onPaused(BetterVideoPlayer player);

    /** Error while preparing or playing. */
    void onError(BetterVideoPlayer player, Exception e);

    void onPlayStateChanged(boolean isPlaying);

    void onBuffering(int percent);

    /** Position tick while playing. */
    void onPositionChanged(int position, BetterVideoPlayer player);

    void onFullscreenChanged(BetterVideoPlayer player, boolean fullscreen);

    void onPrepared(BetterVideoPlayer player);

    void onPreparing(BetterVideoPlayer player);

    void onStopped(BetterVideoPlayer player);

    void onCompletion(BetterVideoPlayer player);

    void onStarted(BetterVideoPlayer player);
}

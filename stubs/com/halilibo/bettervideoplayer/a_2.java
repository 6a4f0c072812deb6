// Stand-in for the video player library's player callback: the events BetterVideoPlayer reports.
package com.halilibo.bettervideoplayer;

public interface a_2 {
    /** Paused. */
    void a(BetterVideoPlayer player);

    /** Error while preparing or playing. */
    void a(BetterVideoPlayer player, Exception e);

    /** Play state changed. */
    void a(boolean isPlaying);

    /** Buffering percent. */
    void a(int percent);

    /** Position tick. */
    void a(int position, BetterVideoPlayer player);

    /** Fullscreen toggled. */
    void a(BetterVideoPlayer player, boolean fullscreen);

    /** Prepared. */
    void b(BetterVideoPlayer player);

    /** Preparing. */
    void c(BetterVideoPlayer player);

    /** Stopped. */
    void d(BetterVideoPlayer player);

    /** Completed. */
    void e(BetterVideoPlayer player);

    /** Started. */
    void f(BetterVideoPlayer player);
}

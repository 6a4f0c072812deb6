// Stand-in for the video player library's progress listener: receives the position ticks of BetterVideoPlayer.
package com.halilibo.bettervideoplayer;

public interface ProgressCallback {
    void onVideoProgressUpdate(int position, int duration);
}

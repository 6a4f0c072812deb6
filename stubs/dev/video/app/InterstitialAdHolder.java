// Stand-in for the app's interstitial ad holder: no ad is ever loaded, so show() shows nothing.
package dev.video.app;

public class InterstitialAdHolder {

    public void show() {
        // No ad loaded: nothing to show.
    }
}

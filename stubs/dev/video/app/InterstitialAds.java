// Stand-in for the app's interstitial ad helper: no ad is ever loaded, so show() shows nothing.
package dev.video.app;

public class InterstitialAds {

    public static void show() {
        // No ad loaded: nothing to show.
    }
}

// Stand-in for the ads library's native ad type; no ad of it is ever created by the stand-ins.
package com.google.android.gms.ads.formats;

public abstract class UnifiedNativeAd {

    /** Listener told when a native ad has loaded. */
    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}

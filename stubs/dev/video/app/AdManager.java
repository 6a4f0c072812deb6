// Stand-in for the app's ad helper that keeps loaded native ads in a list.
package dev.video.app;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    private static AdManager instance;

    private final List<UnifiedNativeAd> nativeAds = new ArrayList<>();

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void addNativeAd(UnifiedNativeAd ad) {
        nativeAds.add(ad);
    }
}

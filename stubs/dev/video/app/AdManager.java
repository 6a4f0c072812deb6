// Stand-in for the app's ad helper that keeps loaded native ads in a list.
package dev.video.app;

import com.google.android.gms.ads.formats.i;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    private static AdManager instance;

    private final List<i> nativeAds = new ArrayList<>();

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public void addNativeAd(i ad) {
        nativeAds.add(ad);
    }
}

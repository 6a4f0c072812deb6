// Stand-in for the app's banner ad helper: loads no ad, leaving its container empty and hidden.
package dev.video.app;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class BannerAdLoader {

    private final Context context;
    private final FrameLayout container;
    private String adUnitId;

    public BannerAdLoader(Context context, FrameLayout container) {
        this.context = context;
        this.container = container;
    }

    public BannerAdLoader setAdUnitId(String id) {
        this.adUnitId = id;
        return this;
    }

    public void load() {
        if (container == null) {
            return;
        }
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }
}

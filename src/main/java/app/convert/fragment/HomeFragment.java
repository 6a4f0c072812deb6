/*
 * Home screen of the editor: initViews gives each tool button a click handler and requests native
 * ads, and setupToolbar sets the title and adds the ads and settings menu items. Each handler that
 * changes screens puts another fragment into containerId and then asks MainActivity for an
 * interstitial, always with force set to true. The video editor, speed and MP3 buttons go through
 * startAction and openAction to VideoToolFragment with an action code. The merger button opens
 * VideoPickerFragment and the studio button opens ConvertResultFragment. Native ads that arrive go
 * to the AdManager singleton, where other screens can take them.
 */
package app.convert.fragment;

import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import audiomixer.cutvideo.videotomp3.add_music.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;

import dev.video.app.AdManager;
import dev.video.app.BannerAdLoader;
import dev.video.app.DialogUtils;
import dev.video.app.InterstitialAdHolder;

import mobi.oblenex.ridat.activity.MainActivity;

public class HomeFragment extends BaseFragment {
    /**
     * Codes stored under "actrion" for VideoToolFragment, which picks its tool from them; for
     * example, the speed button sends 1.
     */
    public static final int ACTION_VIDEO_EDITOR = 0;
    public static final int ACTION_SPEED = 1;
    public static final int ACTION_MP3 = 2;
    private static final int ACTION_MERGER = 3;
    private ImageView imageView;
    private FrameLayout bannerContainer;
    private InterstitialAdHolder interstitialAd;

    private void showRateDialog() {
        DialogUtils.showDialog(getFragmentManager());
    }

    public static HomeFragment newInstance() {
        Bundle args = new Bundle();

        HomeFragment fragment = new HomeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Opens the picker where the user chooses the videos to merge; the merge itself is started
     * from VideoPickerFragment's toolbar.
     */
    private void openMerger() {
        BaseFragment baseFragment = VideoPickerFragment.newInstance();
        launchFragment(baseFragment, containerId);
        ((MainActivity) getActivity()).showInterstitial(true);
    }


    private void setupClicks() {
        findView(R.id.iv_video_editor).setOnClickListener(v -> startAction(ACTION_VIDEO_EDITOR));

        findView(R.id.iv_my_studio).setOnClickListener(v -> openScreen(ConvertResultFragment.newInstance(), 0, true));

        findView(R.id.iv_speed).setOnClickListener(v -> startAction(ACTION_SPEED));

        findView(R.id.iv_merger).setOnClickListener(v -> openMerger());

        // Hands a fixed package name to DialogUtils.openApp instead of opening a screen in this
        // app.
        findView(R.id.iv_more_app).setOnClickListener(v -> DialogUtils.openApp(requireContext(),"image.montage.tovideo.music.mixer"));

        findView(R.id.iv_mp3_convert).setOnClickListener(v -> startAction(ACTION_MP3));
    }

    private void loadBannerAd() {
        FrameLayout frameLayout = findView(R.id.fl_ad_banner);

        BannerAdLoader bannerLoader = new BannerAdLoader(getContext(), frameLayout);

        bannerLoader.setAdUnitId(getString(R.string.admod_banner_id)).load();
    }

    /**
     * Counts the native ads received so far; a failed load sets it to 3, the number asked for in
     * loadAds, so the count reads as finished either way.
     */
    private int finishedAdLoads = 0;

    /**
     * One AdRequest asks for up to three native ads; the forUnifiedNativeAd callback runs once for
     * each ad that loads, adds it to AdManager and counts it.
     */
    private void loadNativeAd() {
        AdLoader.Builder builder = new AdLoader.Builder(requireContext(), getString(R.string.admod_native_id));

        builder.forUnifiedNativeAd(nativeAds -> {
            AdManager.getInstance().addNativeAd(nativeAds);
            finishedAdLoads++;
        }).withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Jumps straight to the requested total; for example, if one ad arrived and the
                // next fails, the count goes from 1 to 3.
                finishedAdLoads = 3;
            }
        }).build().loadAds(new AdRequest.Builder().build(), 3);
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        getToolbar().setTitle(R.string.video_editor);

        // menu_home must supply item_ads and item_setting, because findViewById looks them up on
        // the toolbar right after inflation and a missing item would give null there.
        getToolbar().inflateMenu(R.menu.menu_home);

        getToolbar().findViewById(R.id.item_ads).setOnClickListener(v -> ((MainActivity) getActivity()).showInterstitial(true));

        getToolbar().findViewById(R.id.item_setting).setOnClickListener(v -> {
            launchFragment(SettingFragment.newInstance(), this.containerId);
            ((MainActivity) getActivity()).showInterstitial(true);
        });
    }

    @Override
    public void initViews() {
        setupClicks();

        loadNativeAd();
    }

    private void startAction(int action) {
        Bundle bundle = new Bundle();
        bundle.putInt("actrion", action);

        openAction(action, true);
    }

    /**
     * Shows the held interstitial only while interstitialAd is non-null; force skips the clock
     * check below.
     */
    public void showInterstitial(boolean force) {
        if (force) {
            if (interstitialAd != null) {
                interstitialAd.show();
            }
        } else {
            // Otherwise the ad is shown only about half of the time
            if (System.currentTimeMillis() % 2 == 0) {
                if (interstitialAd != null) {
                    interstitialAd.show();
                }
            }
        }
    }

    private void openScreen(BaseFragment fragment, int tab, boolean removePrevious) {

        Bundle bundle = new Bundle();
        bundle.putInt("open_fragment", tab);

        launchFragment(fragment, this.containerId);
        ((MainActivity) getActivity()).showInterstitial(true);
    }

    /**
     * force is passed on to MainActivity.showInterstitial. The "actrion" key must
     * match the spelling VideoToolFragment reads.
     */
    private void openAction(int action, boolean force) {
        Bundle bundle = new Bundle();
        bundle.putInt("actrion", action);

        // VideoToolFragment reads the code back from this bundle; for example, the MP3 button
        // passes 2.
        showFragment(VideoToolFragment.newInstance(bundle), this.containerId);
        ((MainActivity) getActivity()).showInterstitial(force);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }
}

/*
 * Sets up the single activity: it initialises Prefs, starts loading the ffmpeg binary, registers a
 * receiver for two app-internal broadcasts and adds the home screen once. Other screens talk back
 * to it by broadcast (go back one screen, hide the keyboard) or by calling its public methods for
 * the bottom bar and interstitials.
 */
package mobi.oblenex.ridat.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.convert.fragment.HomeFragment;
import app.convert.util.Logger;
import app.convert.util.MediaUtils;
import app.convert.util.Prefs;
import audiomixer.cutvideo.videotomp3.add_music.R;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import dev.video.app.InterstitialAds;

/**
 * The app's one activity: the screens open in its container, over the home screen.
 */
public class MainActivity extends AppCompatActivity {
    private View bottomBar;

    /**
     * Lives as long as the activity, registered in onCreate and unregistered in onDestroy.
     * "action_back_video_editor" pops the top fragment off the back stack; "close_keyboard" hides
     * the soft keyboard.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_back_video_editor".equals(intent.getAction())) {
                getSupportFragmentManager().popBackStack();
            } else if ("close_keyboard".equals(intent.getAction())) {
                MediaUtils.hideKeyboard(MainActivity.this);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before any fragment is added, so screens that call Prefs.getInstance find it set.
        Prefs.init(this);
        bottomBar = findViewById(R.id.bottom_bar);
        loadFFmpeg();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_back_video_editor");
        filter.addAction("close_keyboard");
        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out, so only this app's own
        // broadcasts arrive.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        // After recreation the fragment manager restores the existing home screen, so adding it
        // again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, HomeFragment.newInstance()).commit();
        }
    }

    private void loadFFmpeg() {
        try {
            // Loading is asynchronous; a failure is only logged, so the app keeps running without
            // a usable ffmpeg.
            FFmpeg.getInstance(this).loadBinary(new LoadBinaryResponseHandler() {
                @Override
                public void onFailure() {
                    Logger.log("ffmpeg binary could not be loaded");
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Logger.log("ffmpeg is not supported on this device");
        }
    }

    /**
     * Shows an interstitial when one is loaded; force asks for it now rather than at the next
     * natural break.
     */
    public void showInterstitial(boolean force) {
        if (force) {
            InterstitialAds.show();
        }
    }

    public void setBottomBarVisible(boolean visible) {
        bottomBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}

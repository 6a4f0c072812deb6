/*
 * Sets VideoToMp3Fragment's playButton to INVISIBLE when the animation it listens to ends,
 * reaching the field through package access, so the button keeps its space in the layout.
 */
package app.convert.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the video-to-audio screen's play button once its fade-out ends.
 */
public class HideControlsListener extends AnimatorListenerAdapter {
    private final VideoToMp3Fragment fragment;

    public HideControlsListener(VideoToMp3Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.playButton.setVisibility(View.INVISIBLE);
    }
}

/*
 * Sets TrimVideoFragment's playButton to INVISIBLE when the animation it is attached to ends;
 * INVISIBLE keeps the button's space in the layout.
 */
package app.convert.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Hides the editor's play button once its fade-out ends.
 */
public class PlayButtonHideListener extends AnimatorListenerAdapter {
    private final TrimVideoFragment fragment;

    public PlayButtonHideListener(TrimVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        fragment.playButton.setVisibility(View.INVISIBLE);
    }
}

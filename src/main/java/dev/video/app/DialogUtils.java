/*
 * Builds view intents for a package's store page and shows a dialog whose positive button opens
 * that page for this app's own package, so both paths end in openApp.
 */
package dev.video.app;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import audiomixer.cutvideo.videotomp3.add_music.R;

/**
 * Store links: another app's page, and the dialog asking to rate this one.
 */
public final class DialogUtils {
    private DialogUtils() {
    }

    /**
     * Opens the store page of the package, in the store app or else in a browser.
     */
    public static void openApp(Context context, String packageName) {
        // The market scheme reaches an installed store app; when no activity handles it,
        // startActivity throws ActivityNotFoundException and the https page is tried instead.
        // NEW_TASK lets a non-Activity context start either one.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public static void showDialog(FragmentManager fragmentManager) {
        new RateDialog().show(fragmentManager, "rate");
    }

    /**
     * Being a public static DialogFragment lets the fragment manager rebuild it after rotation;
     * the negative button has no listener, so it only dismisses.
     */
    public static class RateDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.rate_title)
                    .setMessage(R.string.rate_message)
                    .setPositiveButton(R.string.rate_now, (dialog, which) -> openApp(requireContext(), requireContext().getPackageName()))
                    .setNegativeButton(R.string.later, null)
                    .create();
        }
    }
}

/*
 * Converts a dp value to pixels using the display density, rounding to nearest: 5 dp at density
 * 1.5 gives 8.
 */
package mobi.oblenex.ridat.view;

import android.content.Context;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}

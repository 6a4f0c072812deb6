package app.convert.util.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Builds the app's toasts. makeText and create are the same call; type tells the kind of message
 * (0 normal, 1 success, 2 warning, 3 error).
 */
public final class ToastUtil {
    public static final int DURATION = Toast.LENGTH_SHORT;
    public static final int ERROR = 3;
    public static final int TYPE_ERROR = ERROR;

    private ToastUtil() {
    }

    public static Toast create(Context context, String message, int duration, int type) {
        return Toast.makeText(context, message, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    public static Toast makeText(Context context, String message, int duration, int type) {
        return create(context, message, duration, type);
    }
}

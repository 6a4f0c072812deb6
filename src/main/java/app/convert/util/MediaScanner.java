/*
 * Passes one saved file, with a fixed MIME type chosen by each public method, to the platform
 * media scanner; the scan runs asynchronously and its outcome is only logged.
 */
package app.convert.util;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store about a saved file, so galleries and players list it.
 */
public final class MediaScanner {
    private MediaScanner() {
    }

    public static void scanVideo(Context context, String path, String title) {
        scan(context, path, title, "video/*");
    }

    public static void scanAudio(Context context, String path, String title) {
        scan(context, path, title, "audio/*");
    }

    public static void scanGif(Context context, String path, String title) {
        scan(context, path, title, "image/gif");
    }

    private static void scan(Context context, String path, String title, String mimeType) {
        // The application context keeps the scan from holding on to a short-lived caller; the
        // callback's uri is null if the scan failed.
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, new String[]{mimeType},
                (scannedPath, uri) -> Logger.log("scanned " + title + ": " + uri));
    }
}

package app.convert.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mobi.oblenex.ridat.model.MusicModel;
import mobi.oblenex.ridat.model.VideoModel;

/**
 * Reads the device's media and formats media values.
 */
public final class MediaUtils {
    private static final String[] PROJECTION = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DURATION, MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_ADDED};
    private static final String INVALID_CHARACTERS = "\\/:*?\"<>|";
    private static final Pattern PROGRESS_TIME = Pattern.compile("time=(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private MediaUtils() {
    }

    /**
     * The device's videos of at least minDuration ms, only those in folder unless it is null,
     * newest first or oldest first.
     */
    public static List<VideoModel> getVideoList(Context context, int minDuration, String folder, boolean newestFirst) {
        List<VideoModel> videos = new ArrayList<>();
        try (Cursor cursor = query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, newestFirst)) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                long duration = cursor.getLong(2);
                if (path == null || duration < minDuration) continue;
                if (folder != null && !folder.equals(new File(path).getParent())) continue;
                videos.add(new VideoModel(cursor.getString(1), path, String.valueOf(duration), cursor.getLong(3)));
            }
        }
        return videos;
    }

    public static List<MusicModel> getMusicList(Context context) {
        List<MusicModel> songs = new ArrayList<>();
        try (Cursor cursor = query(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true)) {
            while (cursor != null && cursor.moveToNext()) {
                if (cursor.getString(0) != null) {
                    songs.add(new MusicModel(cursor.getString(1), cursor.getString(0), cursor.getLong(2)));
                }
            }
        }
        return songs;
    }

    private static Cursor query(Context context, Uri uri, boolean newestFirst) {
        String order = MediaStore.MediaColumns.DATE_ADDED + (newestFirst ? " DESC" : " ASC");
        return context.getContentResolver().query(uri, PROJECTION, null, null, order);
    }

    /**
     * The songs whose name contains query, ignoring case; all of them for an empty query.
     */
    public static List<MusicModel> filterMusic(List<MusicModel> songs, String query) {
        List<MusicModel> result = new ArrayList<>();
        for (MusicModel song : songs) {
            if (nameMatches(song.getName(), query)) {
                result.add(song);
            }
        }
        return result;
    }

    /**
     * True when the name contains the query, ignoring case; every name matches an empty query.
     */
    public static boolean nameMatches(String name, String query) {
        String needle = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        return name != null && name.toLowerCase(Locale.ROOT).contains(needle);
    }

    /**
     * The extension of the file name with its dot, e.g. ".mp4"; "" when it has none.
     */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot);
    }

    /**
     * Milliseconds as m:ss, or h:mm:ss from an hour on.
     */
    public static String formatTime(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * True when the name holds a character a file name can't hold.
     */
    public static boolean hasInvalidCharacter(String name) {
        for (char c : name.toCharArray()) {
            if (INVALID_CHARACTERS.indexOf(c) >= 0 || c < ' ') return true;
        }
        return false;
    }

    /**
     * The file's length in ms, 0 when it can't be read.
     */
    public static long getDuration(String path) {
        try {
            return Long.parseLong(extract(path, MediaMetadataRetriever.METADATA_KEY_DURATION)[0]);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The video's size as "WxH", "0x0" when it can't be read.
     */
    public static String getResolution(String path) {
        String[] size = extract(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        return (size[0] == null ? "0" : size[0]) + "x" + (size[1] == null ? "0" : size[1]);
    }

    public static boolean hasAudio(String path) {
        return extract(path, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO)[0] != null;
    }

    private static String[] extract(String path, int... keys) {
        String[] values = new String[keys.length];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            for (int i = 0; i < keys.length; i++) {
                values[i] = retriever.extractMetadata(keys[i]);
            }
        } catch (Exception e) {
            Logger.log("metadata: " + e);
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
        return values;
    }

    public static void logMessage(String message) {
        if (message == null) return;
        for (String line : message.split("\n")) {
            Logger.log(line);
        }
    }

    /**
     * The seconds of output an ffmpeg progress line reports ("time=00:01:05.20" -> 65), at most
     * total; 0 when the line has no time.
     */
    public static long parseProgress(String line, long total) {
        Matcher matcher = PROGRESS_TIME.matcher(line == null ? "" : line);
        if (!matcher.find()) return 0;
        long seconds = Long.parseLong(matcher.group(1)) * 3600 + Long.parseLong(matcher.group(2)) * 60
                + (long) Double.parseDouble(matcher.group(3));
        return Math.min(seconds, total);
    }
}

package app.convert.config;

import android.os.Environment;
import android.text.TextUtils;

import app.convert.util.Prefs;

import java.io.File;

/**
 * Where the app writes its files.
 */
public final class AppPaths {
    /**
     * The default output folder; the music picker writes its cut track here.
     */
    public static final File OUTPUT_DIR = new File(Environment.getExternalStorageDirectory(), "BsVideoEditor");

    private AppPaths() {
    }

    /**
     * The folder the saves write to: Prefs "local_save_file", or the default, ending with "/".
     */
    public static String getSaveFolder() {
        String folder = Prefs.getInstance().get("local_save_file", String.class, "");
        if (TextUtils.isEmpty(folder)) {
            folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/BsVideoEditor/";
        }
        return folder;
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }
}

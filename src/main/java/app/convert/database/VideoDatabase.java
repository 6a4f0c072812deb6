/*
 * Stores each saved output as a row in one SQLite table and reads the rows back by type;
 * getInstance hands out one helper for the process, addVideo inserts a row, and getVideos returns
 * one type's rows as VideoModels, newest first.
 */
package app.convert.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import mobi.oblenex.ridat.model.VideoModel;

/**
 * The saved results ("my studio"). Type 0 is a video, 1 an audio file, 2 a GIF.
 */
public class VideoDatabase extends SQLiteOpenHelper {
    public static final int TYPE_VIDEO = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_GIF = 2;
    private static final String TABLE = "video";
    /**
     * Built from the application context, so the single shared helper keeps no activity alive; the
     * synchronized getInstance stops two threads from creating two helpers.
     */
    private static VideoDatabase instance;

    private VideoDatabase(Context context) {
        super(context, "video.db", null, 1);
    }

    public static synchronized VideoDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new VideoDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, path TEXT,"
                + " duration INTEGER, size TEXT, type INTEGER, resolution TEXT, extra TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns the new row's _id, or -1 if SQLite rejects the insert; duration goes into an integer
     * column, and getVideos turns it back into a string.
     */
    public long addVideo(String title, String path, long duration, String size, int type, String resolution, String extra) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("path", path);
        values.put("duration", duration);
        values.put("size", size);
        values.put("type", type);
        values.put("resolution", resolution);
        values.put("extra", extra);
        return getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * The records of one type, newest first.
     */
    public List<VideoModel> getVideos(int type) {
        List<VideoModel> videos = new ArrayList<>();
        // The projection order fixes the cursor indexes below: 0 title, 1 path, 2 duration, 3
        // size. AUTOINCREMENT ids only grow, so "_id DESC" puts the latest save first, and
        // try-with-resources closes the cursor even if a read throws.
        try (Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"title", "path", "duration", "size"},
                "type = ?", new String[]{String.valueOf(type)}, null, null, "_id DESC")) {
            while (cursor.moveToNext()) {
                videos.add(new VideoModel(cursor.getString(0), cursor.getString(1), String.valueOf(cursor.getLong(2)),
                        cursor.getLong(3)));
            }
        }
        return videos;
    }
}

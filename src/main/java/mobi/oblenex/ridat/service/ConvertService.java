/*
 * Keeps incoming convert intents in a FIFO queue and drains it by chaining: each command's
 * onFinish calls runNext, and an empty queue clears running and stops the service. The running
 * flag keeps a second intent from starting a parallel command, so it waits in the queue instead.
 * Each job carries its command, output path, title and type as intent extras, and the output path
 * is checked before its command starts.
 */
package mobi.oblenex.ridat.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.convert.config.AppPaths;
import app.convert.database.VideoDatabase;
import app.convert.util.Logger;
import app.convert.util.MediaScanner;
import app.convert.util.MediaUtils;
import app.convert.util.toast.ToastUtil;
import audiomixer.cutvideo.videotomp3.add_music.R;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.File;
import java.util.ArrayDeque;

/**
 * Runs the saves' ffmpeg commands ("action_convert"), one at a time. A finished file is scanned
 * and recorded in VideoDatabase; a failed command leaves no partial file, and a job whose output
 * already exists is refused.
 * "extra_type_convert": 0 trim, 1 GIF, 2 add music, 3 merge, 4 audio.
 */
public class ConvertService extends Service {
    public static final String ACTION_CONVERT = "action_convert";
    private static final int TYPE_GIF = 1;
    private static final int TYPE_AUDIO = 4;
    /**
     * Pending jobs, head first; they are not persisted, and START_NOT_STICKY keeps the system from
     * redelivering them after the process is killed.
     */
    private final ArrayDeque<Intent> queue = new ArrayDeque<>();
    private boolean running = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CONVERT.equals(intent.getAction())) {
            queue.add(intent);
            // Starts the chain only when idle; otherwise the running chain reaches this job
            // through onFinish.
            if (!running) runNext();
        }
        return START_NOT_STICKY;
    }

    private void runNext() {
        Intent job = queue.poll();
        if (job == null) {
            running = false;
            stopSelf();
            return;
        }
        running = true;
        File output = new File(job.getStringExtra("extra_new_video_path"));
        if (output.exists()) {
            // ffmpeg would wait for an answer to its overwrite question: refuse, keep the old file.
            ToastUtil.create(this, getString(R.string.name_file_exist), ToastUtil.DURATION, ToastUtil.ERROR).show();
            // Skips straight to the next job; running stays true across the call.
            runNext();
            return;
        }
        try {
            FFmpeg.getInstance(this).execute(job.getStringArrayExtra("extra_command_execute"), new ExecuteBinaryResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    record(job, output);
                }

                @Override
                public void onFailure(String message) {
                    MediaUtils.logMessage(message);
                    AppPaths.deleteFile(output);
                    ToastUtil.create(ConvertService.this, getString(R.string.can_not_create_file), ToastUtil.DURATION, ToastUtil.ERROR).show();
                }

                // onFinish follows either outcome, so the queue advances after success and failure
                // alike.
                @Override
                public void onFinish() {
                    runNext();
                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            // Another command (the editor's music cut) is running: try again shortly.
            queue.addFirst(job);
            // addFirst keeps the job at the head, so order is kept; running stays true, so new
            // intents only queue during the 500 ms wait on the main thread.
            new Handler(Looper.getMainLooper()).postDelayed(this::runNext, 500);
        }
    }

    private void record(Intent job, File output) {
        // A missing type falls back to 0, so it lands in the video branch together with add music
        // and merge.
        int type = job.getIntExtra("extra_type_convert", 0);
        String title = job.getStringExtra("extra_video_title");
        String path = output.getAbsolutePath();
        String size = String.valueOf(output.length());
        VideoDatabase database = VideoDatabase.getInstance(this);
        // GIFs are stored with duration 0 and no resolution, audio gets its duration but no
        // resolution, and video gets both, read back from the written file. Size is the file
        // length in bytes, as text.
        if (type == TYPE_GIF) {
            MediaScanner.scanGif(this, path, title);
            database.addVideo(title, path, 0L, size, VideoDatabase.TYPE_GIF, "", "");
        } else if (type == TYPE_AUDIO) {
            MediaScanner.scanAudio(this, path, title);
            database.addVideo(title, path, MediaUtils.getDuration(path), size, VideoDatabase.TYPE_AUDIO, "", "");
        } else {
            MediaScanner.scanVideo(this, path, title);
            database.addVideo(title, path, MediaUtils.getDuration(path), size, VideoDatabase.TYPE_VIDEO,
                    MediaUtils.getResolution(path), "");
        }
        Logger.log("saved " + path);
        // Type 1 is the success kind of toast.
        ToastUtil.create(this, getString(R.string.save_video_success), ToastUtil.DURATION, 1).show();
    }
}

/*
 * Imitates the device side for Robolectric tests. A content provider serves media rows from static
 * lists, and ffprobe on the real files feeds MediaPlayer durations and retriever metadata. Sample
 * media is generated once with the machine's ffmpeg and cached under target/samples, and the app's
 * FFmpeg singleton is reset and handed the machine's binary. Calls go in order: setUpDevice, then
 * addVideo or addSong, then startApp; afterwards waitFFmpeg and runStartedServices drive
 * asynchronous ffmpeg work to its end. Every failed external command surfaces as AssertionError,
 * which mediaInfo and ProbingRetriever catch to mean the file is unreadable.
 */
package audiomixer.cutvideo.videotomp3.add_music;

import static android.media.MediaMetadataRetriever.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.*;
import android.database.*;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The device's part under Robolectric: media store, media metadata, the ffmpeg binary, services. */
public final class DeviceHelper {
    /**
     * The provider's default projection when a query passes none; also the keys register puts in
     * each row.
     */
    static final String[] COLUMNS = {"_id", "_data", "_display_name", "title", "duration", "_size",
            "date_added", "width", "height", "mime_type"};
    /**
     * Static so the provider instance Robolectric creates reads the same rows the tests add;
     * setUpDevice clears them.
     */
    static final List<Map<String, Object>> VIDEOS = new ArrayList<>(), AUDIOS = new ArrayList<>();
    /**
     * Resolved against the working directory, so samples persist between runs and are reused.
     */
    static final File SAMPLES = new File("target/samples").getAbsoluteFile();
    /**
     * Output of ffmpeg -encoders, fetched on the first hasEncoder call and kept for the JVM's
     * life.
     */
    static String encoders;

    /** What ffprobe says about a file. */
    public static final class Probe {
        /**
         * Fields stay 0, false or null when ffprobe reports no such value.
         */
        public double duration; public int width, height; public boolean hasAudio, hasVideo;
        public long audioBitRate; public String format;
    }

    /** First in each test: x86 ABI, singletons reset, empty media store, MediaPlayer info from real files. */
    public static void setUpDevice() {
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        // Nulling the singleton makes FFmpeg.getInstance build a fresh one bound to this test's
        // context.
        ReflectionHelpers.setStaticField(FFmpeg.class, "instance", null);
        // Each singleton is closed if closeable and then nulled. Any exception is swallowed, so a
        // missing class or field is simply skipped.
        for (String c : new String[] {"app.convert.database.VideoDatabase", "app.convert.util.Prefs"}) {
            try {
                Object old = ReflectionHelpers.getStaticField(Class.forName(c), "instance");
                if (old instanceof AutoCloseable) ((AutoCloseable) old).close();
                ReflectionHelpers.setStaticField(Class.forName(c), "instance", null);
            } catch (Exception e) { }
        }
        VIDEOS.clear();
        AUDIOS.clear();
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(DeviceHelper::mediaInfo);
    }

    static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource ds) {
        // Reads DataSource's private string; a file: URI is turned into a plain path.
        String s = ReflectionHelpers.getField(ds, "dataSource");
        File f = new File(s.startsWith("file:") ? Uri.parse(s).getPath() : s);
        try {
            // Duration in ms from ffprobe (an 8 s song gives 8000) with a zero preparation delay.
            return new ShadowMediaPlayer.MediaInfo((int) Math.round(durationSec(f) * 1000), 0);
        } catch (AssertionError missingOrUnreadable) {
            // A missing or unreadable file yields no media info.
            return null;
        }
    }

    /** The retriever as on a device: it reads any file by ffprobe, and fails on one it can't read. */
    @Implements(MediaMetadataRetriever.class)
    public static class ProbingRetriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            Probe p;
            try {
                p = probe(new File(path));
            } catch (AssertionError e) {
                // An unreadable file is turned into IllegalArgumentException, the exception the
                // test treats as the device's failure.
                throw new IllegalArgumentException("setDataSource failed: " + path);
            }
            // Metadata is added before super.setDataSource, so the shadow finds it for this path;
            // duration is in ms as a string.
            addMetadata(path, METADATA_KEY_DURATION, "" + Math.round(p.duration * 1000));
            // Width and height are added only when a video stream exists; HAS_AUDIO is added only
            // for audio.
            if (p.hasVideo) {
                addMetadata(path, METADATA_KEY_VIDEO_WIDTH, "" + p.width);
                addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, "" + p.height);
            }
            if (p.hasAudio) addMetadata(path, METADATA_KEY_HAS_AUDIO, "yes");
            super.setDataSource(path);
        }
    }

    /** Serves the registered rows for content://media/.../video/... and .../audio/... */
    public static class MediaProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
            // Selection and its arguments are ignored; only the path and the sort affect the
            // result.
            String path = String.valueOf(uri.getPath()); // rows are kept oldest first
            // Copied so the reverse below never reorders the shared list; a path that matches
            // neither kind gives an empty cursor.
            List<Map<String, Object>> rows = new ArrayList<>(path.contains("/video") ? VIDEOS
                    : path.contains("/audio") ? AUDIOS : new ArrayList<>());
            // Any sort containing DESC, in any case, returns newest first; any other sort keeps
            // registration order.
            if (sort != null && sort.toUpperCase(Locale.ROOT).contains("DESC")) Collections.reverse(rows);
            String[] cols = projection != null ? projection : COLUMNS;
            MatrixCursor c = new MatrixCursor(cols);
            for (Map<String, Object> r : rows) {
                Object[] v = new Object[cols.length];
                // A requested column missing from the row map yields null.
                for (int i = 0; i < cols.length; i++) v[i] = r.get(cols[i]);
                c.addRow(v);
            }
            return c;
        }
        /**
         * Writes are accepted and ignored; rows change only through register.
         */
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A testsrc video (+ noise if audio), made once: target/samples/<params>/name.mp4. */
    public static File sampleVideo(String name, int seconds, int w, int h, boolean audio) {
        // The directory encodes every parameter, so samples with different settings never share a
        // file, e.g. 5s_160x120_a/talk.mp4.
        File out = new File(SAMPLES, seconds + "s_" + w + "x" + h + (audio ? "_a/" : "_na/") + name + ".mp4");
        // A missing file has length 0, so only a finished sample counts as cached.
        if (out.length() > 0) return out;
        List<String> cmd = new ArrayList<>(List.of("-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=" + w + "x" + h + ":rate=25"));
        // A second lavfi input adds noise audio of the same length.
        if (audio) cmd.addAll(List.of("-f", "lavfi", "-i", "anoisesrc=amplitude=0.2:duration=" + seconds));
        // libx264 is used when the build has it, otherwise mpeg4; yuv420p is set in both cases.
        cmd.addAll(List.of("-c:v", hasEncoder("libx264") ? "libx264" : "mpeg4", "-pix_fmt", "yuv420p"));
        // Stereo AAC at 128k; -shortest ends output with the shorter stream.
        if (audio) cmd.addAll(List.of("-c:a", "aac", "-ac", "2", "-b:a", "128k", "-shortest"));
        return make(out, cmd);
    }

    /** A sine song, made once: target/samples/<n>s_song/name.mp3 (.m4a without libmp3lame). */
    public static File sampleSong(String name, int seconds) {
        // Without libmp3lame the song becomes AAC in an .m4a, which changes both its name and the
        // MIME type addSong gives it.
        boolean mp3 = hasEncoder("libmp3lame");
        File out = new File(SAMPLES, seconds + "s_song/" + name + (mp3 ? ".mp3" : ".m4a"));
        if (out.length() > 0) return out;
        return make(out, List.of("-f", "lavfi", "-i", "sine=frequency=660:duration=" + seconds,
                "-c:a", mp3 ? "libmp3lame" : "aac", "-b:a", "128k"));
    }

    static boolean hasEncoder(String name) {
        if (encoders == null) encoders = run("/usr/bin/ffmpeg", "-hide_banner", "-encoders");
        // The spaces around the name stop partial matches: mp3 does not match within libmp3lame.
        return encoders.contains(" " + name + " ");
    }

    static File make(File out, List<String> args) {
        out.getParentFile().mkdirs();
        // ffmpeg writes to a tmp_ file that is renamed only on success, so an interrupted run
        // never leaves a non-empty target for the length check to reuse.
        File tmp = new File(out.getParentFile(), "tmp_" + out.getName());
        // -y overwrites a stale tmp file left by an earlier failed run.
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-y", "-loglevel", "error"));
        cmd.addAll(args);
        cmd.add(tmp.getPath());
        run(cmd.toArray(new String[0]));
        if (!tmp.renameTo(out)) throw new AssertionError("cannot rename " + tmp);
        return out;
    }

    static String run(String... cmd) {
        try {
            // Merging stderr into stdout lets one read drain the process and puts ffmpeg's errors
            // in the failure message.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            // Output is read fully before waitFor, so a full pipe cannot block the child.
            String out = new String(p.getInputStream().readAllBytes());
            // A nonzero exit becomes an AssertionError carrying the command and its output.
            if (p.waitFor() != 0) throw new AssertionError(String.join(" ", cmd) + " failed:\n" + out);
            return out;
        } catch (java.io.IOException | InterruptedException e) {
            throw new AssertionError(String.join(" ", cmd), e);
        }
    }

    /** Puts a video on the device (a MediaStore row). */
    public static Probe addVideo(File f) { return register(f, VIDEOS, "video/mp4"); }

    /** Puts a song on the device (a MediaStore row). */
    public static Probe addSong(File f) { return register(f, AUDIOS, f.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/mp4"); }

    /**
     * Probes first, so a missing or unreadable file fails here before any row is added.
     */
    static Probe register(File f, List<Map<String, Object>> list, String mime) {
        Probe p = probe(f);
        String path = f.getAbsolutePath(), name = f.getName();
        // n counts rows in both lists, so _id runs 1, 2, 3… across videos and songs and date_added
        // rises with it. After talk, mute and clip, the song gets _id 4.
        long ms = Math.round(p.duration * 1000), n = VIDEOS.size() + AUDIOS.size();
        // Map.of is immutable and rejects null values, so the row is copied into a HashMap. title
        // drops the last extension, e.g. tune.mp3 gives tune.
        list.add(new HashMap<>(Map.of("_id", n + 1, "_data", path, "_display_name", name, "title",
                name.replaceFirst("\\.[^.]*$", ""), "duration", ms, "_size", f.length(), "date_added", 1_700_000_000L + n,
                "width", p.width, "height", p.height, "mime_type", mime)));
        return p;
    }

    /** The file's duration in seconds (ffprobe). */
    public static double durationSec(File f) { return probe(f).duration; }

    /** Format, duration, size, audio and audio bit rate (bit/s) of a file, by ffprobe. */
    public static Probe probe(File f) {
        // A missing file fails here rather than in ffprobe.
        if (!f.isFile()) throw new AssertionError("no file " + f);
        Probe p = new Probe();
        long rate = 0;
        // compact=p=0 prints one line per section, as key=value pairs joined by |.
        for (String line : run("/usr/bin/ffprobe", "-v", "error", "-show_entries",
                "format=duration,format_name,bit_rate:stream=codec_type,width,height,bit_rate",
                "-of", "compact=p=0", f.getAbsolutePath()).split("\n")) {
            Map<String, String> m = new HashMap<>();
            // The key is the text before the first =, the value everything after it; e.g.
            // codec_type=audio|bit_rate=128000.
            for (String kv : line.trim().split("\\|")) m.put(kv.replaceFirst("=.*", ""), kv.replaceFirst("^[^=]*=", ""));
            // valueOf turns an absent codec_type into the string null, so the format line falls
            // through to the last branch.
            String t = String.valueOf(m.get("codec_type"));
            if (t.equals("video")) {
                p.hasVideo = true; p.width = (int) num(m.get("width")); p.height = (int) num(m.get("height"));
            } else if (t.equals("audio")) {
                p.hasAudio = true; p.audioBitRate = (long) num(m.get("bit_rate"));
            } else if (m.containsKey("format_name")) {
                p.format = m.get("format_name"); p.duration = num(m.get("duration")); rate = (long) num(m.get("bit_rate"));
            }
        }
        // An audio-only file whose stream bit rate is missing falls back to the container's bit
        // rate.
        if (p.hasAudio && !p.hasVideo && p.audioBitRate == 0) p.audioBitRate = rate;
        return p;
    }

    static double num(String s) {
        // Null or unparsable values, such as N/A, become 0.
        try { return Double.parseDouble(s); } catch (RuntimeException e) { return 0; }
    }

    /** Builds and sets up the activity, waits for the app's loadBinary, then installs Debian's ffmpeg. */
    public static <T extends Activity> ActivityController<T> startApp(Class<T> mainActivity) {
        // setup takes the activity through create, start and resume.
        ActivityController<T> c = Robolectric.buildActivity(mainActivity).setup();
        FFmpeg ff = FFmpeg.getInstance(c.get());
        // Waits until the app's own binary load has ended, so the copy below replaces whatever it
        // wrote instead of being overwritten later.
        idleUntil(() -> finished(ReflectionHelpers.getField(ff, "ffmpegLoadLibraryAsyncTask")), 10_000, "loadBinary");
        installFFmpeg(c.get());
        return c;
    }

    /**
     * A null task counts as finished, since none was started.
     */
    static boolean finished(AsyncTask<?, ?, ?> t) { return t == null || t.getStatus() == AsyncTask.Status.FINISHED; }

    /** Copies (never links) /usr/bin/ffmpeg to filesDir/ffmpeg and makes it executable. */
    public static void installFFmpeg(Context ctx) {
        File bin = new File(ctx.getFilesDir(), "ffmpeg");
        try {
            Files.createDirectories(bin.getParentFile().toPath());
            // REPLACE_EXISTING overwrites any binary the app already placed at this path.
            Files.copy(new File("/usr/bin/ffmpeg").toPath(), bin.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        // The copy is not executable by default, and the app runs this file as a program.
        if (!bin.setExecutable(true)) throw new AssertionError("chmod " + bin);
    }

    /** Idles the main looper (20 ms sleeps) until cond holds; fails after timeoutMs. */
    public static void idleUntil(BooleanSupplier cond, long timeoutMs, String what) {
        // The timeout is measured in wall-clock time, since ffmpeg runs as a real process.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked before the timeout, so a condition met on the last pass
            // still succeeds.
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Idles until the ffmpeg command (and any chained from its callbacks) has finished. */
    public static void waitFFmpeg(Context ctx, long timeoutMs) {
        FFmpeg ff = FFmpeg.getInstance(ctx);
        // The task field is re-read on each poll, so a new command started from a callback
        // replaces it and is waited on too.
        idleUntil(() -> !ff.isFFmpegCommandRunning() && finished(ReflectionHelpers.getField(ff, "ffmpegExecuteAsyncTask")),
                timeoutMs, "the ffmpeg command");
    }

    /** Runs each service the app started, waiting for its ffmpeg; returns how many ran. */
    public static int runStartedServices(long timeoutMs) {
        Context app = RuntimeEnvironment.getApplication();
        int n = 0;
        // getNextStartedService removes each intent, so the loop drains the queue and also runs
        // services started while earlier ones ran.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; n++) {
            // The service class is loaded by name from the intent's component.
            Class<? extends Service> cls = ReflectionHelpers.loadClass(DeviceHelper.class.getClassLoader(),
                    i.getComponent().getClassName()).asSubclass(Service.class);
            // startId counts from 1. Each service is created fresh and then waited on until its
            // ffmpeg ends.
            Robolectric.buildService(cls, i).create().startCommand(0, n + 1);
            waitFFmpeg(app, timeoutMs);
        }
        return n;
    }

    private DeviceHelper() {}
}

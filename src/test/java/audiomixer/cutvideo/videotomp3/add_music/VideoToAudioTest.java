/*
 * Robolectric tests for the video-to-audio converter: each test prepares a device with one sample
 * video, starts MainActivity and, through open, reaches VideoToMp3Fragment, whose view is kept in
 * screen for every helper. The tests set the range by dragging timeline handles with synthetic
 * touches and choose format and bitrate from popup menus. They then save: the name dialog starts
 * one service, which DeviceHelper runs, and the result is checked by probing the file and reading
 * the first audio record. Other tests cover a refused duplicate name, an empty range and the play
 * button.
 */
package audiomixer.cutvideo.videotomp3.add_music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.*;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.convert.config.AppPaths;
import app.convert.database.VideoDatabase;
import java.io.File;
import java.time.Duration;
import java.util.List;
import mobi.oblenex.ridat.activity.MainActivity;
import mobi.oblenex.ridat.video.VideoTimelineView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Video to audio, its formats, bitrates and range, saved through ConvertService. */
@RunWith(RobolectricTestRunner.class)
public class VideoToAudioTest {
    private Activity activity;
    private View screen;

    @Before
    public void openConverter() {
        DeviceHelper.setUpDevice();
        DeviceHelper.addVideo(DeviceHelper.sampleVideo("v2a", 8, 160, 120, true));
        activity = DeviceHelper.startApp(MainActivity.class).get();
        open();
    }

    /** Taps the converter tile, then the newest video. */
    private void open() {
        activity.findViewById(R.id.iv_mp3_convert).performClick();
        // Each click gets 100 ms of looper time so the next screen is in place before its views
        // are looked up.
        idle(100);
        ((RecyclerView) activity.findViewById(R.id.rv_video)).getChildAt(0).performClick();
        idle(100);
        List<Fragment> fs = ((MainActivity) activity).getSupportFragmentManager().getFragments();
        // The class is checked by simple name.
        assertEquals("VideoToMp3Fragment", fs.get(fs.size() - 1).getClass().getSimpleName());
        screen = fs.get(fs.size() - 1).getView();
    }

    @Test
    public void defaultFastCopyGivesAacOfTheRange() {
        // Handles at 25% and 75% of the 8 s track keep 2 s to 6 s, so the default output is about
        // 4 s long.
        drag(0, 0.25f);
        drag(1, 0.75f);
        File f = save("fast", ".aac");
        assertEquals(4.0, DeviceHelper.durationSec(f), 0.3);
    }

    @Test
    public void mp3At192k() {
        pick(R.id.view_format, R.id.item_mp3);
        pick(R.id.view_bitrate, R.id.item_192);
        assertEquals("192kbps", text(R.id.tv_show_bitrate));
        // Bitrates are compared within 15 000 bit/s of the target.
        assertEquals(192_000, DeviceHelper.probe(save("song", ".mp3")).audioBitRate, 15_000);
    }

    @Test
    public void m4aKeepsItsBitrate() {
        pick(R.id.view_format, R.id.item_m4a);
        // Without a bitrate pick, m4a output is expected near 128 kb/s; after 256 is chosen, the
        // next save must follow it.
        assertEquals(128_000, DeviceHelper.probe(save("m128", ".m4a")).audioBitRate, 15_000);
        pick(R.id.view_bitrate, R.id.item_256);
        assertEquals(256_000, DeviceHelper.probe(save("m256", ".m4a")).audioBitRate, 15_000);
    }

    @Test
    public void m4aFromAnAviIsAacInAnMp4File() {
        File mp4 = DeviceHelper.sampleVideo("v2a", 8, 160, 120, true);
        DeviceHelper.addVideo(DeviceHelper.make(new File(mp4.getParentFile(), "v2a.avi"), List.of("-i", mp4.getPath(), "-c", "copy")));
        ((MainActivity) activity).getSupportFragmentManager().popBackStackImmediate();
        ((MainActivity) activity).getSupportFragmentManager().popBackStackImmediate();
        open();
        pick(R.id.view_format, R.id.item_m4a);
        DeviceHelper.Probe probe = DeviceHelper.probe(save("fromavi", ".m4a"));
        // probe.format also serves as the assertion message; it must name an mp4 container that
        // holds audio only.
        assertTrue(probe.format, probe.format.contains("mp4"));
        assertTrue(probe.hasAudio);
        assertFalse(probe.hasVideo);
    }

    @Test
    public void anExistingNameIsRefusedAndLaterSavesStillRun() {
        File first = save("dup", ".aac");
        // Length and modification time of the first file are kept to show the refused save did not
        // rewrite it.
        long length = first.length(), modified = first.lastModified();
        save("dup", ".aac");
        assertEquals(activity.getString(R.string.name_file_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(length, first.length());
        assertEquals(modified, first.lastModified());
        save("other", ".aac");
        // After three save attempts only two audio records may exist, one for each distinct name.
        assertEquals(2, VideoDatabase.getInstance(activity).getVideos(VideoDatabase.TYPE_AUDIO).size());
    }

    @Test
    public void zeroLengthRangeIsRefused() {
        // Moving the right handle to 0 leaves an empty range; saving must show time_fail, open no
        // name dialog and start no service.
        drag(1, 0f);
        menuSave();
        assertEquals(activity.getString(R.string.time_fail), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(0, DeviceHelper.runStartedServices(1000));
    }

    @Test
    public void playButtonHidesWhilePlaying() {
        View play = screen.findViewById(R.id.iv_play), control = screen.findViewById(R.id.view_control);
        play.performClick();
        // 3000 ms of looper time lets delayed posts run before the button's visibility is read.
        idle(3000);
        assertEquals(View.INVISIBLE, play.getVisibility());
        control.performClick();
        idle(100);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        idle(3000);
        assertEquals(View.VISIBLE, play.getVisibility());
    }

    private void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Drags handle 0 (left) or 1 (right) of the timeline to the fraction to of the track. */
    private void drag(int handle, float to) {
        VideoTimelineView t = screen.findViewById(R.id.video_timeline);
        // The track is the measured width less 46 dp, starting 16 dp from the left; for example,
        // at density 1 and width 480 the track is 434 px, so handle 1 dragged to 0.75 ends at 16 +
        // 325.5 = 341.5.
        float dp = t.getResources().getDisplayMetrics().density, track = t.getMeasuredWidth() - Math.round(46 * dp);
        float from = Math.round(16 * dp) + track * (handle == 0 ? t.getLeftProgress() : t.getRightProgress());
        // Each pair is {action, target}: DOWN (0) at the handle's current x, then MOVE (2) and UP
        // (1) at the target x, with y fixed at 10.
        for (int[] a : new int[][] {{0, 0}, {2, 1}, {1, 1}}) {
            long now = SystemClock.uptimeMillis();
            t.dispatchTouchEvent(MotionEvent.obtain(now, now, a[0], a[1] == 0 ? from : Math.round(16 * dp) + track * to, 10, 0));
        }
        idle(100);
    }

    /** Opens the popup menu of the view and taps the item. */
    private void pick(int view, int item) {
        screen.findViewById(view).performClick();
        idle(100);
        // The popup is the latest PopupWindow the application shadow recorded; find walks its
        // content to reach the ListView of menu items.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(w.getContentView());
        for (int i = 0; i < list.getCount(); i++) {
            // Each list entry is a MenuItem, and every entry whose id matches is clicked, since
            // the loop does not stop at the first match.
            if (((android.view.MenuItem) list.getItemAtPosition(i)).getItemId() == item) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        idle(100);
    }

    private static ListView find(View v) {
        // Depth-first search that returns the first ListView found, or null when there is none.
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
            ListView l = find(((android.view.ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    private void menuSave() {
        ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.item_save, 0);
        idle(100);
    }

    /** Saves under the name and returns the recorded audio file, which must have the extension. */
    private File save(String name, String ext) {
        menuSave();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.edt_file_name)).setText(name);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One started service must run within the wait, the output must not be empty, and the
        // first audio record must point at it.
        assertEquals(1, DeviceHelper.runStartedServices(30_000));
        File f = new File(AppPaths.getSaveFolder(), name + ext);
        assertTrue(f + " missing", f.length() > 0);
        assertEquals(f.getAbsolutePath(), VideoDatabase.getInstance(activity).getVideos(VideoDatabase.TYPE_AUDIO).get(0).getPath());
        return f;
    }
}

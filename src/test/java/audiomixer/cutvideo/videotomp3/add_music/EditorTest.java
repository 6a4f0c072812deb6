/*
 * Robolectric tests of the trim editor's saves. setUp registers a 10 s clip with sound and a 26 s
 * silent video before the app starts. Tests open a video, drag the timeline handles and confirm
 * the save dialog, then run the started ConvertService with real ffmpeg. They check the output
 * with ffprobe, the VideoDatabase record and the latest toast. runSave expects exactly one started
 * service and one file with the given extension in the save folder. The navigation helpers read
 * the shared activity field.
 */
package audiomixer.cutvideo.videotomp3.add_music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.convert.config.AppPaths;
import app.convert.database.VideoDatabase;
import app.convert.fragment.TrimVideoFragment;
import app.convert.util.MediaUtils;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.time.Duration;
import java.util.List;
import mobi.oblenex.ridat.activity.MainActivity;
import mobi.oblenex.ridat.service.ConvertService;
import mobi.oblenex.ridat.video.VideoTimelineView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The video editor's trim and GIF saves through ConvertService and real ffmpeg. */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Set once per test by setUp and read by every helper.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        DeviceHelper.setUpDevice();
        // Registered clip then long; openVideo's rows list them in reverse, the order the provider
        // returns for a DESC sort.
        DeviceHelper.addVideo(DeviceHelper.sampleVideo("clip", 10, 320, 240, true));
        DeviceHelper.addVideo(DeviceHelper.sampleVideo("long", 26, 160, 120, false));
        activity = DeviceHelper.startApp(MainActivity.class).get();
    }

    @Test
    public void fastTrimSavesTheRangeAndRecordsIt() {
        TrimVideoFragment editor = openEditor();
        // 0 to 0.3 of the 10 s clip selects 3 s.
        setRange(editor, 0, 0.3f);
        Dialog dialog = openSaveDialog(editor);
        // Confirms with the dialog's default options.
        dialog.findViewById(R.id.tv_ok).performClick();
        File saved = runSave(".mp4");
        double seconds = DeviceHelper.durationSec(saved);
        assertEquals(3.0, seconds, 0.4);
        // The save's path is the first record in the database's list for 0.
        assertEquals(saved.getPath(), VideoDatabase.getInstance(activity).getVideos(0).get(0).getPath());
        assertEquals(activity.getString(R.string.save_video_success), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.iv_my_studio).performClick();
        idle();
        RecyclerView results = top().requireView().findViewById(R.id.rv_result);
        String info = ((TextView) results.getChildAt(0).findViewById(R.id.tv_info)).getText().toString();
        // The studio's info text starts with the saved file's duration formatted from ms, e.g.
        // 3.04 s gives 3040 ms.
        assertTrue(info, info.startsWith(MediaUtils.formatTime(Math.round(seconds * 1000))));
    }

    @Test
    public void slowTrimReencodesAtTheChosenSize() {
        Dialog dialog = openSaveDialog(openEditor());
        // Chooses the re-encoding option, which enables the size spinner.
        dialog.findViewById(R.id.view_slow_convert).performClick();
        Spinner spinner = dialog.findViewById(R.id.spinner);
        // For the 320x240 clip the second size scales both sides by 0.6, keeping the 4:3 shape.
        assertEquals("192x144", spinner.getItemAtPosition(1));
        spinner.setSelection(1);
        idle();
        dialog.findViewById(R.id.tv_ok).performClick();
        DeviceHelper.Probe probe = DeviceHelper.probe(runSave(".mp4"));
        assertEquals(192, probe.width);
        assertEquals(144, probe.height);
    }

    @Test
    public void gifOfThreeSecondsIsSaved() {
        TrimVideoFragment editor = openEditor();
        // Tab 1 is the GIF tab.
        selectTab(editor, 1);
        // 0.2 to 0.5 of 10 s selects 3 s.
        setRange(editor, 0.2f, 0.5f);
        editor.requireView().findViewById(R.id.tv_trim).performClick();
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        // Only a lower bound is checked, more than 2.5 s.
        assertTrue(DeviceHelper.durationSec(runSave(".gif")) > 2.5);
        // The GIF is recorded in the database's list for 2.
        assertEquals(1, VideoDatabase.getInstance(activity).getVideos(2).size());
    }

    @Test
    public void refusesBadRangesAndNames() {
        // Row 0 is the 26 s video.
        TrimVideoFragment editor = (TrimVideoFragment) openVideo(0);
        selectTab(editor, 1);
        // On the GIF tab this video is refused with a toast and no dialog opens.
        editor.requireView().findViewById(R.id.tv_trim).performClick();
        assertToast(R.string.not_convert_to_gif);
        selectTab(editor, 0);
        Dialog dialog = openSaveDialog(editor);
        EditText name = dialog.findViewById(R.id.edt_file_name);
        // A blank name is refused.
        name.setText(" ");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertToast(R.string.name_file_can_not_empty);
        // A name containing a slash is refused.
        name.setText("a/b");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertToast(R.string.name_file_can_not_contain_character);
        // After both refusals the dialog stays open and no service has been started.
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    @Test
    public void playbackStopsAtTheRightHandle() {
        TrimVideoFragment editor = openEditor();
        setRange(editor, 0, 0.3f);
        editor.requireView().findViewById(R.id.iv_play).performClick();
        // At 1 s the player is still inside the 3 s range.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(player(editor).isPlaying());
        // At 3.5 s, past the right handle at 3 s, playback has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(player(editor).isPlaying());
    }

    @Test
    public void anUnreadableVideoClosesTheEditor() throws Exception {
        File bad = new File(activity.getFilesDir(), "bad.mp4");
        // As in the song test, a valid copy is registered before being overwritten, because
        // register probes the file.
        java.nio.file.Files.copy(DeviceHelper.sampleVideo("clip", 10, 320, 240, true).toPath(), bad.toPath());
        DeviceHelper.addVideo(bad);
        java.nio.file.Files.write(bad.toPath(), new byte[] {1, 2, 3});
        // bad.mp4 is the newest row, so row 0; the editor is not opened for it.
        assertFalse(openVideo(0) instanceof TrimVideoFragment);
        assertToast(R.string.not_support_this_file);
    }

    @Test
    public void savesGoToTheFolderSetInTheSetting() {
        File folder = new File(activity.getFilesDir(), "chosen");
        activity.findViewById(R.id.item_setting).performClick();
        idle();
        ((EditText) top().requireView().findViewById(R.id.edt_folder)).setText(folder.getPath());
        top().requireView().findViewById(R.id.tv_save_setting).performClick();
        idle();
        // The stored folder gains a trailing slash.
        assertEquals(folder.getPath() + "/", AppPaths.getSaveFolder());
        openSaveDialog(openEditor()).findViewById(R.id.tv_ok).performClick();
        assertEquals(folder, runSave(".mp4").getParentFile());
    }

    @Test
    public void aFailedCommandSaysSoAndLeavesNoFile() throws Exception {
        File ts = DeviceHelper.sampleVideo("clip", 10, 320, 240, true);
        File broken = new File(activity.getFilesDir(), "broken.ts");
        // Remuxes the clip into MPEG-TS without re-encoding.
        DeviceHelper.run("/usr/bin/ffmpeg", "-loglevel", "error", "-i", ts.getPath(), "-c", "copy", broken.getPath());
        byte[] bytes = java.nio.file.Files.readAllBytes(broken.toPath());
        // Overwrites the bytes from a third to half of the file with a repeating pattern, damaging
        // the middle of the stream.
        for (int i = bytes.length / 3; i < bytes.length / 2; i++) bytes[i] = (byte) (i * 31);
        java.nio.file.Files.write(broken.toPath(), bytes);
        File output = new File(activity.getFilesDir(), "partial.mp4");
        // Starts ConvertService directly with the extras it reads. -xerror makes ffmpeg stop with
        // a failure on the first decode error.
        activity.startService(new Intent(activity, ConvertService.class).setAction("action_convert")
                .putExtra("extra_command_execute", new String[] {"-xerror", "-i", broken.getPath(), "-c:v", "mpeg4", output.getPath()})
                .putExtra("extra_new_video_path", output.getPath()).putExtra("extra_type_convert", 0));
        DeviceHelper.runStartedServices(60_000);
        assertToast(R.string.can_not_create_file);
        // No partial output is left and nothing is recorded.
        assertFalse(output.exists());
        assertTrue(VideoDatabase.getInstance(activity).getVideos(0).isEmpty());
    }

    /** Opens the 10 s clip in the editor. */
    private TrimVideoFragment openEditor() {
        // Row 1 is the 10 s clip.
        return (TrimVideoFragment) openVideo(1);
    }

    /** Taps the video editor tile, then the video in the given row (0 the 26 s one, 1 the clip). */
    private Fragment openVideo(int row) {
        // Each call starts from the home tile, so the video list is reopened before the row is
        // tapped.
        activity.findViewById(R.id.iv_video_editor).performClick();
        idle();
        RecyclerView list = top().requireView().findViewById(R.id.rv_video);
        list.getChildAt(row).performClick();
        idle();
        return top();
    }

    private Dialog openSaveDialog(TrimVideoFragment editor) {
        editor.requireView().findViewById(R.id.tv_trim).performClick();
        // The save dialog is the most recently shown dialog.
        return (Dialog) ShadowDialog.getLatestDialog();
    }

    private void selectTab(TrimVideoFragment editor, int tab) {
        ((TabLayout) editor.requireView().findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // Idling lets the tab's content switch before the next tap.
        idle();
    }

    /** Drags the timeline's handles to the given fractions of the video. */
    private void setRange(TrimVideoFragment editor, float left, float right) {
        VideoTimelineView timeline = editor.requireView().findViewById(R.id.video_timeline);
        float dp = activity.getResources().getDisplayMetrics().density;
        // The handles travel over the width minus 46 dp, with x = 16 dp + track × fraction. On a
        // 400 px view at density 1 the track is 354, so a fraction of 0.3 is at 16 + 106.2 =
        // 122.2.
        float track = timeline.getMeasuredWidth() - 46 * dp;
        // Each drag starts at the handle's current progress so the touch lands on that handle; the
        // right handle moves before the left.
        drag(timeline, 16 * dp + track * timeline.getRightProgress(), 16 * dp + track * right);
        drag(timeline, 16 * dp + track * timeline.getLeftProgress(), 16 * dp + track * left);
    }

    private void drag(View view, float from, float to) {
        float y = view.getMeasuredHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // DOWN is at from, MOVE and UP at to, all with the same timestamp.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? from : to, y, 0));
        }
    }

    private File runSave(String extension) {
        // Exactly one service must have run to the end of its ffmpeg command.
        assertEquals(1, DeviceHelper.runStartedServices(60_000));
        File[] files = new File(AppPaths.getSaveFolder()).listFiles((dir, n) -> n.endsWith(extension));
        // The save folder must hold exactly one file with this extension.
        assertEquals(1, files.length);
        return files[0];
    }

    private com.halilibo.bettervideoplayer.BetterVideoPlayer player(TrimVideoFragment editor) {
        // The editor's video player view, whose playing state the playback test reads.
        return editor.requireView().findViewById(R.id.bvp);
    }

    private void assertToast(int message) {
        // Compares with the latest toast only, so an earlier toast is not checked.
        assertEquals(activity.getString(message), ShadowToast.getTextOfLatestToast());
    }

    private Fragment top() {
        // The last fragment the manager lists is taken as the screen on top.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private void idle() {
        // Advances the main looper's clock 50 ms, running tasks that come due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}

/*
 * Robolectric tests that drive the main activity through the editor's music tab and the song
 * picker, using the ffmpeg and ffprobe binaries on the machine through DeviceHelper. setUp
 * registers three videos and one 8 s song before the app starts. Each test opens an editor row,
 * picks and possibly cuts a song, then saves through the service the app starts. The saved files
 * are then measured by ffprobe. The helpers share the activity and editor fields, so openEditor
 * has to run before openPicker, cutWholeSong or saveMix, which all read editor.
 */
package audiomixer.cutvideo.videotomp3.add_music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.convert.config.AppPaths;
import app.convert.fragment.SongPickerFragment;
import app.convert.fragment.TrimVideoFragment;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import mobi.oblenex.ridat.activity.MainActivity;
import mobi.oblenex.ridat.view.RangeSeekBar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Add music in the editor, from the song picker's cut to the mixed save. */
@RunWith(RobolectricTestRunner.class)
public class AddMusicTest {
    /**
     * Set once per test by setUp and used by every navigation helper.
     */
    private MainActivity activity;
    /**
     * Assigned by openEditor; openPicker and saveMix read it, so they fail on null if no editor
     * was opened first.
     */
    private TrimVideoFragment editor;

    @Before
    public void setUp() {
        // Must come first: it clears the media rows and resets singletons that the registrations
        // and app start below rely on.
        DeviceHelper.setUpDevice();
        // Registration order is talk, mute, clip. The row numbers in openEditor's comment are the
        // reverse of that, which is what the provider returns for a sort containing DESC.
        DeviceHelper.addVideo(DeviceHelper.sampleVideo("talk", 5, 160, 120, true));
        DeviceHelper.addVideo(DeviceHelper.sampleVideo("mute", 7, 160, 120, false));
        DeviceHelper.addVideo(DeviceHelper.sampleVideo("clip", 10, 320, 240, true));
        // The test below expects the name tune.mp3, so it needs an ffmpeg build with libmp3lame;
        // without it the sample is an .m4a.
        DeviceHelper.addSong(DeviceHelper.sampleSong("tune", 8));
        // Started after the registrations so the app's first media queries already see these rows.
        activity = DeviceHelper.startApp(MainActivity.class).get();
    }

    @Test
    public void aCutSongIsPlayedWithTheVideoAndMixedIntoTheSave() {
        // Row 0 is the 10 s clip with sound.
        openEditor(0);
        SongPickerFragment picker = openPicker();
        RecyclerView songs = picker.requireView().findViewById(R.id.rvMusicList);
        // Taps the only song; this shows the cut panel checked next.
        songs.getChildAt(0).performClick();
        idle();
        assertEquals(View.VISIBLE, picker.requireView().findViewById(R.id.lnView).getVisibility());
        assertEquals("tune.mp3", ((TextView) picker.requireView().findViewById(R.id.tv_name_song)).getText().toString());
        RangeSeekBar range = picker.requireView().findViewById(R.id.rangeSeekbar);
        // Moves the left thumb from 0 ms to 1200 ms of the 8 s song.
        drag(range, 0, 1200);
        // Moves the right thumb from the song's end to 4500 ms.
        drag(range, 8000, 4500);
        // Integer division keeps whole seconds, so 1200 and 4500 read as 1 and 4. The 3 s cut file
        // checked below matches 4 − 1.
        assertEquals(1, range.getSelectedMinValue() / 1000);
        assertEquals(4, range.getSelectedMaxValue() / 1000);
        toolbar(picker).getMenu().performIdentifierAction(R.id.item_done, 0);
        idle();
        // The cut runs ffmpeg asynchronously, so the test waits for it before checking the picker
        // closed and the file exists.
        DeviceHelper.waitFFmpeg(activity, 30_000);
        assertSame(editor, top());
        assertEquals(3.0, DeviceHelper.durationSec(new File(AppPaths.OUTPUT_DIR, "temp1.mp3")), 0.3);
        // A non-null player on the editor shows the cut track was loaded to play along with the
        // video.
        assertNotNull(ReflectionHelpers.getField(editor, "mediaPlayer"));
        DeviceHelper.Probe probe = DeviceHelper.probe(saveMix());
        assertTrue(probe.hasAudio);
        // The mix lasts as long as the 10 s video, not the 3 s song.
        assertEquals(10.0, probe.duration, 0.5);
    }

    @Test
    public void aSongLongerThanASilentVideoEndsWithTheVideo() {
        // Row 1 is the 7 s silent video; the 8 s song is cut off at 7 s.
        assertEquals(7.0, DeviceHelper.durationSec(mixWholeSong(1)), 0.5);
    }

    @Test
    public void aSongLongerThanAVideoWithSoundEndsWithTheVideo() {
        // Row 2 is the 5 s video with sound; the mix stops at 5 s rather than at the song's 8 s.
        assertEquals(5.0, DeviceHelper.durationSec(mixWholeSong(2)), 0.5);
    }

    @Test
    public void aSongThatFailsToOpenNeitherPlaysNorCrashes() throws IOException {
        File bad = new File(activity.getFilesDir(), "bad.mp3");
        // A valid copy is registered first because register runs ffprobe, which would fail on the
        // broken bytes written next.
        Files.copy(DeviceHelper.sampleSong("tune", 8).toPath(), bad.toPath());
        DeviceHelper.addSong(bad);
        Files.write(bad.toPath(), new byte[] {1, 2, 3});
        // ShadowMediaPlayer now throws on prepare for this path, as a device would for an
        // unreadable file.
        failToOpen(bad);
        openEditor(0);
        // Called after openEditor, so only players the picker creates from here on are strict.
        strictPlayers();
        SongPickerFragment picker = openPicker();
        ((RecyclerView) picker.requireView().findViewById(R.id.rvMusicList)).getChildAt(0).performClick();
        idle();
        assertEquals(activity.getString(R.string.can_not_play_this_file), ShadowToast.getTextOfLatestToast());
        View play = picker.requireView().findViewById(R.id.iv_play);
        // Tapping play twice and again after filtering the list to nothing must not call a player
        // in a wrong state; a strict player would fail the test.
        play.performClick();
        play.performClick();
        ((SearchView) toolbar(picker).getMenu().findItem(R.id.item_search).getActionView()).setQuery("zzz", true);
        play.performClick();
        idle();
        // No crash and no navigation: the picker is still shown.
        assertSame(picker, top());
    }

    @Test
    public void aCutTrackThatFailsToOpenLetsTheEditorClose() {
        openEditor(0);
        // Arms the failure on the cut's output path before the cut produces that file, so the
        // editor's player for it fails to open.
        failToOpen(new File(AppPaths.OUTPUT_DIR, "temp1.mp3"));
        strictPlayers();
        cutWholeSong();
        assertSame(editor, top());
        // Closing the editor whose track failed must work; strict players fail the test on any
        // wrong-state call made during teardown.
        activity.getSupportFragmentManager().popBackStackImmediate();
        assertNotSame(editor, top());
    }

    @Test
    public void withoutASongNothingIsCutOrSaved() {
        openEditor(0);
        // Save with no song chosen only shows a toast.
        toolbar(editor).getMenu().performIdentifierAction(R.id.item_save, 0);
        assertEquals(activity.getString(R.string.you_not_add_music), ShadowToast.getTextOfLatestToast());
        SongPickerFragment picker = openPicker();
        // Done with no song picked also only toasts; the picker stays and no conversion service is
        // started.
        toolbar(picker).getMenu().performIdentifierAction(R.id.item_done, 0);
        assertEquals(activity.getString(R.string.you_not_add_music), ShadowToast.getTextOfLatestToast());
        assertSame(picker, top());
        assertNull(shadowOf(activity.getApplication()).peekNextStartedService());
    }

    /** Opens the video in the given row (0 the clip, 1 the silent one, 2 the 5 s one) on the music tab. */
    private void openEditor(int row) {
        // Opens the video list from the home screen tile.
        activity.findViewById(R.id.iv_video_editor).performClick();
        idle();
        ((RecyclerView) top().requireView().findViewById(R.id.rv_video)).getChildAt(row).performClick();
        idle();
        editor = (TrimVideoFragment) top();
        ((TabLayout) editor.requireView().findViewById(R.id.tabLayout)).getTabAt(2).select();
        idle();
    }

    /** Mixes the whole 8 s song into the video in the given row and returns the saved video. */
    private File mixWholeSong(int row) {
        openEditor(row);
        cutWholeSong();
        return saveMix();
    }

    /** Picks the first song in the picker, whole, and waits for its cut. */
    private void cutWholeSong() {
        // No drag happens, so the full 8 s range stays selected.
        SongPickerFragment picker = openPicker();
        ((RecyclerView) picker.requireView().findViewById(R.id.rvMusicList)).getChildAt(0).performClick();
        idle();
        toolbar(picker).getMenu().performIdentifierAction(R.id.item_done, 0);
        idle();
        // Waits for the cut's ffmpeg command; saveMix needs the cut file.
        DeviceHelper.waitFFmpeg(activity, 30_000);
    }

    /** Saves the mix and returns the saved video. */
    private File saveMix() {
        toolbar(editor).getMenu().performIdentifierAction(R.id.item_save, 0);
        ((Dialog) ShadowDialog.getLatestDialog()).findViewById(android.R.id.button1).performClick();
        // Exactly one service must have been started and run until its ffmpeg command finished.
        assertEquals(1, DeviceHelper.runStartedServices(60_000));
        // listFiles order is not specified, so this relies on a single file starting with VA_ in
        // the save folder.
        return new File(AppPaths.getSaveFolder()).listFiles((dir, name) -> name.startsWith("VA_"))[0];
    }

    private SongPickerFragment openPicker() {
        editor.requireView().findViewById(R.id.view_choose_music).performClick();
        idle();
        SongPickerFragment picker = (SongPickerFragment) top();
        // The main bottom bar is hidden while the picker shows.
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_bar).getVisibility());
        RecyclerView songs = picker.requireView().findViewById(R.id.rvMusicList);
        // The song list fills asynchronously; the main looper is polled for up to 10 s until a row
        // exists.
        DeviceHelper.idleUntil(() -> songs.getChildCount() > 0, 10_000, "the song list");
        return picker;
    }

    /** Drags the range bar's thumb at value from to value to (ms of the 8 s song). */
    private void drag(RangeSeekBar bar, int from, int to) {
        // r is a 10 dp inset at each end of the bar; the remaining width maps linearly onto 0 to
        // 8000 ms.
        float r = 10 * activity.getResources().getDisplayMetrics().density;
        float width = bar.getWidth() - 2 * r;
        long t = SystemClock.uptimeMillis();
        float y = bar.getHeight() / 2f;
        // Example: a 300 px bar at density 1 gives r = 10 and width = 280, so 1200 ms lands at x =
        // 10 + 280 × 0.15 = 52. DOWN lands on the thumb at from; MOVE and UP end at to.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r + width * from / 8000f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, r + width * to / 8000f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, r + width * to / 8000f, y, 0));
    }

    /** The device's player fails to open the file, as it does for one it can't read. */
    private static void failToOpen(File file) {
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getAbsolutePath()), new IOException("Prepare failed"));
    }

    /** Players made from now on fail the test on a call in a wrong state, which throws on a device. */
    private static void strictPlayers() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
    }

    private Toolbar toolbar(Fragment fragment) {
        // Each fragment has its own toolbar, so the lookup is scoped to that fragment's view.
        return fragment.requireView().findViewById(R.id.toolbar);
    }

    private Fragment top() {
        // The last fragment the manager lists is taken as the screen on top.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private void idle() {
        // Advances the paused main looper's clock 50 ms and runs tasks that come due, letting
        // clicks and transactions settle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}

/*
 * Robolectric tests for the merger flow: setUp adds three sample clips, starts MainActivity and
 * opens the two-list picker from the merger tile. Tapping a row moves it from the left list to the
 * right, or picks it through the search screen, and tapping it on the right moves it back; the
 * toolbar's select-file item opens MergeVideoFragment, whose save item asks for a name and starts
 * a service that DeviceHelper runs. The helpers look up views in the top fragment and lay out each
 * RecyclerView at 480 by 800 before reading rows, since a RecyclerView creates its child views
 * only during layout.
 */
package audiomixer.cutvideo.videotomp3.add_music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.convert.config.AppPaths;
import app.convert.database.VideoDatabase;
import app.convert.fragment.*;
import java.io.File;
import java.util.List;
import mobi.oblenex.ridat.activity.MainActivity;
import mobi.oblenex.ridat.model.VideoModel;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MergerTest {
    private MainActivity activity;
    private File alpha, beta, gamma;

    @Before
    public void setUp() {
        DeviceHelper.setUpDevice();
        alpha = DeviceHelper.sampleVideo("alpha", 2, 160, 120, true);
        beta = DeviceHelper.sampleVideo("beta", 3, 160, 120, true);
        gamma = DeviceHelper.sampleVideo("gamma", 2, 160, 120, false);
        for (File f : new File[] {alpha, beta, gamma}) DeviceHelper.addVideo(f);
        activity = DeviceHelper.startApp(MainActivity.class).get();
        activity.findViewById(R.id.iv_merger).performClick();
        idle();
        assertTrue(top() instanceof VideoPickerFragment);
    }

    @Test
    public void mergesVideosPickedByTapAndSearch() {
        // gamma is picked by tap and beta through search, so the right list shows them in that
        // pick order.
        tapRow(list(0), "gamma");
        search("BET");
        List<String> names = names(list(0));
        assertFalse(names.contains("beta"));
        assertFalse(names.contains("gamma"));
        assertEquals(List.of("gamma", "beta"), names(list(1)));
        menu(R.id.action_select_file);
        assertTrue(top() instanceof MergeVideoFragment);
        // The total is beta's 3 s plus gamma's 2 s, which gives 00:05.
        assertEquals("00:05", ((TextView) top().getView().findViewById(R.id.tv_total_duration)).getText().toString());

        menu(R.id.item_save);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText("merged");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Exactly one started service must run for one save, and afterwards the save folder holds
        // only merged.mp4.
        assertEquals(1, DeviceHelper.runStartedServices(60_000));
        File out = new File(AppPaths.getSaveFolder(), "merged.mp4");
        assertEquals(1, out.getParentFile().listFiles().length);
        DeviceHelper.Probe p = DeviceHelper.probe(out);
        // The output length must be within 0.4 s of the two inputs' measured durations added, and
        // the file must hold both a video and an audio track.
        assertEquals(DeviceHelper.durationSec(beta) + DeviceHelper.durationSec(gamma), p.duration, 0.4);
        assertTrue(p.hasVideo && p.hasAudio);
        List<VideoModel> saved = VideoDatabase.getInstance(activity).getVideos(VideoDatabase.TYPE_VIDEO);
        // The output path must also be stored as a video record.
        assertEquals(out.getAbsolutePath(), saved.get(0).getPath());

        // The same name again is refused and starts nothing.
        menu(R.id.item_save);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_file_name)).setText("merged");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The refusal shows the name_file_exist toast, and no service starts within the shorter
        // wait.
        assertEquals(activity.getString(R.string.name_file_exist), ShadowToast.getTextOfLatestToast());
        assertEquals(0, DeviceHelper.runStartedServices(1000));
    }

    @Test
    public void selectFileNeedsTwoVideosAndRowsMoveBack() {
        tapRow(list(0), "alpha");
        menu(R.id.action_select_file);
        // With one video on the right, select-file shows the you_need_to_have toast and the picker
        // stays in front.
        assertEquals(activity.getString(R.string.you_need_to_have), ShadowToast.getTextOfLatestToast());
        assertTrue(top() instanceof VideoPickerFragment);

        // Search offers only unselected videos and filters them by name.
        menu(R.id.item_search);
        Fragment search = top();
        assertTrue(search instanceof VideoSearchFragment);
        RecyclerView rv = search.getView().findViewById(R.id.rv_video);
        // Search lists only the two unpicked videos, gamma then beta; a query that matches none
        // shows tv_no_video.
        assertEquals(List.of("gamma", "beta"), names(rv));
        ((EditText) search.getView().findViewById(R.id.edt_search)).setText("zzz");
        idle();
        assertEquals(View.VISIBLE, search.getView().findViewById(R.id.tv_no_video).getVisibility());
        // popBackStack runs asynchronously, so idle must run before list reads the picker again.
        activity.getSupportFragmentManager().popBackStack();
        idle();

        // Tapping alpha in the right list empties that list and returns alpha to the left.
        tapRow(list(1), "alpha");
        assertEquals(0, list(1).getAdapter().getItemCount());
        assertTrue(names(list(0)).contains("alpha"));
    }

    private Fragment top() {
        List<Fragment> f = activity.getSupportFragmentManager().getFragments();
        return f.get(f.size() - 1);
    }

    private void idle() {
        // Runs only tasks already due, without moving the looper clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void menu(int id) {
        ((Toolbar) top().getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The picker's left (0) or right (1) list. */
    private RecyclerView list(int side) {
        // Expects viewDetailsSelectFolder's first child to be a group whose children 0 and 1 are
        // the two lists.
        ViewGroup row = (ViewGroup) ((ViewGroup) top().getView().findViewById(R.id.viewDetailsSelectFolder)).getChildAt(0);
        return (RecyclerView) row.getChildAt(side);
    }

    private void search(String query) {
        menu(R.id.item_search);
        View v = top().getView();
        ((EditText) v.findViewById(R.id.edt_search)).setText(query);
        idle();
        // Taps the first result whose name starts with the lower-cased query, so "BET" picks beta.
        tapRow(v.findViewById(R.id.rv_video), query.toLowerCase());
    }

    private void layout(RecyclerView rv) {
        // Fixed exact specs of 480 by 800 give the list a size so it binds rows; names and tapRow
        // see only the rows that fit in that height.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
    }

    private List<String> names(RecyclerView rv) {
        layout(rv);
        List<String> n = new java.util.ArrayList<>();
        // ".mp4" is stripped so rows compare by bare names.
        for (int i = 0; i < rv.getChildCount(); i++) n.add(((TextView) rv.getChildAt(i).findViewById(R.id.tv_name)).getText().toString().replace(".mp4", ""));
        return n;
    }

    private void tapRow(RecyclerView rv, String name) {
        layout(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            // Matches by prefix and clicks only the first match; when none matches, the test fails
            // and lists the names it saw.
            if (((TextView) row.findViewById(R.id.tv_name)).getText().toString().startsWith(name)) {
                row.performClick();
                idle();
                return;
            }
        }
        fail("no row " + name + " in " + names(rv));
    }
}

/*
 * Robolectric tests that start MainActivity on a prepared device holding one sample clip and drive
 * the home screen by clicking views, then inspecting the fragment on top of the support fragment
 * manager. tap clicks a view, gives the main looper 50 ms and returns the last fragment in the
 * manager's list, which the tests treat as the screen now shown; back pops the back stack at once.
 * The tests check which fragment each tile or toolbar item opens and the tool action carried in
 * its arguments, the intent the more-apps tile starts, how the studio sorts records into tabs, and
 * two broadcasts that close the keyboard and leave the editor.
 */
package audiomixer.cutvideo.videotomp3.add_music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.convert.database.VideoDatabase;
import app.convert.fragment.ConvertResultFragment;
import app.convert.fragment.HomeFragment;
import app.convert.fragment.SettingFragment;
import app.convert.fragment.TrimVideoFragment;
import app.convert.fragment.VideoPickerFragment;
import app.convert.fragment.VideoToolFragment;
import com.google.android.material.tabs.TabLayout;
import java.time.Duration;
import java.util.List;
import mobi.oblenex.ridat.activity.MainActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The home screen, my studio, more apps, ads and the app's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        DeviceHelper.setUpDevice();
        DeviceHelper.addVideo(DeviceHelper.sampleVideo("clip", 10, 320, 240, true));
        // The device is prepared and the clip added before startApp, so the app finds them when it
        // launches.
        activity = DeviceHelper.startApp(MainActivity.class).get();
    }

    @Test
    public void eachTileAndToolbarItemOpensItsScreen() {
        // Reads a private counter of the top fragment by reflection; the test expects 3 finished
        // ad loads right after start-up.
        assertEquals(3, (int) ReflectionHelpers.getField(top(), "finishedAdLoads"));
        // The editor and MP3 tiles both open VideoToolFragment, and only the int under the key
        // "actrion" tells them apart, so toolAction checks the type and returns that value.
        assertEquals(HomeFragment.ACTION_VIDEO_EDITOR, toolAction(tap(R.id.iv_video_editor)));
        back();
        assertEquals(HomeFragment.ACTION_MP3, toolAction(tap(R.id.iv_mp3_convert)));
        back();
        assertTrue(tap(R.id.iv_my_studio) instanceof ConvertResultFragment);
        back();
        assertTrue(tap(R.id.iv_merger) instanceof VideoPickerFragment);
        back();
        assertTrue(tap(R.id.item_setting) instanceof SettingFragment);
        back();
        assertTrue(tap(R.id.item_ads) instanceof HomeFragment);
        // getNextStartedActivity also removes the intent it returns, so this null check makes sure
        // the intent read next comes from the more-apps tap and not from the ads item.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap(R.id.iv_more_app);
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The more-apps tile must start a view intent on a market: URI.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=image.montage.tovideo.music.mixer", store.getDataString());
    }

    @Test
    public void speedTileHandsItsActionToTheEditor() {
        assertEquals(HomeFragment.ACTION_SPEED, toolAction(tap(R.id.iv_speed)));
        ((RecyclerView) top().requireView().findViewById(R.id.rv_video)).getChildAt(0).performClick();
        idle();
        assertTrue(top() instanceof TrimVideoFragment);
        // The speed action must reach TrimVideoFragment under the same "actrion" key.
        assertEquals(HomeFragment.ACTION_SPEED, top().requireArguments().getInt("actrion"));
    }

    @Test
    public void myStudioListsEachRecordUnderItsType() {
        // A record of type 2 is stored before the studio opens; the first tab lists nothing and
        // shows the empty label, and the row named party appears only after the tab at index 2 is
        // selected and the looper idles.
        VideoDatabase.getInstance(activity).addVideo("party", "/sdcard/party.gif", 0L, "2048", 2, "", "");
        Fragment studio = tap(R.id.iv_my_studio);
        RecyclerView list = studio.requireView().findViewById(R.id.rv_result);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, studio.requireView().findViewById(R.id.tv_empty).getVisibility());
        ((TabLayout) studio.requireView().findViewById(R.id.tab_result)).getTabAt(2).select();
        idle();
        assertEquals("party", ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
    }

    @Test
    public void broadcastsGoBackAndCloseTheKeyboard() {
        tap(R.id.iv_video_editor);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // showSoftInput makes the shadow keyboard visible, so the close_keyboard broadcast has
        // something to hide.
        keyboard.showSoftInput(activity.findViewById(R.id.container), 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        activity.sendBroadcast(new Intent("close_keyboard"));
        idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        activity.sendBroadcast(new Intent("action_back_video_editor"));
        idle();
        // After action_back_video_editor, the editor opened at the start must be gone and home
        // back on top.
        assertTrue(top() instanceof HomeFragment);
    }

    private int toolAction(Fragment fragment) {
        assertTrue(fragment instanceof VideoToolFragment);
        return fragment.requireArguments().getInt("actrion");
    }

    private Fragment tap(int id) {
        activity.findViewById(id).performClick();
        idle();
        return top();
    }

    private void back() {
        activity.getSupportFragmentManager().popBackStackImmediate();
    }

    private Fragment top() {
        // The last entry of getFragments is taken as the screen in front; an empty list would
        // throw IndexOutOfBoundsException.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private void idle() {
        // idleFor advances the looper clock by 50 ms and runs every task due by then, so short
        // delayed posts also run; a plain idle would run only tasks already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}

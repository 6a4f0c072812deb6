/*
 * Prepares a device with one sample video and one sample song, starts MainActivity, prints the
 * toolbar titles, visible menu items and texts of the visible view tree, then draws the window
 * into a PNG under target. NATIVE graphics mode lets root.draw render real pixels into the bitmap.
 */
package audiomixer.cutvideo.videotomp3.add_music;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import java.io.File;
import java.io.FileOutputStream;
import mobi.oblenex.ridat.activity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app on a device with one video and one song, prints the home screen and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        DeviceHelper.setUpDevice();
        DeviceHelper.addVideo(DeviceHelper.sampleVideo("sample_video", 5, 320, 240, true));
        DeviceHelper.addSong(DeviceHelper.sampleSong("sample_song", 8));
        Activity a = DeviceHelper.startApp(MainActivity.class).get();
        View root = a.getWindow().getDecorView();
        print(root);
        // An unlaid-out decor view is measured and laid out at the display size, because
        // createBitmap throws on a zero width or height.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            DisplayMetrics dm = a.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // The path is relative to the working directory; the only check is that the file exists
        // after writing.
        File png = new File("target/start-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
        assertTrue(png.isFile());
    }

    static void print(View v) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // A Toolbar prints its title and visible menu items, and its child views are still walked
        // below.
        if (v instanceof Toolbar) {
            Toolbar t = (Toolbar) v;
            System.out.println("toolbar title: " + t.getTitle());
            Menu m = t.getMenu();
            for (int i = 0; i < m.size(); i++) {
                if (m.getItem(i).isVisible()) System.out.println("menu item: " + m.getItem(i).getTitle());
            }
        } else if (v instanceof TextView && ((TextView) v).length() > 0) {
            System.out.println("text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}

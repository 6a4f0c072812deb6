package app.convert.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * The three pages behind the editor's tabs (trim, GIF, add music). The editor keeps the pager
 * hidden and shows each mode's controls itself; the tabs carry icons, not titles.
 */
public class TrimPagerAdapter extends FragmentPagerAdapter {
    private static final int PAGE_COUNT = 3;

    public TrimPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return new Fragment();
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }
}

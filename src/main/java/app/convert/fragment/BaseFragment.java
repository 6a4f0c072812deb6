package app.convert.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import audiomixer.cutvideo.videotomp3.add_music.R;

import mobi.oblenex.ridat.activity.MainActivity;

/**
 * A screen of the app: inflates getLayoutId(), then sets up the toolbar and the views. Screens
 * open over each other in MainActivity's container, each on the back stack.
 */
public abstract class BaseFragment extends Fragment {
    protected int containerId = R.id.container;
    protected boolean adsDisabled = false;

    protected abstract int getLayoutId();

    public abstract void initViews();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar();
        initViews();
    }

    /**
     * Screens set their title, navigation and menu here.
     */
    public void setupToolbar() {
    }

    /**
     * Gives the toolbar the title and a back arrow that leaves this screen.
     */
    protected void setTitleWithBack(int title) {
        getToolbar().setTitle(title);
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getParentFragmentManager().popBackStack());
    }

    public Toolbar getToolbar() {
        return findView(R.id.toolbar);
    }

    public <T extends View> T findView(int id) {
        return requireView().findViewById(id);
    }

    public <T extends View> T findViewById(int id) {
        return findView(id);
    }

    /**
     * Opens the fragment over this one in the given container, on the back stack.
     */
    public void launchFragment(BaseFragment fragment, int containerId) {
        getParentFragmentManager().beginTransaction()
                .add(containerId, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void showFragment(BaseFragment fragment, int containerId) {
        launchFragment(fragment, containerId);
    }

    public void openFragment(BaseFragment fragment, int containerId) {
        launchFragment(fragment, containerId);
    }

    /**
     * Opens the fragment over this one, on the back stack; unless ads are disabled, an
     * interstitial may show.
     */
    public void addFragment(Fragment fragment, boolean adsDisabled) {
        getParentFragmentManager().beginTransaction()
                .add(containerId, fragment)
                .addToBackStack(null)
                .commit();
        showAd(adsDisabled);
    }

    /**
     * Puts the fragment in place of this one, on the back stack; unless ads are disabled, an
     * interstitial may show.
     */
    public void replaceFragment(Fragment fragment, boolean adsDisabled) {
        getParentFragmentManager().beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(null)
                .commit();
        showAd(adsDisabled);
    }

    private void showAd(boolean adsDisabled) {
        if (!adsDisabled && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).showInterstitial(false);
        }
    }
}

/*
 * Chooses at least two videos to merge in a two-pane MultiSelect: the left pane lists the device's
 * videos and the right pane the chosen ones. Tapping an item in either pane asks the selector to
 * select or deselect it. The select-file menu item sends the chosen list and the sum of their
 * durations to MergeVideoFragment. The search item opens VideoSearchFragment with the videos not
 * yet chosen. A pick made there comes back as an "update_choose_video" broadcast that moves the
 * matching video to the right pane; the receiver is registered in initViews and unregistered in
 * onDestroy.
 */
package app.convert.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import audiomixer.cutvideo.videotomp3.add_music.R;

import app.convert.adapter.SelectedVideoAdapter;
import app.convert.adapter.VideoAdapter;
import app.convert.util.MediaUtils;
import app.convert.util.toast.ToastUtil;

import com.yalantis.multiselection.lib.MultiSelect;
import com.yalantis.multiselection.lib.MultiSelectBuilder;

import java.util.ArrayList;
import java.util.List;

import mobi.oblenex.ridat.model.VideoModel;

public class VideoPickerFragment extends BaseFragment {


    private MultiSelect<VideoModel> videoSelector;
    private TextView noVideoText;
    private SelectedVideoAdapter selectedAdapter;
    private VideoAdapter videoAdapter;
    private View folderView;
    /**
     * Chosen videos as last read from videoSelector, refreshed by getSelectedVideos and by the
     * search action.
     */
    private List<VideoModel> selectedVideos = new ArrayList<>();
    private List<VideoModel> videoList = new ArrayList<>();


    public static VideoPickerFragment newInstance() {
        Bundle args = new Bundle();
        VideoPickerFragment fragment = new VideoPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Moves the video chosen in search (its path in "model") from the available list to the
    // selected one
    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast with no action is ignored, so only the named action is acted on.
            if (intent == null || intent.getAction() == null) return;
            switch (intent.getAction()) {
                case "update_choose_video":
                    // The path arrives as the "model" string extra; an item with an equal path is
                    // taken out of the left adapter and added to the right one.
                    Bundle bundle = intent.getExtras();
                    String model = bundle.getString("model");
                    for (int i = 0; i < videoAdapter.getItems().size(); i++) {
                        if (videoAdapter.getItems().get(i).getPath().equals(model)) {
                            VideoModel modelSelected = videoAdapter.getItem(i);
                            videoAdapter.removeItem(i);
                            selectedAdapter.addItem(modelSelected, false);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        try {
            // The try lets onDestroy continue if unregisterReceiver throws, as it does for a
            // receiver that was never registered because initViews did not run.
            getContext().unregisterReceiver(updateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getToolbar().setNavigationIcon(R.drawable.ic_back);
        getToolbar().setNavigationOnClickListener(v -> getFragmentManager().popBackStack());
        getToolbar().setTitle(getString(R.string.select_file));
        getToolbar().getMenu().clear();
        getToolbar().inflateMenu(R.menu.menu_details_gallery_folder);
        getToolbar().setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_select_file:
                    // selectedVideos is read fresh from the selector, so the size check sees the
                    // current right pane.
                    getSelectedVideos();
                    if (selectedVideos.size() < 2) {
                        ToastUtil.makeText(getContext(), getString(R.string.you_need_to_have), ToastUtil.ERROR, 0).show();
                    } else {
                        long duration = 0;
                        for (VideoModel ob : selectedVideos) {
                            // Each duration string must parse as a long; for example, "30000" and
                            // "45000" add up to 75000, which is sent as "duration_video_merger".
                            duration += Long.parseLong(ob.getDuration());
                        }
                        Bundle bundle = new Bundle();
                        // The cast needs the selector's list to be an ArrayList of Parcelable
                        // models for the bundle.
                        bundle.putParcelableArrayList("list_video", (ArrayList<? extends Parcelable>) selectedVideos);
                        bundle.putLong("duration_video_merger", duration);
                        openFragment(MergeVideoFragment.newInstance(bundle), containerId);

                    }
                    break;
                case R.id.item_search:
                    // Loads a fresh copy of the whole video list for search instead of reusing
                    // videoList.
                    List<VideoModel> listData = MediaUtils.getVideoList(getContext(), 0, null,true);

                    // Leave out the videos that are already selected
                    if (videoSelector.getSelectedItems().size() > 0) {
                        selectedVideos = videoSelector.getSelectedItems();
                        for (VideoModel ob : selectedVideos) {
                            for (VideoModel ob1 : listData) {
                                // The loop breaks right after remove, so the iteration over
                                // listData never continues past a change to the list it is
                                // walking.
                                if (ob.getPath().equals(ob1.getPath())) {
                                    listData.remove(ob1);
                                    break;
                                }
                            }
                        }
                    }
                    Bundle bundle = new Bundle();
                    bundle.putParcelableArrayList("list_video", (ArrayList<? extends Parcelable>) listData);
                    showFragment(VideoSearchFragment.newInstance(bundle), containerId);
                    break;
            }

            return true;
        });
    }

    @Override
    public void initViews() {
        this.noVideoText = findView(R.id.tv_no_audio);
        this.folderView = findView(R.id.viewDetailsSelectFolder);
        // withLeftWeightPercent gives the left pane a weight of 62 percent.
        MultiSelectBuilder<VideoModel> builder = new MultiSelectBuilder<>(VideoModel.class).withContext(getActivity())
                .mountOn(findView(R.id.viewDetailsSelectFolder))
                .withLeftWeightPercent(62.0F);
        // The adapters are attached to the builder before build is called.
        setupAdapters(builder);
        this.videoSelector = builder.build();

        IntentFilter filter = new IntentFilter();
        filter.addAction("update_choose_video");
        // Broadcasts sent before this registration are not received; onDestroy unregisters the
        // receiver.
        getContext().registerReceiver(updateReceiver, filter);
    }

    /**
     * The return value is always false; the call's effect is refreshing selectedVideos.
     */
    public boolean getSelectedVideos() {
        selectedVideos = videoSelector.getSelectedItems();
        return false;
    }


    private void setupAdapters(MultiSelectBuilder<VideoModel> builder) {
        videoList = MediaUtils.getVideoList(getContext(), 0, null,true);
        // The click lambdas read videoSelector only when tapped, by which time initViews has
        // assigned it from builder.build.
        videoAdapter = new VideoAdapter(getContext(), i -> {
            videoSelector.select(i);
        });
        selectedAdapter = new SelectedVideoAdapter(getContext(), i -> {
            videoSelector.deselect(i);
        });
        videoAdapter.setItems(videoList);

        builder.withLeftAdapter(videoAdapter).withRightAdapter(selectedAdapter);

        // With no videos on the device, the no-video text (view tv_no_audio) is shown and the
        // selection panes are hidden.
        if (videoList.size() == 0) {
            noVideoText.setVisibility(View.VISIBLE);
            folderView.setVisibility(View.GONE);
        } else {
            noVideoText.setVisibility(View.GONE);
            folderView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_details_select_folder;
    }
}

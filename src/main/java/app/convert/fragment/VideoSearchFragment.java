/*
 * Filters a list of videos passed in the arguments by name as the user types and, on a tap, sends
 * the chosen video's path back in a broadcast and closes itself. Every keystroke rebuilds the
 * shown list from the full one with MediaUtils.nameMatches, and the empty label follows the
 * result.
 */
package app.convert.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.convert.adapter.VideoAdapter;
import app.convert.util.MediaUtils;
import audiomixer.cutvideo.videotomp3.add_music.R;

import java.util.ArrayList;
import java.util.List;

import mobi.oblenex.ridat.model.VideoModel;

/**
 * Searches the videos in "list_video" by name. A tap broadcasts "update_choose_video" with the
 * video's path as "model", for the picker to select it, and goes back.
 */
public class VideoSearchFragment extends BaseFragment {
    private List<VideoModel> videos = new ArrayList<>();
    private VideoAdapter adapter;

    public static VideoSearchFragment newInstance(Bundle args) {
        VideoSearchFragment fragment = new VideoSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_video_search;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setTitleWithBack(R.string.search);
    }

    @Override
    public void initViews() {
        List<VideoModel> list = requireArguments().getParcelableArrayList("list_video");
        if (list != null) videos = list;
        // adapter is read inside the lambda only when a row is tapped, and by then it is assigned;
        // the position is looked up in the adapter, which holds the filtered list, not in videos.
        adapter = new VideoAdapter(getContext(), position -> choose(adapter.getItem(position)));
        RecyclerView recyclerView = findView(R.id.rv_video);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        EditText searchEdit = findView(R.id.edt_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Runs the filter once before any typing, so the list and the empty label start in step
        // with the query "".
        filter("");
    }

    private void filter(String query) {
        // A new list each time, so earlier results never carry into later ones and videos itself
        // is never changed.
        List<VideoModel> found = new ArrayList<>();
        for (VideoModel video : videos) {
            if (MediaUtils.nameMatches(video.getName(), query)) {
                found.add(video);
            }
        }
        adapter.setItems(found);
        findView(R.id.tv_no_video).setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void choose(VideoModel video) {
        // Only the path travels, under "model", so the receiver must find the video by its path;
        // popping the back stack returns to the screen below.
        requireContext().sendBroadcast(new Intent("update_choose_video").putExtra("model", video.getPath()));
        getParentFragmentManager().popBackStack();
    }
}

/*
 * Lists the app's saved outputs from VideoDatabase one type at a time. Selecting or reselecting a
 * tab runs showType with the tab's position as the database type; showType reloads the rows into
 * the shared ResultAdapter and shows or hides the empty label. The starting tab comes from the
 * arguments, so the empty bundle from newInstance opens on videos.
 */
package app.convert.fragment;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.convert.database.VideoDatabase;
import app.convert.util.MediaUtils;
import audiomixer.cutvideo.videotomp3.add_music.R;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import mobi.oblenex.ridat.model.VideoModel;

/**
 * "My studio": the saved results in three tabs, 0 video, 1 audio and 2 GIF (the VideoDatabase
 * types), opening on the tab in "open_fragment".
 */
public class ConvertResultFragment extends BaseFragment {
    /**
     * One adapter serves all three tabs; only its list is swapped when the tab changes.
     */
    private final ResultAdapter adapter = new ResultAdapter();
    private TextView emptyText;

    public static ConvertResultFragment newInstance() {
        ConvertResultFragment fragment = new ConvertResultFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_convert_result;
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        setTitleWithBack(R.string.my_studio);
    }

    @Override
    public void initViews() {
        emptyText = findView(R.id.tv_empty);
        RecyclerView list = findView(R.id.rv_result);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        list.setAdapter(adapter);
        TabLayout tabs = findView(R.id.tab_result);
        // Tabs are added unselected and in type order, so a tab's position equals its
        // VideoDatabase type, no selection event fires before the listener is attached, and the
        // selectTab call below is what loads the first list.
        tabs.addTab(tabs.newTab().setText(R.string.tab_video), false);
        tabs.addTab(tabs.newTab().setText(R.string.tab_audio), false);
        tabs.addTab(tabs.newTab().setText(R.string.tab_gif), false);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showType(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            // Reselecting reloads the same type, so tapping the current tab picks up rows saved
            // since it was first shown.
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                showType(tab.getPosition());
            }
        });
        Bundle args = getArguments();
        // With the bundle from newInstance the key is absent and getInt returns 0, the video tab;
        // a caller can put 1 or 2 under this key to open on audio or GIF.
        int tab = args == null ? 0 : args.getInt("open_fragment");
        tabs.selectTab(tabs.getTabAt(tab));
    }

    /**
     * Queries the database on the calling thread each time, so every tab switch reads the table
     * again.
     */
    private void showType(int type) {
        List<VideoModel> results = VideoDatabase.getInstance(getContext()).getVideos(type);
        adapter.setResults(results);
        emptyText.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private static class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultHolder> {
        private List<VideoModel> results = new ArrayList<>();

        void setResults(List<VideoModel> results) {
            // The list is replaced, not merged, and every row is redrawn.
            this.results = results;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public ResultHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ResultHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_result, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ResultHolder holder, int position) {
            VideoModel result = results.get(position);
            holder.nameText.setText(result.getName());
            // Joins the formatted length and Formatter's readable file size with two spaces; the
            // duration string must parse as a whole number.
            holder.infoText.setText(MediaUtils.formatTime(Long.parseLong(result.getDuration())) + "  "
                    + Formatter.formatFileSize(holder.itemView.getContext(), result.getSize()));
        }

        @Override
        public int getItemCount() {
            return results.size();
        }

        static class ResultHolder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final TextView infoText;

            ResultHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tv_name);
                infoText = itemView.findViewById(R.id.tv_info);
            }
        }
    }
}

/*
 * Shows the videos chosen for merging with the same row layout, holder and tap wiring as
 * VideoAdapter, by reusing its static createHolder and VideoHolder.bind.
 */
package app.convert.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.yalantis.multiselection.lib.adapter.BaseRightAdapter;

import mobi.oblenex.ridat.model.VideoModel;

/**
 * The chosen videos, in the order they were chosen; rows as in VideoAdapter.
 */
public class SelectedVideoAdapter extends BaseRightAdapter<VideoModel, VideoAdapter.VideoHolder> {
    private final LayoutInflater inflater;
    private final VideoAdapter.OnItemClickListener listener;

    public SelectedVideoAdapter(Context context, VideoAdapter.OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public VideoAdapter.VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Taps report the holder's current position through the listener given here; a caller that
        // passes an empty listener gets rows that ignore taps.
        return VideoAdapter.createHolder(inflater, parent, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoAdapter.VideoHolder holder, int position) {
        holder.bind(getItem(position));
    }
}

/*
 * Lists VideoModel rows with name and formatted duration and reports taps as positions; holder
 * creation and binding are static or package-visible so SelectedVideoAdapter, the other side of
 * the multiselection pair, builds identical rows.
 */
package app.convert.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.convert.util.MediaUtils;
import audiomixer.cutvideo.videotomp3.add_music.R;

import com.yalantis.multiselection.lib.adapter.BaseLeftAdapter;

import mobi.oblenex.ridat.model.VideoModel;

/**
 * The device's videos, a row each with the name and length; a tap reports the row's position.
 */
public class VideoAdapter extends BaseLeftAdapter<VideoModel, VideoAdapter.VideoHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener listener;

    public VideoAdapter(Context context, OnItemClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public VideoHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(inflater, parent, listener);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoHolder holder, int position) {
        holder.bind(getItem(position));
    }

    /**
     * The click listener reads getAdapterPosition when tapped, so recycled holders report their
     * current row, and taps on a row being removed, which give NO_POSITION, are ignored.
     */
    static VideoHolder createHolder(LayoutInflater inflater, ViewGroup parent, OnItemClickListener listener) {
        VideoHolder holder = new VideoHolder(inflater.inflate(R.layout.item_video, parent, false));
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) listener.onItemClick(position);
        });
        return holder;
    }

    public static class VideoHolder extends RecyclerView.ViewHolder {
        private final TextView nameText;
        private final TextView durationText;

        VideoHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_name);
            durationText = itemView.findViewById(R.id.tv_duration);
        }

        void bind(VideoModel video) {
            nameText.setText(video.getName());
            // The duration is kept as a string and must be a plain whole number for parseLong; for
            // example "65000" becomes 65000, in milliseconds as the merge screen reads it, before
            // MediaUtils.formatTime formats it.
            durationText.setText(MediaUtils.formatTime(Long.parseLong(video.getDuration())));
        }
    }
}

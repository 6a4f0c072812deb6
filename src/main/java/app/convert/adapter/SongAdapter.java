/*
 * Binds a list of MusicModel songs to name-only rows and forwards each tap as a position to a
 * SongSelectListener, which must look the song up itself.
 */
package app.convert.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import audiomixer.cutvideo.videotomp3.add_music.R;

import java.util.List;

import mobi.oblenex.ridat.model.MusicModel;

/**
 * The songs, a row each with the name; a tap reports the row's position.
 */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongHolder> {
    public interface SongSelectListener {
        void onSongSelected(int position);
    }

    private final LayoutInflater inflater;
    private final SongSelectListener listener;
    /**
     * Held by reference, not copied, so a caller that edits this same list must call refresh for
     * the rows to match it.
     */
    private List<MusicModel> songs;

    public SongAdapter(Context context, List<MusicModel> songs, SongSelectListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.songs = songs;
        this.listener = listener;
    }

    /**
     * Shows the list again after it was changed in place.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Replaces the list outright and redraws every row, for when the caller has a new list rather
     * than an edited one.
     */
    public void setSongs(List<MusicModel> songs) {
        this.songs = songs;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SongHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        SongHolder holder = new SongHolder(inflater.inflate(R.layout.item_song, parent, false));
        // The listener is attached once per holder and reads the position at tap time, so a
        // recycled holder reports the row it shows now; NO_POSITION, which comes while the row is
        // being removed or laid out again, is dropped.
        holder.itemView.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) listener.onSongSelected(position);
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull SongHolder holder, int position) {
        holder.nameText.setText(songs.get(position).getName());
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        final TextView nameText;

        SongHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tv_song_name);
        }
    }
}

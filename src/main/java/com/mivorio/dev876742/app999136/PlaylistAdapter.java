/*
 * Each row is drawn from the Playlist the adapter holds, asking it for the item at the row's
 * position and for its current index and player state. Rows are inflated from the layout id the
 * screen passes in, and their three text views are looked up by id. Taps and context menu requests
 * go to the two listeners with the row's adapter position.
 */
package com.mivorio.dev876742.app999136;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows its track's title and description, and the current track
 * is marked with the playback state. A tap plays the row's track; a long press opens the row's
 * context menu, which the screen fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int index);
    }

    public interface OnTrackContextListener {
        void populateItemMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextListener contextListener;
    private final int rowLayoutId;
    private Playlist playlist;

    PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextListener contextListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Swaps the playlist and rebinds every row, since the count, the rows and the marked track may
     * all differ; a null playlist gives an empty list.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or the position is out of range, because getItem checks the
     * range.
     */
    Object getItemAt(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist the count is 0, so onBindViewHolder, which reads playlist without a
        // null check, is not reached.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title shows the track's address instead.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.description.setText(item.description);
        String state = "";
        // getCurrentIndex gives -1 when the current track is out of range, so no row matches and
        // none is marked.
        if (position == playlist.getCurrentIndex()) {
            switch (playlist.playerState) {
            case Preparing:
                state = context.getString(R.string.row_buffering);
                break;
            case Playing:
                state = context.getString(R.string.row_playing);
                break;
            case Paused:
                state = context.getString(R.string.row_paused);
                break;
            // Stopped and any other state leave the mark empty.
            default:
                break;
            }
        }
        // The empty text is set rather than skipped, so a recycled row that was once current loses
        // its old mark.
        holder.state.setText(state);
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_name);
            description = (TextView) row.findViewById(R.id.track_description);
            state = (TextView) row.findViewById(R.id.track_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is the row's position at the moment of the tap, and it is passed
            // on as is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The screen adds its menu entries for this row's position.
            contextListener.populateItemMenu(menu, getAdapterPosition());
        }
    }
}

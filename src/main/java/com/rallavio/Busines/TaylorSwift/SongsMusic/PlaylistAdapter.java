/*
 * Binds each position of a Playlist to a row inflated from playlist_row, showing the item's title
 * and description and marking the row whose position equals the playlist's current index. Each
 * TrackViewHolder registers itself as the row's click and context-menu listener and passes its
 * current adapter position on to the matching listener given to the constructor. setPlaylist swaps
 * the data and rebinds everything, and a null playlist shows no rows.
 */
package com.rallavio.Busines.TaylorSwift.SongsMusic;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with title and description, and marks the current
 * track. A tap selects a track; a long press opens the track's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Receives taps on rows.
     */
    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    /**
     * Fills the context menu of a long-pressed row.
     */
    public interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener trackSelectListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null. It is replaced only through setPlaylist or the constructor, and getItemCount
     * guards the null case.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener trackSelectListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectListener = trackSelectListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind is the only change notification here, so the list redraws with the new
        // items and the new current index.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist means RecyclerView never calls onBindViewHolder, so it
        // needs no null check of its own.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // applies the layout params from the XML.
        return new TrackViewHolder(inflater.inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // For example, with getIndex() 3, only row 3 is bold and activated, and every other row
        // gets NORMAL and not activated.
        boolean current = (position == playlist.getIndex());
        // A null item shows empty text, so a recycled holder never keeps the previous track's
        // words.
        holder.title.setText((item != null) ? item.title : "");
        // The typeface is set in both cases because holders are reused, and a row that was bold
        // for the old current track must be reset.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText((item != null) ? item.description : "");
        // Cleared for non-current rows for the same reuse reason as the typeface.
        holder.itemView.setActivated(current);
    }

    /**
     * A row's views.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is NO_POSITION when the row's item has been removed or the data
            // changed before the next layout, so such taps are dropped.
            if ((trackSelectListener != null) && (getAdapterPosition() != RecyclerView.NO_POSITION)) {
                trackSelectListener.onTrackSelected(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Same guard as onClick: without a valid position, the menu is left for the
            // listener-less default and nothing is added.
            if ((contextMenuListener != null) && (getAdapterPosition() != RecyclerView.NO_POSITION)) {
                contextMenuListener.populateContextMenu(menu, getAdapterPosition());
            }
        }
    }
}

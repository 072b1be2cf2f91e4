/*
 * Adapts a Playlist to a RecyclerView, treating a null playlist as empty in getItemCount and
 * getItem. onCreateViewHolder inflates a row, and its holder forwards taps and long-press menus to
 * the two listeners with the row's live adapter position. onBindViewHolder writes the title,
 * falling back to the uri, and prefixes the mark when the playlist reports that position as
 * current. setPlaylist swaps the playlist and redraws every row.
 */
package com.mivorio.dev230101.app298731;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, one row each, with the current track marked. A tap on a row
 * goes to the click listener; a long-press builds the row's context menu through the context menu
 * listener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface PlaylistItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of a long-pressed row, given its adapter position.
     */
    public interface PlaylistContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Marks the title of the current track.
     */
    private static final String CURRENT_TRACK_MARK = "\u25B6 ";

    /**
     * One row. Its position is read when it is tapped or long-pressed, so moved rows report where
     * they are now.
     */
    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {

        /**
         * Looked up once per holder so that binding does not search the view tree each time.
         */
        final TextView titleView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while an update is pending, and
            // it is passed on unchanged.
            listener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    /**
     * Built from the constructor's context and reused for every row.
     */
    private final LayoutInflater inflater;
    private final PlaylistItemClickListener listener;
    private final PlaylistContextMenuListener contextMenuListener;
    /**
     * May be null, which shows an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener listener,
                           PlaylistContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    /**
     * Shows another playlist, or another copy of the same one, and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Without this call, rows already on screen would keep the old titles and marks.
        notifyDataSetChanged();
    }

    /**
     * The item at position, or null when there is no playlist or no such position.
     */
    public AudioItem getItem(int position) {
        // The range of positions is left to Playlist.getItem.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // False leaves the row unattached, because RecyclerView attaches it itself.
        return new ViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    /**
     * Shows the item's title, or its uri when it has no title.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // An empty string stays blank when getItem returns null.
        String text = "";
        if (item != null) {
            // Example: title "" and uri "a.mp3" give "a.mp3"; a null title does the same.
            text = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        }
        // Binding only happens for positions below getItemCount, which is 0 without a playlist, so
        // playlist is not null here.
        if (playlist.isCurrentIndex(position)) {
            text = CURRENT_TRACK_MARK + text;
        }
        holder.titleView.setText(text);
    }
}

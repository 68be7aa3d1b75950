/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read whichever playlist is set,
 * and onBindViewHolder fills each RowHolder from that playlist's item, current index and
 * playbackState. Each RowHolder forwards taps and long presses, with its adapter position, to the
 * two listeners given at construction. The playlist can be swapped or set to null through
 * setPlaylist. Current index and playback state are read only when a row is bound, so a row shows
 * a change to them only after it is rebound.
 */
package com.dalvitix.dev9.englishaudiobiblekjv;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's track list: each shows its item's title and description, and the current
 * row shows the playlist's playback state. A tap goes to the ItemClickListener; a long press opens
 * the row's context menu, which the ContextMenuListener fills (item ids = the row position).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    /**
     * Inflated for every row. The layout must hold a TextView with id title, a TextView with id
     * description and an ImageView with id playback_state, because RowHolder looks up and casts
     * those views.
     */
    private final int rowLayoutId;
    /**
     * Not final: setPlaylist replaces it, and it may be null, in which case the adapter shows no
     * rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener, ItemClickListener itemClickListener, Playlist playlist, @LayoutRes int rowLayoutId)
    {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in both size and content and no
        // finer change is known.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        // Null when no playlist is set; otherwise the position is passed straight to the playlist,
        // which does its own bounds handling.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // Zero rows without a playlist, so RecyclerView never calls onBindViewHolder, which reads
        // playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the layout's parameters are resolved.
        return new RowHolder(inflater.inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        // This is reached only after getItemCount returned more than zero, so playlist is set
        // here.
        final AudioItem audioItem = playlist.getItem(position);
        holder.titleView.setText(audioItem.title);
        holder.descriptionView.setText(audioItem.description);
        // An empty or null description hides its view, leaving no blank line under the title. For
        // example, a description of "" gives GONE.
        holder.descriptionView.setVisibility(audioItem.description != null && audioItem.description.length() > 0 ? View.VISIBLE : View.GONE);

        final boolean current = playlist.isCurrentIndex(position);
        // The activated state lets the row's background selector mark the current track.
        holder.itemView.setActivated(current);
        final AudioService.PlaybackState state = playlist.playbackState;
        // The icon shows only on the current row while playback is not Stopped: Paused shows the
        // pause icon and any other state shows the play icon. The else branch is needed because
        // recycled rows would otherwise keep an icon from an earlier binding.
        if (current && state != AudioService.PlaybackState.Stopped)
        {
            holder.stateView.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp);
            holder.stateView.setVisibility(View.VISIBLE);
        }
        else
            holder.stateView.setVisibility(View.GONE);
    }

    /**
     * Inner, not static, so it can reach the adapter's listeners. It looks up its three views once
     * per inflated row and is its own click and context-menu listener.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView stateView;

        RowHolder(View itemView)
        {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            descriptionView = (TextView) itemView.findViewById(R.id.description);
            stateView = (ImageView) itemView.findViewById(R.id.playback_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // NO_POSITION (-1) while the row is being rebound; the screens ignore it.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // The position becomes the menu's item ids in the listener, so a menu built while the
            // row is being rebound carries NO_POSITION.
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}

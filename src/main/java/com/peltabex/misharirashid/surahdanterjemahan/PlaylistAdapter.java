/*
 * Shows a Playlist in a RecyclerView. onCreateViewHolder inflates the row layout given to the
 * constructor, and onBindViewHolder fills in the title, the description and a play or pause marker
 * from the item and from the playlist's playerState and current index. Each holder passes taps and
 * context menu requests to the two callbacks from the constructor, along with its current adapter
 * position. After the playlist object or its state changes, setPlaylist or a notify call is needed
 * before the rows are redrawn.
 */
package com.peltabex.misharirashid.surahdanterjemahan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.peltabex.misharirashid.surahdanterjemahan.AudioService.PlaybackState;

/**
 * One row per playlist item, from the screen's row layout. The current item is marked while the
 * playlist plays or is paused; a tap plays the row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    /**
     * Gets the row's adapter position at the moment of the tap, which RecyclerView may report as
     * NO_POSITION while the row is being removed.
     */
    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuBuilder {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final ContextMenuBuilder menuBuilder;
    /**
     * The layout must contain row_title, row_description and row_now_playing, because the holder
     * looks up those ids and binding uses all three.
     */
    private final int rowLayoutRes;
    /**
     * May be null; getItemCount then reports no rows, so onBindViewHolder is never asked to read
     * it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            ContextMenuBuilder menuBuilder, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuBuilder = menuBuilder;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because both the row count and the marked row may have changed.
        notifyDataSetChanged();
    }

    /** The item at the position, null for a bad position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies the layout params, but RecyclerView attaches the row itself, hence
        // false.
        return new TrackViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // An item with no title shows its uri instead.
        holder.titleView.setText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        holder.descriptionView.setText(item.description);
        holder.descriptionView.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);

        PlaybackState state = playlist.playerState;
        // Example: with current index 3 and state Paused, row 3 gets the pause icon; any state
        // other than Stopped or Paused shows the play arrow there.
        if (position == playlist.getCurrentIndex() && state != PlaybackState.Stopped) {
            holder.nowPlayingView.setImageResource(state == PlaybackState.Paused
                    ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_arrow_black_24dp);
            holder.nowPlayingView.setVisibility(View.VISIBLE);
        }
        else {
            // Holders are reused, so the marker must be cleared here; INVISIBLE keeps its space so
            // the text doesn't shift.
            holder.nowPlayingView.setVisibility(View.INVISIBLE);
        }
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView nowPlayingView;

        TrackViewHolder(View row) {
            super(row);
            titleView = (TextView) row.findViewById(R.id.row_title);
            descriptionView = (TextView) row.findViewById(R.id.row_description);
            nowPlayingView = (ImageView) row.findViewById(R.id.row_now_playing);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuBuilder.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}

/*
 * Feeds a list view from a Playlist, one row per item, and highlights the row at the playlist's
 * current index. A null playlist shows an empty list, and setPlaylist swaps the data and redraws.
 */
package com.app.tonosdellamada;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Lists a playlist's sounds, title and description, in the screen's row layout; the current
 * sound's row stands out.
 */
public class PlaylistAdapter extends BaseAdapter {
    private final Context context;
    private final int rowLayout;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.context = context;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /**
     * notifyDataSetChanged makes the list rebuild its rows, including the current-row highlight.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return playlist == null ? 0 : playlist.getItemCount();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change meaning when the playlist is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; rowLayout must contain text1 and text2 TextViews.
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(rowLayout, parent, false);
        AudioItem item = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(item.getTitle());
        ((TextView) row.findViewById(android.R.id.text2)).setText(item.getDescription());
        // The background is set on every bind, both ways, because a recycled row may still carry
        // the highlight from another position: with current index 2, only position 2 gets
        // current_row.
        row.setBackgroundResource(playlist.isCurrent(position) ? R.color.current_row : R.color.panel);
        return row;
    }
}

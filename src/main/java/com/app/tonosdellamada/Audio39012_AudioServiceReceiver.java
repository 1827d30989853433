/*
 * Receives the player broadcasts registered in Audio39012.onStart and updates that activity, but
 * only while the activity shows the playlist the service is playing. State changes redraw the list
 * to mark the current row, and position changes move the seek bar and the current-time text.
 * Errors replace the track title, while the now-playing and track-changed actions are accepted but
 * ignored.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Audio39012_AudioServiceReceiver extends BroadcastReceiver {

  final Audio39012 activity;

  public Audio39012_AudioServiceReceiver(Audio39012 audio) {
		activity = audio;
	}

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Broadcasts about another playlist, errors included, are dropped here.
    if (activity.isPlayingPlaylist()) {
        if ("com.app.tonosdellamada.broadcast.STATE_CHANGED".equals(action)) {
            // Now update the list to indicate the current item.
            BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
            if (adapter != null) {
                   adapter.notifyDataSetChanged();
            }
        } else if ("com.app.tonosdellamada.broadcast.POSITION_CHANGED".equals(action)) {
            // Position updates are skipped while seekBar is null, as it is after onStop; an absent
            // SEEK_POSITION extra counts as 0.
            if (activity.seekBar != null) {
                int seekPosition = intent.getIntExtra("com.app.tonosdellamada.extra.SEEK_POSITION", 0);
                activity.seekBar.setProgress(seekPosition);
                if (activity.timeCurrentView == null) {
                    activity.timeCurrentView = (TextView)activity.findViewById(R.id.time_current);
                }
                if (activity.timeCurrentView != null) {
                    activity.timeCurrentView.setText(TimeFormatter.format(seekPosition));
                }
            }
        } else if ("com.app.tonosdellamada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            // Nothing to update.
        } else if ("com.app.tonosdellamada.broadcast.TRACK_CHANGED".equals(action)) {
            // Nothing to update.
        } else if ("com.app.tonosdellamada.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE");
            // An absent message leaves the title unchanged.
            if (errorMessage != null) {
                activity.setTrackTitle(errorMessage);
            }
        }
    }
  }
  
}

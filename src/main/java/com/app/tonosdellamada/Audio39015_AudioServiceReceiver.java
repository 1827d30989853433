/*
 * Forwards audio service broadcasts to the list activity, but only while the service is playing
 * that activity's playlist. A state change redraws the list rows, a position change moves the seek
 * bar and the elapsed-time label, and an error message replaces the track title.
 * NOW_PLAYING_TEXT_CHANGED and TRACK_CHANGED are registered by the activity but match no branch
 * here.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class Audio39015_AudioServiceReceiver extends BroadcastReceiver {

    final Audio39015 activity;

    public Audio39015_AudioServiceReceiver(Audio39015 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Broadcasts about any other playlist are dropped so they cannot alter this list.
        if (activity.isPlayingPlaylist()) {
            if ("com.app.tonosdellamada.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.app.tonosdellamada.extra.STATE");
                intent.getIntExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 0);
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.app.tonosdellamada.broadcast.POSITION_CHANGED".equals(action)) {
                if (activity.seekBar != null) {
                    // The position is skipped while the seek bar is null, as after onStop, and
                    // defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra(
                            "com.app.tonosdellamada.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    // The same position is formatted for the label, which is looked up once and
                    // cached on the activity.
                    String time = TimeFormatter.format(position);
                    if (activity.currentTimeView == null) {
                        activity.currentTimeView = (TextView) activity
                                .findViewById(R.id.time_current);
                    }
                    if (activity.currentTimeView != null) {
                        activity.currentTimeView.setText(time);
                    }
                }
            } else if ("com.app.tonosdellamada.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }

}

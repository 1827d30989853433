/*
 * Updates the list screen from audio service broadcasts, but only while the service is playing the
 * activity's own playlist; at any other time every action is ignored. State changes redraw the
 * list rows, position changes move the seek bar and the time label, and errors replace the track
 * title text. It reads and writes the activity's package-visible fields directly, which works
 * because receivers registered without a handler run on the main thread.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Audio service broadcast receiver.
 */
public class Audio38970_AudioServiceReceiver extends BroadcastReceiver {

	final Audio38970 activity;
    
	public Audio38970_AudioServiceReceiver(Audio38970 activity) {
        this.activity = activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
	    
		// Check action value.
		String action = intent.getAction();
		// This check runs before any action is matched, so broadcasts about another playlist
		// change nothing on screen.
		if (activity.isPlayingPlaylist()) {
    		if ("com.app.tonosdellamada.broadcast.STATE_CHANGED".equals(action)) {
    		    BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
    		    if (adapter != null)
    		        adapter.notifyDataSetChanged();
    		}
    		else if ("com.app.tonosdellamada.broadcast.POSITION_CHANGED".equals(action)) {
    		    // Update seek bar UI with current object state.
                if (activity.seekBar != null) {
                    // The position defaults to 0 when the extra is missing; the whole update is
                    // skipped while activity.seekBar is null, which onStop sets it to.
                    int position = intent.getIntExtra("com.app.tonosdellamada.extra.SEEK_POSITION", 0);
                    activity.seekBar.setProgress(position);
                    String progressString = TimeFormatter.format(position);
                    if (activity.currentTimeView == null)
                        activity.currentTimeView = (TextView) activity.findViewById(R.id.time_current);
                    if (activity.currentTimeView != null)
                        activity.currentTimeView.setText(progressString);
                }
    		}
    		else if ("com.app.tonosdellamada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    		    // Nothing to update.
    		}
    		else if ("com.app.tonosdellamada.broadcast.TRACK_CHANGED".equals(action)) {
    		    // Nothing to update.
    		}
    		else if ("com.app.tonosdellamada.broadcast.ERROR".equals(action)) {
	            // A missing message leaves the title as it is.
	            String errorMessage = intent.getStringExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    activity.showTrackTitle(errorMessage);
    		}
		}
	}
}

package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;
import android.widget.TextView;

/*
 * Incoming intent handler.
 * 
 * This class processes messages from the audio service after they have
 * been delivered as broadcasts.
 * 
 */
public class Audio39014_AudioServiceReceiver extends BroadcastReceiver {

	final Audio39014 activity;
	
	
    /**
     * Holds the activity so broadcasts can update its list, seek bar and title.
     */
    public Audio39014_AudioServiceReceiver(Audio39014 activity) {
    	this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    	
    	// Get the intent action.

    	final String action = intent.getAction();

    	// Handle playback status changes only if the playlist is active.
    	
    	final boolean isPlaylist = activity.isPlaylistPlaying();
    	// Broadcasts are ignored unless the service is playing this activity's playlist.
    	if (isPlaylist) {

    	// Handle playback state changes.

        	if ("com.app.tonosdellamada.broadcast.STATE_CHANGED".equals(action)) {
        		
        		// The state and player type are read but not used. A state change only redraws the
        		// list.
        		intent.getStringExtra("com.app.tonosdellamada.extra.STATE");
        		intent.getIntExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 0);
        		// The adapter is null until the activity sets one, and then the broadcast redraws
        		// nothing.
        		BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
        		if (adapter != null)
        			adapter.notifyDataSetChanged();
        	}

        	// Show progress made during the currently playing stream.
        	
        	else if ("com.app.tonosdellamada.broadcast.POSITION_CHANGED".equals(action)) {
        		
        		// The position drives both the seek bar and the time label. Nothing updates while
        		// seekBar is null, as it is after onStop().
        		if (activity.seekBar != null) {
        			// A missing position defaults to 0.
        			int position = intent.getIntExtra("com.app.tonosdellamada.extra.SEEK_POSITION", 0);
        			activity.seekBar.setProgress(position);

        			// The label is looked up once and then cached on the activity. If the layout
        			// has no time_current view, it stays null and the lookup is repeated on every
        			// update.
        			if (activity.currentTimeView == null)
        				activity.currentTimeView = (TextView)activity.findViewById(R.id.time_current);
        			if (activity.currentTimeView != null)
        				activity.currentTimeView.setText(TimeFormatter.format(position));
        		}
        	}
        	
        	else if ("com.app.tonosdellamada.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        		// Nothing to update.
        	}
        	else if ("com.app.tonosdellamada.broadcast.TRACK_CHANGED".equals(action)) {
        		// Nothing to update.
        	}
        	
        	// Display error message.
        	
        	else if ("com.app.tonosdellamada.broadcast.ERROR".equals(action)) {
        		
        		// The error text replaces the track title, and it is also kept in statusText for
        		// onSaveInstanceState().
        		String message = intent.getStringExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE");
        		if (message != null) {
    				activity.setTrackTitle(message);
        		}
        	}
    	}
    }
}

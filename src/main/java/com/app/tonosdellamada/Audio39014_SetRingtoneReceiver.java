package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio39014_SetRingtoneReceiver extends BroadcastReceiver {

	/**
	 * Stored, but never read in this class.
	 */
	final Audio39014 activity;
	
	/**
	 * Both ringtone results are received, but neither of them changes the activity.
	 */
	public Audio39014_SetRingtoneReceiver(Audio39014 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
    	// An unknown action matches neither branch, so every path returns without touching the
    	// activity.
    	final String action = intent.getAction();
    	if ("com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET".equals(action)) {
    		
    		// Nothing to do when the ringtone has been set.
    	}
    	else if ("com.app.tonosdellamada.SetRingtoneService.ERROR".equals(action)) {
    		
    		// Errors are not handled here.
    	}
	}
}

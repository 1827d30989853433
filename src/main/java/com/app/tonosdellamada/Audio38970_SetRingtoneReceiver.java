/*
 * Receives the results of the ringtone-setting service; onReceive reads the action but takes no
 * step for either the RINGTONE_SET or the ERROR broadcast, so neither changes anything on screen.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Set Ringtone service broadcast receiver.
 */
public class Audio38970_SetRingtoneReceiver extends BroadcastReceiver {

    final Audio38970 activity;
    
    public Audio38970_SetRingtoneReceiver(Audio38970 activity) {
        this.activity = activity;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
	    
		// Check action value.
		String action = intent.getAction();
		if (!"com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET".equals(action)) {
			"com.app.tonosdellamada.SetRingtoneService.ERROR".equals(action);
		}
	}
}

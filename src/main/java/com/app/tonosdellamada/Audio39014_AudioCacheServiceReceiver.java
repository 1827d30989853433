package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Every broadcast is ignored, and the activity field is not read here.
 */
public class Audio39014_AudioCacheServiceReceiver extends BroadcastReceiver {

    /**
     * Not assigned by any constructor or method in this class.
     */
    Audio39014 activity;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
    	// Cache service broadcasts need no handling here.
	}
}

/*
 * A broadcast receiver whose onReceive does nothing with the intent, so any broadcast delivered to
 * it has no effect.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Audio cache service broadcast receiver.
 */
public class Audio38970_AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio38970 activity;
    
    @Override
	public void onReceive(Context context, Intent intent) {
	}
}

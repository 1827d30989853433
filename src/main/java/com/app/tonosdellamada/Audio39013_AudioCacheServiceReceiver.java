/*
 * Broadcast receiver with an Audio39013 field whose onReceive leaves the activity untouched for
 * any intent.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio39013_AudioCacheServiceReceiver extends BroadcastReceiver
{
    Audio39013 activity;
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Cache service broadcasts are ignored.
    }
}

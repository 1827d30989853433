/*
 * Broadcast receiver with a field for the list activity; its onReceive does nothing.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio39015_AudioCacheServiceReceiver extends BroadcastReceiver {

    Audio39015 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }

}

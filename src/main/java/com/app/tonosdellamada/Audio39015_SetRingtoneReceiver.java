/*
 * Receives ringtone-set and ringtone-error broadcasts from SetRingtoneService for the list
 * activity, which registers it in onStart and unregisters it in onStop; it compares the action
 * with both names and changes no state.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio39015_SetRingtoneReceiver extends BroadcastReceiver {

    final Audio39015 activity;

    public Audio39015_SetRingtoneReceiver(Audio39015 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.app.tonosdellamada.SetRingtoneService.ERROR".equals(action);
        }
    }

}

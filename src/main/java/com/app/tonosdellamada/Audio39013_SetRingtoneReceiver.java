/*
 * Receiver for the ringtone service's RINGTONE_SET and ERROR broadcasts, registered by Audio39013
 * in onStart; onReceive reads the action but changes no activity or view state for either.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio39013_SetRingtoneReceiver extends BroadcastReceiver
{
    final Audio39013 activity;
    
    public Audio39013_SetRingtoneReceiver(Audio39013 activity)
    {
        super();
        
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        if(!"com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.app.tonosdellamada.SetRingtoneService.ERROR".equals(action);
        }
    }
}

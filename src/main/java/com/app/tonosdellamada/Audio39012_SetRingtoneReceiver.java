package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the set-ringtone results from SetRingtoneService while the activity is started; both
 * the success and the error broadcast are ignored.
 */
public class Audio39012_SetRingtoneReceiver extends BroadcastReceiver {

  final Audio39012 activity;

  /**
   * Keeps the activity, although onReceive never reads it.
   */
  public Audio39012_SetRingtoneReceiver(Audio39012 audio) {
		activity = audio;
	}

  @Override
  public void onReceive(Context context, Intent intent) {
    // Any other action matches neither branch and is ignored as well.
    String action = intent.getAction();
    if ("com.app.tonosdellamada.SetRingtoneService.RINGTONE_SET".equals(action)) {
        // Nothing to do once the ringtone is set.
    } else if ("com.app.tonosdellamada.SetRingtoneService.ERROR".equals(action)) {
        // Errors are not shown here.
    }
  }

}

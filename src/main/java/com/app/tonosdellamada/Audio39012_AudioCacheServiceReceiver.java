/*
 * Broadcast receiver whose onReceive ignores every intent; its activity field is not assigned in
 * this class.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio39012_AudioCacheServiceReceiver extends BroadcastReceiver {

  Audio39012 activity;

  @Override
  public void onReceive(Context context, Intent intent) {
  }

}

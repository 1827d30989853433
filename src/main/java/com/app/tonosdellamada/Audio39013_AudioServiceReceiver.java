/*
 * Relays player service broadcasts to the Audio39013 activity that registers it in onStart and
 * removes it in onStop. Each broadcast is acted on only while the service plays the activity's own
 * playlist: a state change redraws the list rows, a position change moves the seek bar and time
 * label, and an error message replaces the track title text.
 */
package com.app.tonosdellamada;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio39013_AudioServiceReceiver extends BroadcastReceiver
{
    final Audio39013 activity;
    
    public Audio39013_AudioServiceReceiver(Audio39013 activity)
    {
        super();
        
        this.activity = activity;
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Checked before the action, so broadcasts about another playlist change nothing on this
        // screen.
        boolean isOurPlaylist = this.activity.isPlayingPlaylist();

        if(isOurPlaylist)
        {
            if("com.app.tonosdellamada.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.app.tonosdellamada.extra.STATE");
                intent.getIntExtra("com.app.tonosdellamada.extra.PLAYER_TYPE", 0);

                BaseAdapter adapter = (BaseAdapter)this.activity.getListAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.app.tonosdellamada.broadcast.POSITION_CHANGED".equals(action))
            {
                if(this.activity.seekBar != null)
                {
                    // A missing extra reads as 0; the same value drives the bar and the formatted
                    // time label.
                    int seekPosition = intent.getIntExtra("com.app.tonosdellamada.extra.SEEK_POSITION", 0);

                    this.activity.seekBar.setProgress(seekPosition);

                    Audio39013.setCurrentTimeText(
                           this.activity,
                            TimeFormatter.format(seekPosition));
                }
            }
            else if("com.app.tonosdellamada.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.app.tonosdellamada.extra.ERROR_MESSAGE");

                // A broadcast without a message leaves the current title in place.
                if(error != null)
                {
                    Audio39013.updateTrackTitle(this.activity, error);
                }
            }
        }
    }
}

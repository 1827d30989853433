/*
 * Clears the activity's showingTrackInfo flag on any dialog button press, whatever the which value
 * is.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class DialogClickListener implements DialogInterface.OnClickListener {
    final Audio38970 audio;

    DialogClickListener(Audio38970 audio) {
        this.audio = audio;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.audio.showingTrackInfo = false;
    }
}

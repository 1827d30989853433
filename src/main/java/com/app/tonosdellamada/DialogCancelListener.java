/*
 * Clears the activity's showingTrackInfo flag whenever the dialog is cancelled, for example by the
 * back key.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio38970 audio;

    DialogCancelListener(Audio38970 audio) {
        this.audio = audio;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.audio.showingTrackInfo = false;
    }
}

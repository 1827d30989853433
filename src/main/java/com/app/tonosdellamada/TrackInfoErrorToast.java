/*
 * Removes dialog 3, then shows a long toast with the unable_to_get_track_info text; no track
 * fields are changed.
 */
package com.app.tonosdellamada;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio38970 audioActivity;

    TrackInfoErrorToast(Audio38970 audio) {
        this.audioActivity = audio;
    }

    @Override
    public final void run() {
        this.audioActivity.removeDialog(3);
        Toast.makeText(this.audioActivity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

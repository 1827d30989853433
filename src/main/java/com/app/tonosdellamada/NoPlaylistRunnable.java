package com.app.tonosdellamada;

import android.widget.Toast;

/**
 * Ends Audio39014's "getting track info" dialog and reports that track info failed.
 */
final class NoPlaylistRunnable implements Runnable {
    final Audio39014 owner;

    NoPlaylistRunnable(Audio39014 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Dialog 3 is the same dialog that ProgressCancelListener removes.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

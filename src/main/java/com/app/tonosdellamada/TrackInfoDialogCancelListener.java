package com.app.tonosdellamada;

import android.content.DialogInterface;

/**
 * Cancelling Audio39014's track info dialog: the info is no longer showing.
 */
final class TrackInfoDialogCancelListener implements DialogInterface.OnCancelListener {
    final Audio39014 owner;

    TrackInfoDialogCancelListener(Audio39014 owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Leaving by cancel, not OK, clears the flag the same way.
        owner.showingTrackInfo = false;
    }
}

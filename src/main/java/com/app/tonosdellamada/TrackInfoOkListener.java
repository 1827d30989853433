package com.app.tonosdellamada;

import android.content.DialogInterface;

/**
 * The OK button of Audio39014's track info dialog: the info is no longer showing.
 */
final class TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio39014 owner;

    TrackInfoOkListener(Audio39014 owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Same as cancelling: either way out leaves showingTrackInfo false.
        owner.showingTrackInfo = false;
    }
}

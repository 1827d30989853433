/*
 * Sets the owner's showingTrackInfo back to false when its dialog is cancelled rather than closed
 * with a button.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class ClearLoadingFlagCancelListener implements DialogInterface.OnCancelListener {
    final Audio39015 owner;

    ClearLoadingFlagCancelListener(Audio39015 owner) {
        this.owner = owner;
    }

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.owner.showingTrackInfo = false;
	}
}

/*
 * Sets the owner's showingTrackInfo back to false on any button click, whatever index arrives in
 * which.
 */
package com.app.tonosdellamada;

import android.content.DialogInterface;

final class ClearLoadingFlagClickListener implements DialogInterface.OnClickListener {
    final Audio39015 owner;

    ClearLoadingFlagClickListener(Audio39015 owner) {
        this.owner = owner;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.owner.showingTrackInfo = false;
	}
}

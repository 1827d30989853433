/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast, using the owner
 * as the context.
 */
package com.app.tonosdellamada;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio39015 owner;

    TrackInfoErrorRunnable(Audio39015 owner) {
        this.owner = owner;
    }

	@Override
	public final void run() {
		this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

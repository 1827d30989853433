/*
 * Scrolls the given view to the activity's trackInfoScrollY at horizontal offset 0, read when run
 * executes.
 */
package com.app.tonosdellamada;

import android.widget.ScrollView;

final class ScrollToEndRunnable
implements Runnable {

	final Audio39012 audio;
	final ScrollView scrollView;
	
	ScrollToEndRunnable(Audio39012 otherAudio, ScrollView otherScrollView) {
		
		audio = otherAudio;
		scrollView = otherScrollView;
	}
	
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}

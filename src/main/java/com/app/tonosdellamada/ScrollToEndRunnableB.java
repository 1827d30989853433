/*
 * Scrolls the stored view to horizontal 0 and the activity's trackInfoScrollY, read at run time.
 */
package com.app.tonosdellamada;

import android.widget.ScrollView;

final class ScrollToEndRunnableB
implements Runnable {

	final Audio39013 audio;
	final ScrollView scrollView;
	
	ScrollToEndRunnableB(Audio39013 otherAudio, ScrollView otherScrollView) {
		
		audio = otherAudio;
		scrollView = otherScrollView;
	}
	
	public final void run() {
		scrollView.scrollTo(0, audio.trackInfoScrollY);
	}
}

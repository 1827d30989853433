/*
 * Pushes the player position to the seek bar and current-time text, and reposts
 * audio.positionUpdater after one second while the player is playing. A missing player or seek bar
 * ends the cycle.
 */
package com.app.tonosdellamada;

final class PlayerProgressRunnableB
implements Runnable {

	final Audio39013 audio;
	
	PlayerProgressRunnableB(Audio39013 value) {
		audio = value;
	}
	
	public final void run() {
	    
		if (audio.audioService != null) {
		    
    		if (audio.seekBar != null) {
    			
    			int currentPosition = audio.audioService.getPosition();
    		    
    			// Position -1 is shown as "0:00" rather than formatted.
    			if (currentPosition != -1) {
    		        
    			    audio.seekBar.setProgress(currentPosition);
    	            Audio39013.setCurrentTimeText(audio, TimeFormatter.format(currentPosition));
    		        
    			} else {
    			    
    			    audio.seekBar.setProgress(currentPosition);
    	            Audio39013.setCurrentTimeText(audio, "0:00");
    			}
    		    
    	        // Once playback stops, the one-second chain stops too until the updater is posted
    	        // again.
    	        if (audio.audioService.isPlaying()) {
    	            audio.seekBar.postDelayed(audio.positionUpdater, 1000);
    	        }
    		    
    		}
		}
	}
}

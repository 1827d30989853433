/*
 * Copies the player position to the seek bar and time text, then reposts audio.refreshRunnable one
 * second later while playing. Without a player or seek bar nothing happens and nothing is
 * rescheduled.
 */
package com.app.tonosdellamada;

// Actualiza seekbar y marcador de tiempo durante reproduccion.
final class PlayerProgressRunnable
implements Runnable {

	final Audio39012 audio;
	
	PlayerProgressRunnable(Audio39012 value) {
		audio = value;
	}
	
	public final void run() {
	    
		if (audio.audioService != null) {
		    
    		if (audio.seekBar != null) {
    			
    			int currentPosition = audio.audioService.getPosition();
    		    
    			// A position of -1 shows "0:00" instead of a formatted time.
    			if (currentPosition != -1) {
    		        
    			    audio.seekBar.setProgress(currentPosition);
    	            audio.setTrackTitle(TimeFormatter.format(currentPosition));
    		        
    			} else {
    			    
    			    audio.seekBar.setProgress(currentPosition);
    	            audio.setTrackTitle("0:00");
    			}
    		    
    	        // The loop ends by itself when playback pauses or stops; something else must post
    	        // the runnable again to resume updates.
    	        if (audio.audioService.isPlaying()) {
    	            audio.seekBar.postDelayed(audio.refreshRunnable, 1000);
    	        }
    		    
    		}
		}
	}
}

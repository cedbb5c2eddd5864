/*
 * A MediaPlayer that swaps the left drawable of a text view to a speaking icon on start and back
 * to a plain sound icon on stop; both setters must be called before start or stop, since both
 * overrides use the activity and the view.
 */
package com.lorvavo.flashcards.tools.listen;

import android.media.MediaPlayer;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.lorvavo.flashcards.R;

public class CardMediaPlayer extends MediaPlayer {
	
	FragmentActivity fragmentActivity;
	TextView progressIndicator;
	
	@Override
	public void start() throws IllegalStateException {
		super.start();
		// The icon change is posted through the activity so that it runs on the UI thread,
		// whichever thread called start.
		fragmentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound_speak, 0, 0, 0);						
			}
		});		
	}
	
	@Override
	public void stop() throws IllegalStateException {
		super.stop();
		fragmentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressIndicator.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_sound, 0, 0, 0);				
			}
		});
	}
	
	public void setFragmentActivity(FragmentActivity fragmentActivity) {
		this.fragmentActivity = fragmentActivity;
	}
	
	public void setProgressIndicator(TextView progressIndicator) {
		this.progressIndicator = progressIndicator;
	}

}

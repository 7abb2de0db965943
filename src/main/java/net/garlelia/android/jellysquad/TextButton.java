/*
 * Link button whose click opens its stored target through the view; state 0 keeps it from pulsing,
 * and a disabled button ignores clicks silently.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;

public class TextButton extends MyButton {
	
	private String target;
	
	public TextButton(GameView view, float x, float y, Bitmap image, String targetIn) {
		super(view, x, y, image, 21, false);
		state = 0;
		this.target = targetIn;
	}
	
	@Override
	public void onClick( ) {
		if (this.isEnabled()) {
			SoundManager.playSound(R.raw.click);
	   		 if (target != null)
	   			view.openUrl(target);
		} 
	}	
}

/*
 * Option button that shows one image per choice and uses value as the index of the current choice.
 * Each click advances value, wraps it over the image list and sends it to the GameView setting
 * chosen by the action code. Size and clamping come from the second image in the list.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import java.util.List;

public class MySwitchButton extends MyButton {
	
	private List<Bitmap> images;
	
	public MySwitchButton(GameView view, float x, float y, List<Bitmap> imagesIn, int action, int optionNumber ) {
		// The list needs at least two images, and the button's size and bounds come from index 1.
		super(view, x, y, imagesIn.get(1), action );
		this.images = imagesIn;
		// optionNumber must be a valid index into the list, because draw uses it directly.
		this.value = optionNumber;
	}

	@Override
	public boolean contains(float x, float y) {
		if ((x > posX) && (x < (posX + getWidth())) 
				&& (y > posY) && (y < (posY + getHeight())) ) 
			return true;
		return false;
	}
	
	@Override
	public void onClick() {
		// value wraps before the enabled check, so a click on a disabled switch still cycles the
		// shown choice; for example, with 3 images value goes 2→0.
		value++;
		value = value % images.size();
		if (this.isEnabled()) {
			SoundManager.playSound( R.raw.click );
			switch (action) {
				case 3:
					view.setDificultad(value);
					break;	
				case 4:
					view.setDificultadScores(value);
					break;		
				case 5:
					view.setGameModeScores(value);
					break;						
				case 1:
					view.setSonido(value);
					break;
				case 6:
					view.setFondo(value);
					break;
				case 2:
					view.setIdioma(value);
					break;
				case 7:
					view.setShowHelpAtStart(value);
					break;
				case 8:
					view.setGamePadType(value);
					break;
			}
		} else
			SoundManager.playSound( R.raw.no_no );		
	}

	@Override
	public void draw(Canvas canvas) {
		
		try {
			// Draw bitmap
			update( ); //Animate
		    Rect src = new Rect(0, 0, images.get(value).getWidth(), images.get(value).getHeight());
		    Rect dst = getBounds( ) ;
	
		    // Unlike MyButton, nothing is drawn when view is null.
		    if (view != null){
		    	view.drawBitmapRect(canvas, images.get(value), dst);
		    }
			
		} catch (RuntimeException e) {
			Log.e( "MySwitchButton", "onDraw::Exception="+e);
			image = BitmapPool.restoreRecycled(image);
			for (int i=0; i<images.size(); i++) {
				images.set(i, BitmapPool.restoreRecycled(images.get(i)));
			}
		}						
								
	}	
}

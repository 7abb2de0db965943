/*
 * Tappable image button that is clamped onto the view, pulses while enabled and maps its action
 * code to a GameView screen state or command when clicked. contains tests a tap point against its
 * rectangle, and draw advances the pulse each frame.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

public class MyButton extends GameObject {
	
	Bitmap image;
	boolean customDraw = true;
	
	public MyButton(GameView view, float x, float y, Bitmap image, int action) {
		this.view = view;
		this.image = image;
		// image must be set first because getWidth reads it. Centers on x, kept inside the view
		// unless the image is wider than it.
		this.posX = Math.min( Math.max(x - getWidth()/2, 0), view.getWidth() - getWidth());
		this.posY = Math.min( Math.max(y - getHeight()/2, 0), view.getHeight() - getHeight());
		this.action = action;
		this.value = 0;
		this.customDraw = true;
	}
	
	public MyButton(GameView view, float x, float y, Bitmap image, int action, int value) {
		this(view, x, y, image, action );
		this.value = value;
	}
	
	public MyButton(GameView view, float x, float y, Bitmap image, int action, boolean customDraw) {
		this(view, x, y, image, action );
		this.customDraw = customDraw;
	}
		
	@Override
	public int getHeight() {
		return image.getHeight();
	}

	@Override
	public int getWidth() {
		return image.getWidth();
	}

	public boolean contains(float x, float y) {
		// The tests are strict, so a tap exactly on an edge is outside the button.
		if ((x > posX) && (x < (posX + getWidth())) 
				&& (y > posY) && (y < (posY + getHeight())) ) 
			return true;
		return false;
	}
	
	public void onClick() {
		// A disabled button only plays the refusal sound, and an action code with no case only
		// plays the click.
		if (this.isEnabled()) {
			SoundManager.playSound(R.raw.click);
			switch (action) {
				case 1:
					view.setState(1);
					break;
				case 2: 
					view.setState(3);
					break;		
				case 3: 
					view.setState(5);
					break;
				case 4: 
					view.handleBack( );
					break;	
				case 6:
					view.setState(7);
					break;					
				case 7:
					view.setState(4);
					break;
				case 8:
					view.setState(10);
					break;					
				case 9:
					view.exitToMenu( );
					break;					
				case 10:
					view.setState(16);
					break;					
				case 11:
					view.setGameMode(0);
					view.setState(13);
					break;
				case 12: {
					view.setLevel(1);
					view.setGameMode(1);
					view.setState(19);
					break;			
				}
				// No break here, so action 23 sets the player from value and then falls through to
				// state 12 like action 13.
				case 23:
					view.setPlayer(value);
				case 13:
					view.setState(12);
					break;
				case 14:
					view.nextHelpPage( );
					break;
				case 15:
					view.setLevel(value);
					view.setState(1);
					break;
				case 16:
					view.setState(14);
					break;					
				case 17:
					view.setState(15);
					break;					
				case 18:
					view.submitScore( );
					break;					
				case 19:
					view.reloadHighscores( );
					break;					
				case 20:
					view.nextScorePage( );
					break;					
				case 22:
					view.setState(18);
					break;					
			}
			
		} else
			SoundManager.playSound(R.raw.no_no);
	}
	
	public void draw(Canvas canvas) {
		
		try {
			// Draw bitmap
			update( ); //Animate
		    Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
		    Rect dst = getBounds( ) ;
	
		    // With customDraw the view scales the image into dst; otherwise the image is drawn
		    // directly. A null view also falls back to the direct draw.
		    if ((view != null) && customDraw){
		    	view.drawBitmapRect(canvas, image, dst);
		    }else
		    	canvas.drawBitmap(image, src, dst, null);
			
		} catch (RuntimeException e) {
			Log.e( "MyButton", "onDraw::Exception="+e);
			// The draw is skipped for this frame, and the image is restored from the pool so that
			// later frames can draw.
			image = BitmapPool.restoreRecycled(image);
		}						
								
	}	
}

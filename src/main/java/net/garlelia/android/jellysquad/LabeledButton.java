/*
 * Menu button that draws a star rating near its bottom, its label just below it and its value in
 * double-size text near its top. These drawings appear only while the button is enabled.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LabeledButton extends MyButton {
	
	private String label;
	private int iconIndex;

	public LabeledButton(GameView view, float x, float y, Bitmap image, int action, int value, String labelIn, int iconIndexIn) {
		super(view, x, y, image, action, false);
		this.value = value;
		this.label = labelIn;
		this.iconIndex = iconIndexIn;
	}
	
	@Override
	public void update() {
		// Unlike the base class, it pulses only while its label is "0".
		if (enabled && label.equals("0") && (state == 1)) 
			pulse();			
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Paint paint = view.createTextPaint();
		
		if (isEnabled()){		
			view.drawStarsRating(canvas, iconIndex, 
					Math.round(posX+getWidth()*0.1f), 
					Math.round(posY+getHeight()*0.85f), 
					Math.round(getWidth()*0.8f), Math.round(getHeight()*0.25f));
			int x = Math.round(posX+getWidth()/2);
			int y = Math.round(posY+getHeight()*1.05f);
			view.drawCenteredWithPaint(canvas, label, x, y, paint);
			// The same paint object is reused, so the value is drawn at twice the label's text
			// size.
			paint.setTextSize(paint.getTextSize()*2);
			view.drawCenteredWithPaint(canvas, (""+value), Math.round(posX+getWidth()/2), Math.round(posY+getHeight()*0.4f), paint);			
		}
	}	
}

/*
 * Base for on-screen objects that have a position, a size given by subclasses, an action code and
 * a value. update() calls pulse() while the object is enabled and state is 1, and pulse() makes
 * scale swing between about 0.98 and 1. getBounds() then shrinks the drawn rectangle by that
 * scale.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Rect;

public abstract class GameObject {
	
	GameView view;
	protected int state = 1;
	boolean enabled = true;
	float posX;
	float posY;
	int action;
	int value = 0;
	float scale = 1.0f;
	boolean growing = true;
	
	public abstract int getHeight();
	public abstract int getWidth();
	
	public Rect getBounds() {
	    Rect rect = new Rect( Math.round(posX), Math.round(posY), Math.round (posX+getWidth()), Math.round(posY+getHeight() ) );
	    // The rectangle is shrunk on every side by (1 - scale) times the size. At scale 0.98 and
	    // width 100, each side moves in by 2 px.
	    rect.inset( Math.round((1f-scale)*getWidth()), Math.round((1f-scale)*getHeight()) );
		return rect;		
	}

	public int getAction() {
		return action;
	}
	
	protected void pulse() {
		// Scale climbs in 0.01 steps until it reaches 1, then falls until it reaches 0.98. Each
		// turn-around costs one call with no change.
		if (growing)
			if (scale < 1f)
				scale += 0.01f;
			else
				growing = false;
		else {
			if (scale > 0.98f)
				scale -= 0.01f;
			else
				growing = true;
		}
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public void setState(int stateIn) {
		state = stateIn;
	}
	
	public void setEnabled(boolean enabledIn) {
		enabled = enabledIn;
	}
	
	public void update() {
		if (enabled && (state == 1))
			pulse();
	}

}

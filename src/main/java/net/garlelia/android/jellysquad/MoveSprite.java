/*
 * Sprite that moves over the tile grid, animated from a sheet of 3 columns and 4 rows. The row is
 * picked by the direction of its speed. Each update moves it by minus its speed. setX and setY
 * snap the axis it is not moving on to the middle of a tile, then clamp it inside half a tile of
 * the edges. Hats from GameItem types change its bitmap, its speed or the board. The equip and
 * remove methods share hatItem and baseBitmap, and each equip first undoes the previous hat.
 * bounceOff reverses speed on contact, and drawWithHat draws at most once until clearDrawn is
 * called.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import java.util.Random;

public abstract class MoveSprite extends Sprite {
	
	/**
	 * A MoveSprite is a Sprite with movement and a hat
	 */
	
	protected int[] directionRows = {1, 3, 2, 0}; //Sprite sheet row for each quadrant
	/**
	 * Both speeds are subtracted from the position each update, so a positive xSpeed moves left
	 * and a positive ySpeed moves up.
	 */
	protected float xSpeed;
	protected float ySpeed;
	private Bitmap hatBitmap = null;
	protected GameItem hatItem = null;
	/**
	 * Static, so it is shared by every MoveSprite. The speed hat multiplies speeds by it and
	 * removing the hat divides by it.
	 */
	public static float slowFactor = 2.5f; //Slow down objects
	public float maxSpeed = 0;
	public float minSpeed = 0;
	protected int frame = 0;
	protected Bitmap baseBitmap;
	/**
	 * Holds the overlap rectangle from the last bounceOff, or null when the bounds did not
	 * overlap.
	 */
	protected Rect intersection = null;
	protected boolean drawn = false;
	
	public MoveSprite(GameView view, Bitmap bitmap,  int type, int xIn, int yIn) {
		super(view, bitmap, type);
		// This must run before positioning, because width and height only hold one sheet cell
		// after initBitmaps.
		initBitmaps();
		if (getWidth()+ xIn > view.getWidth())
			placeX(view.getWidth() - getWidth());
		else 
			placeX(xIn);
		// clampX and clampY set x and y from the raw inputs, keep them within getMinX..getMaxX and
		// getMinY..getMaxY, and zero the speed on any axis they clamp.
		clampX(xIn);
		clampY(yIn);
	}

	public MoveSprite(GameView view, Bitmap bitmap, int type) {
		super(view, bitmap, type);
		initBitmaps();
		Random rand = new Random();
		int x = rand.nextInt(view.getWidth());
		// The random y is drawn from gethMin() up to the view height, and placeY then snaps it to
		// a row.
		int y = rand.nextInt(view.getHeight()-GameView.gethMin())+GameView.gethMin();
		placeX(x);
		placeY(y);
	}
	
	private void drawLayer(Bitmap bitmap, int i, float scale, int alpha, Canvas canvas ){
		// The copy is offset by i times the speed, which is i updates' worth of movement along the
		// same line.
		int centerX = Math.round(getCenterX() - xSpeed * i);
		int centerY = Math.round(getCenterY() - ySpeed * i);
		int scaledWidth = Math.round(bitmap.getWidth() * scale);
		int scaledHeight = Math.round(bitmap.getHeight() * scale);
		Paint paint = view.createTextPaint();
		paint.setAlpha(alpha);
		Rect destRect = new Rect(centerX - scaledWidth / 2, centerY - scaledHeight / 2, 
				centerX + scaledWidth / 2, centerY + scaledHeight / 2);
		canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), destRect , paint );	
		
	}
	
	private void drawLayers(Bitmap bitmap, Canvas canvas){
		int[] distance = { 4, 2};
		float[] scale = { 0.5f, 0.8f};
		int[] alpha = { 100, 150};
		int direction = this.getQuadrant();
		// Quadrant 1 (moving down the screen) draws the larger, nearer copy first. Other
		// directions draw the faint distance-4 copy first.
		if (direction == 1){
			//Down is seen last, or first
			int lastIndex = 1;
			for( int i = lastIndex ; i >= 0; i -- ){
				drawLayer(bitmap, distance[i], scale[i], alpha[i], canvas);
			}
		}
		else
			for( int i = 0; i < 2; i ++ ){
				drawLayer(bitmap, distance[i], scale[i], alpha[i], canvas);
			}
		
	}

	private int getQuadrant( ){
		double angle = Math.atan2(ySpeed, xSpeed);
		double quarterTurn = Math.PI / 2.0;
		// atan2 gives -π..π, which maps to 0..4 after the shift; % 4 folds 4 back onto 0. For
		// example xSpeed=1, ySpeed=0 gives 2, ySpeed=1 gives 3, ySpeed=-1 gives 1 and xSpeed=-1
		// gives 4, which becomes 0. Zero speed also gives 2.
		int quad = (int) Math.round((angle / quarterTurn ) + 2 );
		quad = (quad ) % 4; //Normalize
		return quad;
	}
	
	private Bitmap getHatFrame(){
		Bitmap bitmap = null;
		if (hatBitmap != null) {
			// The hat sheet has the same 3x4 layout as the body, so the same frame and row pick
			// the matching hat cell.
			int width = hatBitmap.getWidth() / 3;
			int height = hatBitmap.getHeight() / 4;
			int x = frame * width;
			int y = Math.round(getDirectionRow()*height);
			bitmap = BitmapUtils.cropBitmap(hatBitmap, x, y, width, height);
		}
		return bitmap;
	}
	
	private void initBitmaps() {
		maxSpeed = getMaxSpeed();
		// Random and bounce speeds never drop below this 75% floor.
		minSpeed = getMaxSpeed() * 0.75f;
		baseBitmap = bitmap;
		width = baseBitmap.getWidth() / 3;
		height = baseBitmap.getHeight() / 4;
	}

	private void clampX(int xIn) {
		int xmax = getMaxX();
		int xmin = getMinX();
		if (xIn+width > xmax) {
			x = xmax - getWidth();
			xSpeed = 0f;
		} else if (xIn < xmin){
			x = xmin;
			xSpeed = 0f;
		} else {
			x = xIn;
		}
	}

	private void clampY(int yIn) {
		int ymax = getMaxY();
		int ymin = getMinY();
		if (yIn+height > ymax) {
			y = ymax - getHeight();
			ySpeed = 0f;
		} else if (yIn < ymin){
			y = ymin;
			ySpeed = 0f;
		} else {
			y = yIn;
		}
	}
	
	protected void removeSpeedHat() {
		// Speeds come back as whole numbers, so a speed of 10 becomes 4, and equipSpeedHat turns 4
		// back into 10.
		this.xSpeed = Math.round(xSpeed/slowFactor);
		this.ySpeed = Math.round(ySpeed/slowFactor);
		this.maxSpeed = Math.round(maxSpeed/slowFactor);
		resetBitmap();
	}	
	
	protected void removeSantaHat() {
		view.setAllTilesState(3);
		resetBitmap();
	}
	
	protected void removeZombieHat() {
		resetBitmap();
		view.setAllTilesState(2);
		view.resetEnemyTargets();
	}
	
	/**
	 * hatItem is cleared before the effect runs, so a second call does nothing. Types without a
	 * case undo nothing here.
	 */
	public void removeHatEffect() {
		if (hatItem != null) {
			int type = hatItem.getType();
			hatItem = null;
			switch (type) {
				case 2:
					removeSpeedHat(); //Speed hat
					break;
				case 3:
					removeSantaHat(); //Santa hat
					break;
				case 4:
					removeKnightHelmet(); //Knight helmet
					break;
				case 7:
					removeZombieHat(); //Zombie End
					break;
				case 11:
					resetBitmap(); //Ghost
					break;
			}
		}		
	}
	
	protected void equipGhostHat() {
		// hatItem still holds the previous hat here, because equipHat assigns the new item only
		// after this switch. The old effect is undone first.
		removeHatEffect();
		setBitmap(view.loadAnimatedBitmap(R.drawable.jelly_ghost, 4, 3) );
	}
	
	protected void equipKnightHelmet() {
		removeHatEffect();
		// When difficulty is below 1, tiles of type 11 become type 1 while the helmet is worn.
		if (view.getDificultad() < 1)
			view.replaceTileType(11, 1);
		setHatBitmap(view.loadAnimatedBitmap(R.drawable.jelly_helmet_knight, 4, 3) );
	}
	
	protected void equipSpeedHat() {
		removeHatEffect();
		setHatBitmap(view.loadAnimatedBitmap(R.drawable.hat_speed, 4, 3) );
		// maxSpeed is rebuilt from getMaxSpeed, which returns the current cached value.
		this.maxSpeed = Math.round(slowFactor*getMaxSpeed());
		this.xSpeed = Math.round(slowFactor*xSpeed);
		this.ySpeed = Math.round(slowFactor*ySpeed);
	}
	
	protected void equipSantaHat() {
		removeHatEffect();
		setHatBitmap(view.loadAnimatedBitmap(R.drawable.hat_santa, 4, 3) );
	}
	
	protected void equipZombieHat() {
		removeHatEffect();
		setBitmap(view.loadAnimatedBitmap(R.drawable.jelly_zombie, 4, 3) );
	}
	
	protected int getDirectionRow() {
		// compute quadrant in range 0..3
		int quad = getQuadrant();
		return directionRows[quad];
	}	
	
	protected void updatePosition() {
		// setX and setY snap and clamp the new values, so each step stays on the grid and inside
		// the play area.
		setX(Math.round(x - xSpeed));
		setY(Math.round(y - ySpeed));
	}
	
	protected int getMaxY() {
		// Bottom limit for the sprite's lower edge. It puts the sprite's centre half a tile above
		// the view's bottom.
		return view.getHeight() - GameView.getHeightTiles() / 2 + getHeight() / 2;
	}
	
	protected int getMinX() {
		return GameView.getWidthTiles() / 2 - getWidth() / 2;
	}
	
	protected int getMaxX() {
		return view.getWidth() - GameView.getWidthTiles() / 2 + getWidth() / 2;
	}
	
	protected int getMinY() {
		return GameView.gethMin() + GameView.getHeightTiles() / 2 - getHeight() / 2;
	}	
	
	public GameItem getHatItem() {
		return hatItem;
	}
	
	public float getMaxSpeed() {
		if (maxSpeed == 0) {
			// Computed once, when the field is still 0, and cached. With tiles 90 px wide and a
			// scale of 1, the result is 30.
			maxSpeed = GameView.getWidthTiles() / (3.0f / DrawThread.getScale() );
			Log.d( "MoveSprite", "getMaxSpeed::gameView.getWidthTiles()="+GameView.getWidthTiles()+"::maxSpeed="+maxSpeed);
		}
		return maxSpeed;
	}
	
	public Rect getMovedBounds( ) {
		Rect rect = getBounds();
		// Each axis is shifted by maxSpeed in the sign of its speed, and an axis with zero speed
		// stays put.
		int maxXdelta =  Math.round(Math.signum(getXSpeed()) * getMaxSpeed( ));
		int maxYdelta =  Math.round(Math.signum(getYSpeed()) * getMaxSpeed( ));
		rect.offset(maxXdelta, maxYdelta);
		return rect;
	}
	
	public int getHatState() {
		return (hatItem != null) ? hatItem.getType() : 1;
	}
	
	protected int snapToColumn(int xIn) {
		//Position must be between 0 and columnCount
		int column = (xIn- view.getLeftBorder() + getWidth()/2) / GameView.getWidthTiles();
		if (column < 0)
			column = 0;
		else if (column > GameView.getNumColsTiles()-1)
			column = GameView.getNumColsTiles()-1;
		return (column* GameView.getWidthTiles() )+ (GameView.getWidthTiles()/2)+view.getLeftBorder();
	}
	
	protected int snapToRow(int yIn) {
		//Position must be between 0 and rowCount
		int row = (yIn+getHeight()/2 - GameView.gethMin() ) / GameView.getHeightTiles();
		if (row < 0)
			row = 0;
		else if (row > GameView.getNumRowsTiles()-1)
			row = GameView.getNumRowsTiles()-1;
		return (row* GameView.getHeightTiles() )+ (GameView.gethMin());
	}
	
	public float getXSpeed() {
		return xSpeed;
	}
	
	public float getYSpeed() {
		return ySpeed;
	}
	
	public void stop() {
		xSpeed = 0.0f;
		ySpeed = 0.0f;
	}
	
	public boolean isDrawn() {
		return drawn;
	}
		
	public void drawWithHat(Canvas canvas, Rect screenRect ) {
		try {
			// A set flag skips further draws until clearDrawn resets it, so the sprite is drawn at
			// most once per pass.
			if (!drawn) {
				drawn = true;
				int sourceX = frame * width;
				// Spare pixels left by the integer division of the sheet height are spread over
				// the row steps. A 402 px sheet has cells 100 high and a step of 100.67, so row 3
				// starts at 302.
				int sourceY = Math.round (this.getDirectionRow() * (height+ ((bitmap.getHeight() - (height*4))/3.0f)));
			    Rect src = new Rect(0, 0, width, height);
			    Rect dst = screenRect;
			    Bitmap target =  BitmapUtils.cropBitmap (bitmap, sourceX, sourceY, width, height );
				int yOffset = 0;
				if (hatBitmap != null) {
				    Bitmap hatFrame = getHatFrame( );
				    if (hatFrame != null){
				    	if (getHatState() != 2 ){
				    		float hatFactor = 0.25f;
					    	target = BitmapUtils.stackBitmaps(target, hatFrame, hatFactor);
					    	// The stacked image is taller, so the destination is raised by a
					    	// quarter of its height. This keeps the body where it was and lets the
					    	// hat sit on top.
					    	yOffset = Math.round(target.getHeight()*hatFactor );
				    	}else {
				    		float hatFactor = 0.0f; //lower on speed hat
					    	target = BitmapUtils.stackBitmaps(target, hatFrame, hatFactor);	
				    	}

					    src = new Rect( 0, 0, target.getWidth(), target.getHeight());
					    dst = new Rect( screenRect.centerX() - target.getWidth() / 2, 
					    				screenRect.centerY() - yOffset - target.getHeight() / 2, 
					    				screenRect.centerX() + target.getWidth() / 2 , 
					    				screenRect.centerY() - yOffset + target.getHeight() / 2);
				    }
				}
				// A moving sprite wearing the speed hat gets trailing copies. When it moves down
				// they are drawn over the sprite, and otherwise under it.
				if ( (getHatState() == 2) && ( (xSpeed != 0) || (ySpeed != 0) ) ) {
				    	int quad = this.getQuadrant();
				    	if (quad == 1) { //Drawn first if down
							canvas.drawBitmap(target, src, dst, null); // Draw sprite
				    		drawLayers(target, canvas);
				    		return;
				    	} else
				    		drawLayers(target, canvas);
				}
				canvas.drawBitmap(target, src, dst, null); // Draw sprite
			}
		} catch (RuntimeException e) {
			Log.e( "MoveSprite", "onDraw::Exception="+e);
			bitmap = BitmapPool.restoreRecycled(bitmap);
		}						
								
	}
	
	public void bounceOff(Sprite sprite2) {
		//Bounce!
		float xfactor = 5000;
		float bottomLeftSlope = 0, topLeftSlope = 5000;
		float topRightSlope = 0;
		int deltaX = 0, deltaY = 0;
		// Ghosts skip the reflection, but the minimum-speed rule below still applies to them.
		if (getHatState() != 11){ //Ghosts pass through
			if (sprite2 != null) {
				Rect sprite2Rect = sprite2.getBounds();
				Rect ourRect = getBounds();
				// Rect.intersect turns ourRect into the overlap. Without one, the centres are used.
				intersection = null;
				if (ourRect.intersect(sprite2Rect)) {
					intersection = new Rect(ourRect);
				}
				if (intersection == null) {
					deltaX = sprite2.getCenterX() - getCenterX();
					deltaY = sprite2.getCenterY() - getCenterY();
				} else {
					deltaX = sprite2.getCenterX() - intersection.centerX();
					deltaY = sprite2.getCenterY() - intersection.centerY();
				}
				if (sprite2Rect.width() != 0)
					topLeftSlope = (float) sprite2Rect.height()/sprite2Rect.width();
				// deltaY/deltaX is compared with the other rect's aspect: above h/(2w) and below
				// 2h/w is a corner hit, where each component heading toward the other sprite is
				// reversed. Otherwise, a ratio above h/w reverses y and anything else reverses x.
				// With deltaX=0 the ratio is 5000, so y reverses.
				bottomLeftSlope = (float) sprite2Rect.height()/(sprite2Rect.width()*2);
				topRightSlope = (float) (sprite2Rect.height()*2)/sprite2Rect.width();
				if (deltaX !=0)
					xfactor = Math.abs(deltaY/(float)deltaX);

				// Bounces also damp the speed. For example, randomBelow returning 20 gives 0.7, so
				// a speed of 10 becomes -7.
				float randFactor = 0.5f + (RandomUtil.randomBelow(50)/100f);
				if ((bottomLeftSlope < xfactor) && (xfactor < topRightSlope)){
					if ((((deltaY > 0)&&(ySpeed > 0)) || ((deltaY < 0)&&(ySpeed < 0)))){
						ySpeed = -ySpeed*randFactor;
					}
					if ((((deltaX > 0)&&(xSpeed > 0)) || ((deltaX < 0)&&(xSpeed < 0)))){
						xSpeed = -xSpeed*randFactor;
					}
				}else if (xfactor > topLeftSlope){
					ySpeed = -ySpeed*randFactor;					
				}else{
					xSpeed = -xSpeed*randFactor;				
				}				
			}
		}
		
		float absSpeedX = Math.abs(xSpeed);
		float absSpeedY = Math.abs(ySpeed);
		// After a bounce both axes have at least minSpeed, and an axis at zero is set to
		// -minSpeed.
		if (absSpeedX < this.minSpeed) { //All sprites need an x speed
			if (xSpeed> 0)
				xSpeed = this.minSpeed;
			else
				xSpeed = -this.minSpeed;
		}		
		if (absSpeedY < this.minSpeed) { //All sprites need a y speed
			if (ySpeed> 0)
				ySpeed = this.minSpeed;
			else
				ySpeed = -this.minSpeed;
		}		
	}

	public void resetBitmap( ) {
		hatBitmap = null;
		setBitmap(baseBitmap);
	}
	
	protected float randomSpeed() {
		Random rand = new Random();
		// The value is uniform in -maxSpeed..maxSpeed, and anything smaller than minSpeed is
		// pushed out to ±minSpeed; exactly 0 becomes -minSpeed.
		float speedFactor = rand.nextFloat() * maxSpeed*2 - maxSpeed;
		if (Math.abs(speedFactor) < minSpeed){ //All sprites need speed, higher on beginning
			if (speedFactor > 0)
				speedFactor = minSpeed;
			else
				speedFactor = -minSpeed;
		}		
		return speedFactor;
	}
	
	public void equipHat(GameItem item) {
		if (item != null) {
		    // Every pickup scores 500, including types without an equip case. Those types are
		    // still stored in hatItem.
		    this.view.addScore(500);
		    item.showPickupEffect();
			int type = item.getType();
		    switch (type) {
		    	case 11: //Ghost
		    		equipGhostHat();
		    		break;
		    	case 4: //Helmet
		    		equipKnightHelmet();
		    		break;
		    	case 2: //Speed
		    		equipSpeedHat();
		    		break;
		    	case 3: //Santa
		    		equipSantaHat();
		    		break;
		    	case 7: //Zombie
		    		equipZombieHat();
		    		break;
		    }		
		    this.hatItem = item;
		} else {
		   removeHatEffect();
		}
	}

	public void clearDrawn() {
		drawn = false;
	}
	
	protected void removeKnightHelmet() {    		
		resetBitmap();
		view.resetEnemyTargets( );
	}
	
	public void setHatBitmap(Bitmap bitmap) {
		this.hatBitmap = bitmap;
	}
	
	protected void placeX(int xIn) {
		x = snapToColumn(xIn) - getWidth()/2;
	}
	
	protected void placeY(int yIn) {
		y = Math.round(snapToRow(yIn)+GameView.getHeightTiles()/2 - getHeight()/2);
	}
	
	public void setXSpeed(float xSpeedIn) {
		this.xSpeed = xSpeedIn;
		// This keeps movement on one axis: setting a nonzero x speed while y is moving zeroes y.
		if ((ySpeed != 0) && (xSpeed != 0)) //Only xSpeed or ySpeed
			ySpeed = 0f;
	}
	
	public void setYSpeed(float ySpeedIn) {
		this.ySpeed = ySpeedIn;
		if ((xSpeed != 0) && (ySpeed != 0)) //Only xSpeed or ySpeed
			xSpeed = 0f;
	} 
	
	@Override
	public boolean intersects(Rect rect) {
		Rect spriteRect = getBounds();
		// Ghosts never report an intersection. Rect.intersect changes spriteRect, which is a fresh
		// copy from getBounds.
		if (getHatState() != 11) 
			return spriteRect.intersect(rect);
		else
			return false;
	}
	
	@Override
	public void draw(Canvas canvas) {
		drawWithHat( canvas, this.getBounds( ) );		
	}
	
	@Override
	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		// The new bitmap must also be a 3x4 sheet, since width and height are one cell of it.
		width = this.bitmap.getWidth() / 3;
		height = this.bitmap.getHeight() / 4;
	}	
	
	@Override
	public String toString() {
		return super.toString()+" xSpeed="+xSpeed+" ySpeed="+ySpeed;
	}
	
	@Override
	public void setX(int xIn) {
		// While moving vertically, x snaps to a column centre so the sprite stays aligned.
		// Otherwise it takes the raw value, and both cases are then clamped.
		if ((ySpeed != 0) && (xSpeed == 0)) // We are moving y
			placeX(xIn);
		else
			x = xIn;
		clampX(x);
	}

	@Override
	public void setY(int yIn) {
		if ((xSpeed != 0) && (ySpeed == 0)) // We are moving x
			placeY(yIn);
		else
			y = yIn;
		clampY(y);
	}		
}

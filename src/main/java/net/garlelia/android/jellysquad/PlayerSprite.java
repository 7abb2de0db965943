/*
 * Steers the player sprite from direction flags, which setDirFlags sets from a swipe vector or the
 * goLeft/goRight/goUp/goDown calls set directly. On each tick, updateMovement lowers the score,
 * counts down the blink timer, stops at edges, checks for hitting the player's own trail, moves,
 * and applies a queued turn once the cooldown is spent. In mode 0 every turn calls markTrail,
 * which records snapped points and activates empty tiles along each horizontal or vertical
 * segment, collecting them in trailSprites. Switching back to mode 1 hands those tiles to
 * view.startFloodFill. updateNeighbors walks the trail so that dead or burning tiles call
 * updateIdleState on their idle neighbours.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PlayerSprite extends MoveSprite {
		
	/**
	 * Snapped trail corner points; the last two form the segment whose tiles markTrail activates.
	 */
	private List<PointF> trailPoints = new ArrayList<PointF>();
	/**
	 * Static, so shared by every instance; resetTrail sets them to a tenth of the tile size (a
	 * tile width of 40 gives 4).
	 */
	private static int thresholdX = 4, thresholdY = 4;
	/**
	 * Centre before the latest move, used by resetTrail as the first trail point.
	 */
	private int prevX = -1, prevY = -1;
	
	// 0 = leaving a trail, 1 = moving without a trail
	private int mode = 1;
	private List<TileSprite> trailSprites = new ArrayList<TileSprite>();
	private Paint paint;
	private float lastTileX = 0, lastTileY = 0, startX = 0, startY = 0;
	private int lives = 4;
	/**
	 * Counts down by one per tick from 24; values of 0 or more mean blinking, and below 21
	 * steering is allowed again.
	 */
	private int blinkTimer = 24;
	
	private boolean goLeft = false,
					goRight=false, goDown=false, goUp=false;
	/**
	 * Decreases by the distance moved each tick; a queued turn is taken only once it is at or
	 * below 0, after which it is set to half a tile width.
	 */
	private int moveCooldown = -1; // -1 = puede moverse libremente
	
	
	public PlayerSprite(GameView view, Bitmap good, int xIn, int yIn) {
		super(view, good, 1, xIn, yIn);
	}

	private void clearDirFlags() {
		goLeft=false;
		goRight=false;
		goDown=false;
		goUp=false;
	}
	/**
	 * In mode 0 the current position is marked before turning; the speed is 1.2×max rounded (max 5
	 * gives 6), and the flag is cleared only once that speed actually took effect, so it is
	 * retried otherwise.
	 */
	private void moveDown() {
		if (mode == 0) {
			markTrail(x,y);
		}
		setYSpeed(Math.round(getMaxSpeed()*1.2));
		if (getYSpeed() > 0) {
			goDown = false;
		}
	}
	
	private void moveLeft() {
		if (mode == 0) {
			markTrail(x,y);
		}
		setXSpeed(Math.round(getMaxSpeed()*-1.2));
		if (getXSpeed() < 0) {
			goLeft = false;
		}
	}
	private void moveRight() {
		if (mode == 0) {
			markTrail(x,y);
		}
		setXSpeed(Math.round(getMaxSpeed()*1.2));
		if (getXSpeed() > 0) {
			goRight = false;
		}
	}
	private void moveUp() {
		if (mode == 0) {
			markTrail(x,y);
		}
		setYSpeed(Math.round(getMaxSpeed()*-1.2));
		if (getYSpeed() < 0) {
			goUp = false;
		}
	}

	/**
	 * At most one draw per frame; while blinkTimer is positive the sprite flickers through
	 * drawThrottled.
	 */
	private void drawBlinking(Canvas canvas) {
		if (!isDrawn()) {
			if (blinkTimer>0) {
				drawThrottled(canvas);
			} else {
				super.draw(canvas);
			}
		}
	}
	
	/**
	 * Each call clears the other flags, so only one direction is ever queued.
	 */
	public void goLeft()  { clearDirFlags(); goLeft = true;  } 
	public void goRight() { clearDirFlags(); goRight = true; }
	public void goUp()    { clearDirFlags(); goUp = true;    }
	public void goDown()  { clearDirFlags(); goDown = true;  }
	
	public void incrementLives() {
		lives++;
	}
	
	private void markTrail(float x, float y) {
		x = snapToColumn(Math.round(x));
		// Snaps to the tile grid, with y shifted by half a tile height.
		y = snapToRow(Math.round(y)) + GameView.getHeightTiles()/2;
		
		float
			distX = Math.abs(x-lastTileX), 
			distY = Math.abs(y-lastTileY);
	
		// A point is recorded only after moving at least the threshold on either axis since the
		// last recorded point.
		if ((distX >= thresholdX) || (distY >= thresholdY)) {
			PointF tp = new PointF(x, y);

			trailPoints.add(tp);
			
			int tpCount = trailPoints.size();
			if (tpCount>1) {
				// Only empty tiles on the segment are activated and added, so tiles already laid
				// are not appended again.
				Segment s = new Segment(
								trailPoints.get(tpCount-2).x, trailPoints.get(tpCount-2).y,
								trailPoints.get(tpCount-1).x, trailPoints.get(tpCount-1).y);
				if (s.horizontal) {
					int aux = TileSprite.toTileRow(s.y1);
					int start=TileSprite.toTileCol(s.x1), end=TileSprite.toTileCol(s.x2);
					for (int i = start; i <= end; i++) {
						TileSprite t = view.getTileAt(aux, i);

						if (t!=null && (t.isEmpty())) {
							t.activate("LIPH");
							addTrailSprite(t);
						}
					}
				} else if (s.vertical) {
					int start=TileSprite.toTileRow(s.y1), end=TileSprite.toTileRow(s.y2);
					int aux = TileSprite.toTileCol(s.x1);
					
					for (int i = start; i <= end; i++) {
						TileSprite t = view.getTileAt(i, aux);
						if ((t!=null && (t.isEmpty()))) {
							t.activate("LIPV");
							addTrailSprite(t);
						}
					}
				}
			}
	
			// Updated only when a point was recorded, so short moves accumulate toward the
			// threshold.
			lastTileX = x;
			lastTileY = y;
			
		}
	}
	
	public boolean isBlinking() {
		return blinkTimer >= 0; 
	}
	public void drawThrottled(Canvas canvas) {
		if (!isDrawn()) {
			hitCount++;
			// Draws on every second call, which makes the sprite flicker; drawn is set either way
			// so nothing draws again this frame.
			if ((hitCount % 2) == 0) {
				super.draw(canvas);
			}
			drawn = true;
		}
	}

	public void loseLife() {
		lives--;
		SoundManager.playSound(R.raw.oow);
		// Restarts the invulnerable blink window.
		blinkTimer = 24;
	}
	/**
	 * For each dead or burning trail tile, idle neighbours before and after it in trail order get
	 * updateIdleState. An advanced next tile is skipped via i = next, and the pass stops at the
	 * third dead tile. A hit on the last tile asks the view to check player death, and dead tiles
	 * are switched to the flame state.
	 */
	private void updateNeighbors() {
		TileSprite ts, n;

		int count=0;
		for(int i = 0; i < trailSprites.size(); i++) {
			ts = trailSprites.get(i);
			if (ts.isDead() || ts.isOnFire()) {
				if (ts.isDead()) {
					count++;
					if (count > 2) {
						return;
					}
				}

				int prev = i - 1;

				if (prev >= 0){
					TileSprite p = trailSprites.get(prev);
					if (p.isIdle()) {
						p.updateIdleState();
					}
				}

				int next = i + 1;
				if (next < trailSprites.size()) {
					n = trailSprites.get(next);
					if (n.isIdle()) {
						n.updateIdleState();
						i = next;
					}
				} else {
					view.checkPlayerDeath();
				}
				
				if (ts.isDead()) {
					ts.setFlameState();
				}
			}
		}
	}
	
	public void setDirFlags(float x, float y) {
		// The dominant axis of the swipe wins: for (3, -5), |cos| 0.51 < |sin| 0.86 and sin < 0
		// gives goUp. In mode 0 a swipe along the axis already being travelled sets no flag, and
		// since flags were cleared first, it also cancels any pending turn.
		double angle = (Math.atan2(y, x)); // angulo al que se detecto el movimiento
    	clearDirFlags();
		if (Math.abs(Math.cos(angle)) > Math.abs(Math.sin(angle))) {
			if (xSpeed == 0 || mode == 1) {
				if (Math.cos(angle) > 0) {
					goRight = true;
				} else {
					goLeft = true;
				}
			}
		} else {
			if (ySpeed == 0 || mode == 1) {
				if (Math.sin(angle) > 0) {
					goDown = true;
				} else {
					goUp = true;
				}
			}
		}
    	Log.d("GameView setDirFlags", 
    			"setDirFlags:: "+ 
    			"goLeft="+goLeft+
    			" goRight="+goRight+
    			" goDown="+goDown+
    			" goUp="+goUp
    	);
	}
	public void setLives(int lives) {
		this.lives = lives;
	}
	public void setMode(int mode) {
		// markTrail runs before trailPoints is cleared, so the final segment's tiles are still
		// activated when the trail closes.
		if (mode != this.mode) {
			if (mode == 0) {
				resetTrail();
			} else if (mode == 1) {
				markTrail(x, y);
			}
		}
		if (mode == 1) {
			trailPoints.clear();
			// A flood fill starts only on an actual switch into mode 1 with at least one trail
			// tile.
			if (this.mode != 1 && trailSprites.size() > 0) {
				view.startFloodFill(trailSprites); 
			}
			this.mode = 1;
		} else {
			this.mode = mode;
		}
	}
	public void setInvulnerable(boolean invulnerable) {
		// Passing false sets 0, which isBlinking still reports as blinking until the next tick
		// takes it to -1.
		blinkTimer = (invulnerable ? 24 : 0);
	}
	public void updateMovement() {
		
		view.decrementScore();

		if (blinkTimer >= 0) {
			blinkTimer--;
		}
		
		if (isHittingHorizontalEdge()) {
			updatePosition();
			if (xSpeed != 0) { xSpeed = 0; } 
		}
		if (isHittingVerticalEdge()) {
			updatePosition();
			if (ySpeed != 0) { ySpeed = 0; } 
		}
		
		Sprite s = view.findCollisionTarget(this);	
		// running into an older part of the own trail kills the player
		if (s != null && (s instanceof TileSprite)
			&& trailSprites.size() > 3 && 
			trailSprites.indexOf(s) < (trailSprites.size() - 4) 
		) {
			view.killPlayer(true);
			return;
		}
		
		prevX = getCenterX();
		prevY = getCenterY();
		
		setX(Math.round(x + xSpeed));
		setY(Math.round(y + ySpeed));

		// With speed 6 and a cooldown of 20, a turn is taken and the next one becomes possible on
		// the fourth tick (20, 14, 8, 2, -4).
		moveCooldown -= Math.abs(xSpeed) + Math.abs(ySpeed);
		// Standing still lets the first turn from rest act immediately.
		if (xSpeed == 0 && ySpeed == 0) {
			moveCooldown = -1;
		}

		frame = ++frame % 3;
		// Runs difficulty+1 neighbour passes per tick, and none while the good sprite holds an
		// item of type 3.
		for (int j = 0; j < view.getDificultad() + 1; j++) {
			if (hatItem == null || hatItem.getType() != 3){
				updateNeighbors();
			} else {
				break;
			}
		}
		// For the three ticks after blinkTimer is reset to 24 (values 23 to 21), queued directions
		// are discarded.
		if (blinkTimer<21) {
			if (moveCooldown <= 0) {
				if (goLeft || goRight || goDown || goUp) {
					moveCooldown = GameView.getWidthTiles() / 2;
				}

				if (goLeft) {
					moveLeft();
				} else if (goRight) {
					moveRight();
				} else if (goDown) {
					moveDown();
				} else if (goUp) {
					moveUp();
				}
			}
		} else {
			goLeft = false;
			goRight = false;
			goDown = false;
			goUp = false;
		}
	}

	protected void setDefaultImage() {
		baseBitmap = BitmapPool.get(view.getResGood());

		setBitmap(baseBitmap);
	}

	@Override
	public Point checkCollision(Sprite target) {
		collisionPoint = null;
		
		Rect a = getInsetBounds();
		Rect b = target.getBounds();

		Rect r = new Rect(0,0,width,height);
		if(r.setIntersect(a, b)) {
			collisionPoint = findCollisionPoint(r, target, b);
		}
		return collisionPoint;
	}
	
	private void initPaint() {
		this.paint = new Paint();
		paint.setAntiAlias(true);
	    paint.setDither(true);
		paint.setColor(view!=null&&view.getDificultad() == 3 ? 0xFF2B0F00 : 0xFF54640F);
	    paint.setStyle(Paint.Style.STROKE);
	    paint.setStrokeJoin(Paint.Join.ROUND);
	    paint.setStrokeCap(Paint.Cap.ROUND);
	    // The trail stroke is half the sprite width, and its colour depends on whether difficulty
	    // is 3.
	    paint.setStrokeWidth(getWidth()/2);
	}
	
	public void addTrailSprite(TileSprite ts) {
		trailSprites.add(ts);
	}
	@Override
	public void draw(Canvas canvas) {
		try {
			GameItem aux = view.getGoodExtraSprite();
			// Items of type 2, 4 or 7 with two seconds or less left switch the sprite to
			// drawThrottled flicker.
			if (aux == null ||
				!(aux.getType() == 2 ||
				  aux.getType() == 4 ||
				  aux.getType() == 7
				 ) || aux.remainingSeconds() > 2
			) {
				drawBlinking(canvas);
			} else if (aux.remainingSeconds() <= 2) {
				drawThrottled(canvas);
			}
		} catch (RuntimeException e) {
			// On a runtime error the frame is skipped and the bitmap is replaced via
			// BitmapPool.restoreRecycled.
			Log.e("GoodSprite", "onDraw::Exception="+e);
			this.bitmap = BitmapPool.restoreRecycled(this.bitmap);
		}
	}
	
	public void clearTrailSprites() {
		// Each tile is reset before the list is emptied.
		for(int i = 0; i < trailSprites.size(); i++) {
			trailSprites.get(i).reset();
		}
		trailSprites.clear();
	}

	boolean isHittingHorizontalEdge() {
		getMaxSpeed();
		// Tests the current position, not the next step, so the sprite may pass the bounds before
		// updatePosition runs.
		return (
				(x > (getMaxX()-getWidth()) || 
					(x < getMinX()) 
				));
	}
	
	boolean isHittingVerticalEdge() {
		return (
				y > (getMaxY()-getHeight())  
				||  y < (getMinY())  
				);
	}
	
	public Rect getInsetBounds() {
		
		Rect bounds = getBounds();
		Rect insetBounds = new Rect(bounds);
		// For example, a sprite width of 48 and a tile width of 40 give round(6 + 1) = 7 pixels of
		// inset on each side.
		int insetFactor = Math.round((width-GameView.getWidthTiles())*0.75f + 1.0f);
		insetBounds.inset(insetFactor, insetFactor);
		
		return insetBounds;
	}
	
	public void resetTrail() {
		thresholdX = GameView.getWidthTiles()/ 10;
		thresholdY = GameView.getHeightTiles()/ 10;

		float cx = getCenterX();
		float cy = getCenterY();
		trailPoints.clear();
		initPaint();

		// The trail starts with the centre before and after the last move, linking it to where
		// mode 0 began.
		trailPoints.add(new PointF(prevX, prevY));
		trailPoints.add(new PointF(cx, cy));

		lastTileX = cx;
		lastTileY = cy;
		startX = cx;
		startY = cy;
	}
	
	public TileSprite getLastTrailSprite() {
		try {
			// An empty trail throws, which is caught and turned into null.
			return trailSprites.get(trailSprites.size()-1);
		} catch (Exception e) {
			return null;
		}
		
	}
	public int getLives() {
		return lives;
	}
	
	public int getMode() {
		return mode;
	}

}

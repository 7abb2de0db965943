/*
 * Moves an enemy sprite over the tile grid, bounces it off board edges, tiles and other enemies,
 * and draws it with freeze, blink and jitter effects. Each tick, update runs move, which asks
 * GameView for the nine tiles around the sprite's centre and for the tile it hit.
 * handleTileCollision then calls reverseDirection, which matches the four side tiles against the
 * lettered wall patterns to decide which speed components to negate. The adjacentTiles, stuck and
 * eaten fields carry state between ticks, and draw and drawSprite share the drawn flag so that a
 * sprite is painted at most once until that flag is cleared.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;

public class ZombieSprite extends MoveSprite {

	/**
	 * Indices into the nine-slot arrays built by getSurroundingTiles: four sides, the sprite's own
	 * tile, then four diagonals.
	 */
	private static int NORTH = 0;
	private static int SOUTH = 1; 
	private static int WEST = 2;
	private static int EAST = 3;
	private static int CENTER = 4;
	private static int NORTH_WEST = 5;
	private static int SOUTH_WEST = 6;
	private static int NORTH_EAST = 7;
	private static int SOUTH_EAST = 8;
	/**
	 * Last neighbourhood that reverseDirection acted on; updateTiles replaces it only when a
	 * non-null slot changes.
	 */
	private TileSprite[] adjacentTiles = { null, null, null, null, null, 
			null, null, null, null };
	protected boolean eaten = false;
	protected boolean resetRequested = false;
	/**
	 * Counts consecutive ticks with a hit tile; after more than 10 (the 11th), stuck freezes
	 * position and makes draw jitter.
	 */
	int stuckCount = 0;
	boolean stuck = false;
	/**
	 * Enemy last bounced off, so overlapping the same one on later ticks does not flip direction
	 * again.
	 */
	ZombieSprite lastTarget = null;
	
	public ZombieSprite(GameView view, Bitmap newBitmap) {
		super(view, newBitmap, 0);
		spawnAtRandomTile();
	}

	/**
	 * The chained constructor first spawns at a random tile; the given position and fresh random
	 * speeds then overwrite that, and the neighbourhood is recomputed for the new spot.
	 */
	public ZombieSprite(GameView view, Bitmap newBitmap, int x, int y) {
		this(view, newBitmap);
		this.x = x;
		this.y = y;
		this.xSpeed = randomSpeed();
		this.ySpeed = randomSpeed();
		adjacentTiles = getSurroundingTiles();
	}

	private void spawnAtRandomTile() {
		xSpeed = randomSpeed();
		ySpeed = randomSpeed();
		
		// Pick some random spot to spawn
		Sprite spawnTile = view.getRandomTileNotActive();
		// Centring on the tile's centre puts the first getSurroundingTiles lookup exactly one tile
		// away on each side.
		centerAt(spawnTile.getCenterX(), spawnTile.getCenterY());
		adjacentTiles = getSurroundingTiles();
	}
	
	/*
	 * Replace the list of surrounding tiles when one of them changed
	 */
	private boolean updateTiles(TileSprite[] newAdjacentTiles) {
		boolean ret = false;
		// A slot that is null in either array is skipped. The whole array is swapped at the first
		// differing slot, so repeated collisions with an unchanged neighbourhood make
		// reverseDirection do nothing.
		for (int i = 0; i < adjacentTiles.length; i++) {
			if ((adjacentTiles[i] == null) || (newAdjacentTiles[i] == null)) {
				continue;
			}
			if (!adjacentTiles[i].equals(newAdjacentTiles[i])) {
				adjacentTiles = newAdjacentTiles;
				ret = true;
				break;
			}
		}
		return ret;
	}

	/**
	 * Two-sided corner patterns G, B, H and C, which reverseDirection also checks individually
	 * against the heading.
	 */
	private boolean isCornerBlocked() {
		return (isWallsPatternG() || isWallsPatternB() 
				|| isWallsPatternH() || isWallsPatternC());
	}

	/**
	 * True if any diagonal tile reports checkWalkable, regardless of the side tiles.
	 */
	private boolean isDiagonalBlocked() {
		if ((adjacentTiles[NORTH_WEST] != null &&
				adjacentTiles[NORTH_WEST].checkWalkable())
				|| (adjacentTiles[NORTH_EAST] != null &&
						adjacentTiles[NORTH_EAST].checkWalkable())
				|| (adjacentTiles[SOUTH_EAST] != null &&
						adjacentTiles[SOUTH_EAST].checkWalkable())
				|| ((adjacentTiles[SOUTH_WEST] != null 
					&& (adjacentTiles[SOUTH_WEST].checkWalkable())))) {
			return true;
		}
		return false;
	}
	
	/**
	 * Each lettered pattern tests the four side tiles, and each of them must be non-null. Here
	 * only SOUTH reports checkWalkable and the other three are empty. The letters cover these
	 * sets: A=S, B=S+W, C=S+E, D=W, E=E, F=N, G=N+W, H=N+E, I=N+W+E, J=N+S+E, K=W+E, L=N+S+W,
	 * M=S+W+E, N=N+S.
	 */
	public boolean isWallsPatternA() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].isEmpty())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].checkWalkable())
				&& (adjacentTiles[WEST] != null && adjacentTiles[WEST].isEmpty())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].isEmpty())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternB() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].isEmpty())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].checkWalkable())
				&& (adjacentTiles[WEST] != null && adjacentTiles[WEST].checkWalkable())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].isEmpty())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternC() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].isEmpty())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].checkWalkable())
				&& (adjacentTiles[WEST] != null && adjacentTiles[WEST].isEmpty())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].checkWalkable())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternD() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].isEmpty())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].isEmpty())
				&& (adjacentTiles[WEST] != null && adjacentTiles[WEST].checkWalkable())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].isEmpty())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternE() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].isEmpty())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].isEmpty())
				&& (adjacentTiles[WEST] != null && adjacentTiles[WEST].isEmpty())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].checkWalkable())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternF() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].checkWalkable())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].isEmpty())
				&& (adjacentTiles[WEST] != null && adjacentTiles[WEST].isEmpty())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].isEmpty())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternG() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].checkWalkable())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].isEmpty()) &&
				(adjacentTiles[WEST] != null && adjacentTiles[WEST].checkWalkable())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].isEmpty())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternH() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].checkWalkable())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].isEmpty()) &&
				(adjacentTiles[WEST] != null && adjacentTiles[WEST].isEmpty())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].checkWalkable())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternI() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].checkWalkable())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].isEmpty()) &&
				(adjacentTiles[WEST] != null && adjacentTiles[WEST].checkWalkable())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].checkWalkable())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternJ() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].checkWalkable())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].checkWalkable()) &&
				(adjacentTiles[WEST] != null && adjacentTiles[WEST].isEmpty())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].checkWalkable())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternK() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].isEmpty())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].isEmpty()) &&
				(adjacentTiles[WEST] != null && adjacentTiles[WEST].checkWalkable())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].checkWalkable())) {
			return true;
		}
		return false;
	}
	
	public boolean isWallsPatternL() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].checkWalkable())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].checkWalkable()) &&
				(adjacentTiles[WEST] != null && adjacentTiles[WEST].checkWalkable())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].isEmpty())){
			return true;
		}
		return false;
	}

	public boolean isWallsPatternM() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].isEmpty())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].checkWalkable()) &&
				(adjacentTiles[WEST] != null && adjacentTiles[WEST].checkWalkable())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].checkWalkable())) {
			return true;
		}
		return false;
	}

	public boolean isWallsPatternN() {
		if ((adjacentTiles[NORTH] != null && adjacentTiles[NORTH].checkWalkable())
				&& (adjacentTiles[SOUTH] != null && adjacentTiles[SOUTH].checkWalkable()) &&
				(adjacentTiles[WEST] != null && adjacentTiles[WEST].isEmpty())
				&& (adjacentTiles[EAST] != null && adjacentTiles[EAST].isEmpty())) {
			return true;
		}
		return false;
	}
	
	/**
	 * hitCount advances once per undrawn frame and only even counts paint, so the sprite blinks on
	 * alternate frames; drawn is set either way.
	 */
	public void drawThrottled(Canvas canvas) {
		if (!isDrawn()) {
			hitCount++;
			// Draw every 2nd frame
			if (hitCount%2==0) {
				super.draw(canvas);
			}
			drawn=true;
		}
	}
	
	public void requestReset() {
		resetRequested = true;
	}
	
	public void drawOffset(Canvas canvas) {
		if (!isDrawn()) {
			// Sprite appears to be stuck - jitter on screen
			Rect rect = getBounds();
			Sprite goodSprite = view.getGoodExtraSprite();
			if ((goodSprite == null || goodSprite.getType() != 3)
					&& view.isPlaying()) {
				// The offset lands roughly within a quarter of the sprite size either side; for a
				// width of 40 it is randomBelow(20) minus 10.
				int offsetX = RandomUtil.randomBelow(getWidth()/2);
				offsetX = offsetX - getWidth()/4;
				int offsetY = RandomUtil.randomBelow(getHeight()/2);
				offsetY = offsetY - getHeight()/4;
				rect.offset(offsetX, offsetY);
			}
			drawSprite(canvas, rect);
			drawn=true;
		}
	}

	public void move() {
		Sprite goodSprite = view.getGoodExtraSprite();
		// Item type 3 stops all movement and animation, including respawn.
		if (goodSprite != null && goodSprite.getType() == 3) {
			// Frozen - no moving
		} else {
			// A reset only respawns an eaten sprite; for a live one the request is simply dropped.
			if (resetRequested) {
				resetRequested = false;
				if (this.eaten) {
					this.eaten=false;
					spawnAtRandomTile();
				}
			}
			// An eaten sprite only cycles its animation frame until a reset respawns it.
			if (eaten) {
				frame = (++frame) % 3;
				return;
			}
			if (hitsHorizontalEdge() || hitsVerticalEdge()) {
				if (hitsHorizontalEdge()) {
					// Picks the direction pointing back inside. For example, if the right-side
					// test fires, xSpeed becomes -maxSpeed whatever its old sign was.
					if (this.x+maxSpeed > view.getWidth() - GameView.getLeftBorder()
							- GameView.getWidthTiles()-getWidth()) {
						this.xSpeed = -maxSpeed;
					} else if (this.x-maxSpeed < GameView.getLeftBorder() + GameView.getWidthTiles()) {
						this.xSpeed = maxSpeed;
					}
				}
				if (hitsVerticalEdge()) {
					// The speed is re-aimed only when it is still heading toward the edge that
					// tripped the test.
					if (this.ySpeed > 0 && y+maxSpeed > view.getHeight() 
							- GameView.getHeightTiles()-getHeight()) {
						this.ySpeed = -maxSpeed;
					} else if (this.ySpeed < 0 && this.y-maxSpeed 
							< GameView.gethMin() + GameView.getHeightTiles()) {
						this.ySpeed = maxSpeed;
					}
				}
			} else {
				// Check collision with tile
				TileSprite[] surroundingTiles = getSurroundingTiles();
				TileSprite hitTile = view.findBestTile(surroundingTiles, this);
	
				if (hitTile != null) {
					stuckCount++;
					// stuck becomes true once stuckCount reaches 11, and a tick with no hit tile
					// clears both stuck and stuckCount.
					if (stuckCount > 10) {
						stuck = true;
					}
				} else {
					stuckCount=0;
					stuck=false;
				}

				// Item pickups and enemy bouncing are checked only when the tile handler reported
				// no reversal.
				if (!handleTileCollision(hitTile)) {
					view.findExtraHit(this);
					ZombieSprite otherEnemy = view.findOverlappingEnemy(this);
					if (otherEnemy != null && !otherEnemy.equals(lastTarget)) {
						// Only if not the last bounced entity
						lastTarget = otherEnemy;
						
						// Don't always collide
						int percent = RandomUtil.randomBelow(100);
						// Draws of 15 or less skip the bounce, so sometimes an enemy passes
						// through another.
						if (percent > 15) {
							bounceOff(otherEnemy);
						}
					}
				}
			}
			// Move
			if (!stuck) {
				// Speeds are floats, and rounding keeps x and y on whole pixels.
				this.x = Math.round(this.x + this.xSpeed);
				this.y = Math.round(this.y + this.ySpeed);
			}
			// Cycles through animation columns 0, 1 and 2 of the sprite sheet.
			frame = ++frame % 3;
		}
	}

	/**
	 * Returns whether the direction changed. A frozen tile eats this sprite even when no reversal
	 * happened.
	 */
	protected boolean handleTileCollision(TileSprite hitTile) {
		boolean ret = false;
		if (hitTile != null) {
			ret = reverseDirection();
			if (hitTile.isFrozen()) {
				eat();
			}
		}
		return ret;
	}

	public boolean reverseDirection() {
		// Everything below runs only when the neighbourhood differs from the last one acted on.
		// Single-sided and parallel walls are tested first, then three-sided corners, then
		// two-sided corners that matter only for the current heading. Diagonal or leftover corner
		// cases fall through to the random choice.
		boolean tilesChanged = updateTiles(getSurroundingTiles());
		if (tilesChanged) {
			if (!this.stuck) {
				if (isWallsPatternA() || isWallsPatternF() || isWallsPatternN()) {
					updatePosition();
					this.ySpeed = -this.ySpeed;
					return true;
				}
				if (isWallsPatternD() || isWallsPatternE() || isWallsPatternK()) {
					updatePosition();
					this.xSpeed = -this.xSpeed;
					return true;
				}
				if (isInsideCorner()) {
					updatePosition();
					this.xSpeed = -this.xSpeed;
					this.ySpeed = -this.ySpeed;
					return true;
				}
				if (this.xSpeed > 0 && (isWallsPatternG() || isWallsPatternB())) {
					updatePosition();
					this.ySpeed = -this.ySpeed;
					return true;
				}
				if (this.xSpeed < 0 && (isWallsPatternH() || isWallsPatternC())) {
					updatePosition();
					this.ySpeed = -this.ySpeed;
					return true;
				}
				if (this.ySpeed > 0 && (isWallsPatternH() || isWallsPatternG())) {
					updatePosition();
					this.xSpeed = -this.xSpeed;
					return true;
				}
				if (this.ySpeed < 0 && (isWallsPatternC() || isWallsPatternB())) {
					updatePosition();
					this.xSpeed = -this.xSpeed;
					return true;
				}
				if (isDiagonalBlocked() || isCornerBlocked()) {
					updatePosition();
					// 25% flips x, 25% flips y, and the remaining 50% flips both.
					int rand = RandomUtil.randomBelow(100);
					if (rand < 25) {
						this.xSpeed = -this.xSpeed;
					} else if (rand < 50) {
						this.ySpeed = -this.ySpeed;
					} else {
						this.xSpeed = -this.xSpeed;
						this.ySpeed = -this.ySpeed;
					}
					return true;
				}
			} else {
				// A stuck sprite leaves through here without bouncing: speed drops to 75% (4.0
				// becomes 3.0) and the stuck state clears. It still returns false.
				updatePosition();
				xSpeed = xSpeed*0.75f;
				ySpeed = ySpeed*0.75f;
				stuck=false;
				stuckCount=0;
			}
		}
		return false;
	}
	
	@Override
	public void draw(Canvas canvas) {
		try {
			if (!eaten) {
				Rect rect = null;
				GameItem goodSprite = view.getGoodExtraSprite();
				if (goodSprite != null && goodSprite.getType() == 3) {
					// While item type 3 is active, the sprite draws steadily until its last two
					// seconds, then blinks via drawThrottled; in the end state it stays steady.
					if (goodSprite.remainingSeconds() > 2 || view.isEndState()) {
						rect = getBounds();
						drawSprite(canvas, rect);
					} else if (goodSprite.remainingSeconds() <= 2) {
						drawThrottled(canvas);
					}
				} else if (stuck) {
					drawOffset(canvas);
				} else {
					rect = getBounds();
					drawSprite(canvas, rect);
				}
			}
		} catch (RuntimeException ex) {
			Log.e("BadSprite", "onDraw::Exception="+ex);
			bitmap = BitmapPool.restoreRecycled(bitmap);
		}
	}

	@Override
	public void update() {
		move();
	}

	/**
	 * A null tile, such as a lookup off the board, counts as not solid.
	 */
	protected boolean isTileSolid(TileSprite tile) {
		if (tile != null ) {
			return tile.checkWalkable();
		}
		return false;
	}

	protected boolean hitsHorizontalEdge() {
		// maxSpeed looks one step ahead, so the turn happens before the sprite crosses the border
		// tile. The board is centred, getLeftBorder() in from each side of the view.
		return (this.x+maxSpeed > view.getWidth() - GameView.getLeftBorder() - GameView.getWidthTiles()-getWidth() 
				|| this.x-maxSpeed < GameView.getLeftBorder() + GameView.getWidthTiles());
	}

	protected boolean hitsVerticalEdge() {
		// Uses the ySpeed sign so that only the edge being approached is tested. The bottom limit
		// is the top of the last tile row minus the sprite height.
		return (this.ySpeed > 0 && y+maxSpeed > GameView.gethMin() + (GameView.getNumRowsTiles()-1) * 
				GameView.getHeightTiles() - getHeight())
				|| (this.ySpeed < 0 && this.y-maxSpeed 
						< GameView.gethMin() + GameView.getHeightTiles());
	}

	public void eat() {
		// The eaten guard keeps score and sounds from firing twice for one kill. The punch sound
		// always plays, and item types 4 and 7 each add their own sound.
		if (!eaten) {
			view.addScore(500);
			eaten = true;
			Sprite goodSprite = view.getGoodExtraSprite();
			if (goodSprite != null && goodSprite.getType() == 4) {
				SoundManager.playSound(R.raw.sword);
			} else if (goodSprite != null && goodSprite.getType() == 7) {
				SoundManager.playSound(R.raw.zombie_eat);
			}
			SoundManager.playSound(R.raw.punch);
			view.spawnEnemyEffect(this);
		}
	}

	protected TileSprite[] getSurroundingTiles() {
		// Each neighbour is sampled one tile width or height away from the sprite's centre pixel.
		// getTileAt may return null, which the pattern checks treat as no match.
		int xCenter = getCenterX();
		int yCenter = getCenterY();
		TileSprite[] ret = { null, null, null, null, null, 
					null, null, null, null };
		ret[NORTH] = view.getTileAt(TileSprite.toTileRow(yCenter-GameView.getHeightTiles()), 
				TileSprite.toTileCol(xCenter));
		ret[SOUTH] = view.getTileAt(TileSprite.toTileRow(yCenter+GameView.getHeightTiles()),
				TileSprite.toTileCol(xCenter));
		ret[WEST] = view.getTileAt(TileSprite.toTileRow(yCenter),
				TileSprite.toTileCol(xCenter-GameView.getWidthTiles()));
		ret[EAST] = view.getTileAt(TileSprite.toTileRow(yCenter),
				TileSprite.toTileCol(xCenter+GameView.getWidthTiles()));
		ret[CENTER] = view.getTileAt(TileSprite.toTileRow(yCenter),
				TileSprite.toTileCol(xCenter));
		ret[NORTH_WEST] = view.getTileAt(
				TileSprite.toTileRow(yCenter-GameView.getHeightTiles()),
				TileSprite.toTileCol(xCenter-GameView.getWidthTiles()));
		ret[SOUTH_WEST] = view.getTileAt(
				TileSprite.toTileRow(yCenter+GameView.getHeightTiles()),
				TileSprite.toTileCol(xCenter-GameView.getWidthTiles()));
		ret[NORTH_EAST] = view.getTileAt(
				TileSprite.toTileRow(yCenter-GameView.getHeightTiles()),
				TileSprite.toTileCol(xCenter+GameView.getWidthTiles()));
		ret[SOUTH_EAST] = view.getTileAt(
				TileSprite.toTileRow(yCenter+GameView.getHeightTiles()),
				TileSprite.toTileCol(xCenter+GameView.getWidthTiles()));
		return ret;
	}
	
	/**
	 * Three-sided patterns, where every side but one reports checkWalkable; reverseDirection flips
	 * both axes for these.
	 */
	public boolean isInsideCorner() {
		return (isWallsPatternM() || isWallsPatternI() 
				|| isWallsPatternJ() || isWallsPatternL());
	}
	
	public boolean isEaten() {
		return eaten;
	}
	
	protected void drawSprite(Canvas canvas, Rect rect) {
		if (!drawn) {
			drawn = true;
			// The sheet column is the animation frame and the row is the direction, so frame 2
			// with a width of 32 starts at srcX 64.
			int srcX = frame * width;
			int srcY = getDirectionRow() * height;
			Rect rectSrc = new Rect(srcX, srcY,
					srcX+width, srcY+height);
			Sprite goodSprite = view.getGoodExtraSprite();
			
			// While item type 3 is active, the current frame is cropped out and drawn with a cyan
			// multiply tint instead of a plain blit.
			if (goodSprite != null && goodSprite.getType() == 3) {
				Bitmap out = BitmapUtils.cropBitmap(bitmap, srcX, srcY, width, height);
				BitmapUtils.drawMultiplyTint(canvas, out, rect, Color.CYAN);
			} else {
				canvas.drawBitmap(bitmap, rectSrc, rect, null);
			}
		}
	}
}

/*
 * An enemy that waits off screen until a randomly chosen inner tile is occupied, the good sprite
 * is not over it and all eight neighbouring tiles are occupied, then centres on that tile and
 * starts moving. Once launched, each move() call either bounces off an edge or asks the view for
 * the tile ahead and reacts through handleTileCollision. That call bounces off empty tiles, eats
 * frozen ones and calls updateIdleState on idle ones. The sprite is drawn only while launched and
 * not eaten, and a reset after being eaten picks a new target tile.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class EnemySprite extends ZombieSprite { 

	/**
	 * Grows by the rounded sum of |xSpeed| and |ySpeed| on each free-moving step, so speeds 3 and
	 * -2 add 5.
	 */
	private int distanceTraveled = 0;
	/**
	 * Stays false until hasClearSurroundings succeeds, and gates both drawing and movement.
	 */
	private boolean launched = false;

	TileSprite targetTile = null;

	public EnemySprite(GameView gameView, Bitmap bitMap) {
		super(gameView, bitMap);

		// Parks the sprite off screen until move() centres it on the target tile.
		this.x = -100;
		this.y = -100;
		
		pickTargetTile();
	}
	@Override
	protected boolean handleTileCollision(TileSprite next) {
		if (next != null) {
			if (next.isEmpty()) {
				if (!this.stuck) {
					this.bounceOff(next);
					return true;
				}
			} else if (next.isFrozen()) {
				eat();
				return true;
			} else if (next.isIdle()) {
				Sprite aux = view.getGoodExtraSprite();
				// Idle tiles are left alone only while the good sprite holds an item of type 4 and
				// a player exists.
				if (aux == null || aux.getType() != 4 ||
					!view.hasPlayer()
				) {
					next.updateIdleState();
					
					if (!this.stuck) {
						this.bounceOff(next);
						return true;
					}
				}
			}
		}
		return false;
	}
	/**
	 * Requires the target and all eight tiles around it to be occupied, with the good sprite not
	 * overlapping the target.
	 */
	public boolean hasClearSurroundings() {

		if (targetTile != null && targetTile.isOccupied()) {
			MoveSprite m = this.view.getGood();

			if (m != null && !m.intersects(targetTile.getBounds())) {
				int tc = targetTile.getTileCol();
				int tr = targetTile.getTileRow();

				if (
					this.view.getTileAt(tr - 1, tc).isOccupied()
					&& this.view.getTileAt(tr + 1, tc).isOccupied()
					&& this.view.getTileAt(tr, tc-1).isOccupied()
					&& this.view.getTileAt(tr, tc + 1).isOccupied()
					&& this.view.getTileAt(tr - 1, tc - 1).isOccupied()
					&& this.view.getTileAt(tr - 1, tc + 1).isOccupied()
					&& this.view.getTileAt(tr + 1, tc - 1).isOccupied()
					&& this.view.getTileAt(tr + 1, tc + 1).isOccupied()
				) {
					return true;
				}
			}
		}

		return false;
	}
	protected void pickTargetTile() {
		targetTile = this.view.getRandomTileInner();
	}


	@Override
	protected boolean hitsHorizontalEdge() {
		// Tests the position one maxSpeed step ahead: with view width 480, sprite width 32,
		// maxSpeed 5 and x 444, 449 > 448 gives true.
		return ((x + (maxSpeed)) > (view.getWidth() - getWidth())
				|| (x - (maxSpeed) < 0));
	}
	@Override
	protected boolean hitsVerticalEdge() {
		// Only the edge the sprite is heading toward counts, with a 1.5×maxSpeed margin at the
		// bottom (integer math: 5 gives 7) and gethMin() as the top.
		return ((ySpeed > 0 && (y + (maxSpeed * 3 / 2)) > (view.getHeight() - getHeight()))
				|| (ySpeed < 0 && (y - (maxSpeed)) < (GameView.gethMin())));
	}

	@Override
	protected void drawSprite(Canvas canvas,  Rect dest) {
		if (!this.eaten && this.launched) {
			super.drawSprite(canvas, dest);
		}
	}
	@Override
	public void move() {

		Sprite aux = view.getGoodExtraSprite();
		if (!launched) {
			// Launch is also held back while the good sprite carries an item of type 7.
			if (this.hasClearSurroundings() && (aux == null || aux.getType() != 7)) {
				this.centerAt(this.targetTile.getCenterX(), this.targetTile.getCenterY());
				this.launched = true;

			}

		} else if (aux == null || aux.getType() != 3) {
			if (this.resetRequested) {
				this.resetRequested = false;
				
				if (eaten) {
					eaten = false;
					pickTargetTile();
				}
			}
			
			if (!eaten)
			{
				// When stuck, the parent's edge test is used and the bounce limits below are moved
				// inward by one tile width or height.
				if (
						(hitsHorizontalEdge() && !stuck)
						||
							(stuck && super.hitsHorizontalEdge())
				) {
					if (!stuck) {
						if ((x + (maxSpeed)) > (view.getWidth() - getWidth())) {
							xSpeed = -maxSpeed;
						} else if ((x - (maxSpeed)) < 0) {
							xSpeed = maxSpeed;
						}
					} else if ((x + (maxSpeed)) > (view.getWidth() - GameView.getWidthTiles() - getWidth())) {
						xSpeed = -maxSpeed;
					} else if ((x - (maxSpeed)) < GameView.getWidthTiles()) {
						xSpeed = maxSpeed;
					}
				} else if (
						(hitsVerticalEdge() && !stuck)
						|| (stuck && super.hitsVerticalEdge())
				) {
					if (!stuck) {
						if (ySpeed > 0 && (y + (maxSpeed)) > (view.getHeight() - getHeight())) {
							ySpeed = -maxSpeed;
						} else if (ySpeed < 0 && ((y - (maxSpeed)) < (GameView.gethMin()))) {
							ySpeed = maxSpeed;
						}
					} else if (ySpeed > 0 && (y + (maxSpeed)) > (view.getHeight() - GameView.getHeightTiles() - getHeight())) {
						ySpeed = -maxSpeed;
					} else if (ySpeed < 0 && ((y - (maxSpeed)) < (GameView.gethMin() + GameView.getHeightTiles()))) {
						ySpeed = maxSpeed;
					}
					
				} else {
					// A tile ahead on six consecutive steps (count above 5) marks the sprite
					// stuck, and any step with no tile ahead clears both.
					TileSprite nextTile = view.findTileForBat(this);
					
					if (nextTile != null) {
						if (++stuckCount > 5) {
							stuck = true;
						}
					} else {
						stuckCount = 0;
						stuck = false;
					}
					handleTileCollision(nextTile);
					
					view.findExtraHit(this);
					distanceTraveled += Math.round(Math.abs(xSpeed) + Math.abs(ySpeed));
		
				}
	
				
				// Update the bat position
				x = Math.round(x + xSpeed);
				y = Math.round(y + ySpeed);
				
				// Update the animation frame
				frame = ++frame % 3;
			}
		}
	}
	
}

package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;

/**
 * Enemy that reverses on a tile and then acts on that tile instead of being eaten.
 */
public class ChaserSprite extends ZombieSprite {

	public ChaserSprite(GameView view, Bitmap newBitmap, int x, int y) {
		super(view, newBitmap,x,y);
	}

	@Override
	protected boolean handleTileCollision(TileSprite hitTile) {
		if (hitTile != null) {
			// Runs before the tile checks so the direction flips even when the tile is then reset.
			reverseDirection(); // Reverse first
			if (hitTile.isFrozen()) {
				bounceOff(hitTile);
				return true;
			}
			if (hitTile.isIronBlocked()) {
				bounceOff(hitTile);
				return true;
			}
			if (hitTile.isOccupied()) {
				// Reset this tile if not also touching another enemy
				ZombieSprite otherZombie = view.findOtherEnemyOnTile(hitTile, this);
				if (otherZombie == null) {
					hitTile.reset();
				}
			} else if (hitTile.isIdle()) {
				GameItem goodSprite = view.getGoodExtraSprite();
				if (goodSprite != null && goodSprite.getType() == 4 && view.hasPlayer()) {
					// Idle tiles are left alone while the sword item is active
				} else {
					hitTile.updateIdleState();
					return true;
				}
			}
		}
		return false;
	}
}

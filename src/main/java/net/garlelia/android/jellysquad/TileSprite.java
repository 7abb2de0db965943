package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;

/**
 * A single board tile. state holds its kind: -1 empty, 0 idle, 1, 2, 3 and 11 occupied, 6 dead, 7
 * on fire, 8 blocked. draw picks the look from the state together with the player's current extra.
 */
public class TileSprite extends Sprite {

    private String strCountTile = "";
    // -1 is the empty state, which is not drawn
    private int state = -1;
    private int oldState = -1;
    private int numFlame = 0;
    private int contState = 0;

    private static int cachedTileSize = 0;
    private static int cachedRowHeight = 0;

    Bitmap tileBitmap;

    public TileSprite(GameView gameView, float x, float y, int width, int height) {
        super(gameView, null, 5, (int)x, (int)y);
        this.width = width;
        this.height = height;

        this.tileBitmap = BitmapPool.get(gameView.getResTile());

        // Clamped so the whole tile stays inside the game area. For example, with game width 640,
        // getWidth() of 20 and x of 700, x becomes 620.
        this.x = Math.round(Math.min(Math.max(x, 0), GameView.getWidthGame() - getWidth()));
        this.y = Math.round(Math.min(Math.max(y, 0), GameView.getHeightGame() - getHeight()));
    }

    // Returns how many tiles of the cached size fit into the height hi
    protected static int getRowCount(int wi, int hi) {
        return hi / tileSize(wi);
    }

    // Returns the horizontal offset that centers the 32 tile columns
    public static int getOffsetCols(int wi) {
        return (wi - (tileSize(wi) * GameView.getNumColsTiles())) / 2;
    }

    // Returns the cached height of a tile row
    public static int getRowHeight(int wi, int hi) {
        // Cached after the first call, so later calls with other sizes return the first result
        // until resetTileCache. For example, wi 640 and hi 480 give 480 / 24 = 20.
        if (cachedRowHeight == 0) {
            cachedRowHeight = hi / getRowCount(wi, hi);
        }
        return cachedRowHeight;
    }

    public static void prepareTiles() {
    }

    // Returns X in terms of columns
    public static int toTileCol(int cX) {
        int wi = GameView.getWidthGame();
        // Java division truncates toward zero, so points up to one tile left of the offset still
        // map to column 0.
        return (cX - getOffsetCols(wi)) / tileSize(wi);
    }

    // Returns Y in terms of rows
    public static int toTileRow(int cY) {
        int wi = GameView.getWidthGame();
        int hi = GameView.getHeightTilesGame();
        return (cY - GameView.gethMin()) / getRowHeight(wi, hi);
    }

    /**
     * Calculate and cache the tile's width.
     */
    public static int tileSize(int wi) {
        // A wi below 32 gives 0, which is not cached and makes the divisions in getRowCount and
        // toTileCol throw. Once set, the value ignores wi until resetTileCache is called.
        if (cachedTileSize == 0) {
            cachedTileSize = wi / GameView.getNumColsTiles();
        }
        return cachedTileSize;
    }

    /**
     * Clears both caches so the next calls recompute from the current size.
     */
    public static void resetTileCache() {
        cachedTileSize = 0;
        cachedRowHeight = 0;
    }

    /**
     * Reverts tile state to empty given a certain state filter.
     */
    public void resetIfState(int state) {
        if (this.state == state) {
            reset();
        }
    }

    /**
     * Moves an idle tile to state 6 unless an extra of type 4 or 7 is activated.
     */
    public void updateIdleState() {
        GameItem extra = view.getGoodExtraSprite();
        // The third clause reduces to: no activated extra of type 4 or 7.
        if (state == 0
                && (extra == null
                || !extra.isActivated()
                || extra.isActivated() && extra.getType() != 4 && extra.getType() != 7)) {
            setState(6);
        }
    }

    /**
     * Puts the tile into the idle state with the given label.
     */
    public void activate(String strCountTile) {
        SoundManager.playSound(R.raw.woop_low);
        this.setState(0);
        this.strCountTile = strCountTile;
    }

    /**
     * Puts the tile into the on-fire state.
     */
    public void setFlameState() {
        setState(7);
    }

    /**
     * Shortcut: returns tile's index horizontally.
     */
    public int getTileCol()
    {
        return toTileCol(this.x);
    }

    /**
     * Shortcut: returns tile's index vertically.
     */
    public int getTileRow()
    {
        // Uses this tile's own height as the row height, not the cached getRowHeight value.
        return (this.y - GameView.gethMin()) / this.getHeight();
    }

    public int getState() {
        return this.state;
    }

    /**
     * Returns whether the tile is in state 1, 2, 3 or 11.
     */
    public boolean isOccupied() {
        return state == 1
                || state == 2
                || state == 3
                || state == 11;
    }

    /**
     * Walkable states are 0, 1, 2, 3, 6, 7 and 11. Checking an idle tile may also move it to state
     * 6 through updateIdleState.
     */
    public boolean checkWalkable() {
        boolean isWalkable = true;

        if (state != 1 && state != 2
                && state != 3 && state != 11
                && state != 0 && state != 7 && state != 6) {
            isWalkable = false;
        }

        if (state == 0) {
            updateIdleState();
        }
        return isWalkable;
    }

    /**
     * Returns whether the center of the given sprite lies on this tile.
     */
    public boolean overlaps(PlayerSprite p) {

        boolean overlap = false;

        if (this.containsPoint(p.getCenterX(), p.getCenterY()))
        {
            overlap = true;
        }

        return overlap;
    }

    public boolean isDead() {
        return this.state == 6;
    }

    public boolean isIdle() {
        return this.state == 0;
    }

    public boolean isFrozen() {
        // Any extra of type 7 counts here whether or not it is activated, unlike in
        // updateIdleState.
        Sprite extra = view.getGoodExtraSprite();
        return this.state == 2
                || ((this.state == 0 || this.state == 7 || this.state == 6)
                && extra != null && extra.getType() == 7);
    }

    public boolean isBlocked() {
        return this.state == 8;
    }

    public boolean isOnFire() {
        return this.state == 7;
    }

    public boolean isIronBlocked() {
        // As in isFrozen, an extra of type 4 counts whether or not it is activated.
        Sprite extra = view.getGoodExtraSprite();
        return this.state == 11
                || ((this.state == 0 || this.state == 7 || this.state == 6)
                && extra != null && extra.getType() == 4);
    }

    public boolean isEmpty() {
        return this.state == -1;
    }

    /**
     * Sets the tile back to the empty state, which is not drawn.
     */
    public void reset() {
        setState(-1);
    }

    /**
     * Any other tile state transition should call this.
     */
    protected void setState(int state) {
        // oldState keeps the previous value, which only toString reads.
        this.oldState = this.state;
        this.state = state;

        //increase score when becoming state 1
        if (state == 1)
        {
            // Score is added on every call with state 1, even when the tile was already in state
            // 1.
            final int row = this.getTileRow();
            final int col = this.getTileCol();
            final int numRowsTiles = GameView.getNumRowsTiles();
            final int numColsTiles = GameView.getNumColsTiles();

            //tiles on the borders add no score
            if ((row > 0 && row < numRowsTiles-1) && (col > 0 && col < numColsTiles-1)) {
                // Row and column come from the current position. For example, with 32 columns,
                // only columns 1 to 30 score.
                int plainTileAddScore = 5;
                this.view.addScore(plainTileAddScore);
            }
        }
    }

    public void setLabel(String strCountTile) {
        this.strCountTile = strCountTile;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses position only. State and label are ignored.
        if (obj != null && obj instanceof TileSprite) {
            Sprite s = (TileSprite) obj;
            if (x == s.getX() && y == s.getY()) {
                return true;
            }
        }
        return false;
    }

    public void consumeGood() {

        // Acts only when the player's center lies on this tile. Occupied tiles set mode 1. Tiles
        // that are neither occupied nor idle become idle and join the trail with mode 0. Idle
        // tiles are left alone. contState counts every call.
        final PlayerSprite good = view.getGood();
        if (good != null && overlaps(good)) {

            if (isOccupied()) {
                good.setMode(1);
            } else if (!isIdle()) {
                activate("");
                good.addTrailSprite(this);
                good.setMode(0);
            }
        }

        contState++;
    }

    /**
     * Draws the tile at its current coordinates.
     */
    @Override
    public void draw(Canvas canvas) {

        // Get bounds of this sprite
        Rect bounds = getBounds();

        // Re-get resource bitmap based on current resource, this is needed to change type tiles
        tileBitmap = BitmapPool.get(this.view.getResTile());

        // Unknown states fall through to -1 and draw nothing. For most states the player's extra
        // picks the look: type 3 gives ice, 4 gives iron and 7 gives dead ground.
        switch (state) {
            default:
            case -1: {
                //nothing to draw
            } break;

            case 1:
            {
                Sprite extra = view.getGoodExtraSprite();
                if (extra != null && extra.getType() == 3) {
                    drawIce(canvas);
                }
                else
                {
                    BitmapUtils.drawClampedSized(canvas, this.tileBitmap,
                            this.x, this.y, this.width, this.height);
                }
            } break;

            // Blocked tiles are tinted while the game runs and drawn plain, or as the extra's
            // tile, once view.isEndState() is true.
            case 8: {
                final Sprite extra = view.getGoodExtraSprite();

                if (extra == null) {
                    if (!view.isEndState()){
                        BitmapUtils.drawMultiplyTint(canvas, tileBitmap, bounds, Color.GRAY);
                    }else{
                        BitmapUtils.drawClampedSized(canvas, this.tileBitmap,
                                this.x, this.y, this.width, this.height);
                    }
                } else if (extra.getType() == 7) {
                    if (!view.isEndState()) {
                        BitmapUtils.drawMultiplyTint(canvas, BitmapPool.get(R.drawable.tile_ground), bounds, Color.RED);
                    } else {
                        //draw template flame for specific type
                        drawDeadGround(canvas);
                    }
                }else if (extra.getType() == 3) {
                    if(!view.isEndState()) {
                        BitmapUtils.drawMultiplyTint(canvas, BitmapPool.get(R.drawable.tile_ice), bounds, Color.DKGRAY);
                    }else{
                        drawIce(canvas);
                    }
                } else if (extra.getType() == 4) {
                     if(!view.isEndState()) {
                         BitmapUtils.drawMultiplyTint(canvas, BitmapPool.get(R.drawable.tile_iron), bounds, Color.RED);
                     }else{
                         drawIron(canvas);
                     }
                } else {
                    if (!view.isEndState()) {
                        BitmapUtils.drawMultiplyTint(canvas, tileBitmap, bounds, Color.GRAY);
                    } else {
                        BitmapUtils.drawClampedSized(canvas, this.tileBitmap,
                                this.x, this.y, this.width, this.height);
                    }
                }

            } break;

            case 5: {
                BitmapUtils.drawMultiplyTint(canvas, tileBitmap, bounds, Color.GREEN);
            } break;

            case 6:
            case 7: {
                final Sprite extra = view.getGoodExtraSprite();

                if (extra == null) {
                    BitmapUtils.drawMultiplyTintAlpha(canvas, tileBitmap, bounds, Color.RED, 50);
                } else if (extra.getType() == 7) {
                    drawDeadGround(canvas);
                } else if (extra.getType() == 3) {
                    drawIce(canvas);
                } else if (extra.getType() == 4) {
                    drawIron(canvas);
                } else {
                    BitmapUtils.drawMultiplyTintAlpha(canvas, tileBitmap, bounds, Color.RED, 50);
                }
            } break;

            case 2: {
                drawDeadGround(canvas);
            } break;

            case 3: {
                drawIce(canvas);
            } break;

            case 11: {
                drawIron(canvas);
            } break;

            case 0: {
                Sprite extra = view.getGoodExtraSprite();
                if (extra == null) {
                    BitmapUtils.drawMultiplyTint(canvas, tileBitmap, bounds, Color.GRAY);
                }
                else if (extra.getType() == 7) {
                    drawDeadGround(canvas);
                }
                else if (extra.getType() == 3) {
                    drawIce(canvas);
                }
                else if (extra.getType() == 4) {
                    drawIron(canvas);
                }
                else
                {
                    BitmapUtils.drawMultiplyTint(canvas, tileBitmap, bounds, Color.GRAY);
                }
            } break;
        }
    }

    private void drawDeadGround(Canvas canvas) {
        // Alternates between two bitmaps on each draw, so the ground flickers frame by frame.
        Bitmap dead_ground = BitmapPool.get(numFlame % 2 == 0
                ? R.drawable.tile_dead_ground : R.drawable.tile_dead_ground_green);
        numFlame++;
        BitmapUtils.drawClampedSized(canvas, dead_ground,
                x, y, width, height);
    }

    private void drawIce(Canvas canvas) {
        BitmapUtils.drawClampedSized(canvas, BitmapPool.get(R.drawable.tile_ice),
                x, y, width, height);
    }

    private void drawIron(Canvas canvas) {
        BitmapUtils.drawClampedSized(canvas, BitmapPool.get(R.drawable.tile_iron),
                x, y, width, height);
    }

    @Override
    public String toString() {
        return "TileSprite::x=" + x + "::y=" + y + "::state=" + state + "::oldState=" + oldState+ "::strCountTile=" + strCountTile + "::numFlame=" + numFlame + "::contState=" + contState
                + "::" + super.toString();
    }

    /**
     * Sets contState to -2. An extra of type 4 gives -1 if an enemy stands on the tile, else 11.
     * Type 3 gives 3 and type 7 gives 2. Anything else gives 1, which may add score.
     */
    public void refreshState() {
        contState = -2;
        int newState = 1;

        Sprite extra = view.getGoodExtraSprite();
        if (extra != null && extra.getType() == 4)
        {
            newState = (this.view.findEnemyOnTile(this) != null ? -1 : 11);
        } else if (extra != null && extra.getType() == 3) {
            setState(3);
            return;
        } else if (extra != null && extra.getType() == 7) {
            newState = 2;
        }

        setState(newState);
    }

    public void refreshIfState(int refreshedWhenState) {
        if (this.state == refreshedWhenState) {
            refreshState();
        }
    }

    @Override
    public TileSprite clone() {
        // The constructor re-clamps the position. state is copied directly, so no score is added.
        // numFlame and contState start fresh.
        TileSprite r = new TileSprite(view, getX(), getY(), this.getWidth(), this.getHeight());
        r.state = state;
        r.oldState = oldState;
        r.strCountTile = strCountTile;
        r.bitmap = bitmap;
        return r;
    }
}

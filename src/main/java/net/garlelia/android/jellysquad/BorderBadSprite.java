/*
 * Moves an enemy sprite along the boundary between walkable and empty tiles of the grid. Each
 * frame, move() steps the sprite and calls reverseDirection. That call samples the tiles half a
 * tile around the sprite centre through getCornerTiles. updateTiles accepts the new tiles only
 * once the centre nears their shared grid point. The accepted tiles are matched against
 * walkable/empty patterns that pick a clockwise or anticlockwise turn. spawnOnEdge picks a random
 * turning sense and has chooseNextTile place the sprite on a random edge spot; this runs at
 * construction, after an eaten sprite is reset, and when all four corners turn out walkable.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import java.util.Random;

public class BorderBadSprite extends ZombieSprite {

    /**
     * Slot indices used for cornerTiles and for every array getCornerTiles returns; each pattern
     * test reads the four slots by these.
     */
    private static int TOP_LEFT_INDEX = 0;
    private static int BOTTOM_LEFT_INDEX = 1;
    private static int TOP_RIGHT_INDEX = 2;
    private static int BOTTOM_RIGHT_INDEX = 3;
    /**
     * Held by direction only until spawnOnEdge picks LEFT or RIGHT.
     */
    private static int NO_DIRECTION = -1;
    /**
     * Turning sense. chooseNextTile sets the speed so that with RIGHT the walkable side of the
     * edge lies on the sprite's right hand and with LEFT on its left. For example, on a top edge
     * (empty above, walkable below) RIGHT moves east and LEFT moves west.
     */
    private static int LEFT = 0;
    private static int RIGHT = 1;

    // the tiles under the four corners of the sprite
    private TileSprite[] cornerTiles = {
            null,	// ARRIBA_IZQUIERDA
            null,	// ABAJO_IZQUIERDA
            null,	// ARRIBA_DERECHA
            null	// ABAJO_DERECHA
    };
    /**
     * Starts as NO_DIRECTION until spawnOnEdge runs. handleTileCollision swaps LEFT and RIGHT on
     * an idle tile, and reverseDirection picks turnLeft or turnRight from it.
     */
    private int direction = NO_DIRECTION;
    /**
     * Summed from the absolute speeds on each frame that reaches reverseDirection, and zeroed by
     * turnLeft and turnRight.
     */
    private int distanceMoved = 0;
    /**
     * Set when all four corners are empty (pattern T), meaning the centre has left the edge. The
     * next accepted tile change then turns the sprite the opposite way to its outer-corner turn.
     */
    private boolean pendingTurn = false;
    /**
     * Set when all four corners are walkable: no edge is left to follow, so move() places the
     * sprite on an edge again through spawnOnEdge, which clears it.
     */
    private boolean outActives = false;
    /**
     * Bounds of the new bottom-right corner tile once updateTiles accepts a change. move() snaps
     * the centre to its top-left point.
     */
    private Rect targetRect = null;
    /**
     * Result of the latest updateTiles call; reverseDirection keeps its own local copy of it.
     */
    boolean tilesChanged = false;

    /**
     * Spawns on an edge at once, so direction and cornerTiles hold values before the first move().
     */
    public BorderBadSprite( GameView view, Bitmap bmp, int x, int y ) {
        super( view, bmp, x, y );
        spawnOnEdge();
    }

    /**
     * True when exactly one corner is walkable and the other three are empty (G, B, H or C), an
     * outer corner of the walkable area. A null corner makes every pattern false.
     */
    private boolean isTrapped() {
        return isWallsPatternG() || isWallsPatternB() || isWallsPatternH() || isWallsPatternC();
    }

    private boolean updateTiles(TileSprite[] newTiles) {
        tilesChanged = false;
        Log.d("BorderBadSprite", "changeTilesFlags::tilesFlags=" + cornerTiles + "::flags=" + newTiles);
        targetRect = null;
        int margin = 0;
        // Only a corner present in both arrays can count as changed; a slot that is null in either
        // is ignored. The square tested below does not depend on i, so if the first differing
        // corner fails the test, every other corner fails too, and cornerTiles is kept until a
        // later frame brings the centre close enough.
        for (int i = 0; i < cornerTiles.length; i++) {
            if (cornerTiles[i] != null && newTiles[i] != null) {
                Log.d("BorderBadSprite", "changeTilesFlags::i=" + i + "::tilesFlags[i]=" + cornerTiles[i] + "::flags[i]=" + newTiles[i]);
                if (!cornerTiles[i].equals(newTiles[i])) {
                    // With maxSpeed 6 the margin is 6 * 3 / 2 = 9, so the centre must lie within
                    // the 18-pixel square around the new bottom-right tile's getX(), getY() point.
                    margin = Math.round(maxSpeed * 3 / 2);
                    Rect rect = new Rect(newTiles[BOTTOM_RIGHT_INDEX].getX() - margin
                            , newTiles[BOTTOM_RIGHT_INDEX].getY() - margin
                            , newTiles[BOTTOM_RIGHT_INDEX].getX() + margin
                            , newTiles[BOTTOM_RIGHT_INDEX].getY() + margin);
                    Rect rectBounds = newTiles[i].getBounds();
                    rectBounds.inset(margin * -1, margin * -1);
                    Log.d("BorderBadSprite", "changeTilesFlags::rect=" + rect
                            + "::getCenterX()=" + getCenterX()
                            + "::getCenterY()=" + getCenterY()
                    );
                    if (rect.contains(getCenterX(), getCenterY())) {
                        Log.d("BorderBadSprite", "changeTilesFlags HA CAMBIADO::i=" + i + "::tilesFlags[i]=" + cornerTiles[i] + "::flags[i]=" + newTiles[i]);
                        // targetRect comes from the same tile whose point was tested, so move()
                        // snaps the centre onto exactly that point, within margin of where it
                        // already is.
                        targetRect = newTiles[BOTTOM_RIGHT_INDEX].getBounds();
                        Rect rectBounds1 = new Rect(rectBounds.left, rectBounds.top, rectBounds.right, rectBounds.bottom);
                        tilesChanged = true;
                        cornerTiles = newTiles;
                        break;
                    }
                }
            }
        }
        return tilesChanged;
    }

    /**
     * True at an inner corner, where exactly one corner is empty (K, I, L or J), or for either
     * diagonal split, M or V.
     */
    private boolean isDiagonalBlocked() {
        return hasPatternK() || hasPatternI() || hasPatternL() || hasPatternJ() || hasPatternM() || hasPatternV();
    }

    // Pattern B: only the bottom left corner is walkable.
    @Override
    public boolean isWallsPatternB() {
        return (
                (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].isEmpty())
                        && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].checkWalkable())
                        && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].isEmpty())
                        && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].isEmpty())
        );
    }

    // Pattern C: only the bottom right corner is walkable.
    @Override
    public boolean isWallsPatternC() {
        return (
                (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].isEmpty())
                        && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].isEmpty())
                        && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].isEmpty())
                        && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].checkWalkable())
        );
    }

    // Pattern G: only the top left corner is walkable.
    @Override
    public boolean isWallsPatternG() {
        return (
                (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].checkWalkable())
                        && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].isEmpty())
                        && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].isEmpty())
                        && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].isEmpty())
        );
    }

    // Pattern H: only the top right corner is walkable.
    @Override
    public boolean isWallsPatternH() {
        return (
                (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].isEmpty())
                        && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].isEmpty())
                        && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].checkWalkable())
                        && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].isEmpty())
        );
    }

    /**
     * Does nothing while the good extra of type 3 is present. Border handling and the tile and
     * turn logic are exclusive within a frame, so near the view border the sprite only bounces and
     * reverseDirection is not called.
     */
    @Override
    public void move() {
        Sprite goodExtra = view.getGoodExtraSprite();
        if( goodExtra != null && goodExtra.getType() == 3 ) {
            return;
        }

        // A reset respawns only an eaten sprite, and the flag is cleared either way.
        if( resetRequested ) {
            resetRequested = false;
            if( eaten ) {
                eaten = false;
                spawnOnEdge();
            }
        }

        if( !eaten ) {
            // The right limit is the view width minus the sprite width, and the left limit here is
            // one tile width.
            if (hitsHorizontalEdge()) {
                if (x + maxSpeed > view.getWidth() - getWidth()){
                    xSpeed = -maxSpeed;
                }
                else if (x - maxSpeed < GameView.getWidthTiles()) {
                    xSpeed = maxSpeed;
                }
            } else if (hitsVerticalEdge()) {
                // Only a speed heading into that border is flipped; a sprite already moving away
                // keeps its ySpeed.
                if( ySpeed > 0 && y + maxSpeed > view.getHeight() - getHeight()){
                    ySpeed = -maxSpeed;
                }
                else if( ySpeed < 0 && y - maxSpeed < GameView.gethMin()) {
                    ySpeed = maxSpeed;
                }
            } else {
                // Each frame spent over a tile raises stuckCount, and the sixth consecutive one
                // sets stuck. The first frame with no tile under the sprite resets both.
                TileSprite tile = view.findTileUnderEnemy(this);
                if (tile != null) {
                    if (++stuckCount > 5) {
                        stuck = true;
                    }
                } else {
                    stuckCount = 0;
                    stuck = false;
                }
                handleTileCollision(tile);
                view.findExtraHit(this);
                distanceMoved += Math.round(Math.abs(xSpeed) + Math.abs(ySpeed));
                // Runs after the collision, so any speed reversal from an idle tile is what a turn
                // here then rotates.
                reverseDirection();
            }

            Log.d("BorderBadSprite", "update::xSpeed=" + xSpeed + "::xSpeed=" + xSpeed + "::outActives=" + outActives + "::currentFrame=" + frame);
            if (!outActives) {
                // Puts the sprite's centre, x + getWidth() / 2, on targetRect's top-left point
                // before this frame's step. That is the grid point the four corner tiles share, so
                // getCornerTiles samples one tile per corner. updateTiles clears targetRect on
                // every call, so the snap only follows an accepted change.
                if( targetRect != null ) {
                    int xCal = targetRect.left - (getWidth() / 2);
                    int yCal = targetRect.top - (getHeight() / 2);
                    Log.d("BorderBadSprite", "update::HAY CAMBIO::x=" + x + "::y=" + y + "::xSpeed=" + xSpeed + "::ySpeed=" + ySpeed + "::xCal=" + xCal + "::yCal=" + yCal);
                    x = xCal;
                    y = yCal;
                }
                // Math.round keeps the position integral after adding the speeds.
                x = Math.round(x + xSpeed);
                y = Math.round(y + ySpeed);
            }
            else {
                // Set by reverseDirection earlier in this same call when all corners were
                // walkable, so the sprite is re-placed on an edge instead of stepping.
                spawnOnEdge();
            }

            // Cycles through frames 0, 1 and 2.
            frame = ++frame % 3;
        }
    }

    /**
     * A frozen tile eats the sprite. An idle tile is updated unless the good extra of type 4 is
     * present and there is no player. It then reverses both speeds and swaps LEFT and RIGHT, so
     * the walkable side stays on the same hand after turning back. With NO_DIRECTION the method
     * returns true without reversing.
     */
    @Override
    protected boolean handleTileCollision( TileSprite tile ) {
        if( tile != null && !eaten ) {
            if( tile.isFrozen() ) {
                eat();
                return true;
            }
            else if( tile.isIdle() ) {
                Sprite goodExtra = view.getGoodExtraSprite();
                if( goodExtra == null || goodExtra.getType() != 4 || view.hasPlayer() )
                    tile.updateIdleState();
                if( direction == LEFT ) {
                    direction = RIGHT;
                }
                else if( direction == RIGHT ) {
                    direction = LEFT;
                }
                else
                    return true;
                xSpeed = -xSpeed;
                ySpeed = -ySpeed;
                return true;
            }
        }
        return false;
    }

    /**
     * Computed lazily as a sixth of the tile width by integer division, e.g. 48 gives 8. A tile
     * width below 6 gives 0, so the value is recomputed on each call.
     */
    @Override
    public float getMaxSpeed() {
        if( maxSpeed == 0 ) {
            maxSpeed = ( GameView.getWidthTiles() / 6);
        }
        return maxSpeed;
    }

    // Pattern T: all four corners are empty.
    public boolean hasPatternT() {
        return (
                (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].isEmpty())
                        && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].isEmpty())
                        && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].isEmpty())
                        && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].isEmpty())
        );
    }

    // Pattern U: all four corners are walkable.
    public boolean hasPatternU() {
        return (
                (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].checkWalkable())
                        && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].checkWalkable())
                        && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].checkWalkable())
                        && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].checkWalkable())
        );
    }

    // Pattern V: bottom left and top right corners are walkable, the others empty.
    public boolean hasPatternV(){
        return (
                (
                        (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].isEmpty())
                                && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].checkWalkable())
                                && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].checkWalkable())
                                && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].isEmpty())
                ));
    }

    /**
     * Places the sprite at a random spot on the edge of the walkable area and sets its speed to
     * follow that edge in the current direction sense. Tiles matching pattern D, B, A or C around
     * them are counted, and the sprite is placed at spot number targetSpot. Returns that tile.
     */
    public TileSprite chooseNextTile() {
        TileSprite tile = null;
        Random random = new Random();
        int numRows = GameView.getNumRowsTiles();
        int targetSpot = random.nextInt( 31 ) + 1;	// number of candidate spots to count before placing
        // below 50 the rows are scanned from the bottom up, otherwise from the top down
        int scanOrder = random.nextInt( 100 );
        int found = 0;
        // found is kept across passes, so when fewer than targetSpot spots exist the scan restarts from
        // the same end and counts them again. At least one spot must exist for the loop to end.
        while( found <= targetSpot ) {
            // Each pass restarts at the last row or at row 0, depending on scanOrder.
            int startRow = numRows - 1;
            if( scanOrder >= 50 ) {
                startRow = 0;
            }
            while( scanOrder < 50 && startRow >= 0 || scanOrder >= 50 && startRow < numRows ) {
                for( int tileCol = 31; tileCol >= 0; --tileCol ) {
                    // Every row in range must yield a tile for columns 0 to 31, since checkWalkable()
                    // is called without a null check. The neighbours below and to the right are
                    // checked for null.
                    tile = view.getTileAt( startRow, tileCol );
                    if( tile.checkWalkable() ) {
                        // D and B are tested around the tile's bottom-right point, which is on an
                        // edge when the tile below or to the right is empty.
                        TileSprite[] flagsCal = getCornerTiles( tile.getX() + tile.getWidth(), tile.getY() + tile.getHeight() );
                        TileSprite tileBelow = view.getTileAt( startRow + 1, tileCol );
                        int centerXEntityBottom;
                        int centerYEntity;
                        // ++found runs only when the tests before it hold, so each match adds one.
                        // D (walkable above, empty below) is a bottom edge: LEFT moves right and
                        // RIGHT moves left, keeping the walkable side on that hand.
                        if( tileBelow != null && tileBelow.isEmpty() && hasPatternD( flagsCal ) && ++found >= targetSpot ) {
                            if( direction == LEFT )
                                xSpeed = maxSpeed;
                            else {
                                // Any direction other than LEFT, NO_DIRECTION included, becomes
                                // RIGHT here, as in the other three placements.
                                direction = RIGHT;
                                xSpeed = -maxSpeed;
                            }
                            ySpeed = 0;
                            centerXEntityBottom = tile.getX() + tile.getWidth();
                            centerYEntity = tile.getY() + tile.getHeight();
                        }
                        else {
                            TileSprite tileRight = view.getTileAt( startRow, tileCol + 1 );
                            if( tileRight == null || !tileRight.isEmpty() || !hasPatternB( flagsCal ) || ++found < targetSpot ) {
                                // A and C are tested around the tile's getX(), getY() point, and D
                                // and B around the point offset by getWidth() and getHeight().
                                // The sprite is placed on the point that matched.
                                flagsCal = getCornerTiles( tile.getX(), tile.getY() );
                                // A (empty above, walkable below) is a top edge: LEFT moves left
                                // and RIGHT moves right.
                                if( hasPatternA( flagsCal ) ) {
                                    if( ++found < targetSpot )
                                        continue;
                                    if( direction == LEFT ) {
                                        xSpeed = -maxSpeed;
                                    }
                                    else {
                                        direction = RIGHT;
                                        xSpeed = maxSpeed;
                                    }
                                    ySpeed = 0;
                                }
                                else {
                                    // C (empty left, walkable right) is a left edge: LEFT moves
                                    // down and RIGHT moves up. A walkable tile that matches
                                    // neither A nor C moves the scan on to the next column.
                                    if( !hasPatternC( flagsCal ) || ++found < targetSpot )
                                        continue;
                                    if( direction == LEFT ) {
                                        xSpeed = 0;
                                        ySpeed = maxSpeed;
                                    }
                                    else {
                                        direction = RIGHT;
                                        xSpeed = 0;
                                        ySpeed = -maxSpeed;
                                    }
                                }
                                centerXEntityBottom = tile.getX();
                                centerYEntity = tile.getY();
                            }
                            else {
                                // B (walkable left, empty right) is a right edge: LEFT moves up
                                // and RIGHT moves down.
                                if( direction == LEFT ) {
                                    xSpeed = 0;
                                    ySpeed = -maxSpeed;
                                }
                                else {
                                    direction = RIGHT;
                                    xSpeed = 0;
                                    ySpeed = maxSpeed;
                                }
                                centerXEntityBottom = tile.getX() + tile.getWidth();
                                centerYEntity = tile.getY() + tile.getHeight();
                            }
                        }
                        // Returns on the first spot that brings found to targetSpot, so the outer
                        // loop repeats only while found is still below it.
                        centerAt( centerXEntityBottom, centerYEntity );
                        return tile;
                    }
                }
                if( scanOrder < 50 ) {
                    startRow--;
                    continue;
                }
                startRow++;
            }
        }
        return tile;
    }

    // snaps an x position to the start of its tile column
    @Override
    protected int snapToColumn( int x ) {
        // Takes the sprite centre for a left edge x and floors it to a column boundary measured
        // from the getOffsetCols offset. With tile width 40, offset 20 and sprite width 40, x = 70
        // gives centre 90 and (90 - 20) / 40 * 40 + 20 = 60.
        int xCenter = x + getWidth() / 2;
        int left = TileSprite.getOffsetCols( GameView.getWidthGame() );
        return ((xCenter - left) / GameView.getWidthTiles())
                * GameView.getWidthTiles() + left;
    }

    /**
     * Samples one tile per slot, half a tile left or right and half a tile above or below the
     * given point. A point on a grid corner is half a tile inside each of the four tiles meeting
     * there.
     */
    protected TileSprite[] getCornerTiles( int centerX, int centerY ) {
        TileSprite[] tilesFlags = {
                null,	// TOP_LEFT_INDEX
                null,	// BOTTOM_LEFT_INDEX
                null,	// TOP_RIGHT_INDEX
                null	// BOTTOM_RIGHT_INDEX
        };

        // centerYTile serves both top samples.
        int centerYTile = centerY - GameView.getHeightTiles() / 2;
        int row = TileSprite.toTileRow( centerYTile );
        int col = TileSprite.toTileCol( centerX - GameView.getWidthTiles() / 2 );
        tilesFlags[ TOP_LEFT_INDEX ] = view.getTileAt( row, col );

        Log.d( "getTilesMove", "ARRIBA_IZQUIERDA row=" + row + " col=" + col + " tile=" + tilesFlags[ TOP_LEFT_INDEX ] );
        row = TileSprite.toTileRow( centerY + GameView.getHeightTiles() / 2 );
        col = TileSprite.toTileCol( centerX - GameView.getWidthTiles() / 2 );
        tilesFlags[ BOTTOM_LEFT_INDEX ] = view.getTileAt( row, col );

        Log.d( "getTilesMove", "ABAJO_IZQUIERDA row=" + row + " col=" + col + " tile=" + tilesFlags[ BOTTOM_LEFT_INDEX ] );
        row = TileSprite.toTileRow( centerYTile );
        col = TileSprite.toTileCol( centerX + GameView.getWidthTiles() / 2 );
        tilesFlags[ TOP_RIGHT_INDEX ] = view.getTileAt( row, col );

        Log.d( "getTilesMove", "ARRIBA_DERECHA row=" + row + " col=" + col + " tile=" + tilesFlags[ TOP_RIGHT_INDEX ] );
        row = TileSprite.toTileRow( centerY + GameView.getHeightTiles() / 2 );
        col = TileSprite.toTileCol( centerX + GameView.getWidthTiles() / 2 );
        tilesFlags[ BOTTOM_RIGHT_INDEX ] = view.getTileAt( row, col );

        Log.d( "getTilesMove", "ABAJO_DERECHA row=" + row + " col=" + col + " tile=" + tilesFlags[ BOTTOM_RIGHT_INDEX ] );
        return tilesFlags;
    }

    // snaps a y position to the start of its tile row
    @Override
    protected int snapToRow( int y ) {
        // Same flooring as snapToColumn, measured from gethMin(); placeY then subtracts half the
        // sprite height so the centre sits on the row boundary.
        int yCenter = y + (getHeight() / 2);
        int top = GameView.gethMin();
        return ((yCenter - top) / GameView.getHeightTiles())
                * GameView.getHeightTiles() + top;
    }

    /**
     * Rotates the velocity 90 degrees clockwise on screen, where y grows downward: right becomes
     * down, down becomes left, left becomes up and up becomes right. Horizontal speed is tested
     * first, and with both speeds zero only distanceMoved changes.
     */
    public void turnRight() {
        distanceMoved = 0;
        if( xSpeed > 0 ) { // moving right
            ySpeed = maxSpeed;
            xSpeed = 0;
        }
        else if( xSpeed < 0 ) { // moving left
            ySpeed = -maxSpeed;
            xSpeed = 0;
        }
        else if( ySpeed > 0 ) { // moving down
            xSpeed = -maxSpeed;
            ySpeed = 0;
        }
        else if( ySpeed < 0 ) { // moving up
            xSpeed = maxSpeed;
            ySpeed = 0;
        }
    }

    /**
     * Anticlockwise counterpart of turnRight, with the same test order and reset of distanceMoved.
     */
    public void turnLeft(){
        distanceMoved = 0;
        if( xSpeed > 0 ) { // moving right
            ySpeed = -maxSpeed; // move up
            xSpeed = 0;
        }
        else if( xSpeed < 0 ) { // moving left
            ySpeed = maxSpeed; // move down
            xSpeed = 0;
        }
        else if( ySpeed > 0 ) { // moving down
            xSpeed = maxSpeed; // move right
            ySpeed = 0;
        }
        else if( ySpeed < 0 ) { // moving up
            xSpeed = -maxSpeed; // move left
            ySpeed = 0;
        }
    }

    /**
     * Top two empty, bottom two walkable: a top edge of the walkable area. A to D test the array
     * passed in, unlike the other patterns, so chooseNextTile can probe points without touching
     * cornerTiles.
     */
    public boolean hasPatternA(TileSprite[] tilesFlags ) {
        return (
                (
                        (tilesFlags[TOP_LEFT_INDEX] != null && tilesFlags[TOP_LEFT_INDEX].isEmpty())
                                && (tilesFlags[BOTTOM_LEFT_INDEX] != null && tilesFlags[BOTTOM_LEFT_INDEX].checkWalkable())
                                && (tilesFlags[TOP_RIGHT_INDEX] != null && tilesFlags[TOP_RIGHT_INDEX].isEmpty())
                                && (tilesFlags[BOTTOM_RIGHT_INDEX] != null && tilesFlags[BOTTOM_RIGHT_INDEX].checkWalkable())
                )
        );
    }

    /**
     * Left two walkable, right two empty: a right edge.
     */
    public boolean hasPatternB(TileSprite[] tilesFlags ) {
        return (
                (
                        (tilesFlags[TOP_LEFT_INDEX] != null && tilesFlags[TOP_LEFT_INDEX].checkWalkable())
                                && (tilesFlags[BOTTOM_LEFT_INDEX] != null && tilesFlags[BOTTOM_LEFT_INDEX].checkWalkable())
                                && (tilesFlags[TOP_RIGHT_INDEX] != null && tilesFlags[TOP_RIGHT_INDEX].isEmpty())
                                && (tilesFlags[BOTTOM_RIGHT_INDEX] != null && tilesFlags[BOTTOM_RIGHT_INDEX].isEmpty())
                )
        );
    }

    /**
     * Left two empty, right two walkable: a left edge.
     */
    public boolean hasPatternC(TileSprite[] tilesFlags ) {
        return (
                (
                        (tilesFlags[TOP_LEFT_INDEX] != null && tilesFlags[TOP_LEFT_INDEX].isEmpty())
                                && (tilesFlags[BOTTOM_LEFT_INDEX] != null && tilesFlags[BOTTOM_LEFT_INDEX].isEmpty())
                                && (tilesFlags[TOP_RIGHT_INDEX] != null && tilesFlags[TOP_RIGHT_INDEX].checkWalkable())
                                && (tilesFlags[BOTTOM_RIGHT_INDEX] != null && tilesFlags[BOTTOM_RIGHT_INDEX].checkWalkable())
                )
        );
    }

    /**
     * Top two walkable, bottom two empty: a bottom edge.
     */
    public boolean hasPatternD(TileSprite[] tilesFlags ){
        return (
                (
                        (tilesFlags[TOP_LEFT_INDEX] != null && tilesFlags[TOP_LEFT_INDEX].checkWalkable())
                                && (tilesFlags[BOTTOM_LEFT_INDEX] != null && tilesFlags[BOTTOM_LEFT_INDEX].isEmpty())
                                && (tilesFlags[TOP_RIGHT_INDEX] != null && tilesFlags[TOP_RIGHT_INDEX].checkWalkable())
                                && (tilesFlags[BOTTOM_RIGHT_INDEX] != null && tilesFlags[BOTTOM_RIGHT_INDEX].isEmpty())
                )
        );
    }

    // Pattern I: only the bottom left corner is empty.
    public boolean hasPatternI() {
        return (
                (
                        (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].checkWalkable())
                                && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].isEmpty())
                                && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].checkWalkable())
                                && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].checkWalkable())
                )
        );
    }

    // Pattern J: only the bottom right corner is empty.
    public boolean hasPatternJ(){
        return (
                (
                        (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].checkWalkable())
                                && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].checkWalkable())
                                && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].checkWalkable())
                                && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].isEmpty())
                )

        );
    }

    // Pattern K: only the top left corner is empty.
    public boolean hasPatternK(){
        return (
                (
                        (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].isEmpty())
                                && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].checkWalkable())
                                && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].checkWalkable())
                                && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].checkWalkable())
                )

        );
    }

    // Pattern L: only the top right corner is empty.
    public boolean hasPatternL(){
        return (
                (
                        (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].checkWalkable())
                                && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].checkWalkable())
                                && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].isEmpty())
                                && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].checkWalkable())
                )

        );
    }

    // Pattern M: top left and bottom right corners are walkable, the others empty.
    public boolean hasPatternM(){
        return (
                (
                        (cornerTiles[TOP_LEFT_INDEX] != null && cornerTiles[TOP_LEFT_INDEX].checkWalkable())
                                && (cornerTiles[BOTTOM_LEFT_INDEX] != null && cornerTiles[BOTTOM_LEFT_INDEX].isEmpty())
                                && (cornerTiles[TOP_RIGHT_INDEX] != null && cornerTiles[TOP_RIGHT_INDEX].isEmpty())
                                && (cornerTiles[BOTTOM_RIGHT_INDEX] != null && cornerTiles[BOTTOM_RIGHT_INDEX].checkWalkable())
                )
        );
    }

    @Override
    protected void placeX( int x ) {
        // Puts the sprite centre on the column boundary found by snapToColumn.
        this.x = snapToColumn( x ) - getWidth() / 2;
    }

    protected void spawnOnEdge() {
        // nextInt(100) > 50 holds for 51 to 99, so LEFT is chosen 49 times in 100 and RIGHT 51
        // times. outActives is cleared before placing, and cornerTiles is then sampled at x, y
        // after chooseNextTile has moved the sprite.
        direction = new Random().nextInt( 100 ) > 50 ? LEFT : RIGHT;
        outActives = false;
        chooseNextTile();
        cornerTiles = getCornerTiles( x, y );
    }

    @Override
    protected void placeY( int y ) {
        this.y = snapToRow( y ) - getHeight() / 2;
    }

    /**
     * Turns the sprite when it has moved onto new corner tiles.
     *
     * @return true if the sprite turned or is in out mode, false otherwise
     */
    @Override
    public boolean reverseDirection() {
        boolean tilesChanged = updateTiles( getCornerTiles( getCenterX(), getCenterY() ) );
        if( tilesChanged ) {
            // Turns are decided here when neither flag is set, or when the corners match none of A
            // to D and no inner or diagonal pattern. An inner corner turns away from the walkable
            // side (LEFT turns right), and an outer corner turns toward it (LEFT turns left). A
            // straight edge falls through without turning.
            if( !pendingTurn && !outActives
                    || !hasPatternA( cornerTiles ) && !hasPatternD( cornerTiles )
                    && !hasPatternB( cornerTiles ) && !hasPatternC( cornerTiles ) && !isDiagonalBlocked() ) {
                if( isDiagonalBlocked() ) {
                    if( direction == LEFT )
                        turnRight();
                    else
                        turnLeft();
                    return true;
                }
                if( direction == LEFT && isTrapped() ) {
                    turnLeft();
                    return true;
                }
                if( direction == RIGHT && isTrapped() ) {
                    turnRight();
                    return true;
                }
            }
            else {
                // With a flag set and a recognised pattern, a pending turn is taken opposite to
                // the outer-corner turn and cleared. A set outActives makes the call return true
                // and stay set.
                if( pendingTurn ) {
                    if( direction == LEFT )
                        turnRight();
                    else
                        turnLeft();
                    pendingTurn = false;
                    return true;
                }
                if( outActives )
                    return true;
                outActives = false;
                pendingTurn = false;
            }
            // Reached only on an accepted change that did not return earlier. All corners empty
            // arms pendingTurn, and all corners walkable sets outActives, so the calling move()
            // respawns at once.
            if( hasPatternT() )
                pendingTurn = true;
            else if( hasPatternU() )
                outActives = true;
        }
        return false;
    }

    @Override
    protected boolean isTileSolid( TileSprite tile ) {
        // Frozen and idle tiles count as solid; null does not.
        return tile != null && (tile.isFrozen() || tile.isIdle());
    }

    @Override
    protected boolean hitsHorizontalEdge() {
        // True within one step of x 0 or of the view width minus getWidth().
        return x + maxSpeed > view.getWidth() - getWidth()
                || x - maxSpeed < 0 ;
    }

    @Override
    protected boolean hitsVerticalEdge() {
        // Only the border the sprite is heading toward counts. Downward it looks 1.5 steps ahead,
        // e.g. 9 pixels with maxSpeed 6, and upward one step above gethMin().
        return (ySpeed > 0 && y + (maxSpeed * 3 / 2) > view.getHeight() - getHeight())
                || (ySpeed < 0 && y - maxSpeed < GameView.gethMin());
    }

    @Override
    public void setX(int x) {
        // While moving purely vertically, x is snapped so the centre stays on a column boundary;
        // otherwise it is stored as given.
        if( ySpeed != 0 && xSpeed == 0 ) {
            placeX( x );
        }
        else {
            this.x = x;
        }
    }

    @Override
    public void setY(int y) {
        // While moving purely horizontally, y is snapped so the centre stays on a row boundary;
        // otherwise it is stored as given.
        if( xSpeed != 0 && ySpeed == 0 ) {
            placeY( y );
        }
        else {
            this.y = y;
        }
    }

    @Override
    protected void drawSprite(Canvas canvas, Rect rect) {

        // Draws exactly as the parent class does.
        super.drawSprite(canvas, rect);
    }
}

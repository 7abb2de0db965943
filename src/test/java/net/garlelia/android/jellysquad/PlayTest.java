/*
 * Tests play on levels 1 and 4 in a real GameView under Robolectric: trails cut across the board
 * and closed, capture by flood fill, lost lives, ending and saving a level, the arcade run, and
 * how enemies move on the board. Helpers hold an enemy still on a tile, read the player's tile
 * from its centre, and steer the player with swipes that start at its centre. Others capture
 * ground directly through refreshState and an empty startFloodFill. The board is 32 columns wide,
 * and its row count comes from GameView.getNumRowsTiles.
 */
package net.garlelia.android.jellysquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTest {

    // the level's zombie stands still on the given tile
    static ZombieSprite holdEnemyOn(GameView view, int row, int col) {
        // Only the first enemy is held; on levels with more, the others keep moving.
        return hold(view.enemies.get(0), view.getTileAt(row, col));
    }

    static ZombieSprite hold(ZombieSprite z, TileSprite t) {
        // Both speeds are zeroed, so on later frames the enemy stays on the tile's centre.
        z.xSpeed = 0;
        z.ySpeed = 0;
        z.centerAt(t.getCenterX(), t.getCenterY());
        return z;
    }

    static int col(GameView view) {
        // The tile under the player's centre, not under its top-left corner.
        return TileSprite.toTileCol(view.good.getCenterX());
    }

    static int row(GameView view) {
        return TileSprite.toTileRow(view.good.getCenterY());
    }

    static void swipe(GameView view, float dx, float dy) {
        // The tests pass 100 or -100 on one axis and 0 on the other, a swipe straight along a row
        // or a column.
        Game.swipe(view, view.good.getCenterX(), view.good.getCenterY(), dx, dy);
    }

    // the player's trail from the top border down to the bottom one, at the given column
    static void cutDown(GameView view, int column) {
        Game.frames(view, 4);  // a fresh player takes no input for three frames
        // The player swipes sideways only when it is not already in the column, then runs for at
        // most 200 frames until it reaches it.
        if (column != col(view)) {
            swipe(view, column < col(view) ? -100 : 100, 0);
            for (int i = 0; i < 200 && col(view) != column; i++) {
                Game.frame(view);
            }
        }
        swipe(view, 0, 100);
        // The run down stops at the last row, when the state leaves 1, the state during play, or
        // after 300 frames.
        for (int i = 0; i < 300 && view.getState() == 1 && row(view) < GameView.getNumRowsTiles() - 1; i++) {
            Game.frame(view);
        }
        // One more frame after the bottom row is reached; the tests read the captured tiles right
        // after it.
        Game.frame(view);
    }

    // captures all inner tiles but those of the first columns, as closing trails would
    static void captureAllBut(GameView view, int columns) {
        // Refreshes each tile of rows 1 to numRows - 2 and columns columns + 1 to 30, so
        // captureAllBut(view, 4) leaves columns 1 to 4 empty.
        for (int r = 1; r < GameView.getNumRowsTiles() - 1; r++) {
            for (int c = 1 + columns; c < 31; c++) {
                view.getTileAt(r, c).refreshState();
            }
        }
        // The flood fill starts with an empty trail; the tests find the level ended right after
        // this call.
        view.startFloodFill(new ArrayList<TileSprite>());
    }

    @Test
    public void closingATrailCapturesTheSideWithoutEnemy() throws Exception {
        GameView view = Game.playLevel1();
        Game.holdItems(view);
        // The enemy at column 5 is left of the cut at column 16, so the right side is captured and
        // the left one stays empty.
        holdEnemyOn(view, 20, 5);
        cutDown(view, 16);
        assertEquals(1, view.good.getMode());
        assertTrue(view.getTileAt(20, 16).isOccupied());
        assertTrue(view.getTileAt(20, 25).isOccupied());
        assertTrue(view.getTileAt(30, 28).isOccupied());
        // the enemy's region stays empty
        assertTrue(view.getTileAt(20, 5).isEmpty());
        assertTrue(view.getTileAt(35, 10).isEmpty());
        assertEquals(1, view.getState());
        int rows = GameView.getNumRowsTiles();
        // The bound counts 5 points for each of 15 columns over rows - 2 inner rows; with 40 rows,
        // for example, that gives 5 × 15 × 38 = 2850, less 20 points of slack.
        assertTrue("score " + view.score, view.score >= 5 * 15 * (rows - 2) - 20);
    }

    @Test
    public void spriteSheetsAreScaledToWholeFramesOfAboutATile() throws Exception {
        GameView view = Game.playLevel1();
        Bitmap sheet = view.loadAnimatedBitmap(R.drawable.enemy_chaser, 4, 3);
        // The sheet has 3 columns and 4 rows of frames, so its width must divide by 3 and its
        // height by 4.
        assertEquals(0, sheet.getWidth() % 3);
        assertEquals(0, sheet.getHeight() % 4);
        int frame = view.enemies.get(0).getWidth();
        // An enemy frame is between one and one and a half tile widths: for a tile of 20, between
        // 20 and 20 * 3 / 2 = 30.
        assertTrue(frame >= GameView.getWidthTiles() && frame <= GameView.getWidthTiles() * 3 / 2);
    }

    @Test
    public void withThePadOnATouchOnItTurnsThePlayer() throws Exception {
        GameView view = Game.main();
        Game.tap(view, 2);
        Game.tap(view, 8);  // the pad, bottom left
        Game.tap(view, 4);
        Game.tap(view, 11);
        Game.tap(view, 23);
        Game.tap(view, 15);
        holdEnemyOn(view, 30, 20);
        Game.frames(view, 4);
        Rect pad = view.gamePad.getTouchRect();
        // pad.left at 0 shows the pad reaches the screen's left edge.
        assertEquals(0, pad.left);
        int x = view.good.getX();
        // The touch lands a third of the pad's width left of its centre, on the pad's left side;
        // three frames later the player has moved left and is still on the top row.
        Game.touch(view, MotionEvent.ACTION_DOWN, pad.centerX() - pad.width() / 3, pad.centerY());
        Game.touch(view, MotionEvent.ACTION_UP, pad.centerX() - pad.width() / 3, pad.centerY());
        Game.frames(view, 3);
        assertTrue(view.good.getX() < x);
        assertEquals(0, row(view));
    }

    @Test
    public void anEnemyBurningTheTrailCostsALife() throws Exception {
        GameView view = Game.playLevel1();
        Game.holdItems(view);
        // The enemy waits at row 35, far from the trail, and is put onto the trail at row 2,
        // column 16, only once the player has passed row 12.
        ZombieSprite z = holdEnemyOn(view, 35, 5);
        Game.frames(view, 4);
        swipe(view, 0, 100);
        for (int i = 0; i < 60 && row(view) < 12; i++) {
            Game.frame(view);
        }
        TileSprite start = view.getTileAt(2, 16);
        assertTrue(start.isIdle());
        z.centerAt(start.getCenterX(), start.getCenterY());
        // Up to 60 frames for the burn to reach the player; the loop stops as soon as a life is
        // lost.
        for (int i = 0; i < 60 && view.good.getLives() == 4; i++) {
            Game.frame(view);
        }
        assertEquals(3, view.good.getLives());
        // back where the trail began, the trail gone
        assertEquals(0, row(view));
        assertEquals(16, col(view));
        // Row 8 was on the trail and is empty again.
        assertTrue(view.getTileAt(8, 16).isEmpty());
        assertTrue(view.good.isBlinking());
    }

    @Test
    public void threeQuartersCapturedCompletesTheLevelAndSavesIt() throws Exception {
        GameView view = Game.playLevel1();
        Game.holdItems(view);
        holdEnemyOn(view, 20, 2);
        // With the enemy at column 2, the cut at column 7 captures columns 8 to 30: 23 of 30 inner
        // columns, about 77 percent, above three quarters.
        cutDown(view, 7);
        assertEquals(16, view.getState());
        assertTrue(view.isEndState());
        assertEquals(view.score, ScoreDatabaseHelper.getScore(1, 0, 0));
        assertEquals(1, view.stars);
        // levels mode: the next level starts from 0
        Game.tap(view, 1);
        assertEquals(1, view.getState());
        assertEquals(0, view.score);
    }

    @Test
    public void aResultIsSavedOnlyWhenItBeatsTheStoredOne() throws Exception {
        GameView view = Game.playLevel1();
        // The stored score of 100000 is far above what level 1 can earn, so the new, lower result
        // must leave it in place.
        ScoreDatabaseHelper.saveScore(1, 0, 0, 100000, 3, 3, 3, true);
        holdEnemyOn(view, 20, 2);
        captureAllBut(view, 3);
        assertEquals(16, view.getState());
        assertEquals(100000, ScoreDatabaseHelper.getScore(1, 0, 0));
    }

    @Test
    public void arcadeRunsTheScoreAndLivesOnFromLevelToLevel() throws Exception {
        GameView view = Game.main();
        Game.tap(view, 12);
        // Action 12, then action 1, start the arcade run on its first level.
        Game.tap(view, 1);
        holdEnemyOn(view, 20, 1);
        // Lives set to 2 must carry over unchanged into level 2.
        view.good.setLives(2);
        captureAllBut(view, 2);
        assertEquals(16, view.getState());
        int score = view.score;
        assertTrue(score > 0);
        Game.tap(view, 1);
        assertEquals(score, view.score);
        assertEquals(2, view.good.getLives());
        // level 2 brings the bat
        assertTrue(view.enemies.get(view.enemies.size() - 1) instanceof EnemySprite);
        // the arcade start shows the best arcade result
        Game.tap(view, 7);
        Game.tap(view, 9);
        Game.tap(view, 12);
        // bestArcade must begin with "1_", the score and an underscore; if the check fails, the
        // message shows the whole string.
        assertTrue(view.bestArcade, view.bestArcade.startsWith("1_" + score + "_"));
    }

    @Test
    public void touchingAnEnemyKillsOnlyOnceTheBlinkingEndsAndTheLastLifeEndsTheGame() throws Exception {
        GameView view = Game.playLevel1();
        view.good.setLives(1);
        ZombieSprite z = holdEnemyOn(view, 20, 5);
        z.centerAt(view.good.getCenterX(), view.good.getCenterY());
        // With one life and the enemy on the player, three frames later the start blinking still
        // protects it; within 30 more frames the blinking ends, the last life is lost and the
        // state turns to 18.
        Game.frames(view, 3);
        assertEquals(1, view.good.getLives());
        Game.frames(view, 30);
        assertEquals(0, view.good.getLives());
        assertEquals(18, view.getState());
    }

    @Test
    public void runningIntoTheOwnTrailKills() throws Exception {
        GameView view = Game.playLevel1();
        holdEnemyOn(view, 35, 3);
        Game.frames(view, 4);
        int[][] turns = { { 0, 100 }, { 100, 0 }, { 0, -100 }, { -100, 0 } };
        // Down 10 frames, right 4, up 4, left 10 brings the player back across its own trail; each
        // leg stops early once a life is lost.
        int[] steps = { 10, 4, 4, 10 };
        for (int t = 0; t < turns.length && view.good.getLives() == 4; t++) {
            swipe(view, turns[t][0], turns[t][1]);
            for (int i = 0; i < steps[t] && view.good.getLives() == 4; i++) {
                Game.frame(view);
            }
        }
        assertEquals(3, view.good.getLives());
        assertFalse(view.getTileAt(5, 16).isIdle());
    }

    // level 4, opened by the three before it: zombie, chaser, bat and, last, the border runner
    static GameView playLevel4() throws Exception {
        GameView view = Game.main();
        for (int level = 1; level <= 3; level++) {
            // Levels 1 to 3 are saved as finished, which opens level 4; it is then tapped as the
            // fourth entry of view.buttons.
            ScoreDatabaseHelper.saveScore(level, 0, 0, 100, 1, 1, 3, true);
        }
        Game.tap(view, 11);
        Game.tap(view, 23);
        Game.tap(view, view.buttons.get(3));
        assertEquals(1, view.getState());
        return view;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")  // a board with a left border
    public void withAChaserOnTheBoardTheOuterRingStaysWholeForTheBorderRunner() throws Exception {
        GameView view = playLevel4();
        for (int i = 0; i < 400; i++) {
            // Lives are reset to 4 before each of the 400 frames so the game cannot end while the
            // enemies run. After that, every tile of row 0, the last row, column 0 and column 31
            // must still be captured.
            view.good.setLives(4);
            Game.frame(view);
        }
        int rows = GameView.getNumRowsTiles();
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < 32; c++) {
                if (r == 0 || c == 0 || r == rows - 1 || c == 31) {
                    assertTrue(r + "," + c, view.getTileAt(r, c).isOccupied());
                }
            }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void theBorderRunnerWhoseEdgeIsCapturedGoesOnFromAnotherEdge() throws Exception {
        GameView view = playLevel4();
        BorderBadSprite runner = (BorderBadSprite) view.enemies.get(view.enemies.size() - 1);
        Game.frames(view, 5);
        // the ground all around it captured: no edge left under its corners
        int row = TileSprite.toTileRow(runner.getCenterY()), col = TileSprite.toTileCol(runner.getCenterX());
        // Captures every empty tile in the 7 by 7 square around the runner's tile; null tiles are
        // skipped.
        for (int r = row - 3; r <= row + 3; r++) {
            for (int c = col - 3; c <= col + 3; c++) {
                TileSprite t = view.getTileAt(r, c);
                if (t != null && t.isEmpty()) {
                    t.refreshState();
                }
            }
        }
        int moves = 0;
        for (int i = 0; i < 40; i++) {
            int x = runner.getX(), y = runner.getY();
            view.good.setLives(4);
            Game.frame(view);
            if (x != runner.getX() || y != runner.getY()) {
                moves++;
            }
        }
        // moves counts the frames in which the runner's position changed; more than 30 of 40 shows
        // it went on running instead of sticking.
        assertTrue("moves " + moves, moves > 30);
    }

    @Test
    public void aZombieBetweenWallsWestAndEastTurnsBackSideways() throws Exception {
        GameView view = Game.playLevel1();
        ZombieSprite z = holdEnemyOn(view, 10, 5);
        z.reverseDirection();  // its neighbours are now those of open ground
        // Refreshing columns 15 and 17 of row 20 puts captured ground on both sides of column 16.
        // The zombie is placed there moving right and down at 2 each; after one frame only its
        // horizontal speed has turned back.
        view.getTileAt(20, 15).refreshState();
        view.getTileAt(20, 17).refreshState();
        TileSprite between = view.getTileAt(20, 16);
        z.centerAt(between.getCenterX(), between.getCenterY());
        z.xSpeed = 2;
        z.ySpeed = 2;
        Game.frame(view);
        assertTrue(z.xSpeed < 0);
        assertTrue(z.ySpeed > 0);
    }

    @Test
    public void aBounceWithoutOverlapGoesByThisCollisionNotAnEarlierOne() throws Exception {
        GameView view = Game.playLevel1();
        ZombieSprite z = holdEnemyOn(view, 5, 10);
        // The first bounce is against the tile under the zombie, an overlapping collision. The
        // second, from row 30 against the tile two columns to the right, does not overlap yet.
        // Only x reverses, so the second bounce is judged on its own, not on what the first left
        // behind.
        z.bounceOff(view.getTileAt(5, 10));  // overlapping: the tile under it
        TileSprite t = view.getTileAt(30, 10);
        z.centerAt(t.getCenterX(), t.getCenterY());
        z.xSpeed = 2;
        z.ySpeed = 2;
        z.bounceOff(view.getTileAt(30, 12));  // straight ahead to the right, not yet touched
        assertTrue(z.xSpeed < 0);
        assertTrue(z.ySpeed > 0);
    }
}

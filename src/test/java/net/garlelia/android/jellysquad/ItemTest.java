/*
 * Tests the game's items in a real GameView under Robolectric. Each test reaches level 1 through
 * the menus, holds every enemy still on a tile of its own and lets the opening frames pass. It
 * then spawns an item by type, moves it onto an inner tile and puts the player on it, so the next
 * frame activates it. Timed effects are followed with frames 100 ms apart in wall time, so the
 * item's own clock can run out. Helpers read private fields of GameView and SoundManager by
 * reflection.
 */
package net.garlelia.android.jellysquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode lets Game.frame draw real pixels into the bitmaps it renders.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemTest {

    // level 1 with its enemy held away; the blinking of the start is over
    static GameView play() throws Exception {
        return play(Game.main());
    }

    // expert difficulty: an item lasts 6 s
    static GameView playAtExpert() throws Exception {
        GameView view = Game.main();
        // Taps action 2, action 3 three times, then action 4 before entering the level; with an
        // item lasting 6 s, it ends well within the roughly 12 s of waitUntilGone.
        Game.tap(view, 2);
        for (int i = 0; i < 3; i++) {
            Game.tap(view, 3);
        }
        Game.tap(view, 4);
        return play(view);
    }

    static GameView play(GameView view) throws Exception {
        // The same three taps as Game.playLevel1, done on a view whose settings may already have
        // been changed.
        Game.tap(view, 11);
        Game.tap(view, 23);
        Game.tap(view, 15);
        // every zombie of the level (two at expert) held, each on a tile of its own
        for (int i = 0; i < view.enemies.size(); i++) {
            // Enemy i goes to row 30, column 3 + 4i, so at expert the two sit at columns 3 and 7,
            // apart from each other and far from the item's tile at row 20.
            PlayTest.hold(view.enemies.get(i), view.getTileAt(30, 3 + 4 * i));
        }
        // Game.frames draws without any wall-time pause, so this wait covers only what the game
        // counts in frames.
        Game.frames(view, 26);
        return view;
    }

    // an item of the type waits on the board, away from the held enemies; the player moves onto it
    static GameItem take(GameView view, int type) {
        view.spawnExtra(type);
        GameItem item = view.extra;
        TileSprite middle = view.getTileAt(20, 16);
        // Row 20, column 16 is far from the held enemies on row 30, so no enemy takes the item
        // before the player reaches it.
        item.centerAt(middle.getCenterX(), middle.getCenterY());
        // The asserts around the single frame show that activation comes on the frame in which
        // player and item overlap, not on spawn.
        assertFalse(item.isActivated());
        view.good.centerAt(item.getCenterX(), item.getCenterY());
        Game.frame(view);
        assertTrue(item.isActivated());
        return item;
    }

    // frames 100 ms apart until the item is gone
    static void waitUntilGone(GameView view, GameItem item) throws InterruptedException {
        // At most 120 rounds, about 12 s plus drawing time; the loop stops as soon as view.extra
        // no longer holds this very item.
        for (int i = 0; i < 120 && view.extra == item; i++) {
            Game.frame(view);
            Thread.sleep(100);
        }
    }

    // a trail of one tile closed: captured with the look the item gives
    static TileSprite captureOneTile(GameView view) {
        TileSprite t = view.getTileAt(20, 20);
        // The tile is activated and handed to startFloodFill as the whole closed trail, one tile
        // long; callers then read the state it was given.
        t.activate("");
        view.startFloodFill(new ArrayList<TileSprite>(Arrays.asList(t)));
        return t;
    }

    @Test
    public void speedHatRunsFasterUntilItsTimeEnds() throws Exception {
        GameView view = playAtExpert();
        float speed = view.good.getMaxSpeed();
        GameItem item = take(view, 2);
        assertSame(item, view.getGoodExtraSprite());
        // The expected speed is slowFactor times the normal speed, rounded to a whole number; were
        // the factor 1.5 and the speed 5, 7.5 rounds to 8, and the tolerance of 0.01 requires that
        // exact value.
        assertEquals(Math.round(MoveSprite.slowFactor * speed), view.good.getMaxSpeed(), 0.01);
        waitUntilGone(view, item);
        assertNull(view.getGoodExtraSprite());
        // A tolerance of 1 lets the restored speed differ slightly from the one read before the
        // item.
        assertEquals(speed, view.good.getMaxSpeed(), 1);
        assertNull(view.good.getHatItem());
    }

    @Test
    public void snowFreezesTheEnemiesAndCapturesIce() throws Exception {
        GameView view = play();
        ZombieSprite z = view.enemies.get(0);
        // The held enemy is given a speed so that freezing can be seen: if the enemy were not
        // frozen, x would change over the next five frames.
        z.xSpeed = 3;
        take(view, 3);
        int x = z.getX();
        Game.frames(view, 5);
        assertEquals(x, z.getX());
        // A tile captured while the snow item is active gets state 3.
        assertEquals(3, captureOneTile(view).getState());
    }

    @Test
    public void knightHelmetEatsTheEnemyThatTouchesThePlayer() throws Exception {
        GameView view = play();
        take(view, 4);
        ZombieSprite z = view.enemies.get(0);
        // The enemy is put right on the player; one frame later it is eaten, and lives still at 4
        // show that the touch cost nothing.
        z.centerAt(view.good.getCenterX(), view.good.getCenterY());
        int score = view.score;
        Game.frame(view);
        assertTrue(z.isEaten());
        assertEquals(4, view.good.getLives());
        assertTrue(view.score >= score + 499);
        // A tile captured while the helmet is active gets state 11.
        assertEquals(11, captureOneTile(view).getState());
    }

    @Test
    public void ghostLetsTheEnemiesPassThrough() throws Exception {
        GameView view = play();
        take(view, 11);
        // back on captured ground, off the trail the enemy would burn
        view.good.centerAt(view.getTileAt(0, 16).getCenterX(), view.getTileAt(0, 16).getCenterY());
        // One frame so the move onto captured ground is taken in before the enemy is put on the
        // player.
        Game.frame(view);
        ZombieSprite z = view.enemies.get(0);
        z.centerAt(view.good.getCenterX(), view.good.getCenterY());
        Game.frames(view, 3);
        assertFalse(z.isEaten());
        assertEquals(4, view.good.getLives());
    }

    @Test
    public void theGhostsLookEndsWithItsTime() throws Exception {
        GameView view = playAtExpert();
        GameItem item = take(view, 11);
        // While the ghost lasts, the player's bitmap is a different object from its base bitmap;
        // the check compares references, not pixels.
        assertFalse(view.good.bitmap == view.good.baseBitmap);
        waitUntilGone(view, item);
        assertSame(view.good.baseBitmap, view.good.bitmap);
    }

    @Test
    public void zombieCapturesDeadGroundWhichEatsEnemiesUntilItsTimeEnds() throws Exception {
        GameView view = playAtExpert();
        GameItem item = take(view, 7);
        TileSprite dead = captureOneTile(view);
        assertEquals(2, dead.getState());
        assertTrue(dead.isFrozen());
        // an enemy running into it is eaten
        ZombieSprite z = view.enemies.get(0);
        // The enemy starts one tile width left of the dead tile on the same row, moving right at 3
        // per frame with no vertical speed, so it reaches the tile within the five frames allowed.
        z.centerAt(dead.getCenterX() - GameView.getWidthTiles(), dead.getCenterY());
        z.xSpeed = 3;
        z.ySpeed = 0;
        for (int i = 0; i < 5 && !z.isEaten(); i++) {
            Game.frame(view);
        }
        assertTrue(z.isEaten());
        // at its end the dead ground is plain captured ground and the eaten enemy comes back
        waitUntilGone(view, item);
        // Once the item ends, the dead tile falls back to state 1, plain captured ground.
        assertEquals(1, dead.getState());
        Game.frame(view);
        assertFalse(z.isEaten());
    }

    @Test
    public void candyFliesToTheBarForPointsAndExtraLifeAddsALife() throws Exception {
        GameView view = play();
        int score = view.score;
        GameItem candy = take(view, 6);
        waitUntilGone(view, candy);
        assertTrue(view.score >= score + 490);
        // its effect where it landed plays once, then is dropped
        assertEquals(1, view.effects.size());
        // Twelve frames are enough for the landing effect to play and be removed from
        // view.effects.
        Game.frames(view, 12);
        assertTrue(view.effects.isEmpty());
        GameItem life = take(view, 9);
        waitUntilGone(view, life);
        // From the 4 lives a level starts with, the extra life brings the count to 5.
        assertEquals(5, view.good.getLives());
    }

    @Test
    public void theKeyIsTheLevelsThirdStar() throws Exception {
        GameView view = play();
        take(view, 8);
        // captureAllBut leaves columns 1 to 4 of each inner row empty and captures the rest in one
        // flood fill.
        PlayTest.captureAllBut(view, 4);
        assertEquals(16, view.getState());
        assertEquals(2, view.stars);
    }

    @Test
    public void aBombBlowsUpUnlessItsTileIsCaptured() throws Exception {
        GameView view = play();
        GameItem bomb = take(view, 5);
        // Taking a bomb sets GameView's private openedTile to the bomb's opened icon and plays the
        // laugh sound on SoundManager's SoundPool.
        assertSame(bomb.openedIcon(), viewField(view, "openedTile"));
        assertTrue(shadowOf(soundPool()).wasResourcePlayed(R.raw.magmanaix_laugh));
        waitUntilGone(view, bomb);
        // Left to count down, the bomb costs one life: 4 become 3.
        assertEquals(3, view.good.getLives());
        // disarmed: its tile captured before the count ends
        Game.frames(view, 26);
        GameItem second = take(view, 5);
        // Moving the player back onto row 0 gets the bomb's tile captured within two frames; the
        // bomb is then gone and lives stay at 3.
        view.good.centerAt(view.getTileAt(0, 16).getCenterX(), view.getTileAt(0, 16).getCenterY());
        Game.frames(view, 2);
        assertNull(view.extra);
        assertTrue(view.getTileAt(TileSprite.toTileRow(second.getCenterY()), TileSprite.toTileCol(second.getCenterX())).isOccupied());
        assertEquals(3, view.good.getLives());
    }

    @Test
    public void anExtraEnemyJoinsWhenItsCountEnds() throws Exception {
        GameView view = play();
        int enemies = view.enemies.size();
        GameItem item = take(view, 10);
        waitUntilGone(view, item);
        // The enemy count is read before the item, so exactly one enemy is added when its time
        // runs out.
        assertEquals(enemies + 1, view.enemies.size());
    }

    @Test
    public void anItemWaitsOnAnEmptyInnerTileAWhileAfterTheLastIsGone() throws Exception {
        GameView view = Game.playLevel1();
        PlayTest.holdEnemyOn(view, 30, 3);
        // With items not held, none exists after 49 frames and one exists after 51, so the first
        // item arrives on frame 50 or 51 after entering the level.
        Game.frames(view, 49);
        assertNull(view.extra);
        Game.frames(view, 2);
        GameItem item = view.extra;
        assertNotNull(item);
        assertTrue(item.getType() >= 2 && item.getType() <= 11);
        int row = TileSprite.toTileRow(item.getCenterY()), col = TileSprite.toTileCol(item.getCenterX());
        // Rows 1 to numRows - 2 and columns 1 to 30: the item never lands on the outer ring of the
        // 32-column board.
        assertTrue(row > 0 && row < GameView.getNumRowsTiles() - 1 && col > 0 && col < 31);
        // Clearing the item starts the same wait again: none after 49 more frames, one after 51.
        view.clearExtraSprite();
        Game.frames(view, 49);
        assertNull(view.extra);
        Game.frames(view, 2);
        assertNotNull(view.extra);
    }

    @Test
    public void anEnemyTakesAWaitingItemAway() throws Exception {
        GameView view = play();
        // The item is spawned with no player move; the enemy placed on it removes it within one
        // frame.
        view.spawnExtra(6);
        TileSprite middle = view.getTileAt(20, 16);
        view.extra.centerAt(middle.getCenterX(), middle.getCenterY());
        ZombieSprite z = view.enemies.get(0);
        z.centerAt(view.extra.getCenterX(), view.extra.getCenterY());
        Game.frame(view);
        assertNull(view.extra);
    }

    /**
     * Reads a private field of GameView by name, such as openedTile.
     */
    static Object viewField(GameView view, String name) throws Exception {
        Field f = GameView.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(view);
    }

    static SoundPool soundPool() throws Exception {
        // soundPool is a static field of SoundManager, so it is read with a null target;
        // Robolectric's shadow of the pool then tells which sounds were played.
        Field f = SoundManager.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        return (SoundPool) f.get(null);
    }
}

/*
 * Robolectric tests of screen changes, driven by action numbers through Game.tap and checked
 * through GameView.getState: the menu map, the back key, the player choice, pausing, options that
 * persist, sound, help pages and the about link. tapTo taps, asserts and draws a frame;
 * buttonWithValue picks one button out of several with the same action. ShadowStreams replaces the
 * SoundPool shadow only in the test whose Config names it, so stopAll can be checked against
 * streams that stay open until they are stopped.
 */
package net.garlelia.android.jellysquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {

    /**
     * Drawing a frame after each check renders every screen reached at least once.
     */
    static void tapTo(GameView view, int action, int expectedState) {
        Game.tap(view, action);
        assertEquals(expectedState, view.getState());
        Game.frame(view);
    }

    /**
     * Returns the first button with both this action and value; throwing AssertionError makes a
     * missing button fail the test, with the pair in the message.
     */
    static MyButton buttonWithValue(GameView view, int action, int value) {
        for (MyButton b : view.buttons) {
            if (b.getAction() == action && b.value == value) {
                return b;
            }
        }
        throw new AssertionError("no button " + action + "/" + value);
    }

    @Test
    public void everyButtonLeadsWhereTheMapSays() throws Exception {
        GameView view = Game.main();
        // Each call is an action and the state it must reach; action 4 goes back one screen, so 6,
        // 16, 4, 4 goes 7, 14, 7, 0.
        tapTo(view, 6, 7);
        tapTo(view, 16, 14);
        tapTo(view, 4, 7);
        tapTo(view, 4, 0);
        tapTo(view, 8, 10);
        tapTo(view, 4, 0);
        tapTo(view, 3, 5);
        tapTo(view, 4, 0);
        tapTo(view, 2, 3);
        tapTo(view, 4, 0);
        tapTo(view, 12, 19);
        tapTo(view, 4, 0);
        tapTo(view, 11, 13);
        tapTo(view, 23, 12);
        tapTo(view, 4, 13);
        tapTo(view, 23, 12);
        tapTo(view, 15, 1);
        tapTo(view, 7, 4);
        tapTo(view, 1, 1);
        tapTo(view, 7, 4);
        tapTo(view, 9, 0);
        tapTo(view, 12, 19);
        tapTo(view, 1, 1);
        tapTo(view, 7, 4);
        tapTo(view, 22, 18);
        tapTo(view, 9, 0);
    }

    @Test
    public void backGoesOneScreenBackAndLeavesFromTheMainMenu() throws Exception {
        // The controller is needed because the back key is sent to the activity, not to the view.
        ActivityController<Main> controller = Game.launch();
        Main main = controller.get();
        GameView view = main.gameView;
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        Game.tap(view, 11);
        Game.tap(view, 23);
        // Back from state 12 returns to 13, the screen before it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(13, view.getState());
        Game.tap(view, 23);
        Game.tap(view, 15);
        // Back during play, state 1, gives state 4 and not the previous menu.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(4, view.getState());
        Game.tap(view, 9);
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Only from the main menu, state 0, does back finish the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void thePlayerChoiceDecidesTheSheetAndTheLifeIcon() throws Exception {
        GameView view = Game.main();
        Game.tap(view, 11);
        // Of the buttons with action 23, the one with value 1 is chosen.
        Game.tap(view, buttonWithValue(view, 23, 1));
        assertEquals(12, view.getState());
        Game.tap(view, 15);
        assertEquals(R.drawable.jelly_blue, view.getResGood());
        assertEquals(R.drawable.life_blue, GameView.getResNextLife());
        // assertSame requires the very Bitmap instance held by BitmapPool, not merely an equal
        // image.
        assertSame(BitmapPool.get(R.drawable.jelly_blue), view.good.baseBitmap);
    }

    @Test
    public void theGameStandsStillWhileMainIsPaused() throws Exception {
        GameView view = Game.main();
        Game.tap(view, 11);
        Game.tap(view, 23);
        Game.tap(view, 15);
        // Frames and a swipe set the player's sprite moving, so a stop can be seen.
        Game.frames(view, 4);
        PlayTest.swipe(view, 0, 100);
        Game.frames(view, 3);
        ((Main) view.getContext()).onPause();
        assertEquals(4, view.getState());
        int y = view.good.getY();
        Game.frames(view, 5);
        // Five frames while paused leave the y position unchanged.
        assertEquals(y, view.good.getY());
        TileSprite[][] board = view.tiles;
        Game.tap(view, 1);
        Game.frames(view, 2);
        // Resuming with action 1 keeps the same tiles array, so the level was not rebuilt, and the
        // sprite moves on.
        assertSame(board, view.tiles);
        assertTrue(view.good.getY() > y);
    }

    @Test
    public void optionsTakeEffectAtOnceAndAreKeptAcrossANewMain() throws Exception {
        GameView view = Game.main();
        Game.tap(view, 2);
        int[] taps = { 3, 3, 6, 2, 7, 8, 8 };  // expert 2 taps, background 2, Spanish, help at start, pad right
        for (int action : taps) {
            Game.tap(view, action);
        }
        // The language applies at once: the options title already reads in Spanish.
        assertEquals("Opciones", view.getResourceString(R.string.options));
        assertEquals(2, view.getDificultad());
        Game.tap(view, 4);
        Game.tap(view, 11);
        Game.tap(view, 23);
        Game.tap(view, 15);
        assertNotNull(view.gamePad);
        // The pad on the right means its touch area starts past half the view's width.
        assertTrue(view.gamePad.getTouchRect().left > view.getWidth() / 2);
        // a new Main reads them back: help first, Spanish, the settings' switches
        ((Main) view.getContext()).finish();
        // The new Main starts in state 5 and in Spanish because the settings were saved when they
        // changed.
        GameView again = Game.main();
        assertEquals(5, again.getState());
        assertEquals("Ayuda", again.getResourceString(R.string.help));
        Game.tap(again, 4);
        Game.tap(again, 2);
        // Each button's value is stored under its action, which is at most 8 here; on a duplicated
        // action the last button wins.
        int[] values = new int[9];
        for (MyButton b : again.buttons) {
            values[b.getAction()] = b.value;
        }
        assertEquals(2, values[3]);
        assertEquals(1, values[6]);
        assertEquals(1, values[2]);
        assertEquals(1, values[7]);
        assertEquals(2, values[8]);
    }

    @Test
    public void theSoundSettingSilencesOrPlaysTheMusicInTheMenus() throws Exception {
        // ShadowMediaPlayer needs media info for the music resource to play it: 1000 ms long with
        // no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                + RuntimeEnvironment.getApplication().getPackageName() + "/" + R.raw.phunkey),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        GameView view = Game.main();
        Game.tap(view, 2);
        Game.tap(view, 1);  // silent
        Game.tap(view, 4);
        // The static SoundPool is read by reflection and its played list cleared, so only the next
        // click is counted.
        Field pool = SoundManager.class.getDeclaredField("soundPool");
        pool.setAccessible(true);
        shadowOf((android.media.SoundPool) pool.get(null)).clearPlayed();
        Game.tap(view, 2);
        // With sound off, entering the options plays no click.
        assertFalse(shadowOf((android.media.SoundPool) pool.get(null)).wasResourcePlayed(R.raw.click));
        Game.tap(view, 1);  // effects and music
        Field music = SoundManager.class.getDeclaredField("mediaPlayer");
        music.setAccessible(true);
        // Switching sound back on starts the music at once.
        assertTrue(((MediaPlayer) music.get(null)).isPlaying());
        Game.tap(view, 4);
        Game.tap(view, 12);
        Game.tap(view, 1);
        assertFalse(((MediaPlayer) music.get(null)).isPlaying());
    }

    /** A SoundPool whose streams have their own ids, as a phone's have, and stay until stopped. */
    @Implements(android.media.SoundPool.class)
    public static class ShadowStreams extends ShadowSoundPool {
        /**
         * Static and shared across tests, so a test using it must clear it first.
         */
        static List<Integer> playing = new ArrayList<Integer>();

        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
            // The base shadow still records the play, so wasResourcePlayed keeps working.
            super._play(soundId, left, right, priority, loop, rate);
            // Stream ids are 1000 plus the sound id, so sound 3 gives stream 1003, distinct from
            // the sound id; a sound played twice is listed twice.
            playing.add(1000 + soundId);
            return 1000 + soundId;
        }

        @Implementation
        protected void stop(int streamId) {
            // The cast picks remove(Object), which drops one matching id, instead of remove(int),
            // which would remove by index.
            playing.remove((Integer) streamId);
        }
    }

    @Test
    @Config(shadows = ShadowStreams.class)
    public void stopAllStopsTheEffectsThatPlay() throws Exception {
        GameView view = Game.main();
        ShadowStreams.playing.clear();
        Game.tap(view, 2);
        assertFalse(ShadowStreams.playing.isEmpty());
        SoundManager.stopAll();
        assertTrue(ShadowStreams.playing.isEmpty());
    }

    @Test
    public void helpPagesTurnAndWrap() throws Exception {
        GameView view = Game.main();
        Game.tap(view, 3);
        // Three taps on action 14 give pages 1, 2 and then 0 again.
        for (int page : new int[] { 1, 2, 0 }) {
            Game.tap(view, 14);
            assertEquals(page, view.helpPage);
            Game.frame(view);
        }
    }

    @Test
    public void anAboutLinkStartsABrowserIntent() throws Exception {
        GameView view = Game.main();
        Game.tap(view, 8);
        Game.tap(view, 21);
        // The intent is taken from the application's record of started activities.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://studio.example/", intent.getDataString());
    }
}

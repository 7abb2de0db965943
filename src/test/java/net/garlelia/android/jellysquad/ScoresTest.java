/*
 * Robolectric tests of the game's scores: the level buttons after a win, the local list read back
 * from ScoreDatabaseHelper, and the online list served over HTTPS by a ScoreServer on 127.0.0.1.
 * The static helpers winLevel1 and sendUnder drive a GameView through Game and PlayTest, and field
 * reads private fields by reflection. Only tests that call startServer get a server, and
 * stopServer runs after every test so the fixed port is free again for the next one.
 */
package net.garlelia.android.jellysquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoresTest {

    /**
     * Stays null unless the test called startServer; stopServer relies on that to skip tests that
     * never started one.
     */
    private ScoreServer server;

    private void startServer() throws Exception {
        // The keystore is looked up under the directory given by the test.ssl.dir system property,
        // and port 443 is fixed, so the previous test's server must already be stopped.
        server = ScoreServer.start(443, new File(System.getProperty("test.ssl.dir"), "server.p12"), "changeit".toCharArray());
    }

    /**
     * JUnit runs this after each test, also after a failing one, so a failed test cannot keep the
     * port bound.
     */
    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * getDeclaredField searches only the runtime class itself and not its superclasses, so the
     * name must be declared there or NoSuchFieldException is thrown.
     */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    // a won level 1 of the levels mode, then the level choice
    static GameView winLevel1() throws Exception {
        GameView view = Game.playLevel1();
        PlayTest.holdEnemyOn(view, 20, 2);
        PlayTest.captureAllBut(view, 3);
        // The win must leave state 16; action 13 leads from there to state 12, where the level
        // buttons are.
        assertEquals(16, view.getState());
        return view;
    }

    // game over, then "send score" with the nickname typed in the dialog
    static void sendUnder(GameView view, String nickname) throws Exception {
        // Action 18 must open the nickname dialog, which is checked on the next lines.
        Game.tap(view, 18);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(nickname);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Sending runs in the background, so this polls until any message arrives; both success
        // and refusal end here, and callers check the text.
        Game.waitFor(() -> view.scoreMessage != null);
    }

    @Test
    public void aWonLevelShowsItsScoreAndStarsOnTheLevelChoice() throws Exception {
        GameView view = winLevel1();
        // The win's values are kept to compare with the first level button's label and icon.
        int score = view.score, stars = view.stars;
        Game.tap(view, 13);
        assertEquals(12, view.getState());
        Game.frame(view);
        LabeledButton first = (LabeledButton) view.buttons.get(0);
        // The label is the score as text (a score of 120 gives "120"), and the icon index equals
        // the number of stars.
        assertEquals("" + score, field(first, "label"));
        assertEquals(stars, field(first, "iconIndex"));
        // The win opens level 2, which shows a score of "0", while level 3 stays disabled.
        LabeledButton second = (LabeledButton) view.buttons.get(1);
        assertTrue(second.isEnabled());
        assertEquals("0", field(second, "label"));
        assertFalse(view.buttons.get(2).isEnabled());
        // a closed level answers no
        Game.tap(view, view.buttons.get(2));
        assertEquals(12, view.getState());
        // The disabled button leaves the state unchanged and only plays the no_no sound.
        assertTrue(shadowOf(ItemTest.soundPool()).wasResourcePlayed(R.raw.no_no));
        Game.tap(view, second);
        assertEquals(1, view.getState());
    }

    @Test
    public void theLocalListFollowsItsDifficultyAndModeSwitches() throws Exception {
        GameView view = Game.main();
        // Judging by the later switches, the second and third arguments are difficulty and mode;
        // only these first two rows match difficulty 0 and mode 0.
        ScoreDatabaseHelper.saveScore(1, 0, 0, 111, 1, 1, 3, true);
        ScoreDatabaseHelper.saveScore(2, 0, 0, 222, 2, 3, 3, true);
        ScoreDatabaseHelper.saveScore(1, 1, 0, 333, 3, 3, 3, true);
        ScoreDatabaseHelper.saveScore(1, 1, 1, 444, 1, 1, 3, true);
        Game.tap(view, 6);
        Game.tap(view, 16);
        assertEquals(2, view.localScores.size());
        // Entries start with the level, the score and the fifth argument joined by underscores, so
        // the level 2 row reads "2_222_2" and comes after level 1.
        assertTrue(view.localScores.get(1).startsWith("2_222_2"));
        Game.frame(view);
        Game.tap(view, view.buttons.get(0));  // difficulty: normal
        assertEquals(1, view.localScores.size());
        assertTrue(view.localScores.get(0).startsWith("1_333_"));
        Game.tap(view, view.buttons.get(1));  // mode: arcade
        assertTrue(view.localScores.get(0).startsWith("1_444_"));
        Game.frame(view);
        // ten rows at the most, the lowest levels first
        for (int level = 2; level <= 12; level++) {
            ScoreDatabaseHelper.saveScore(level, 1, 1, level, 1, 1, 3, true);
        }
        // Two taps on the mode button bring it back to arcade and reload the list, so the new rows
        // are read.
        Game.tap(view, view.buttons.get(1));
        Game.tap(view, view.buttons.get(1));
        assertEquals(10, view.localScores.size());
        // The cap of ten rows with levels ascending cuts levels 11 and 12, so row 9 is level 10.
        assertTrue(view.localScores.get(9).startsWith("10_"));
    }

    @Test
    public void aSentScoreComesBackInTheOnlineListPageByPage() throws Exception {
        startServer();
        GameView view = Game.playLevel1();
        // The score is set directly so the sent row has a known value, lower than all ten rows
        // added below.
        view.score = 50;
        Game.tap(view, 7);
        Game.tap(view, 22);
        sendUnder(view, "Jelly7");
        assertEquals("Score saved", view.scoreMessage);
        // ten better ones from others fill the first page
        for (int i = 0; i < 10; i++) {
            int level = 1, score = 1000 + i, difficulty = 0, mode = 0;
            // Same formula as the server's insert check; for score 1000 it gives (2 + 1000) * (4 +
            // 2 + 2) = 8016, and a wrong value is refused.
            int check = (level * 2 + score) * ((level + 1) * 2 + (difficulty + 1) * 2 + (mode + 1) * 2);
            // The request goes out through RequestHandler directly, without the game's screens,
            // under the users other0 to other9.
            RequestHandler.httpGet("https://jellysquad.example/insertScore.php?level=1&gamecode=1&gamemode=0&difficulty=0&user=other"
                    + i + "&score=" + score + "&stars=1&check=" + check);
        }
        Game.tap(view, 9);
        Game.tap(view, 6);
        Game.tap(view, 17);
        // Eleven matching rows give (11 + 9) / 10 = 2 pages, so the wait needs both the list and
        // the page count.
        Game.waitFor(() -> view.highscores != null && view.totalPaginasScores == 2);
        assertEquals(10, view.highscores.length());
        // Rows come best score first, so other9, with 1009, leads page 1.
        assertEquals("other9", JsonUtils.getStringAt(view.highscores, 0, "user"));
        Game.frame(view);
        // Action 20 turns the page; page 2 holds only the eleventh row, Jelly7 with 50.
        Game.tap(view, 20);
        Game.waitFor(() -> view.scorePage == 2 && view.highscores.length() == 1);
        assertEquals("Jelly7", JsonUtils.getStringAt(view.highscores, 0, "user"));
        assertEquals("50", JsonUtils.getStringAt(view.highscores, 0, "score"));
        Game.frame(view);
        // On the last page the same action wraps back to page 1, which has ten rows again.
        Game.tap(view, 20);
        Game.waitFor(() -> view.scorePage == 1 && view.highscores.length() == 10);
    }

    @Test
    public void anIllegalNicknameIsRefusedAndAskedForAgain() throws Exception {
        startServer();
        GameView view = winLevel1();
        sendUnder(view, "bad name!");
        assertEquals(view.getResourceString(R.string.error_illegal_nickname), view.scoreMessage);
        // Nothing reached the server, and the nickname was not kept, so the next action 18 asks
        // for it again.
        assertEquals(0, server.count());
        assertNull(view.getNickname());
        Game.tap(view, 18);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void withoutTheServerTheOnlineListShowsTheConnectionError() throws Exception {
        GameView view = Game.main();
        Game.tap(view, 6);
        Game.tap(view, 17);
        Game.waitFor(() -> view.highscores != null);
        assertEquals(view.getResourceString(R.string.error_cnx), JsonUtils.getStringAt(view.highscores, 0, "msg"));
        // Without a server the list becomes a single entry whose msg is the connection error, and
        // the page count is -1.
        assertEquals(-1, view.totalPaginasScores);
        // Drawing a frame in this error state must not throw.
        Game.frame(view);
    }
}

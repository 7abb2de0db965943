/*
 * Robolectric tests of startup: PreloadActivity shows its loading text, finishes, and starts Main
 * on the main menu. The second test leaves and resumes the launcher during its wait and checks
 * that Main is still started only once.
 */
package net.garlelia.android.jellysquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherLeadsToMainShowingTheMainMenu() throws Exception {
        // Game.launch runs the launcher through to Main, and Game.preload keeps the launcher for
        // the checks below.
        GameView view = Game.launch().get().gameView;
        // the launcher showed its loading text, and finished
        TextView loading = (TextView) Game.preload.contentLayout.getChildAt(0);
        assertEquals(Game.preload.getString(R.string.loading), loading.getText().toString());
        assertTrue(Game.preload.isFinishing());
        assertEquals(0, view.getState());
        List<Integer> actions = new ArrayList<Integer>();
        for (MyButton b : view.buttons) {
            actions.add(b.getAction());
        }
        // The main menu must show exactly these actions, in this order.
        assertEquals(Arrays.asList(11, 12, 2, 3, 6, 8), actions);
        // drawn with real pixels: the first button's golden fill shows at its centre
        int pixel = Game.frame(view).getPixel(view.buttons.get(0).getBounds().centerX(), view.buttons.get(0).getBounds().top + 3);
        assertTrue(Integer.toHexString(pixel), (pixel & 0xFFFFFF) != 0);
    }

    @Test
    public void leavingTheLauncherDuringItsWaitAndComingBackStartsMainOnce() throws Exception {
        // Singletons are reset so nothing from an earlier test counts as a start already done.
        Game.resetSingletons();
        ActivityController<PreloadActivity> launcher = Robolectric.buildActivity(PreloadActivity.class).setup();
        launcher.userLeaving().pause().resume();  // a second timer
        Game.waitFor(() -> launcher.get().isFinishing());
        Thread.sleep(500);  // the second timer ends a moment after the first
        // Running the main looper's pending tasks makes a second start, if there were one,
        // recorded before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The first recorded start must be Main, and the next call must find none.
        assertEquals(Main.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

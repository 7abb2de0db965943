package net.garlelia.android.jellysquad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void launcherLeadsToMainShowingTheMainMenu() throws Exception {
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
        assertEquals(Arrays.asList(11, 12, 2, 3, 6, 8), actions);
        // drawn with real pixels: the first button's golden fill shows at its centre
        int pixel = Game.frame(view).getPixel(view.buttons.get(0).getBounds().centerX(), view.buttons.get(0).getBounds().top + 3);
        assertTrue(Integer.toHexString(pixel), (pixel & 0xFFFFFF) != 0);
    }
}

package net.garlelia.android.jellysquad;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the game as the phone does and plays it: frames, taps, swipes. */
final class Game {

    static PreloadActivity preload;

    private Game() {
    }

    /** The launcher, its timer, then Main from the Intent it starts. */
    static ActivityController<Main> launch() throws Exception {
        resetSingletons();
        preload = Robolectric.buildActivity(PreloadActivity.class).setup().get();
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(Main.class, next).setup();
    }

    /** Main as PreloadActivity leaves it, without waiting for the launcher's timer. */
    static GameView main() throws Exception {
        resetSingletons();
        SoundManager.getInstance(RuntimeEnvironment.getApplication());
        ScoreDatabaseHelper.init(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(Main.class).setup().get().gameView;
    }

    // the process-wide singletons outlive a test's application
    static void resetSingletons() throws Exception {
        SoundManager.cleanup();
        ScoreDatabaseHelper.instance = null;
        Field pool = BitmapPool.class.getDeclaredField("instance");
        pool.setAccessible(true);
        pool.set(null, null);
    }

    // no item comes while the test plays: a random one on the player's path changes the play
    static void holdItems(GameView view) throws Exception {
        Field next = GameView.class.getDeclaredField("nextExtraFrame");
        next.setAccessible(true);
        next.setInt(view, Integer.MAX_VALUE);
    }

    /** Lets the main thread run (AsyncTasks' results) until the condition holds. */
    static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("waited in vain");
        }
    }

    static Bitmap frame(GameView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    static void frames(GameView view, int count) {
        for (int i = 0; i < count; i++) {
            frame(view);
        }
    }

    // a plain button before a switch of the same action (the back button beside a switch)
    static MyButton button(GameView view, int action) {
        MyButton found = null;
        for (MyButton b : view.buttons) {
            if (b.getAction() == action && (found == null || found instanceof MySwitchButton)) {
                found = b;
            }
        }
        if (found != null) {
            return found;
        }
        throw new AssertionError("no button with action " + action + " on screen " + view.getState());
    }

    static void tap(GameView view, int action) {
        tap(view, button(view, action));
    }

    static void tap(GameView view, MyButton button) {
        Rect r = button.getBounds();
        touch(view, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY());
        touch(view, MotionEvent.ACTION_UP, r.centerX(), r.centerY());
    }

    static void swipe(GameView view, float x, float y, float dx, float dy) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(view, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    static void touch(GameView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Level 1 of the levels mode, taken from the menus. */
    static GameView playLevel1() throws Exception {
        GameView view = main();
        tap(view, 11);
        tap(view, 23);
        tap(view, 15);
        return view;
    }
}

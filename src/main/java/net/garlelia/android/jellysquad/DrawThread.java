/*
 * Runs a background loop that redraws the GameView's surface about every 100 ms until the volatile
 * running flag is cleared. Each frame locks a canvas from the view's holder, has the view draw
 * into it, and posts it. The remaining time of the frame is then slept. setRunning(true) must be
 * called before start(), or run() exits at once.
 */
package net.garlelia.android.jellysquad;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;

public class DrawThread extends Thread {
	private volatile boolean running = false;
	private GameView view;

	public GameView getView() {
		return view;
	}

	public boolean isRunning() {
		return running;
	}

	public DrawThread(GameView view) {
		this.view = view;
	}

	static long frameTime = 100;
	private static final String TAG = "GameLoopThreadDraw";

	public static float getScale() {
		return 1.0f;
	}

	@SuppressLint("WrongCall")
	public void drawFrame() {
		if (!view.getHolder().getSurface().isValid()) {
			return;
		}
		Canvas canvas = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// On API 26 and above a hardware-accelerated canvas is locked; older versions get
				// the software canvas.
				canvas = view.getHolder().lockHardwareCanvas();
			} else {
				canvas = view.getHolder().lockCanvas();
			}
			synchronized (view.getHolder()) {
				view.onDraw(canvas);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e, e);
		} finally {
			// The canvas is only posted when locking succeeded.
			if (canvas != null) {
				view.getHolder().unlockCanvasAndPost(canvas);
			}
		}
	}

	public void requestStop() {
		setRunning(false);
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		while (running) {
			long startTime = System.currentTimeMillis();
			drawFrame();
			// The sleep fills the rest of the 100 ms frame, with a floor of 10 ms. A 30 ms draw
			// sleeps 70 ms; a 120 ms draw gives -20, so it sleeps 10 ms.
			frameTime = 100L - (System.currentTimeMillis() - startTime);
			try {
				if (!isInterrupted() && isAlive()) {
					long sleepTime = Math.max(10L, frameTime);
					Thread.sleep(sleepTime);
				}
			} catch (Exception e) {
				Log.e(TAG, "run::Exception=" + e, e);
				System.gc();
			}
		}
	}


}

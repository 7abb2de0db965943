/*
 * An on-screen pad drawn as a fixed bitmap in a bottom corner of the view. initPaints places it:
 * left when side is 1, right otherwise. getTouchRect gives both the drawn area and the touch area.
 * That area can jump to the other bottom corner when the player sprite overlaps it and avoidPlayer
 * is set. containsPoint tests touches against the same rectangle.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

public class GamePad extends Sprite {
	@Override
	public boolean containsPoint(float eventX, float eventY) {
		// Strict comparisons, so a touch exactly on an edge does not count.
		Rect rect = getTouchRect();
		return eventX > rect.left && eventX < rect.right && eventY > rect.top
				&& eventY < rect.bottom;
	}

	private Paint fillPaint;
	private Paint strokePaint;
	private Paint thickRedPaint;
	private Paint blackPaint;
	private Paint redPaint;
	private boolean avoidPlayer = false;
	private int side = 0;

	private int measureSize(int measureSpec) {
		int specMode = View.MeasureSpec.getMode(measureSpec);
		int specSize = View.MeasureSpec.getSize(measureSpec);
		Log.d("GamePad", "measure specMode=" + specMode + " specSize="
				+ specSize + " measureSpec=" + measureSpec);

		// A plain pixel count has no mode bits, so it reads as UNSPECIFIED and yields 200.
		if (specMode == View.MeasureSpec.UNSPECIFIED) {
			specSize = 200;
		}
		return specSize;
	}

	protected void initPaints() {
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setColor(Color.WHITE);
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setAlpha(100);
		strokePaint = new Paint();
		strokePaint.setColor(Color.GREEN);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAlpha(100);
		thickRedPaint = new Paint();
		thickRedPaint.setStrokeWidth(5);
		thickRedPaint.setColor(Color.RED);
		thickRedPaint.setAlpha(100);
		blackPaint = new Paint();
		blackPaint.setStrokeWidth(2);
		blackPaint.setColor(Color.BLACK);
		blackPaint.setAlpha(100);
		redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		redPaint.setColor(Color.RED);
		redPaint.setStyle(Paint.Style.FILL);
		redPaint.setAlpha(100);
		// side 1 puts the pad in the bottom left corner, otherwise bottom right
		if (side == 1) {
			x = 0;
		} else {
			// Leaves a margin of half the bitmap's width on the right: a 1080 view and a 200
			// bitmap give x = 780.
			x = view.getWidth() - (Math.round((bitmap.getWidth() * 1.5f)));
		}
		y = view.getHeight() - bitmap.getHeight();

		measure(getWidth(), getHeight());
	}

	@Override
	public void draw(Canvas canvas) {
		@SuppressWarnings("unused")
		int centerX = getCenterX();
		@SuppressWarnings("unused")
		int centerY = getCenterY();
		BitmapUtils.drawWithPaint(canvas, bitmap, getTouchRect(), null);
	}

	protected void computeCenter() {
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;

	}

	protected void measure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = measureSize(widthMeasureSpec);
		int height = measureSize(heightMeasureSpec);
		int size = Math.min(width, height);

		computeCenter();
		int radius = size / 2;

	}

	public Rect getTouchRect() {
		Sprite good = view.getGood();
		Rect bounds = getBounds();
		// intersect only changes bounds when it returns true, and then bounds is replaced. The pad
		// moves to the bottom corner opposite the player's half.
		if (avoidPlayer && bounds.intersect(good.getBounds())) {
			if (good.getX() > view.getWidth() / 2) {
				bounds = new Rect(0, view.getHeight() - getHeight(),
						getWidth(), view.getHeight());
			} else {
				bounds = new Rect(view.getWidth() - getWidth(),
						view.getHeight() - getHeight(), view.getWidth(),
						view.getHeight());
			}
		}
		return bounds;
	}

	public GamePad(GameView view, int side) {
		super(view, BitmapPool.get(R.drawable.gamepad_white_45), 7);
		// Must be set before initPaints, which reads side to choose the corner.
		this.side = side;
		initPaints();
	}
}

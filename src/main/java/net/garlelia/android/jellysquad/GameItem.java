/*
 * A collectible that shows as a closed chest or skull tile until activate() is called, then flies
 * its icon towards a point supplied by the view. The type number picks the icon, pickup sound and
 * effect. Types 5 and 10 stay in place as timed hazards counting down from a difficulty-based
 * limit; at zero they call onExtraCollected or spawnExtraEnemy. Every draw() first advances the
 * flight and then renders, so motion and countdown both run once per frame. Types 6 and 9 apply
 * their effect when the flight ends and then clear the view's extra sprite.
 */
package net.garlelia.android.jellysquad;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.util.Random;

public class GameItem extends Sprite {

	Bitmap icon;

	/**
	 * Kept between calls: fitScale lowers it once, and later calls reuse the smaller value.
	 */
	float scale = 1.0f;
	public float stepX = 0;
	public float stepY = 0;
	/**
	 * Added to stepY after each slide step, bending the path like gravity.
	 */
	public int decay = 0;
	/**
	 * Milliseconds left on the countdown, consumed by remainingSeconds.
	 */
	private int timeLeft = 15000;
	private long lastTick = 0;
	public int currentX = 0;
	public int currentY = 0;
	private Point targetPoint = null;
	private boolean activated = false;
	/**
	 * Shared by all items; each first activation adds one.
	 */
	private static int usedCount = 0;
	private int lastSecond;

	/**
	 * One tenth of the view width per frame; with no view it is 0, so the item does not move.
	 */
	private int computeStep() {
		if (view != null) {
			return view.getWidth() / 10;
		} else {
			return 0;
		}
	}

	private void activateExtraEnemy() {
		// Called after activate has set the difficulty time, so this fixed 6000 ms replaces it.
		// lastSecond 6 makes the first drop to 5 seconds count.
		timeLeft = 6000;
		lastSecond = 6;
		showPickupEffect();
		lastTick = System.currentTimeMillis();
	}

	private void activateKey() {
		view.addScore(500);
		showPickupEffect();
		view.setCatchKey(true);
	}

	private void activateBomb() {
		timeLeft = 6000;
		lastSecond = 6;

		view.addScore(500);
		showPickupEffect();
		lastTick = System.currentTimeMillis();
	}

	private void activateExtraLife() {
		view.addScore(500);
		showPickupEffect();
	}

	/**
	 * Slides sideways towards the far half of the screen and up. In a 1280x1000 view with x on the
	 * right half: stepX = -1280/640 = -2, stepY = -40, decay = 7, so the rise slows 40, 33, 26 per
	 * frame.
	 */
	private void initSlide() {
		currentX = x;
		currentY = y;
		stepX = x > view.getWidth() / 2 ? -view.getWidth() : view.getWidth();
		stepX /= 640;
		stepY = -view.getHeight();
		stepY /= 25;
		decay = Math.round(stepY / 6) * -1;
	}

	/**
	 * Difficulty 0 to 3 gives 21, 16, 11 or 6 seconds. Any other level, or no view, gives 15.
	 */
	private int difficultyTime() {
		if (view == null) {
			return 15000;
		}
		switch (view.getDificultad()) {
		case 0:
			return 21000;
		case 1:
			return 16000;
		case 2:
			return 11000;
		case 3:
			return 6000;
		default:
			return 15000;
		}

	}

	private void initBitmaps() {
		// bitmap is the chest picked in the constructor, so width and height are the chest's size;
		// icon is drawn once activated.
		icon = GameItem.extraBitmap(type);
		timeLeft = difficultyTime();
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}

	private static Bitmap chestBitmap(int type) {
		switch (type) {
		case 5:
		case 10:
			return BitmapPool.get(R.drawable.skull_floor_tile);
		default:
			return BitmapPool.get(R.drawable.cofre_cerrado);
		}
	}

	public Bitmap openedIcon() {
		switch (type) {
		case 5:
		case 10:
			return BitmapPool.get(R.drawable.skull_floor_tile_open);
		default:
			return BitmapPool.get(R.drawable.cofre_abierto);
		}
	}

	public static Bitmap extraBitmap(int type) {
		switch (type) {
		case 3:
			return BitmapPool.get(R.drawable.extra_snow);
		case 4:
			return BitmapPool.get(R.drawable.extra_helmet);
		case 6:
			return BitmapPool.get(R.drawable.extra_candy);
		case 2:
			return BitmapPool.get(R.drawable.extra_speed);
		case 7:
			return BitmapPool.get(R.drawable.extra_zombie);
		case 5:
			return BitmapPool.get(R.drawable.extra_bomba);
		case 10:
			return BitmapPool.get(R.drawable.extra_magmanaix);
		case 9:
			return BitmapPool.get(GameView.getResNextLife());
		}
		return BitmapPool.get(R.drawable.life_orange);
	}

	public int remainingSeconds() {
		// Only the part of the elapsed time below one second is subtracted: 1250 ms since the last
		// call removes 250. The result truncates by integer division, so 5999 ms reads as 5.
		long elapsedMs = (System.currentTimeMillis() - lastTick) % 1000;
		lastTick = System.currentTimeMillis();

		// the countdown only runs while the game is being played
		if (view.isPlaying()) {
			timeLeft -= elapsedMs;
		}
		return Math.round(timeLeft / 1000);
	}

	public Rect getDrawRect() {
		// While an icon exists the drawn area follows the flying position, not the sprite's own x
		// and y.
		if (icon != null) {
			return new Rect(currentX, currentY, currentX + getWidth(),
					currentY + getHeight());
		}
		return getBounds();
	}

	public int getCurrentX() {
		return currentX;
	}

	public int getCurrentY() {
		return currentY;
	}

	public boolean isActivated() {
		return activated;
	}

	public void playPickupSound() {
		int sound;
		switch (type) {
		case 8:
			sound = R.raw.key;
			break;
		case 6:
			sound = R.raw.eat;
			break;
		case 3:
			sound = R.raw.wind;
			break;
		case 2:
			sound = R.raw.thunder;
			break;
		case 7:
			sound = R.raw.zombie;
			break;
		case 9:
			sound = R.raw.happy;
			break;
		case 4:
			sound = R.raw.knight;
			break;
		default:
			return;
		}
		SoundManager.playSound(sound);
	}

	// moves the picked item along its path and applies its effect once it arrives
	public void updateFlight() {
		if (stepX != 0 || stepY != 0) {
			// Keeps moving while the next step stays below the top edge and the item is not lower
			// than a third of its height under its start.
			if (currentY + stepY > 0.0f
					&& currentY < (y + (getHeight() / 3))) {
				currentX += stepX;
				currentY += stepY;
				stepY += decay;
			} else {
				// Chest types stay where they slid to; the others snap to the target point.
				if (type != 10 && type != 5) {
					currentX = targetPoint.x;
					currentY = targetPoint.y;
				}
				stepX = 0;
				stepY = 0;
				switch (type) {
				case 9:
					view.resetPlayerSprite();
					break;
				case 6:
					view.addScore(500);
					view.addEffectFront(new Effect(view, currentX, currentY, 1));
					break;
				// Other types leave the extra sprite in place; only 9 and 6 clear it.
				default:
					return;
				}
				view.clearExtraSprite();
			}
		}
	}

	@Override
	public int getHeight() {
		// Scaled by fitScale, so both sizes shrink together to fit the tile limit.
		return Math.round(height * fitScale());
	}

	@Override
	public int getWidth() {
		return Math.round(width * fitScale());
	}

	@SuppressLint("WrongCall")
	@Override
	public void draw(Canvas canvas) {
		updateFlight();
		drawAt(canvas, currentX, currentY);
	}

	@Override
	public void drawAt(Canvas canvas, int x, int y) {
		// Before activation the arguments are ignored and the item is drawn at its own position.
		if (!isActivated()) {
			if (type == 10 || type == 5) {
				drawChest(canvas);
			} else {
				drawIcon(canvas, this.x, this.y);
			}
		}
		if (!isActivated()) {
			return;
		}
		// Each call uses up time, so this runs once per drawAt.
		int seconds = remainingSeconds();

		switch (type) {
		case 5: // bomb
			// Acts only when the whole-second count drops: one tick per second, and at 0 the bomb
			// goes off.
			if (seconds < lastSecond) {
				lastSecond = seconds;
				SoundManager.playSound(R.raw.clock_tick);
				if (seconds < 1) {
					view.onExtraCollected(this);
				}
			}
			if (seconds > 0) {
				Bitmap bitmap = icon;
				if (seconds <= 3)
					drawShaking(canvas, bitmap, x, y);
				else {
					drawBitmap(canvas, bitmap, x, y);
				}
			}
			// hitCount alternates each frame, so the hint text blinks on every other frame.
			hitCount += 1;
			if (hitCount % 2 == 0) {
				view.drawResourceCentered(canvas, R.string.disable_bomb,
						view.getWidth() / 2, view.getHeight() * 2 / 3);
			}
			break;
		default:
			drawIcon(canvas, x, y);
			break;
		case 10: // extra enemy
			if (seconds < lastSecond) {
				lastSecond = seconds;
				if (seconds < 1) {
					view.spawnExtraEnemy(this);
				}
			}
			if (seconds > 0) {
				Bitmap bitmap = icon;
				if (seconds <= 3)
					drawShaking(canvas, bitmap, x, y);
				else {
					drawBitmap(canvas, bitmap, x, y);
				}
			}
			hitCount += 1;
			if (hitCount % 2 == 0) {
				view.drawResourceCentered(canvas, R.string.disable_extra_enemy,
						view.getWidth() / 2, view.getHeight() * 2 / 3);
			}

		}
		// Hazards and hats show their seconds left; types 9, 6 and 8 show no number.
		switch (type) {
		case 9:
		case 6:
		case 8:
			break;
		default:
			Paint paint = view.createTextPaint();
			// Measured first so the number ends at x.
			float len = view.measureTextWidth("" + seconds, paint);
			view.drawTextWithGamePaint(canvas, "" + seconds,
					Math.round(x - len), y + ((getHeight() * 2) / 3));
			break;
		}
	}

	private void drawChest(Canvas canvas) {
		// The longer side is inset to a centered square. A 60x40 chest draws into the middle
		// 40x40.
		Rect dst = new Rect(x, y, x + width, y + height);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		if (height > width) {
			dst.inset(0, (height - width) / 2);
		} else {
			dst.inset((width - height) / 2, 0);
		}
		canvas.drawBitmap(bitmap, src, dst, null);
	}

	// shrinks the item until it fits within one and a half tiles
	private float fitScale() {
		if (bitmap == null) {
			return scale;
		}
		// Steps of 0.1 until the width fits 1.5 tiles. With 40-pixel tiles the limit is 60, so an
		// 80-pixel item ends near 0.7 (56).
		while (GameView.getWidthTiles() * 1.5f < width * scale) {
			scale -= 0.1f;
		}
		return scale;
	}

	private void drawIcon(Canvas canvas, int x, int y) {
		int w = getWidth();
		int h = getHeight();

		Rect dst = new Rect(x, y, x + w, y + h);
		Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
		// Like drawChest, but with the scaled size and the given position.
		if (h > w) {
			dst.inset(0, (h - w) / 2);
		} else {
			dst.inset((w - h) / 2, 0);
		}
		canvas.drawBitmap(icon, src, dst, null);
	}

	@Override
	public void drawBitmap(Canvas canvas, Bitmap bitmap, int x, int y) {
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect dst = new Rect(x, y, x + getWidth(), y + getHeight());
		canvas.drawBitmap(bitmap, src, dst, null);
	}

	public void activate() {
		// A second call does nothing, so the effect, score and sound apply once.
		if (activated) {
			return;
		}
		activated = true;
		usedCount += 1;
		targetPoint = view.getPositionExtra();
		// Direction is the offset to the target divided by this distance, times computeStep. If
		// distanceTo gives 500 for an offset of (300, -400) and the step is 80, each frame moves
		// by (48, -64).
		double distance = distanceTo(targetPoint.x, targetPoint.y);
		currentX = x;
		currentY = y;
		if (type == 10 || type == 5) {
			initSlide();
		} else {
			stepX = Math
					.round((targetPoint.x - x) / distance * computeStep());
			stepY = Math.round((targetPoint.y - y) / distance * computeStep());
		}
		lastTick = System.currentTimeMillis();
		timeLeft = difficultyTime();
		MoveSprite good = view.getGood();
		playPickupSound();
		if (type == 8) {
			activateKey();
		} else if (type == 9) {
			activateExtraLife();
		} else if (type == 10 || type == 5) {
			if (type == 10) {
				activateExtraEnemy();
			} else {
				activateBomb();
			}
			view.spawnExtraFail(this);
		} else {
			// Type 6 gets no hat; its points are added when its flight ends.
			if (type != 5 && type != 8 && type != 6) {
				good.equipHat(this);
			}
		}
	}

	public void showPickupEffect() {
		if (getType() == 9) {
			view.createEffect(this, getCurrentX(), getCurrentY(), 1);
		} else if (getType() == 5 || getType() == 10) {
			if (getType() == 10) {
				view.createEffect(this, getCenterX(), getCenterY(), 2);
			}
		} else {
			view.createEffect(this, getCenterX(), getCenterY(), 1);
		}
	}

	public void drawShaking(Canvas canvas, Bitmap bitmap, int x, int y) {
		Random rand = new Random();
		rand.setSeed(rand.nextLong());
		// Offsets fall in [-shakeX/2, shakeX/2): a 1200-pixel-high view gives shakeX 20, so each
		// axis moves by -10 to 9.
		int shakeX = view.getHeight() / 60;

		int deltaX = rand.nextInt(shakeX) - (shakeX / 2);
		int deltaY = rand.nextInt(shakeX) - (shakeX / 2);
		Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		Rect target = new Rect(x + deltaX, y + deltaY, x + getWidth() + deltaX,
				y + getHeight() + deltaY);
		canvas.drawBitmap(bitmap, src, target, null);
	}

	public GameItem(GameView view, int type, int x, int y) {
		// The chest bitmap becomes the sprite's bitmap; initBitmaps loads the separate icon and
		// sets the countdown.
		super(view, GameItem.chestBitmap(type), type, x, y);
		initBitmaps();
	}

}

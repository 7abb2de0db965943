/*
 * Runs the whole game on one SurfaceView: setState picks the screen and builds its button list,
 * and starting play builds a new board through startLevel. Each frame, onDraw advances the play
 * state through step and then draws the background, the board, the screen's text and the buttons,
 * in that order. The touch, back and pause handlers change state while holding the surface
 * holder's lock. Closing a trail goes through startFloodFill, which may finish the level. Settings
 * persist in SharedPreferences, and online scores come and go through ScoreSyncTask. Sprites read
 * the board geometry through the static getters, so setGeometry must run before any screen or
 * level is built.
 */
package net.garlelia.android.jellysquad;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The board, the screens and the rules. DrawThread calls onDraw every 100 ms on the locked
 * surface: it steps the game one frame and draws it. The state numbers are the ones MyButton uses.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

	// the game's code on the score server
	static final int GAME_CODE = 1;
	/**
	 * The levels-mode count; addLevelButtons lays them out four to a row, which gives five rows.
	 */
	static final int NUM_LEVELS = 20;
	/**
	 * The column count is fixed; the row count comes from the view's height, through TileSprite.
	 */
	private static final int NUM_COLS = 32;
	/**
	 * Rows per page of local and online scores; drawHighscores also uses it to number the rows of
	 * later pages.
	 */
	private static final int PAGE_SIZE = 10;
	/**
	 * Indexed by player, like PLAYER_BUTTONS and LIVES, so these three arrays must keep the same
	 * length and order.
	 */
	private static final int[] PLAYERS = { R.drawable.jelly_orange, R.drawable.jelly_blue };
	private static final int[] PLAYER_BUTTONS = { R.drawable.btn_player_0, R.drawable.btn_player_1 };
	private static final int[] LIVES = { R.drawable.life_orange, R.drawable.life_blue };
	/**
	 * Indexed by fondo, the background setting.
	 */
	private static final int[] BACKGROUNDS = { R.drawable.bg_0, R.drawable.bg_1 };
	/**
	 * The tile bitmaps that startLevel loads once, ahead of the first board.
	 */
	private static final int[] TILE_IMAGES = { R.drawable.tile_ground, R.drawable.tile_ice,
			R.drawable.tile_iron, R.drawable.tile_dead_ground, R.drawable.tile_dead_ground_green };
	private static final int[] OPT_DIFFICULTY = { R.drawable.opt_diff_0, R.drawable.opt_diff_1,
			R.drawable.opt_diff_2, R.drawable.opt_diff_3 };
	private static final int[] OPT_MODE = { R.drawable.opt_mode_0, R.drawable.opt_mode_1 };

	/**
	 * Static so sprites can read the geometry without a reference to the view; each is zero until
	 * the first setGeometry.
	 */
	private static int widthGame, heightGame, hMin;
	/**
	 * Static for the same reason; the constructor and setPlayer set it to the chosen player's life
	 * icon.
	 */
	private static int resNextLife = R.drawable.life_orange;

	private final SharedPreferences prefs;
	private final Typeface font;
	private DrawThread drawThread;
	private boolean surfaceReady = false;

	/**
	 * -1 means no screen yet; setGeometry shows the first screen only while it is negative.
	 */
	private int state = -1;
	/**
	 * setState assigns a fresh list rather than clearing this one, so a loop still walking the old
	 * list is not changed under it.
	 */
	List<MyButton> buttons = new ArrayList<MyButton>();
	/**
	 * The point where the touch or the last swipe step began; a move must go one tile width beyond
	 * it to count.
	 */
	private float touchX, touchY;
	/**
	 * True only when the touch went down away from the pad and the buttons.
	 */
	private boolean swiping = false;

	// settings, kept in the preferences
	private int dificultad, sonido, fondo, idioma, showHelpAtStart, gamePadType, player;
	/**
	 * The filters of the score screens, kept apart from the play settings so browsing scores
	 * leaves the game's difficulty alone.
	 */
	private int dificultadScores, gameModeScores;
	/**
	 * gameMode 0 is the levels mode and 1 is arcade, as setState's case 1 and handleBack's case 12
	 * treat them.
	 */
	private int level = 1, gameMode = 0;

	// the level being played
	TileSprite[][] tiles;
	PlayerSprite good;
	/**
	 * Also holds ChaserSprite, EnemySprite and BorderBadSprite instances; extra zombies are
	 * appended during play.
	 */
	final List<ZombieSprite> enemies = new ArrayList<ZombieSprite>();
	final List<Effect> effects = new ArrayList<Effect>();
	GamePad gamePad;
	/**
	 * At most one item at a time: first waiting on a tile, then activated once the player picks it
	 * up.
	 */
	GameItem extra;
	/**
	 * Set by spawnExtraFail and drawn over the item until clearExtraSprite.
	 */
	private Bitmap openedTile;
	/**
	 * The last captured tile the player stood on, where killPlayer puts the player back.
	 */
	private TileSprite safeTile;
	int score, stars;
	/**
	 * frameCount counts steps of the current level, and nextExtraFrame is the step at which the
	 * next item may appear; lives carries the lives into startLevel.
	 */
	private int lives, starsTotal, frameCount, nextExtraFrame;
	/**
	 * catchKey earns the third star; preloadImages records that the tile bitmaps are loaded.
	 */
	private boolean catchKey, preloadImages;

	// screens
	int helpPage = 0;
	/**
	 * The best arcade row from the database, as "_"-separated fields, or null.
	 */
	String bestArcade;
	List<String> localScores = new ArrayList<String>();
	/**
	 * null while an online request is pending.
	 */
	JSONArray highscores;
	/**
	 * scorePage starts at 1; totalPaginasScores stays 0 until the server reports the page count.
	 */
	int scorePage = 1, totalPaginasScores = 0;
	/**
	 * The server's reply to a submitted score, shown on the end screens.
	 */
	String scoreMessage;

	/**
	 * BitmapPool.getInstance(this) runs before anything loads a bitmap, and applyLanguage runs
	 * before any string is read; each setting falls back to its default when it has never been
	 * saved.
	 */
	public GameView(Context context) {
		super(context);
		getHolder().addCallback(this);
		setFocusable(true);
		BitmapPool.getInstance(this);
		prefs = context.getSharedPreferences("jellysquad", Context.MODE_PRIVATE);
		dificultad = prefs.getInt("dificultad", 0);
		sonido = prefs.getInt("sonido", 1);
		fondo = prefs.getInt("fondo", 0);
		idioma = prefs.getInt("idioma", 0);
		showHelpAtStart = prefs.getInt("help_at_start", 0);
		gamePadType = prefs.getInt("gamepad", 0);
		player = prefs.getInt("player", 0);
		// The score screens open on the current play difficulty.
		dificultadScores = dificultad;
		resNextLife = LIVES[player];
		SoundManager.setSoundState(sonido);
		applyLanguage();
		font = Typeface.createFromAsset(context.getAssets(), "fonts/komiknd.ttf");
	}

	/* ---------------- geometry ---------------- */

	private void setGeometry(int w, int h) {
		// Runs from both onSizeChanged and surfaceChanged; only the first call picks a screen,
		// because state is no longer negative after it.
		widthGame = w;
		heightGame = h;
		// A tenth of the height is kept for the score bar: a height of 1280 gives an hMin of 128,
		// which leaves 1152 for the tiles.
		hMin = h / 10;
		// The tile sizes depend on the width, so the cached tiles are reset and computed again for
		// the new size.
		TileSprite.resetTileCache();
		if (state < 0) {
			// Help (5) first when that option is set to 1, otherwise the main menu (0).
			setState(showHelpAtStart == 1 ? 5 : 0);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		setGeometry(w, h);
	}

	public static int getWidthGame() {
		return widthGame;
	}

	public static int getHeightGame() {
		return heightGame;
	}

	// top of the board, under the score bar
	public static int gethMin() {
		return hMin;
	}

	public static int getHeightTilesGame() {
		return heightGame - hMin;
	}

	public static int getWidthTiles() {
		return TileSprite.tileSize(widthGame);
	}

	// the height of a tile row
	public static int getHeightTiles() {
		// TileSprite derives the row height from both the width and the board height.
		return TileSprite.getRowHeight(widthGame, getHeightTilesGame());
	}

	public static int getNumColsTiles() {
		return NUM_COLS;
	}

	// the number of tile rows
	public static int getNumRowsTiles() {
		return TileSprite.getRowCount(widthGame, getHeightTilesGame());
	}

	public static int getLeftBorder() {
		return TileSprite.getOffsetCols(widthGame);
	}

	// the art is drawn for a view 720 pixels wide
	public static float getScaleCorrection() {
		// A view 1080 wide gives 1.5, so art sized for 720 is drawn half as large again.
		return widthGame / 720f;
	}

	public static int getResNextLife() {
		return resNextLife;
	}

	public int getResGood() {
		return PLAYERS[player];
	}

	public int getResTile() {
		return R.drawable.tile_ground;
	}

	/**
	 * res is a sprite sheet with rows by cols frames, scaled through BitmapPool.
	 */
	public Bitmap loadAnimatedBitmap(int res, int rows, int cols) {
		return BitmapPool.getScaled(res, rows, cols);
	}

	public void setPreloadImages(boolean preload) {
		preloadImages = preload;
	}

	/* ---------------- the thread and the surface ---------------- */

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		// Starts a loop only when none is running, so a repeated callback does not start a second
		// thread.
		restartGameLoop();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		setGeometry(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared first, so restartGameLoop cannot start a thread for a surface that is going
		// away.
		surfaceReady = false;
		// Kept before stopGame drops the field, so the old thread can still be joined.
		DrawThread old = drawThread;
		stopGame();
		try {
			if (old != null) {
				// Waits until the old loop has finished its last frame before the surface is
				// released.
				old.join();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}

	// called with the holder locked too (a touch starting a ScoreSyncTask): no join here
	public void stopGame() {
		if (drawThread != null) {
			// Only asks the thread to end; the field is dropped so restartGameLoop can start a
			// fresh one.
			drawThread.requestStop();
			drawThread = null;
		}
	}

	public void restartGameLoop() {
		// A new DrawThread is created each time, because a Java Thread cannot be started twice.
		if (surfaceReady && drawThread == null) {
			drawThread = new DrawThread(this);
			drawThread.setRunning(true);
			drawThread.start();
		}
	}

	/* ---------------- one frame ---------------- */

	@Override
	public void onDraw(Canvas canvas) {
		// The game only advances while playing; the end screens show the board as it stood when
		// play ended.
		if (state == 1) {
			step();
		}
		// The background is stretched over the whole view, whatever its size.
		Bitmap bg = BitmapPool.get(BACKGROUNDS[fondo]);
		canvas.drawBitmap(bg, null, new Rect(0, 0, widthGame, heightGame), null);
		// The board lies under the end screens' panel, so drawScreen must come after it.
		if (state == 1 || isEndState()) {
			drawBoard(canvas);
		}
		drawScreen(canvas);
		// The buttons are drawn last, so they sit above everything else.
		for (MyButton b : buttons) {
			b.draw(canvas);
		}
	}

	private void step() {
		// The order is player movement, capture under the player, collision, the enemies, then the
		// item.
		frameCount++;
		good.updateMovement();
		TileSprite under = tileUnder(good.getCenterX(), good.getCenterY());
		// The tile under the player's centre takes its step; standing on a captured tile makes
		// that tile the respawn point.
		if (state == 1 && under != null) {
			under.consumeGood();
			if (under.isOccupied()) {
				safeTile = under;
			}
		}
		// The calls above can end play (a finished level sets 16, a last death sets 18); if so,
		// the rest of the frame is skipped.
		if (state != 1) {
			return;
		}
		// A zombie that is hit gets eaten while item type 4 is active and otherwise kills the
		// player; a waiting item is picked up. A trail tile found as the target does nothing here.
		Sprite target = findCollisionTarget(good);
		if (target instanceof ZombieSprite) {
			GameItem item = getGoodExtraSprite();
			if (item != null && item.getType() == 4) {
				((ZombieSprite) target).eat();
			} else {
				killPlayer(false);
			}
		} else if (target instanceof GameItem) {
			((GameItem) target).activate();
		}
		// The size is read on every pass, so an enemy added during the loop is updated in the same
		// frame instead of breaking an iterator, and the loop stops as soon as play ends.
		for (int i = 0; state == 1 && i < enemies.size(); i++) {
			enemies.get(i).update();
		}
		if (state == 1) {
			updateExtra();
		}
	}

	private void updateExtra() {
		// With no item, a random one from type 2 up appears once frameCount reaches
		// nextExtraFrame; an item that is still waiting needs nothing here.
		if (extra == null) {
			if (frameCount >= nextExtraFrame) {
				spawnExtra(2 + RandomUtil.randomBelow(10));
			}
		} else if (extra.isActivated()) {
			int type = extra.getType();
			// Types 5 and 10 have no timer to end them: they end only when their tile becomes
			// captured.
			if (type == 5 || type == 10) {
				// its tile captured before the count ends: disarmed
				TileSprite t = tileUnder(extra.getCenterX(), extra.getCenterY());
				if (t != null && t.isOccupied()) {
					clearExtraSprite();
				}
			} else if (extra.remainingSeconds() <= 0) {
				// Any other activated item ends on its timer and takes the hat off the player.
				good.equipHat(null);
				clearExtraSprite();
			}
		}
	}

	// an item of the given type waits on an empty inner tile
	void spawnExtra(int type) {
		// Up to 200 more random draws look for an empty inner tile.
		TileSprite t = getRandomTileInner();
		for (int i = 0; i < 200 && !t.isEmpty(); i++) {
			t = getRandomTileInner();
		}
		if (!t.isEmpty()) {
			// When no draw found one, it tries again 50 frames later, which is 5 s at the 100 ms
			// frame rate.
			nextExtraFrame = frameCount + 50;
			return;
		}
		extra = new GameItem(this, type, t.getX(), t.getY());
		// Placed at the tile's corner first, then centred on the tile.
		extra.centerAt(t.getCenterX(), t.getCenterY());
	}

	private void drawBoard(Canvas canvas) {
		// The layers go tiles, the opened icon, enemies, the player, effects, the bar, the item
		// and the pad, each drawn over the ones before it.
		for (TileSprite[] row : tiles) {
			for (TileSprite t : row) {
				t.draw(canvas);
			}
		}
		if (openedTile != null && extra != null) {
			drawBitmapRect(canvas, openedTile, extra.getBounds());
		}
		for (ZombieSprite e : enemies) {
			e.clearDrawn();
			e.draw(canvas);
		}
		good.clearDrawn();
		good.draw(canvas);
		// A finished effect is drawn one last time and then removed; after remove(i--) the loop
		// visits index i again, which now holds the effect that followed it.
		for (int i = 0; i < effects.size(); i++) {
			Effect e = effects.get(i);
			e.draw(canvas);
			if (!e.isPlaying()) {
				effects.remove(i--);
			}
		}
		drawScoreBar(canvas);
		// Drawn after the bar so a picked item moving to its slot in the bar (getPositionExtra)
		// stays visible.
		if (extra != null) {
			extra.draw(canvas);
		}
		// The pad is hidden on the end screens.
		if (gamePad != null && state == 1) {
			gamePad.draw(canvas);
		}
	}

	private void drawScoreBar(Canvas canvas) {
		Paint bar = new Paint();
		bar.setColor(0xB0000000);
		canvas.drawRect(0, 0, widthGame, hMin, bar);
		Paint paint = createTextPaint();
		// The bar has three bands: score on the first baseline, level and percent on the second,
		// and the life icons just below it. With an hMin of 128, line is 42 and the icons are 31
		// px high, from y 88 to 119.
		int line = hMin / 3;
		int pad = widthGame / 40;
		canvas.drawText(String.format(getResourceString(R.string.bar_score), score), pad, line, paint);
		canvas.drawText(String.format(getResourceString(R.string.bar_level), level, capturedPercent()),
				pad, line * 2, paint);
		Bitmap life = BitmapPool.get(resNextLife);
		int size = line * 3 / 4;
		// Reads good, so this runs only after startLevel has made a player.
		for (int i = 0; i < good.getLives(); i++) {
			int x = pad + i * (size + 2);
			canvas.drawBitmap(life, null, new Rect(x, line * 2 + 4, x + size, line * 2 + 4 + size), null);
		}
	}

	/* ---------------- the board ---------------- */

	private void startLevel() {
		// Resets everything that belongs to one level; the first item may appear at frame 50.
		frameCount = 0;
		nextExtraFrame = 50;
		catchKey = false;
		extra = null;
		openedTile = null;
		effects.clear();
		enemies.clear();
		// The tile bitmaps are loaded once for the view's life, not once per level.
		if (!preloadImages) {
			for (int res : TILE_IMAGES) {
				BitmapPool.get(res);
			}
			preloadImages = true;
		}
		// The geometry is read once here; each tile sits at the left border plus c tile widths,
		// and at hMin plus r row heights.
		int rows = getNumRowsTiles(), tw = getWidthTiles(), th = getHeightTiles(), left = getLeftBorder();
		tiles = new TileSprite[rows][NUM_COLS];
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < NUM_COLS; c++) {
				TileSprite t = new TileSprite(this, left + c * tw, hMin + r * th, tw, th);
				tiles[r][c] = t;
				// the outer ring starts captured (no score on the border)
				if (r == 0 || c == 0 || r == rows - 1 || c == NUM_COLS - 1) {
					// State 1 is captured ground, so the ring counts as captured but stays out of
					// capturedPercent.
					t.setState(1);
				}
			}
		}
		good = new PlayerSprite(this, loadAnimatedBitmap(getResGood(), 4, 3), 0, 0);
		// The player starts on the top border row, in column 16.
		safeTile = tiles[0][NUM_COLS / 2];
		good.centerAt(safeTile.getCenterX(), safeTile.getCenterY());
		// lives was set by setState just before this call.
		good.setLives(lives);
		// more and other enemies as the level and the difficulty rise
		int zombies = Math.min(5, 1 + (level - 1) / 4 + dificultad / 2);
		for (int i = 0; i < zombies; i++) {
			enemies.add(new ZombieSprite(this, loadAnimatedBitmap(R.drawable.enemy_zombie, 4, 3)));
		}
		// Chasers appear from level 3: one up to level 8, two from 9, three from 15, each placed
		// on a random empty tile.
		for (int i = 0; level >= 3 && i < 1 + (level - 3) / 6; i++) {
			TileSprite t = getRandomTileNotActive();
			enemies.add(new ChaserSprite(this, loadAnimatedBitmap(R.drawable.enemy_chaser, 4, 3), t.getX(), t.getY()));
		}
		// Bats appear from level 2: one at first, then one more at levels 8, 14 and 20.
		for (int i = 0; level >= 2 && i < 1 + (level - 2) / 6; i++) {
			enemies.add(new EnemySprite(this, loadAnimatedBitmap(R.drawable.enemy_bat, 4, 3)));
		}
		// Border enemies appear from level 4: two from level 12, three at level 20.
		for (int i = 0; level >= 4 && i < 1 + (level - 4) / 8; i++) {
			enemies.add(new BorderBadSprite(this, loadAnimatedBitmap(R.drawable.enemy_border, 4, 3), 0, 0));
		}
		// Pad type 0 means swipes only, so no pad is built.
		gamePad = gamePadType == 0 ? null : new GamePad(this, gamePadType);
	}

	public TileSprite getTileAt(int row, int col) {
		// Returns null off the board and before the first board exists, so callers can pass any
		// row and column.
		if (tiles == null || row < 0 || col < 0 || row >= tiles.length || col >= NUM_COLS) {
			return null;
		}
		return tiles[row][col];
	}

	private TileSprite tileUnder(int x, int y) {
		return getTileAt(TileSprite.toTileRow(y), TileSprite.toTileCol(x));
	}

	private List<TileSprite> tilesUnder(Rect r) {
		List<TileSprite> list = new ArrayList<TileSprite>();
		// Rect's right and bottom edges are exclusive, hence the -1: a rect that exactly covers
		// one tile stays on that row and column instead of reaching into the next.
		for (int row = TileSprite.toTileRow(r.top); row <= TileSprite.toTileRow(r.bottom - 1); row++) {
			for (int col = TileSprite.toTileCol(r.left); col <= TileSprite.toTileCol(r.right - 1); col++) {
				TileSprite t = getTileAt(row, col);
				if (t != null) {
					list.add(t);
				}
			}
		}
		return list;
	}

	// an empty tile, where zombies spawn; any inner tile when none is empty
	public TileSprite getRandomTileNotActive() {
		// Scans the whole board, outer ring included, so every empty tile has the same chance.
		List<TileSprite> empty = new ArrayList<TileSprite>();
		for (TileSprite[] row : tiles) {
			for (TileSprite t : row) {
				if (t.isEmpty()) {
					empty.add(t);
				}
			}
		}
		if (empty.isEmpty()) {
			return getRandomTileInner();
		}
		return empty.get(RandomUtil.randomBelow(empty.size()));
	}

	public TileSprite getRandomTileInner() {
		// With 1 added and 2 taken off each bound, the pick stays off the outer ring as long as
		// randomBelow(n) stays below n.
		return tiles[1 + RandomUtil.randomBelow(tiles.length - 2)][1 + RandomUtil.randomBelow(NUM_COLS - 2)];
	}

	public PlayerSprite getGood() {
		return good;
	}

	public boolean hasPlayer() {
		return good != null;
	}

	// the item the player is using
	public GameItem getGoodExtraSprite() {
		// A waiting item does not count; only an activated one does.
		return extra != null && extra.isActivated() ? extra : null;
	}

	// where a picked item flies: its slot in the score bar
	public Point getPositionExtra() {
		// Three fifths across and a quarter of the way down the score bar.
		return new Point(widthGame * 3 / 5, hMin / 4);
	}

	// the solid tile among the zombie's neighbours that its next step overlaps most
	public TileSprite findBestTile(TileSprite[] candidates, ZombieSprite zombie) {
		// Returns null when nothing overlaps or nothing overlapping is solid; on an equal area the
		// earlier candidate stays.
		Rect moved = zombie.getMovedBounds();
		TileSprite best = null;
		int bestArea = 0;
		Rect r = new Rect();
		for (TileSprite t : candidates) {
			// setIntersect returns false when the two rects do not meet, and r then holds no area
			// to compare.
			if (t != null && r.setIntersect(moved, t.getBounds()) && r.width() * r.height() > bestArea
					&& zombie.isTileSolid(t)) {
				best = t;
				bestArea = r.width() * r.height();
			}
		}
		return best;
	}

	// the tile ahead of a bat that is no plain land for it
	public TileSprite findTileForBat(EnemySprite enemy) {
		// Tiles are checked row by row, left to right, and the first match wins.
		for (TileSprite t : tilesUnder(enemy.getMovedBounds())) {
			if (t.isEmpty() || t.isIdle() || t.isFrozen()) {
				return t;
			}
		}
		return null;
	}

	public TileSprite findTileUnderEnemy(BorderBadSprite border) {
		for (TileSprite t : tilesUnder(border.getBounds())) {
			if (border.isTileSolid(t)) {
				return t;
			}
		}
		return null;
	}

	// an enemy or the waiting item that the player touches, else the trail tile it stands on
	public Sprite findCollisionTarget(PlayerSprite p) {
		// The cheap bounds test runs first, then the sprite's own checkCollision; eaten enemies
		// are skipped. Enemies win over the item, and the item wins over the tile.
		for (ZombieSprite e : enemies) {
			if (!e.isEaten() && p.intersects(e.getBounds()) && p.checkCollision(e) != null) {
				return e;
			}
		}
		// Inset bounds, so merely grazing the item's edge does not pick it up.
		if (extra != null && !extra.isActivated() && Rect.intersects(p.getInsetBounds(), extra.getBounds())) {
			return extra;
		}
		TileSprite t = tileUnder(p.getCenterX(), p.getCenterY());
		// Only the tile under the player's centre counts here, and only when it is idle, dead or
		// on fire.
		if (t != null && (t.isIdle() || t.isDead() || t.isOnFire())) {
			return t;
		}
		return null;
	}

	public ZombieSprite findEnemyOnTile(TileSprite tile) {
		return findOtherEnemyOnTile(tile, null);
	}

	public ZombieSprite findOtherEnemyOnTile(TileSprite tile, ZombieSprite enemy) {
		// except is the enemy to ignore; null means any enemy counts.
		return findEnemyIn(tile.getBounds(), enemy);
	}

	public ZombieSprite findOverlappingEnemy(ZombieSprite enemy) {
		return findEnemyIn(enemy.getBounds(), enemy);
	}

	private ZombieSprite findEnemyIn(Rect r, ZombieSprite except) {
		for (ZombieSprite e : enemies) {
			// The first match in list order is returned, not the one with the largest overlap.
			if (e != except && !e.isEaten() && Rect.intersects(r, e.getBounds())) {
				return e;
			}
		}
		return null;
	}

	// an enemy touching the waiting item takes it away
	public void findExtraHit(ZombieSprite enemy) {
		// Only a waiting item can be taken; an activated one stays with the player.
		if (extra != null && !extra.isActivated() && Rect.intersects(enemy.getBounds(), extra.getBounds())) {
			clearExtraSprite();
		}
	}

	/**
	 * Closing the trail captures it and every empty region (4-connected) where no enemy of the
	 * empty area stands. The player's trail list is emptied.
	 */
	public void startFloodFill(List<TileSprite> trail) {
		// The trail's own tiles refresh first, and then the caller's list is emptied.
		for (TileSprite t : trail) {
			t.refreshState();
		}
		trail.clear();
		int rows = tiles.length;
		boolean[][] guarded = new boolean[rows][NUM_COLS];
		for (ZombieSprite e : enemies) {
			// Only zombies and chasers hold a region open; bats and border enemies do not.
			if (!e.isEaten() && !(e instanceof EnemySprite) && !(e instanceof BorderBadSprite)) {
				for (TileSprite t : tilesUnder(e.getBounds())) {
					guarded[t.getTileRow()][t.getTileCol()] = true;
				}
			}
		}
		boolean[][] seen = new boolean[rows][NUM_COLS];
		ArrayDeque<int[]> queue = new ArrayDeque<int[]>();
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < NUM_COLS; c++) {
				// Each empty tile not yet reached starts a new region, searched breadth-first.
				if (seen[r][c] || !tiles[r][c].isEmpty()) {
					continue;
				}
				List<TileSprite> region = new ArrayList<TileSprite>();
				boolean hasEnemy = false;
				// Tiles are marked when they are queued rather than when they are taken out, so no
				// tile enters the queue twice.
				seen[r][c] = true;
				queue.add(new int[] { r, c });
				while (!queue.isEmpty()) {
					int[] p = queue.poll();
					region.add(tiles[p[0]][p[1]]);
					// One guarded tile is enough to keep the whole region: a 12-tile region with a
					// zombie on one tile stays empty, while a 3-tile pocket with nobody in it is
					// captured.
					hasEnemy |= guarded[p[0]][p[1]];
					int[][] next = { { p[0] - 1, p[1] }, { p[0] + 1, p[1] }, { p[0], p[1] - 1 }, { p[0], p[1] + 1 } };
					for (int[] n : next) {
						TileSprite t = getTileAt(n[0], n[1]);
						if (t != null && !seen[n[0]][n[1]] && t.isEmpty()) {
							seen[n[0]][n[1]] = true;
							queue.add(n);
						}
					}
				}
				if (!hasEnemy) {
					for (TileSprite t : region) {
						t.refreshState();
					}
				}
			}
		}
		SoundManager.playSound(R.raw.close_area);
		int percent = capturedPercent();
		// Reaching 75% of the inner tiles ends the level.
		if (percent >= 75) {
			levelComplete(percent);
		}
	}

	// the share of the inner tiles captured, in percent
	int capturedPercent() {
		// Only the inner tiles count. With 20 rows there are 18 × 30 = 540; 405 captured gives 75,
		// while 404 gives 74 because the division rounds down.
		int inner = 0, captured = 0;
		for (int r = 1; r < tiles.length - 1; r++) {
			for (int c = 1; c < NUM_COLS - 1; c++) {
				inner++;
				if (tiles[r][c].isOccupied()) {
					captured++;
				}
			}
		}
		return captured * 100 / inner;
	}

	private void levelComplete(int percent) {
		// One star for the win, one for 90% or more, one for the key: 92% with the key gives 3.
		stars = 1 + (percent >= 90 ? 1 : 0) + (catchKey ? 1 : 0);
		starsTotal += stars;
		SoundManager.playSound(R.raw.fanfare);
		// A row is written only when it beats the score stored for this level, difficulty and
		// mode.
		if (score > ScoreDatabaseHelper.getScore(level, dificultad, gameMode)) {
			ScoreDatabaseHelper.saveScore(level, dificultad, gameMode, score, stars, starsTotal, 3, true);
		}
		setState(16);
	}

	// an item's ground ends with it: its tiles (ice 3, dead ground 2) become plain captured ground
	public void setAllTilesState(int tileState) {
		replaceTileType(tileState, 1);
	}

	/**
	 * Every tile is checked, the border included.
	 */
	public void replaceTileType(int from, int to) {
		for (TileSprite[] row : tiles) {
			for (TileSprite t : row) {
				if (t.getState() == from) {
					t.setState(to);
				}
			}
		}
	}

	// eaten enemies come back
	public void resetEnemyTargets() {
		for (ZombieSprite e : enemies) {
			e.requestReset();
		}
	}

	/**
	 * A death: a life lost, the trail cleared and the player back on captured ground, blinking
	 * while it cannot be hit. Unless forced, a blinking player is not hit.
	 */
	public void killPlayer(boolean force) {
		// An unforced hit does nothing while the player blinks.
		if (good == null || (!force && good.isBlinking())) {
			return;
		}
		good.loseLife();
		good.clearTrailSprites();
		good.stop();
		// safeTile starts on the top-middle tile and then follows the last captured tile the
		// player stood on.
		good.centerAt(safeTile.getCenterX(), safeTile.getCenterY());
		good.resetTrail();
		good.setMode(1);
		good.setInvulnerable(true);
		// The last life switches to the game-over screen, and step stops the frame there.
		if (good.getLives() <= 0) {
			setState(18);
		}
	}

	// the fire reached the end of the trail
	public void checkPlayerDeath() {
		TileSprite last = good.getLastTrailSprite();
		if (last != null && (last.isOnFire() || last.isDead())) {
			// Forced, so blinking gives no cover.
			killPlayer(true);
		}
	}

	// an extra life
	public void resetPlayerSprite() {
		good.incrementLives();
		good.setDefaultImage();
	}

	public void addScore(int points) {
		score += points;
	}

	// a point a second while playing
	public void decrementScore() {
		// Since frameCount counts steps, only one call in ten takes a point, and the score stops
		// at 0.
		if (frameCount % 10 == 0 && score > 0) {
			score--;
		}
	}

	/* ---------------- items and effects ---------------- */

	public void createEffect(GameItem item, int x, int y, int type) {
		addEffectFront(new Effect(this, x, y, type));
	}

	/**
	 * Appended at the end of the list, which drawBoard draws last, so the newest effect lies on
	 * top.
	 */
	public void addEffectFront(Effect effect) {
		effects.add(effect);
	}

	public void spawnEnemyEffect(ZombieSprite enemy) {
		addEffectFront(new Effect(this, enemy.getCenterX(), enemy.getCenterY(), 1));
	}

	// the item is gone: its looping effects end and a new one comes a little later
	public void clearExtraSprite() {
		extra = null;
		openedTile = null;
		// Walks backwards so removals do not shift entries still to be checked; one-shot type 1
		// effects stay to finish.
		for (int i = effects.size() - 1; i >= 0; i--) {
			if (effects.get(i).getType() != 1) {
				effects.remove(i);
			}
		}
		// The next item may appear 50 frames later.
		nextExtraFrame = frameCount + 50;
	}

	// the bomb's count reached 0: it blows up
	public void onExtraCollected(GameItem item) {
		SoundManager.playSound(R.raw.explosion);
		// Added before clearExtraSprite, which keeps type 1 effects, so the explosion still plays.
		addEffectFront(new Effect(this, item.getCenterX(), item.getCenterY(), 1));
		clearExtraSprite();
		killPlayer(true);
	}

	// the extra enemy's count reached 0: it joins the board
	public void spawnExtraEnemy(GameItem item) {
		// The new zombie appears where the item was, for the rest of the level.
		enemies.add(new ZombieSprite(this, loadAnimatedBitmap(R.drawable.enemy_zombie, 4, 3), item.getX(), item.getY()));
		addEffectFront(new Effect(this, item.getCenterX(), item.getCenterY(), 1));
		clearExtraSprite();
	}

	// a bomb or extra enemy tile was stepped on
	public void spawnExtraFail(GameItem item) {
		// Drawn over the item's bounds by drawBoard until the item is cleared.
		openedTile = item.openedIcon();
		SoundManager.playSound(R.raw.magmanaix_laugh);
	}

	public void setCatchKey(boolean caught) {
		catchKey = caught;
	}

	/* ---------------- drawing helpers ---------------- */

	public Paint createTextPaint() {
		// A new Paint on each call, so callers may change its size or colour freely. Its size is a
		// 24th of the width and at least 10: 30 at a width of 720.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(font);
		paint.setColor(Color.WHITE);
		paint.setTextSize(Math.max(10, widthGame / 24f));
		paint.setShadowLayer(2, 1, 1, Color.BLACK);
		return paint;
	}

	public float measureTextWidth(String text, Paint paint) {
		return paint.measureText(text);
	}

	public void drawTextWithGamePaint(Canvas canvas, String text, int x, int y) {
		canvas.drawText(text, x, y, createTextPaint());
	}

	public void drawCenteredWithPaint(Canvas canvas, String text, int x, int y, Paint paint) {
		// Shifted left by half the text's measured width.
		canvas.drawText(text, x - paint.measureText(text) / 2, y, paint);
	}

	public void drawResourceCentered(Canvas canvas, int resId, int x, int y) {
		drawCenteredWithPaint(canvas, getResourceString(resId), x, y, createTextPaint());
	}

	public void drawBitmapRect(Canvas canvas, Bitmap image, Rect dst) {
		canvas.drawBitmap(image, null, dst, null);
	}

	public void drawStarsRating(Canvas canvas, int numStars, int x, int y, int w, int h) {
		// Three slots, each w/3 wide, hold a square star of the smaller of w/3 and h, centred in
		// its slot. With w 360 and h 90, each slot is 120 wide and each star 90, inset by 15.
		int size = Math.min(w / 3, h);
		for (int i = 0; i < 3; i++) {
			Bitmap star = BitmapPool.get(i < numStars ? R.drawable.star_full : R.drawable.star_empty);
			int left = x + i * w / 3 + (w / 3 - size) / 2;
			canvas.drawBitmap(star, null, new Rect(left, y, left + size, y + size), null);
		}
	}

	// in the chosen language
	public String getResourceString(int resId) {
		// Reads the resources whose locale applyLanguage set.
		return getResources().getString(resId);
	}

	// word-wraps the text to the width; returns the y under it
	private int drawParagraphs(Canvas canvas, String text, int x, int y, int width, Paint paint) {
		// The line height is 1.3 times the text size, 39 px for a size of 30.
		int lineHeight = Math.round(paint.getTextSize() * 1.3f);
		for (String paragraph : text.split("\n")) {
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ")) {
				// A word too long for the width still goes on a line of its own, since the first
				// word of a line is never held back.
				if (line.length() > 0 && paint.measureText(line + " " + word) > width) {
					canvas.drawText(line.toString(), x, y, paint);
					y += lineHeight;
					line.setLength(0);
				}
				line.append(line.length() > 0 ? " " : "").append(word);
			}
			canvas.drawText(line.toString(), x, y, paint);
			y += lineHeight;
		}
		return y;
	}

	private void drawTitle(Canvas canvas, int resId) {
		Paint paint = createTextPaint();
		// Twice the normal size, centred an eighth of the way down.
		paint.setTextSize(paint.getTextSize() * 2);
		drawCenteredWithPaint(canvas, getResourceString(resId), widthGame / 2, heightGame / 8, paint);
	}

	/* ---------------- screens ---------------- */

	public boolean isPlaying() {
		return state == 1;
	}

	public boolean isEndState() {
		// 16 is the level-complete screen and 18 the game-over screen, as drawScreen titles them.
		return state == 16 || state == 18;
	}

	public boolean isInMenuState() {
		return !isPlaying() && !isEndState();
	}

	int getState() {
		return state;
	}

	private int rowY(int row) {
		// Rows start 30% down and step by a tenth: at a height of 1280, row 0 is at 384 and row 6
		// at 1152.
		return heightGame * 3 / 10 + row * heightGame / 10;
	}

	private void addButton(int res, int action, int row) {
		buttons.add(new MyButton(this, widthGame / 2, rowY(row), BitmapPool.load(res), action));
	}

	private void addSwitch(int[] res, int action, int value, int y) {
		List<Bitmap> images = new ArrayList<Bitmap>();
		for (int r : res) {
			images.add(BitmapPool.load(r));
		}
		buttons.add(new MySwitchButton(this, widthGame / 2, y, images, action, value));
	}

	/**
	 * Shows screen n of the screen map with its buttons. Playing (1) starts a level unless it
	 * resumes from the pause.
	 */
	public void setState(int newState) {
		// The previous state tells resuming from the pause apart from starting anew. Every
		// screen's buttons are rebuilt from scratch, and the music follows at the end.
		int previous = state;
		state = newState;
		buttons = new ArrayList<MyButton>();
		switch (newState) {
		case 0:
			addButton(R.drawable.btn_levels, 11, 0);
			addButton(R.drawable.btn_arcade, 12, 1);
			addButton(R.drawable.btn_options, 2, 2);
			addButton(R.drawable.btn_help, 3, 3);
			addButton(R.drawable.btn_scores, 6, 4);
			addButton(R.drawable.btn_about, 8, 5);
			break;
		case 13:
			for (int p = 0; p < PLAYERS.length; p++) {
				buttons.add(new MyButton(this, widthGame / 2, rowY(p + 1), BitmapPool.load(PLAYER_BUTTONS[p]), 23, p));
			}
			addButton(R.drawable.btn_back, 4, 6);
			break;
		case 12:
			addLevelButtons();
			buttons.add(new MyButton(this, widthGame / 2, heightGame * 92 / 100, BitmapPool.load(R.drawable.btn_back), 4));
			break;
		case 19:
			bestArcade = ScoreDatabaseHelper.getBestScore(1, dificultad);
			addButton(R.drawable.btn_play, 1, 2);
			addButton(R.drawable.btn_back, 4, 6);
			break;
		case 1:
			// Coming back from the pause (4) keeps the board as it was.
			if (previous != 4) {
				if (previous == 16) {
					// Only "next level" from the level-complete screen moves on a level.
					level++;
				}
				// arcade runs on from level to level; a level of the levels mode starts anew
				if (previous != 16 || gameMode == 0) {
					// Arcade after level 3, won with 2 lives, goes on at level 4 with 2 lives and
					// the same score; the levels mode starts level 4 with score 0 and 4 lives.
					score = 0;
					lives = 4;
					starsTotal = 0;
				} else {
					lives = good.getLives();
				}
				startLevel();
			}
			Bitmap pause = BitmapPool.load(R.drawable.btn_pause);
			// Placed in the score bar at the top right, a 40th of the width in from the edge.
			buttons.add(new MyButton(this, widthGame - pause.getWidth() / 2 - widthGame / 40, hMin / 2, pause, 7));
			break;
		case 4:
			addButton(R.drawable.btn_continue, 1, 1);
			addButton(R.drawable.btn_give_up, 22, 2);
			addButton(R.drawable.btn_menu, 9, 3);
			break;
		case 16:
			addButton(R.drawable.btn_next_level, 1, 2);
			addButton(R.drawable.btn_level_choice, 13, 3);
			addButton(R.drawable.btn_send_score, 18, 4);
			addButton(R.drawable.btn_menu, 9, 5);
			// An earlier server reply must not show on the new result.
			scoreMessage = null;
			break;
		case 18:
			addButton(R.drawable.btn_send_score, 18, 4);
			addButton(R.drawable.btn_menu, 9, 5);
			scoreMessage = null;
			break;
		case 3:
			addSwitch(OPT_DIFFICULTY, 3, dificultad, rowY(0));
			addSwitch(new int[] { R.drawable.opt_sound_0, R.drawable.opt_sound_1, R.drawable.opt_sound_2 }, 1, sonido, rowY(1));
			addSwitch(new int[] { R.drawable.opt_bg_0, R.drawable.opt_bg_1 }, 6, fondo, rowY(2));
			addSwitch(new int[] { R.drawable.opt_lang_0, R.drawable.opt_lang_1 }, 2, idioma, rowY(3));
			addSwitch(new int[] { R.drawable.opt_help_0, R.drawable.opt_help_1 }, 7, showHelpAtStart, rowY(4));
			addSwitch(new int[] { R.drawable.opt_pad_0, R.drawable.opt_pad_1, R.drawable.opt_pad_2 }, 8, gamePadType, rowY(5));
			addButton(R.drawable.btn_back, 4, 6);
			break;
		case 5:
			if (previous != 5) {
				helpPage = 0;
			}
			addButton(R.drawable.btn_next, 14, 5);
			addButton(R.drawable.btn_back, 4, 6);
			break;
		case 7:
			addButton(R.drawable.btn_local, 16, 1);
			addButton(R.drawable.btn_online, 17, 2);
			addButton(R.drawable.btn_back, 4, 6);
			break;
		case 14:
		case 15:
			// The local and online screens share the two filter switches; only online adds reload,
			// next page and its own back button, and fetches at once.
			addSwitch(OPT_DIFFICULTY, 4, dificultadScores, heightGame * 2 / 10);
			addSwitch(OPT_MODE, 5, gameModeScores, heightGame * 27 / 100);
			if (newState == 15) {
				buttons.add(new MyButton(this, widthGame / 2, heightGame * 775 / 1000, BitmapPool.load(R.drawable.btn_reload), 19));
				buttons.add(new MyButton(this, widthGame / 2, heightGame * 86 / 100, BitmapPool.load(R.drawable.btn_next_page), 20));
				buttons.add(new MyButton(this, widthGame / 2, heightGame * 945 / 1000, BitmapPool.load(R.drawable.btn_back), 4));
				// A filter change calls setState again, so every change fetches anew.
				reloadHighscores();
			} else {
				addButton(R.drawable.btn_back, 4, 6);
				// The first page only; the local screen has no next-page button.
				localScores = ScoreDatabaseHelper.getScores(gameModeScores, dificultadScores, 1, PAGE_SIZE);
			}
			break;
		case 10:
			buttons.add(new TextButton(this, widthGame / 2, rowY(3), BitmapPool.load(R.drawable.btn_website), "http://studio.example/"));
			buttons.add(new TextButton(this, widthGame / 2, rowY(4), BitmapPool.load(R.drawable.btn_licence), "http://studio.example/EULA_AND_COOKIES.html"));
			addButton(R.drawable.btn_back, 4, 6);
			break;
		}
		// Runs after every screen change, so entering play pauses the music and a menu resumes it.
		updateMusic();
	}

	// the music plays in the menus while the sound setting is 0
	private void updateMusic() {
		if (sonido == 0 && isInMenuState()) {
			SoundManager.playMusic();
		} else {
			SoundManager.pauseMusic();
		}
	}

	// a button per level: open after a won level, labelled with its best score, stars from the database
	private void addLevelButtons() {
		Map<Integer, String[]> saved = new HashMap<Integer, String[]>();
		for (String row : ScoreDatabaseHelper.getScores(gameMode, dificultad, 1, NUM_LEVELS)) {
			// Each row is "_"-separated: field 0 is the level, 1 the score label, 2 the stars, and
			// 5 a flag that opens the next level.
			String[] fields = row.split("_");
			saved.put(Integer.parseInt(fields[0]), fields);
		}
		// Level 1 is always open; level n+1 opens only when level n's row carries true in field 5.
		boolean open = true;
		for (int n = 1; n <= NUM_LEVELS; n++) {
			String[] fields = saved.get(n);
			// Four columns at 1/8, 3/8, 5/8 and 7/8 of the width; rows at 20%, 34%, 48%, 62% and
			// 76%. Level 6 lands at 3/8 across and 34% down.
			int x = widthGame * (2 * ((n - 1) % 4) + 1) / 8;
			int y = heightGame * (20 + 14 * ((n - 1) / 4)) / 100;
			Bitmap image = BitmapPool.load(open ? R.drawable.level_tile : R.drawable.level_locked);
			LabeledButton b = new LabeledButton(this, x, y, image, 15, n, fields != null ? fields[1] : "0",
					fields != null ? Integer.parseInt(fields[2]) : 0);
			b.setEnabled(open);
			buttons.add(b);
			open = fields != null && Boolean.parseBoolean(fields[5]);
		}
	}

	private void drawScreen(Canvas canvas) {
		Paint paint = createTextPaint();
		// A 10% margin on the left and 80% of the width for text.
		int x = widthGame / 10, width = widthGame * 8 / 10;
		switch (state) {
		case 0:
			drawTitle(canvas, R.string.app_name);
			break;
		case 13:
			drawTitle(canvas, R.string.choose_player);
			break;
		case 12:
			drawTitle(canvas, R.string.choose_level);
			break;
		case 19:
			drawTitle(canvas, R.string.arcade);
			String best = getResourceString(R.string.no_result);
			if (bestArcade != null) {
				// The first two "_" fields are read as numbers for the best_arcade format.
				String[] fields = bestArcade.split("_");
				best = String.format(getResourceString(R.string.best_arcade), Integer.parseInt(fields[0]), Integer.parseInt(fields[1]));
			}
			drawCenteredWithPaint(canvas, best, widthGame / 2, heightGame * 3 / 10, paint);
			break;
		case 4:
			drawTitle(canvas, R.string.paused);
			break;
		case 16:
		case 18:
			Paint panel = new Paint();
			panel.setColor(0xC0000000);
			// A translucent panel over the frozen board keeps the text readable.
			canvas.drawRect(0, heightGame / 20, widthGame, heightGame * 9 / 10, panel);
			drawTitle(canvas, state == 16 ? R.string.level_complete : R.string.game_over);
			drawCenteredWithPaint(canvas, String.format(getResourceString(R.string.your_score), score),
					widthGame / 2, heightGame * 27 / 100, paint);
			if (state == 16) {
				drawStarsRating(canvas, stars, widthGame / 4, heightGame * 29 / 100, widthGame / 2, heightGame / 14);
			}
			if (scoreMessage != null) {
				drawParagraphs(canvas, scoreMessage, x, heightGame * 42 / 100, width, paint);
			}
			break;
		case 3:
			drawTitle(canvas, R.string.options);
			break;
		case 5:
			drawTitle(canvas, R.string.help);
			drawHelpPage(canvas, paint, x, width);
			break;
		case 7:
			drawTitle(canvas, R.string.scores);
			break;
		case 14:
			drawTitle(canvas, R.string.local_scores);
			int y = heightGame * 36 / 100;
			if (localScores.isEmpty()) {
				canvas.drawText(getResourceString(R.string.no_scores), x, y, paint);
			}
			for (String row : localScores) {
				String[] f = row.split("_");
				canvas.drawText(String.format(getResourceString(R.string.score_row), Integer.parseInt(f[0]), Integer.parseInt(f[1])), x, y, paint);
				// The stars sit to the right of the row, one text size high, their top one text
				// size above the baseline.
				drawStarsRating(canvas, Integer.parseInt(f[2]), widthGame * 7 / 10, y - Math.round(paint.getTextSize()), widthGame / 5, Math.round(paint.getTextSize()));
				y += Math.round(paint.getTextSize() * 1.5f);
			}
			break;
		case 15:
			drawTitle(canvas, R.string.online_scores);
			drawHighscores(canvas, paint, x, width);
			break;
		case 10:
			drawTitle(canvas, R.string.about);
			drawParagraphs(canvas, getResourceString(R.string.about_text), x, heightGame * 22 / 100, width, paint);
			break;
		}
	}

	private void drawHelpPage(Canvas canvas, Paint paint, int x, int width) {
		int y = heightGame * 22 / 100;
		if (helpPage == 0) {
			drawParagraphs(canvas, getResourceString(R.string.help_play), x, y, width, paint);
			return;
		}
		// the items, each beside its picture: types 2 to 6 on the first page, 7 to 11 on the second
		String[] items = getResources().getStringArray(R.array.help_items);
		int icon = Math.round(paint.getTextSize() * 1.5f);
		// Page 1 shows types 2 to 6 and page 2 types 7 to 11; the text for type t is items[t - 2].
		for (int type = 2 + (helpPage - 1) * 5; type < 7 + (helpPage - 1) * 5; type++) {
			canvas.drawBitmap(GameItem.extraBitmap(type), null, new Rect(x, y - icon, x + icon, y), null);
			// Each entry starts half an icon below where the previous entry's text ended.
			y = drawParagraphs(canvas, items[type - 2], x + icon * 4 / 3, y, width - icon * 4 / 3, paint) + icon / 2;
		}
	}

	private void drawHighscores(Canvas canvas, Paint paint, int x, int width) {
		int y = heightGame * 36 / 100;
		// Nothing is drawn while the first answer is awaited.
		if (highscores == null) {
			return;
		}
		// A "msg" in the first element means the server sent a message instead of rows.
		String msg = JsonUtils.getStringAt(highscores, 0, "msg");
		if (msg != null) {
			drawParagraphs(canvas, msg, x, y, width, paint);
			return;
		}
		if (highscores.length() == 0) {
			canvas.drawText(getResourceString(R.string.no_scores), x, y, paint);
		}
		for (int i = 0; i < highscores.length(); i++) {
			JSONObject row = JsonUtils.getObjectAt(highscores, i);
			// The rank continues across pages: row 0 of page 3 is number 21.
			canvas.drawText(String.format(getResourceString(R.string.online_row), (scorePage - 1) * PAGE_SIZE + i + 1,
					JsonUtils.optString(row, "user"), JsonUtils.optString(row, "level"), JsonUtils.optString(row, "score")), x, y, paint);
			y += heightGame * 33 / 1000;
		}
		if (totalPaginasScores > 0) {
			drawCenteredWithPaint(canvas, String.format(getResourceString(R.string.page), scorePage, totalPaginasScores),
					widthGame / 2, heightGame * 70 / 100, paint);
		}
	}

	/**
	 * Back goes one screen back: from play to the pause, from the main menu out of the game.
	 */
	public void handleBack() {
		// The touch, back and pause handlers all take this lock, so only one of them changes the
		// state at a time.
		synchronized (getHolder()) {
			switch (state) {
			case 0:
				((Activity) getContext()).finish();
				break;
			case 1:
				setState(4);
				break;
			case 4:
				setState(1);
				break;
			case 12:
				// In the levels mode the way back leads through the player choice.
				setState(gameMode == 0 ? 13 : 0);
				break;
			case 14:
			case 15:
				setState(7);
				break;
			case 16:
			case 18:
				// The end screens have no step back into play; the board is dropped.
				exitToMenu();
				break;
			default:
				setState(0);
				break;
			}
		}
	}

	// the activity pauses: so does the game
	public void pause() {
		synchronized (getHolder()) {
			// Only play pauses; any other screen stays where it is.
			if (state == 1) {
				setState(4);
			}
		}
	}

	public void exitToMenu() {
		// With good null, hasPlayer turns false; the tiles stay until the next startLevel replaces
		// them.
		good = null;
		extra = null;
		enemies.clear();
		effects.clear();
		setState(0);
	}

	public void nextHelpPage() {
		// Three pages: 0, then 1, then 2, then back to 0.
		helpPage = (helpPage + 1) % 3;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		synchronized (getHolder()) {
			float x = event.getX(), y = event.getY();
			// A new touch first tries the pad, then the buttons, and otherwise starts a swipe.
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				touchX = x;
				touchY = y;
				swiping = false;
				if (state == 1 && gamePad != null && gamePad.containsPoint(x, y)) {
					Rect pad = gamePad.getTouchRect();
					float dx = x - pad.centerX(), dy = y - pad.centerY();
					// The larger of |dx| and |dy| picks the axis, and a tie goes vertical: dx 30
					// with dy -10 goes right, while a touch exactly on the centre goes up.
					if (Math.abs(dx) > Math.abs(dy) && dx > 0) {
						good.goRight();
					} else if (Math.abs(dx) > Math.abs(dy)) {
						good.goLeft();
					} else if (dy > 0) {
						good.goDown();
					} else {
						good.goUp();
					}
					return true;
				}
				for (MyButton b : buttons) {
					if (b.contains(x, y)) {
						b.onClick();
						return true;
					}
				}
				// Set only when the touch hit no pad and no button, so pressing a button never
				// turns into a swipe.
				swiping = true;
			} else if (swiping && state == 1 && Math.hypot(x - touchX, y - touchY) > getWidthTiles()) {
				// a swipe turns the player; a long one may turn it again
				good.setDirFlags(x - touchX, y - touchY);
				// The origin moves to the current point, so one long drag can turn the player
				// several times.
				touchX = x;
				touchY = y;
			}
			return true;
		}
	}

	/* ---------------- settings ---------------- */

	private void save(String key, int value) {
		// apply writes the change to disk in the background.
		prefs.edit().putInt(key, value).apply();
	}

	public void setLevel(int newLevel) {
		level = newLevel;
	}

	public void setGameMode(int mode) {
		gameMode = mode;
	}

	public void setPlayer(int newPlayer) {
		player = newPlayer;
		// The life icon follows the chosen player.
		resNextLife = LIVES[player];
		save("player", player);
	}

	public int getDificultad() {
		return dificultad;
	}

	public void setDificultad(int value) {
		dificultad = value;
		// Takes effect at the next startLevel and the next score query.
		save("dificultad", value);
	}

	public void setSonido(int value) {
		sonido = value;
		save("sonido", value);
		SoundManager.setSoundState(value);
		updateMusic();
	}

	public void setFondo(int value) {
		fondo = value;
		save("fondo", value);
	}

	public void setIdioma(int value) {
		idioma = value;
		save("idioma", value);
		// The text language changes before the screen's buttons are rebuilt.
		applyLanguage();
		// the buttons' images carry words: load them anew in the language
		setState(state);
	}

	private void applyLanguage() {
		Resources res = getResources();
		Configuration conf = new Configuration(res.getConfiguration());
		// 1 selects Spanish and anything else English, by updating the configuration of the app's
		// resources.
		conf.setLocale(idioma == 1 ? new Locale("es") : Locale.ENGLISH);
		res.updateConfiguration(conf, res.getDisplayMetrics());
	}

	public void setShowHelpAtStart(int value) {
		showHelpAtStart = value;
		save("help_at_start", value);
	}

	public void setGamePadType(int value) {
		gamePadType = value;
		save("gamepad", value);
	}

	public void setDificultadScores(int value) {
		dificultadScores = value;
		// Rebuilding the screen redraws the switches with the new value and queries the scores
		// again.
		setState(state);
	}

	public void setGameModeScores(int value) {
		gameModeScores = value;
		setState(state);
	}

	public void openUrl(String url) {
		((Main) getContext()).openUrl(url);
	}

	/* ---------------- online scores ---------------- */

	public void reloadHighscores() {
		// highscores is cleared first, so drawHighscores shows nothing until a new answer arrives;
		// page 1 and the page count are requested by two separate tasks.
		scorePage = 1;
		highscores = null;
		new ScoreSyncTask(this, 1).execute(GAME_CODE, gameModeScores, dificultadScores);
		new ScoreSyncTask(this, 0).execute(scorePage, GAME_CODE, gameModeScores, dificultadScores);
	}

	public void nextScorePage() {
		if (totalPaginasScores > 0) {
			// Wraps around: page 3 of 3 goes to 1, and page 1 goes to 2.
			scorePage = scorePage % totalPaginasScores + 1;
			new ScoreSyncTask(this, 0).execute(scorePage, GAME_CODE, gameModeScores, dificultadScores);
		}
	}

	public void setHighscores(JSONArray scores) {
		highscores = scores;
	}

	public void setTotalPaginasScores(int pages) {
		totalPaginasScores = pages;
	}

	public void handleScoreResponse(JSONArray answer) {
		// The reply's "msg" is drawn on the end screens.
		scoreMessage = JsonUtils.getStringAt(answer, 0, "msg");
	}

	// sends the result; with no nickname kept, asks for one first
	public void submitScore() {
		// OK saves the trimmed entry and calls this method again, which now sends; Cancel sends
		// nothing. An empty entry is stored as "", which is not null, so the dialog does not
		// appear again; getNickname later rejects it.
		if (prefs.getString("nickname", null) == null) {
			final EditText input = new EditText(getContext());
			input.setHint(getResourceString(R.string.nickname_hint));
			new AlertDialog.Builder(getContext())
					.setTitle(getResourceString(R.string.nickname_title))
					.setView(input)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							prefs.edit().putString("nickname", input.getText().toString().trim()).apply();
							submitScore();
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.show();
			return;
		}
		// Stars are sent only for a won level; a game over sends 0.
		new ScoreSyncTask(this, 2).execute(level, GAME_CODE, gameMode, dificultad, score, state == 16 ? stars : 0);
	}

	/**
	 * The kept nickname, or null. One the game does not take (1 to 12 letters or digits) is
	 * dropped, so the next submit asks again, and IllegalArgumentException is thrown.
	 */
	public String getNickname() {
		String nickname = prefs.getString("nickname", null);
		// "ab_1" fails because of the underscore, as does any name longer than 12 characters.
		if (nickname != null && !nickname.matches("[A-Za-z0-9]{1,12}")) {
			prefs.edit().remove("nickname").apply();
			throw new IllegalArgumentException("nickname: " + nickname);
		}
		return nickname;
	}
}

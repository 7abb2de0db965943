package net.garlelia.android.jellysquad;

/**
 * A short animation drawn over the board. Type 1 plays once and stops on its last frame; any other
 * type loops until the view drops it.
 */
public class Effect extends AnimatedSprite {

	private static final int[] FRAMES = { R.drawable.effect_1, R.drawable.effect_2, R.drawable.effect_3 };

	public Effect(GameView view, int x, int y, int type) {
		super(view, FRAMES, type, x, y);
	}
}

/*
 * Plays a sequence of bitmap resources as a sprite. Each draw paints the current frame, then
 * advanceFrame counts down a timer and steps the frame index. At the end of the sequence it either
 * holds the last frame or wraps to the first.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class AnimatedSprite extends Sprite {

    protected int frameTimer = 12;
    private int framePeriod = 0;
    private int frameIndex = 0;
    // 0 = stopped, 1 = plays once, 2 = repeats
    private int loopMode = 1;
    private int[] resIds;

    public AnimatedSprite(GameView gameView, int[] resIds, int spriteType, int x, int y) {
        super(gameView, BitmapPool.load(resIds[0]), spriteType, x, y);

        this.resIds = resIds;
        // With 3 frames the period is 12/3+1 = 5, so the frame steps when the decremented timer
        // reaches 10, 5, 0, -5 and so on. The +1 keeps the period at least 1 when there are more
        // than 12 frames.
        this.framePeriod = frameTimer / resIds.length + 1;
        // Type 1 plays once; every other type repeats.
        this.loopMode = (spriteType == 1)
                ? 1 : 2;
        this.centerAt(x, y);
    }

    @Override
    public void draw(Canvas canvas) {
        if (frameIndex < resIds.length) {
            Bitmap bm = BitmapPool.load(resIds[frameIndex]);
            BitmapUtils.drawWithPaint(canvas, bm, this.getBounds(), null);

            bm.recycle();
        }
        advanceFrame();
    }

    public boolean isPlaying() {
        return loopMode == 1 || loopMode == 2;
    }

    public boolean playsOnce() {
        return loopMode == 1;
    }

    protected void advanceFrame() {
        if (isPlaying()) {
            if (--frameTimer % framePeriod == 0) {
                frameIndex++;
            }
            if (frameIndex >= resIds.length) {
                if (playsOnce()) {
                    // A one-shot animation keeps its last frame, which draw goes on painting, and
                    // stops advancing.
                    this.frameIndex = resIds.length-1;
                    this.loopMode = 0;
                } else {
                    this.frameIndex = 0;
                }
            }
        }
    }
}

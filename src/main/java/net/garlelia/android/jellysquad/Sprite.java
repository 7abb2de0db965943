/*
 * A game object drawn from a bitmap, with an integer position and a size taken from that bitmap.
 * It offers bounding-box geometry, pixel-level collision against another sprite and drawing at its
 * position; update is an empty hook for subclasses. Collision first intersects the two bounding
 * boxes and scans pixels only inside the overlap, storing the result in collisionPoint.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import java.util.Random;

public class Sprite {
    int width,height;
    int x=0, y=0;
    Bitmap bitmap;
    int type;

    GameView view;
    // Use a point to store the collision position
    protected Point collisionPoint = null;
    protected int hitCount=0;

    public Sprite(GameView _gv, Bitmap _bitmap, int _type) {
        view = _gv;
        bitmap = _bitmap;
        type = _type;
        updateSize();
        // x falls in [0, view width) and y in [hMin, view height), so the sprite may extend past
        // the right or bottom edge.
        Random rand = new Random();
        // generate random starting coordinates
        x = rand.nextInt(_gv.getWidth());
        y = rand.nextInt(_gv.getHeight()-GameView.gethMin()) + GameView.gethMin(); // random Y
    }
    public Sprite(GameView _gv, Bitmap _bitmap, int _type, int _x, int _y) {
        view = _gv;
        bitmap = _bitmap;
        type = _type;
        updateSize();
        // fix starting coordinatess
        if ((_x+getWidth())>_gv.getWidth()) {
            // Only the right and bottom edges are clamped. With a view width of 480 and a sprite
            // width of 64, an _x of 450 becomes 416; negative coordinates are kept as given.
            x=_gv.getWidth()-getWidth();
        } else {
            x=_x;
        }
        if ((_y+height)>_gv.getHeight()) {
            y=_gv.getHeight()-getHeight();
        } else {
            y=_y;
        }
    }
    private void updateSize() {
        // With a null bitmap, width and height keep their previous values, which are zero for a
        // new sprite.
        if (bitmap!=null) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        }
    }

    public double distanceTo(double _x, double _y) {
        return Math.hypot(getCenterX()-_x,getCenterY()-_y);
    }


    public void recycleBitmap() {
        if ((bitmap!=null) && (!bitmap.isRecycled())) {
            bitmap.recycle();
            // Only the bitmap reference is cleared; width and height keep the old size, so bounds
            // and collisions still use it.
            bitmap = null;
        }
    }
    public void update() {
        //redefine
    }
    public Rect getBounds() {
        return new Rect(x, y, x+getWidth(), y+getHeight());
    }
    public int getCenterX() {
        return x+getWidth()/2;
    }
    public int getCenterY() {
        return y+getHeight()/2;
    }
    public int getHeight() {
        return height;
    }
    public int getType() {
        return type;
    }
    public int getWidth() {
        return width;
    }
    public int getX() {
        return x;
    }
    public int getY() {
        return y;
    }
    /**
     * @param  otherSprite      The other sprite that this sprite may intersect
     * @return The collision point, null if no collision has occured
     */
    public Point checkCollision(Sprite otherSprite) {
        collisionPoint = null;
        Rect myBox = getBounds();
        Rect otherBounds = otherSprite.getBounds();

        // The starting rectangle only holds the result. setIntersect overwrites it with the
        // overlap when the boxes meet and returns false otherwise.
        Rect bounding = new Rect(0,0,width,height);

        if (bounding.setIntersect(myBox, otherBounds)) {
            collisionPoint = findCollisionPoint(bounding, otherSprite, otherBounds);
        }
        return collisionPoint;
    }

    public boolean containsPoint(float _x, float _y) {
        // The strict comparisons exclude points on the sprite's edges.
        if ((_x>x) && (_x<(x+width)) && (_y>y) && (_y<(y+height))) {
            return true;
        }
        return false;
    }

    public boolean intersects(Rect otherBounds) {
        // Rect.intersect changes only the fresh bounds rectangle, so neither this sprite nor
        // otherBounds is modified.
        return getBounds().intersect(otherBounds);
    }

    protected Point findCollisionPoint(Rect intersection, Sprite otherSprite, Rect otherBounds) {
        Point collisionPoint;
        Bitmap otherBitmap = otherSprite.bitmap;
        Bitmap myBitmap = bitmap;
        collisionPoint = null; // No collision

        if ((otherBitmap!=null) && (myBitmap!=null)) {
            // Scans the overlap row by row, left to right, and returns the first pixel where both
            // bitmaps are non-transparent. Screen coordinates are converted to each bitmap's own
            // coordinates by subtracting that sprite's top-left corner.
            for (int pixelY = intersection.top; pixelY < intersection.bottom; pixelY++) { // Inspect every row...
                for (int pixelX = intersection.left; pixelX < intersection.right; pixelX++) { // ... every column

                    int opaquePixelOther = otherBitmap.getPixel(pixelX-otherBounds.left, pixelY-otherBounds.top);
                    int opaquePixelMine = myBitmap.getPixel(pixelX-x, pixelY-y);
                    // Only a pixel value of exactly 0 counts as transparent, so a pixel with zero
                    // alpha but non-zero color bits still counts as a hit.
                    if (opaquePixelOther != Color.TRANSPARENT &&
                            opaquePixelMine != Color.TRANSPARENT) {
                        // Found an intersecting pixel!
                        collisionPoint = new Point(pixelX, pixelY);
                        return collisionPoint;
                    }
                }
            }

        }
        return collisionPoint;
    }

    public void draw(Canvas canvas) {
        drawAt(canvas, x, y);
    }

    // Draws the current frame at a given location
    public void drawAt(Canvas canvas, int x, int y) {
        drawBitmap(canvas, bitmap, x, y);
    }

    public void drawBitmap(Canvas canvas, Bitmap bitmap, int _x, int _y) {
        try {
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(_x, _y, _x + bitmap.getWidth(), _y + bitmap.getHeight()), null);
        }catch(RuntimeException e) {
            Log.e("Sprite","onDraw::Exception="+e);
            // A failed draw, such as one on a recycled bitmap, replaces the sprite's bitmap with
            // whatever BitmapPool.restoreRecycled returns, and that frame is skipped.
            this.bitmap = BitmapPool.restoreRecycled(bitmap);
        }

    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
    }

    @Override
    public String toString() {
        return "Type: " + type + " bounds="+getBounds()+" pointCollision="+collisionPoint+" this="+super.toString();
    }

    public void centerAt(int x2, int y2) {
        // Shifts the position back by half the size, so a 64x32 sprite centred at (100,100) gets
        // x=68 and y=84.
        setX(x2 - getWidth() / 2);
        setY(y2 - getHeight() / 2);
    }
    public void setX(int x2) {
        x=x2;
    }
    public void setY(int y2) {
        y=y2;
    }
}

package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class BitmapUtils
{
    /**
     * Each OutOfMemoryError halves both target sides and retries. It rethrows once a halved side
     * would fall below 10. So a 400x300 request may come back as 200x150 or smaller, and callers
     * must not assume the requested size.
     */
    public static Bitmap scaleBitmap(Bitmap b, int w, int h) {
        try {
            return Bitmap.createScaledBitmap(b, w, h, false);
        } catch (OutOfMemoryError e) {
            System.gc();
            if (w/2 < 10 || h/2 < 10)
                throw e; //no se puede reducir mas el bitmap
            return scaleBitmap(b, w / 2, h / 2);
        }
    }

    /**
     * On OutOfMemoryError the source and every coordinate are halved, so the crop covers the same
     * region at half resolution. Any other exception, such as a region outside the source, returns
     * null.
     */
    public static Bitmap cropBitmap(Bitmap b, int x, int y, int w, int h) {
        final int ow = b.getWidth(), oh = b.getHeight();
        try {
            return Bitmap.createBitmap(b, x, y, w, h);
        } catch (OutOfMemoryError e) {
            System.gc();
            if (w/2 < 10 || h/2 < 10)
                throw e; //no se puede reducir mas el bitmap
            b = scaleBitmap(b, ow/2, oh/2);
            return cropBitmap(b, x/2, y/2, w/2, h/2);
        } catch (Exception e) {
            return null;
        }
    }

    /** Dibuja el bitmap de forma que la imagen completa (báse del bitmap) quede
      * dentro del canvas. Devuelve final Rect de dibujo. */
    public static Rect drawClamped(Canvas canvas, Bitmap b, int x, int y)
    {
        final int w = b.getWidth(), h = b.getHeight();
        final Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
        // Keeps the whole bitmap on the canvas. With a 480-wide canvas and a 100-wide bitmap,
        // x=450 becomes 380 and x=-20 becomes 0. If the bitmap is wider than the canvas, the min
        // wins and x goes negative.
        x = Math.min(Math.max(x, 0), canvas.getWidth()  - w);
        y = Math.min(Math.max(y, 0), canvas.getHeight() - h);
        final Rect dest = new Rect(x, y, x + w, y + h);
        canvas.drawBitmap(b, src, dest, null);
        return dest;
    }

    /** Dibuja el bitmap de forma que la imagen completa (báse del bitmap) quede
      * dentro del canvas. Se dibuja como rectángulo de (w,h). Devuelve el Rect final de dibujo. */
    public static Rect drawClampedSized(Canvas canvas, Bitmap b, int x, int y, final int w, final int h)
    {
        final Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
        // Clamped against the requested w and h, not the bitmap size, because the bitmap is
        // stretched into a w by h rectangle.
        x = Math.min(Math.max(x, 0), canvas.getWidth()  - w);
        y = Math.min(Math.max(y, 0), canvas.getHeight() - h);
        final Rect dest = new Rect(x, y, x + w, y + h);

        canvas.drawBitmap(b, src, dest, null);
        return dest;
    }

    /** Dibuja el bitmap centrado en el punto dado. */
    public static void drawCentered(Canvas canvas, Bitmap b, int x, int y, boolean clamp)
    {
        final int w = b.getWidth(), h = b.getHeight();
        final Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
        if (clamp) {
            //asegurar que entra en la pantalla
            x = Math.min(Math.max(x-w/2, 0), canvas.getWidth() -w);
            y = Math.min(Math.max(y-h/2, 0), canvas.getHeight()-h);
        }
        else {
            //centrar en el punto
            x -= w/2;
            y -= h/2;
        }
        final Rect dest = new Rect(x, y, x + w, y + h);
        canvas.drawBitmap(b, src, dest, null);
    }

    protected static void drawTinted(Canvas canvas, Bitmap b, Rect dest, int color,
    PorterDuff.Mode tintingMode)
    {
        BitmapDrawable drawable = new BitmapDrawable(b);
        drawable.setColorFilter(color, tintingMode);
        // Smooths sampling when dest differs in size from the bitmap.
        drawable.setFilterBitmap(true);
        drawable.setBounds(dest);
        drawable.draw(canvas);
    }

    protected static void drawTintedAlpha(Canvas canvas, Bitmap b, Rect dest, int color,
    PorterDuff.Mode tintingMode, int alpha)
    {
        BitmapDrawable drawable = new BitmapDrawable(b);
        drawable.setColorFilter(color, tintingMode);
        drawable.setFilterBitmap(true);
        // Alpha is 0..255 and applies on top of the tint.
        drawable.setAlpha(alpha);
        drawable.setBounds(dest);
        drawable.draw(canvas);
    }

    public static void drawWithPaint(Canvas canvas, Bitmap b, Rect dest, Paint paint)
    {
        final int w = b.getWidth(), h = b.getHeight();
        final Rect src = new Rect(0, 0, b.getWidth(), b.getHeight());
        canvas.drawBitmap(b, src, dest, paint);
    }

    public static void drawMultiplyTint(Canvas canvas, Bitmap b, Rect dest, int color) {
        drawTinted(canvas, b, dest, color, PorterDuff.Mode.MULTIPLY);
    }

    public static void drawMultiplyTintAlpha(Canvas canvas, Bitmap b, Rect dest, int color, int alpha) {
        drawTintedAlpha(canvas, b, dest, color, PorterDuff.Mode.MULTIPLY, alpha);
    }

    /* Colorear un bmap multiplicando por el color: si el bmap es b/n,
     * queda totalmente del color enviado. */
    public static Bitmap tintBitmap(Bitmap b, int tintColor) {
        Bitmap newb = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
        Canvas c = new Canvas(newb);
        // Dest equals the source size, so only the colour changes, not the scale.
        drawMultiplyTint(c, b, new Rect(0,0, b.getWidth(), b.getHeight()), tintColor);
        return newb;
    }

    public static Bitmap overlayBitmap(Bitmap b1, Bitmap b2)
    {
        if (b2 == null) return b1;
        try {
            final Bitmap newb = Bitmap.createBitmap(b1.getWidth(), b1.getHeight(), b1.getConfig());
            final Canvas c = new Canvas(newb);
            c.drawBitmap(b1, new Matrix(), null);

            int width = 0, height = 0;
            // Negative size differences become 0. A b2 larger than b1 is drawn from the top-left
            // and cut to b1's size; a smaller one is centred. For b1 100x100 and b2 60x40, b2 goes
            // at (20,30).
            if(b1.getWidth() - b2.getWidth() > 0)
                width = b1.getWidth() - b2.getWidth();
            if(b1.getHeight() - b2.getHeight() > 0)
                height = b1.getHeight() - b2.getHeight();
            c.drawBitmap(b2, width/2, height/2, null);
            return newb;
        } catch (OutOfMemoryError e) {
            // Without memory for the copy, b1 is returned as is, with no overlay.
            return b1;
        }
    }

    /** Dibuja un bitmap arriba del otro, ambos centrados. El primero se desplaza
        verticalmente en proporcion a su altura segun el tercer valor. */
    public static Bitmap stackBitmaps(Bitmap b1, Bitmap b2, float offsetRatio)
    {
        if (b2 == null) return b1;
        try {
            //usar el valor mayor para no cortar el b2
            final int neww = b1.getWidth() >= b2.getWidth()? b1.getWidth() : b2.getWidth();
            final int newh = b1.getHeight()>= b2.getHeight()? b1.getHeight(): b2.getHeight();
            // With b1 height 80 and offsetRatio 0.25, b1 is drawn 20 pixels lower; a negative value
            // moves it up.
            final int offset = Math.round(b1.getHeight() * offsetRatio);
            final Bitmap newb = Bitmap.createBitmap(neww, newh, b1.getConfig());
            // b1 is drawn before b2, so b2 ends up on top where they overlap.
            final Canvas c = new Canvas(newb);

            //centrar b1
            drawCentered(c, b1, neww/2, newh/2 + offset, false);

            //centrar b2
            drawCentered(c, b2, neww/2, newh/2, false);

            return newb;
        } catch (OutOfMemoryError e) {
            return b1;
        }
    }

}

/*
 * Caches decoded bitmaps by resource id in a static map, decoding each at a power-of-two sample
 * size and then resizing it by the GameView's scale correction. getInstance must run first,
 * because it creates the map and stores the view that every static method reads. get, getOrLoad
 * and getScaled return the cached entry or reload it when it is missing or recycled, storing the
 * result through put. remove, recycleAll and restoreRecycled leave the pool untouched while the
 * view reports the menu state.
 */
package net.garlelia.android.jellysquad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class BitmapPool
{
    private static BitmapPool instance;
    private static HashMap<Integer, Bitmap> bitmaps;
    private static GameView gameView;
    /**
     * Shared hand-off value: decodeSampled writes it and loadScaledResource and loadScaledTo read
     * it immediately afterwards, so it always holds the result of the last decodeSampled call.
     */
    private static int sampleSize = 1;


    /** Constructor privado para el Singleton. */
    private BitmapPool(GameView gameView) {
        this.gameView = gameView;
        this.bitmaps = new HashMap<Integer, Bitmap>();
    }


    public static Bitmap decodeSampled(int resource)
    {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, no pixels are decoded; only outWidth and outHeight are
        // filled in.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(gameView.getResources(), resource, options);

        //duplicar el inSampleSize mientras el ancho reducido no baje del ancho escalado
        int minResoSize = Math.round(options.outWidth * gameView.getScaleCorrection());

        int dw = options.outWidth;
        int dh = options.outHeight;
        sampleSize = 1;
        // Example: outWidth 1000 and scale correction 0.3 give minResoSize 300; 500 >= 300 doubles
        // sampleSize to 2, then 250 stops the loop. A correction of 1 or more never enters the
        // loop and leaves sampleSize at 1.
        while ((dw /= 2) >= minResoSize) {
            dh /= 2;
            sampleSize *= 2;
        }
        return decodeResource(resource, sampleSize);
    }

    public static Bitmap decodeResource(int resource, int samplesize)
    {
        final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = samplesize;
        Bitmap map;
        try {
            map = BitmapFactory.decodeResource(gameView.getResources(), resource, decodeOptions);
        } catch (OutOfMemoryError e) {
            System.gc();
            // Each OutOfMemoryError doubles the sample size, so 1, 2, 4 and 8 are tried; a failure
            // at 8 is rethrown.
            if (samplesize < 8) {
                map = decodeResource(resource, samplesize*2);
            } else throw e;
        }
        return map;
    }

    public static Bitmap load(int resource) {
        return loadScaledResource(resource);
    }

    public static Bitmap get(int resource) {
        return getOrLoad(resource, true);
    }

    public static Bitmap getOrLoad(int resource, boolean scaletoscreen) {
        Bitmap map = bitmaps.get(resource);
        if (map == null || map.isRecycled()) {
            // With scaletoscreen false nothing is decoded: a missing entry yields null, and a
            // recycled one is passed to put, which calls remove for it.
            if (scaletoscreen) {
                map = loadScaledResource(resource);
            }
            if (map != null) put(resource, map);
        }
        return map;
    }

    public static Bitmap getScaled(int resource, int unitY, int unitX) {
        Bitmap map = bitmaps.get(resource);
        if (map == null || map.isRecycled()) {
            map = loadScaledTo(resource, unitY, unitX);
            // Shares its keys with get, so whichever call caches a resource first fixes the size
            // that the other later returns.
            put(resource, map);
        }
        return map;
    }


    /**
     * Only the first call's GameView is kept; later arguments are ignored.
     */
    public static synchronized BitmapPool getInstance(GameView gameView) {
        if (instance == null)
            instance = new BitmapPool(gameView);
        return instance;
    }


    private static Bitmap loadScaledResource(int resource)
    {
        try {
            Bitmap source = decodeSampled(resource);
            // The sample size is passed as the ratio, which undoes the subsampling: 1000 px
            // sampled by 2 gives 500 px, and 500 × 2 × 0.3 gives 300 px.
            return scaleToScreen(source, sampleSize);
        }
        catch (Exception e) {
            Log.e("BitmapPool", "Excepcion en getScaledBitmapResource", e);
            // OutOfMemoryError is not an Exception, so it passes through without being logged
            // here.
            throw e;
        }
    }

    private static Bitmap loadScaledTo(int resource, int unitY, int unitX)
    {
        try {
            Bitmap source = decodeSampled(resource);
            return scaleToSize(source, unitY, unitX, sampleSize);
        }
        catch (Exception e) {
            Log.e("BitmapPool", "Excepcion en getScaledBitmapResource", e);
            throw e;
        }
    }

    /** Escalar bitmap ajustando el ancho a un multiplo de unitX y el alto a un multiplo de unitY. */
    private static Bitmap scaleToSize(Bitmap source, int unitY, int unitX, float ratioToScreen)
    {
        int scaledWidth = Math.round(source.getWidth() * ratioToScreen * gameView.getScaleCorrection());
        int scaledHeight = Math.round(source.getHeight() * ratioToScreen * gameView.getScaleCorrection());
        // Snaps each side to its nearest multiple, so the width is a whole number of unitX and the
        // height a whole number of unitY.
        int newWidth = roundToMultiple(scaledWidth, unitX);
        int newHeight = roundToMultiple(scaledHeight, unitY);

        Bitmap newbitmap;
        try {
            newbitmap = BitmapUtils.scaleBitmap(source, newWidth, newHeight);
        }
        catch (OutOfMemoryError e) {
            System.gc();
            // On out-of-memory the ratio is halved, so each retry asks for half the previous size.
            newbitmap = scaleToSize(source, unitY, unitX, ratioToScreen/2);
        }
        return newbitmap;
    }

    /* Escalar bitmapa pantalla. */
    private static Bitmap scaleToScreen(Bitmap source, float ratioToScreen)
    {
        int scaledHeight = (int) (source.getHeight() * ratioToScreen * gameView.getScaleCorrection());
        int scaledWidth = (int) (source.getWidth() * ratioToScreen * gameView.getScaleCorrection());

        //si ocupa casi toda la pantalla, ajustarlo al ancho de la vista
        int newHeight = scaledHeight;
        // Example: a 1080x1920 view and a scaled 1000x1800 image exceed both 85% limits (918 and
        // 1632), so the width becomes 1080 and the height becomes 1080/1000 × 1800 = 1944, which
        // keeps the aspect ratio.
        if (scaledHeight > gameView.getHeight()*0.85 && scaledWidth > gameView.getWidth()*0.85) {
            newHeight = Math.round( ( (float)gameView.getWidth() / (float)scaledWidth) * scaledHeight);
            scaledWidth = gameView.getWidth();
            scaledHeight = newHeight;
        }
        Bitmap newbitmap;
        try {
            newbitmap = BitmapUtils.scaleBitmap(source, scaledWidth, scaledHeight);
        }
        catch (OutOfMemoryError e) {
            System.gc();
            newbitmap = scaleToScreen(source, ratioToScreen/2); //reintentar con la mitad de escala
        }
        return newbitmap;
    }


    /** Recicla y quita del pool el bitmap del recurso dado. */
    public static boolean remove(int resource) {
        // Returns false before getInstance has run and while the view is in the menu state.
        if (bitmaps == null || gameView.isInMenuState()) return false;
        Bitmap removeb = bitmaps.get(resource);
        if (removeb == null) return false;
        if (!removeb.isRecycled()) removeb.recycle();
        bitmaps.remove(resource);
        System.gc();
        return true;
    }

    /** Recicla todos los bitmaps del pool. */
    public static void recycleAll() {
        if (bitmaps == null || gameView.isInMenuState()) return;
        Bitmap b;
        Object ob;
        // Entries are recycled but stay in the map; getOrLoad and getScaled see isRecycled and
        // decode them again.
        for (Map.Entry<Integer, Bitmap> entry : bitmaps.entrySet()) {
            ob = entry.getValue();
            if (ob instanceof Bitmap) {
                b = (Bitmap) ob;
                if (!b.isRecycled()) b.recycle();
            }
        }
        System.gc();
        gameView.setPreloadImages(false);
    }

    /** Restaurar bitmap, si es que el anterior fue reciclado. */
    public static Bitmap restoreRecycled(Bitmap anyBitmap) {
        if (bitmaps == null || gameView.isInMenuState()) return anyBitmap;
        if (anyBitmap == null) return anyBitmap;
        if (!anyBitmap.isRecycled()) return anyBitmap;

        Object obmap;
        for (Map.Entry<Integer, Bitmap> entry : bitmaps.entrySet()) {
            obmap = entry.getValue();
            // The stale bitmap is matched by equals; get then finds the entry recycled and
            // replaces it with a fresh decode.
            if (obmap instanceof Bitmap && anyBitmap.equals(obmap)) {
                //usar get actualizara el bitmap en el pool
                anyBitmap = get(entry.getKey());
                break;
            }
        }

        System.gc();
        return anyBitmap;
    }

    public static void put(int resource, Bitmap bitmap) {
        Bitmap lastmap = bitmaps.get(resource);
        // Only a different previous bitmap is recycled, so putting the same object again does not
        // destroy it.
        if (lastmap != null && !lastmap.isRecycled()  && !lastmap.equals(bitmap)) {
            lastmap.recycle();
            if(!gameView.isInMenuState()) System.gc();
        }
        // A null or recycled bitmap is never stored; it removes the key instead.
        if (bitmap == null || bitmap.isRecycled())
            remove(resource);
        else
            bitmaps.put(resource, bitmap);
    }


    private static int roundToMultiple(int number, int multiple)
    {
        if (number%multiple != 0) {
            float d = (float)number/multiple;
            float i = number/multiple;
            // Example: 17 with multiple 5 gives 3.4 − 3 = 0.4, so it counts down to 15; 18 gives
            // 0.6 and counts up to 20. An exact .5 rounds down.
            if (d-i > 0.5f) while (number%multiple != 0) number++;
            else while (number%multiple != 0) number--;
        }
        return number;
    }
}

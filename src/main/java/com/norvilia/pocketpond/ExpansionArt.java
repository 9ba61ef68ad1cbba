/*
 * Loads WebP paintings from the app's assets and keeps the decoded bitmaps in an LRU cache capped
 * by byte size. It also cuts single grid cells out of those sheets. image and thumbnail both go
 * through decode, which checks the cache, maps the asset name's prefix to a folder, then decodes
 * and stores the result. region picks one cell of a decoded sheet by category, and draw combines
 * the two steps.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;

/** Shared WebP loader for the embedded expansion paintings. Decoding stays lazy; the cache is bounded
 *  by the byte size of the decoded bitmaps. */
public final class ExpansionArt {
    private final Context context;
    /**
     * Capacity is 12 MiB counted in bytes, because sizeOf reports each bitmap's allocation size
     * rather than 1 per entry.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };

    public ExpansionArt(Context context) { this.context = context.getApplicationContext(); }

    public synchronized Bitmap image(String asset) { return decode(asset, 1); }

    public synchronized Bitmap thumbnail(String asset) { return decode(asset, 4); }

    private Bitmap decode(String asset, int sample) {
        // Thumbnails get their own key, so a quarter-scale decode never stands in for the full
        // image of the same asset.
        String key = sample == 1 ? asset : "thumbnail:" + asset;
        Bitmap cached = cache.get(key);
        if (cached != null) return cached;
        // For example, world-lake resolves to art/worlds/lake.webp, and a name with no known
        // prefix resolves to art/expansion/<name>.webp.
        boolean world = asset.startsWith("world-");
        String path;
        if (world) path = "art/worlds/" + asset.substring("world-".length());
        else if (asset.startsWith("cinema-")) path = "art/cinema/" + asset.substring("cinema-".length());
        else if (asset.startsWith("puzzle-")) path = "art/puzzles/" + asset.substring("puzzle-".length());
        else path = "art/expansion/" + asset;
        try (InputStream input = context.getAssets().open(path + ".webp")) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;
            options.inSampleSize = sample;
            // World art decodes as RGB_565, which uses two bytes per pixel and has no alpha, so it
            // takes half the cache space of the default ARGB_8888.
            if (world) options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap image = BitmapFactory.decodeStream(input, null, options);
            if (image == null) throw new IllegalStateException("Invalid expansion painting: " + asset);
            cache.put(key, image);
            return image;
        } catch (IOException error) {
            throw new IllegalStateException("Missing expansion painting: " + asset, error);
        }
    }

    public static Rect region(Bitmap bitmap, String category, int cell) {
        int columns = category.equals("decorations") || category.equals("visitors") ? 4
                : category.equals("keepsakes") || category.startsWith("story-") ? 3 : 1;
        int rows = category.equals("decorations") ? 3
                : category.equals("visitors") || category.equals("keepsakes") ? 2 : 1;
        // Out-of-range cells are clamped: for decorations (4 by 3), cell 20 becomes 11, the
        // bottom-right cell, and -1 becomes 0. Unknown categories get one cell covering the whole
        // bitmap.
        int safe = Math.max(0, Math.min(columns * rows - 1, cell));
        int x = safe % columns;
        int y = safe / columns;
        // Each edge is multiplied before dividing, so neighbouring cells share borders without
        // gaps: a 1000-pixel-wide sheet split into 3 gives 0-333, 333-666 and 666-1000.
        return new Rect(bitmap.getWidth() * x / columns, bitmap.getHeight() * y / rows,
                bitmap.getWidth() * (x + 1) / columns, bitmap.getHeight() * (y + 1) / rows);
    }

    public void draw(Canvas canvas, String category, int cell, RectF destination, Paint paint) {
        Bitmap bitmap = image(category);
        canvas.drawBitmap(bitmap, region(bitmap, category, cell), destination, paint);
    }

    public int cachedBytes() { return cache.size(); }

    public void clear() { cache.evictAll(); }
}

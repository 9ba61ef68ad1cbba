/*
 * Loads three sprite sheets per frog (jump, swim and wade) from app assets on one daemon
 * background thread, and draws single frames from them onto a Canvas. Frogs 0–5 are selected by
 * bits in an int mask. prepare queues each frog only once, the drawing methods call it lazily and
 * skip drawing while a sheet is still null, and the worker stores a frog's three sheets together
 * under the object lock before calling the changed callback so the owner can redraw. close stops
 * the loader and drops every bitmap, and after that prepare does nothing. The drawing methods
 * reuse one Paint and two rectangles, so each call overwrites them.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PondDirectionalArt {
    private final Context context;
    private final Runnable changed;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect source = new Rect();
    private final RectF target = new RectF();
    /**
     * A single thread decodes frogs one after another in request order; being a daemon, it does
     * not keep the process alive.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "pond-frogs");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Multiplying by this bluish grey darkens and tints whatever is drawn below the waterline or
     * while swimming.
     */
    private final ColorFilter underwater = new PorterDuffColorFilter(0xFFB6D0D2, PorterDuff.Mode.MULTIPLY);
    final PondOutline outline = new PondOutline();
    private volatile boolean closed;
    /**
     * Bit mask of frogs already queued; a bit is never cleared, so a frog whose load failed is not
     * queued again.
     */
    private int requested;
    final Bitmap[] jumps = new Bitmap[6];
    final Bitmap[] swims = new Bitmap[6];
    final Bitmap[] wades = new Bitmap[6];
    /**
     * Counters of successful draws, raised only when a sheet was available.
     */
    int jumpDraws;
    int swimDraws;
    int wadeDraws;
    /**
     * Holds the message of the most recent load error; it is written from the loader thread.
     */
    volatile String failure;

    PondDirectionalArt(Context context, Runnable changed) {
        this.context = context.getApplicationContext();
        this.changed = changed;
    }

    PondDirectionalArt(Context context) {
        this(context, () -> {});
    }

    /**
     * The asset path is art/worlds/directional/ plus the lower-cased name, a dash, the mode and
     * .webp; a missing file or a stream that does not decode becomes an IllegalStateException
     * naming that frog and mode.
     */
    private Bitmap decode(int frog, String mode) {
        String name = ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT) + "-" + mode;
        try (InputStream input = context.getAssets().open(
                "art/worlds/directional/" + name + ".webp")) {
            Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) throw new IllegalStateException(name);
            return bitmap;
        } catch (Exception exception) {
            throw new IllegalStateException("Missing directional frog: " + name, exception);
        }
    }

    /**
     * Queues only frogs that are in the mask and not yet requested: a mask of 0b101 queues frogs 0
     * and 2, and a later mask of 0b111 then queues only frog 1.
     */
    synchronized void prepare(int frogs) {
        if (closed) return;
        for (int frog = 0; frog < 6; frog++) {
            int mask = 1 << frog;
            if ((frogs & mask) == 0 || (requested & mask) != 0) continue;
            requested |= mask;
            // Copied into a final local so the task can capture it.
            int index = frog;
            // Decoding runs outside the lock so draws on other threads are not blocked; the three
            // results are stored together so that ready() sees either all sheets of a frog or
            // none.
            loader.execute(() -> {
                try {
                    Bitmap jump = decode(index, "jump");
                    Bitmap swim = decode(index, "swim");
                    Bitmap wade = decode(index, "wade");
                    synchronized (this) {
                        // Decoding may have finished after close(), and this check stops those
                        // bitmaps from refilling the cleared arrays.
                        if (closed) return;
                        jumps[index] = jump;
                        swims[index] = swim;
                        wades[index] = wade;
                    }
                } catch (RuntimeException exception) {
                    failure = exception.getMessage();
                } finally {
                    // Runs on the loader thread after success and after failure alike, unless the
                    // art has been closed.
                    if (!closed) changed.run();
                }
            });
        }
    }

    /**
     * Reentrant, because prepare takes the same lock; the result stays null until the worker has
     * stored the sheets.
     */
    private synchronized Bitmap load(int frog, boolean swim) {
        prepare(1 << frog);
        return swim ? swims[frog] : jumps[frog];
    }

    /**
     * True only when all three sheets of every frog in the mask are loaded; a mask of 0 gives
     * true.
     */
    synchronized boolean ready(int frogs) {
        for (int frog = 0; frog < 6; frog++) {
            if ((frogs & (1 << frog)) != 0
                    && (jumps[frog] == null || swims[frog] == null || wades[frog] == null))
                return false;
        }
        return true;
    }

    /**
     * Sums the memory held by the loaded bitmaps; unloaded slots count as zero.
     */
    synchronized int bytes() {
        int total = 0;
        Bitmap[][] groups = {jumps, swims, wades};
        for (Bitmap[] group : groups) {
            for (Bitmap bitmap : group) {
                if (bitmap != null) total += bitmap.getAllocationByteCount();
            }
        }
        return total;
    }

    /**
     * shutdownNow drops any queued frogs and interrupts the running one, and the closed flag keeps
     * a task that is already running from storing its result or calling back.
     */
    synchronized void close() {
        closed = true;
        loader.shutdownNow();
        Arrays.fill(jumps, null);
        Arrays.fill(swims, null);
        Arrays.fill(wades, null);
    }

    /**
     * Frames are square, with a side of sheet width divided by columns: a 1024-px-wide sheet with
     * 4 columns gives 256-px frames, and row 1, column 2 reads the source rectangle (512, 256,
     * 768, 512), drawn into a square of side size centred on x, y.
     */
    private void draw(Canvas canvas, Bitmap art, int columns, int row,
            int column, float x, float y, float size, int alpha) {
        int frame = art.getWidth() / columns;
        source.set(column * frame, row * frame, (column + 1) * frame, (row + 1) * frame);
        target.set(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
        paint.setAlpha(alpha);
        canvas.drawBitmap(art, source, target, paint);
        // Restores full opacity because the paint is shared by every draw.
        paint.setAlpha(255);
    }

    /**
     * Jump sheets are laid out four columns wide; returns false while the sheet is still loading.
     */
    boolean jump(Canvas canvas, int frog, int row, int column,
            float x, float y, float size, int alpha) {
        Bitmap art = load(frog, false);
        if (art == null) return false;
        draw(canvas, art, 4, row, column, x, y, size, alpha);
        jumpDraws++;
        return true;
    }

    private synchronized Bitmap wadeAtlas(int frog) {
        prepare(1 << frog);
        return wades[frog];
    }

    boolean wade(Canvas canvas, int frog, int row, int column,
            float x, float y, float size) {
        Bitmap art = wadeAtlas(frog);
        if (art == null) return false;
        // The waterline sits 22% of size below the centre: at y 500 and size 100 it is 522, so the
        // clear copy is clipped to 400–522 and the tinted copy to 522–600.
        float waterline = y + size * 0.22f;
        canvas.save();
        canvas.clipRect(x - size, y - size, x + size, waterline);
        draw(canvas, art, 4, row, column, x, y, size, 255);
        canvas.restore();
        canvas.save();
        canvas.clipRect(x - size, waterline, x + size, y + size);
        paint.setColorFilter(underwater);
        // The underwater copy is shifted by under 1% of size and drawn at alpha 195, so the
        // submerged part reads as slightly displaced and faded.
        draw(canvas, art, 4, row, column, x + size * 0.008f,
                y + size * 0.007f, size, 195);
        paint.setColorFilter(null);
        canvas.restore();
        wadeDraws++;
        return true;
    }

    /**
     * Uses the same four-column framing as wade() and hands the frame and its target square to
     * outline; it draws nothing while the sheet is loading.
     */
    void wadeContour(Canvas canvas, int frog, int row, int column,
            float x, float y, float size, float thickness, int alpha) {
        Bitmap art = wadeAtlas(frog);
        if (art == null) return;
        int frame = art.getWidth() / 4;
        source.set(column * frame, row * frame, (column + 1) * frame, (row + 1) * frame);
        target.set(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
        outline.draw(canvas, art, source, target, thickness, false, alpha);
    }

    void contour(Canvas canvas, int frog, int row, int column, boolean swim,
            float x, float y, float size, float thickness, int alpha) {
        Bitmap art = load(frog, swim);
        if (art == null) return;
        // Swim sheets have two columns and jump sheets have four, so the frame size depends on
        // which sheet is used.
        int frame = art.getWidth() / (swim ? 2 : 4);
        source.set(column * frame, row * frame, (column + 1) * frame, (row + 1) * frame);
        target.set(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
        outline.draw(canvas, art, source, target, thickness, false, alpha);
    }

    boolean swim(Canvas canvas, int frog, int row, double time,
            float x, float y, float size, int alpha) {
        Bitmap art = load(frog, true);
        if (art == null) return false;
        paint.setColorFilter(underwater);
        // blend moves between 0 and 1 with a period of 2π/8 ≈ 0.785 time units, and the two
        // columns get complementary alphas; at time 0 blend is 0.5, so each half is drawn at half
        // of alpha.
        double blend = (Math.sin(time * 8.0) + 1) / 2;
        draw(canvas, art, 2, row, 0, x, y, size, (int) (alpha * (1 - blend)));
        draw(canvas, art, 2, row, 1, x, y, size, (int) (alpha * blend));
        paint.setColorFilter(null);
        swimDraws++;
        return true;
    }
}

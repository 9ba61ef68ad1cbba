/*
 * Streams numbered tree-pose bitmaps from assets on one background daemon thread, keeping in
 * memory only the two poses being blended plus the next one. sample records the current pair as
 * desired, queues any missing loads, and returns whatever is loaded, falling back when needed.
 * Each finished load evicts undesired images and then runs changed on the loader thread so the
 * caller can sample again. Load errors are stored in failure rather than thrown.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PondAtlasStream {
    private final Context context;
    private final String root;
    private final int width;
    private final int height;
    private final int count;
    private final Runnable changed;
    private final ExecutorService loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pond-foliage");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Insertion-ordered, so the fallback in sample picks the most recently added pose.
     */
    private final LinkedHashMap<Integer, Bitmap> images = new LinkedHashMap<>();
    /**
     * Indices queued or loading, so each index is requested only once until its task ends.
     */
    private final HashSet<Integer> pending = new HashSet<>();
    private int desiredA;
    private int desiredB;
    private int desiredNext;
    private boolean closed;
    volatile String failure;

    PondAtlasStream(Context context, String root, int width, int height, int count, Runnable changed) {
        this.context = context.getApplicationContext();
        this.root = root;
        this.width = width;
        this.height = height;
        this.count = count;
        this.changed = changed;
        // Preloads poses 0, 1 and 2 at construction.
        sample(0, 1, 0);
    }

    static final class Pair {
        final Bitmap first;
        final Bitmap second;
        final int firstIndex;
        final int secondIndex;
        final float blend;
        Pair(Bitmap first, int firstIndex, Bitmap second, int secondIndex, float blend) {
            this.first = first;
            this.firstIndex = firstIndex;
            this.second = second;
            this.secondIndex = secondIndex;
            this.blend = blend;
        }
    }

    synchronized Pair sample(int firstIndex, int secondIndex, float blend) {
        if (closed) return new Pair(null, 0, null, 0, 0);
        desiredA = firstIndex;
        desiredB = secondIndex;
        // The look-ahead wraps: with 10 poses and a second index of 9, pose 0 is prefetched.
        desiredNext = (secondIndex + 1) % count;
        request(firstIndex);
        request(secondIndex);
        request(desiredNext);
        Bitmap first = images.get(firstIndex), second = images.get(secondIndex);
        // If the first pose is missing, the second is shown alone, or else the newest loaded pose,
        // unblended. With nothing loaded, both bitmaps are null.
        if (first == null) {
            if (second != null) return new Pair(second, secondIndex, null, secondIndex, 0);
            if (!images.isEmpty()) {
                Map.Entry<Integer, Bitmap> fallback = null;
                for (Map.Entry<Integer, Bitmap> entry : images.entrySet()) fallback = entry;
                return new Pair(fallback.getValue(), fallback.getKey(), null, fallback.getKey(), 0);
            }
        }
        // blend is forced to 0 when there is no second bitmap to blend toward.
        return new Pair(first, firstIndex, second, secondIndex, second == null ? 0 : blend);
    }

    private boolean desired(int index) {
        return index == desiredA || index == desiredB || index == desiredNext;
    }

    private void request(int index) {
        if (images.containsKey(index) || !pending.add(index)) return;
        loader.execute(() -> {
            try {
                // Skips the work if sampling moved on while the task waited in the queue.
                synchronized (this) { if (closed || !desired(index)) return; }
                // Indices are zero-padded to two digits, so 7 becomes trees-07.webp.
                String path = root + "trees-" + (index < 10 ? "0" : "") + index + ".webp";
                Bitmap bitmap;
                try (InputStream input = context.getAssets().open(path)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inScaled false keeps the file's own pixel size, so the exact width and
                    // height check does not depend on screen density.
                    options.inScaled = false;
                    bitmap = BitmapFactory.decodeStream(input, null, options);
                }
                if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height) {
                    throw new IllegalStateException("Invalid rooted tree pose: " + path);
                }
                synchronized (this) {
                    // Rechecks after the slow decode, then drops every cached pose that is no
                    // longer desired before storing the new one.
                    if (closed || !desired(index)) return;
                    Iterator<Integer> iterator = images.keySet().iterator();
                    while (iterator.hasNext()) if (!desired(iterator.next())) iterator.remove();
                    images.put(index, bitmap);
                }
            } catch (Exception error) {
                failure = error.getMessage();
            } finally {
                // Clearing pending even when the task quit early lets the same index be requested
                // again later.
                synchronized (this) { pending.remove(index); }
                if (!closed) changed.run();
            }
        });
    }

    synchronized int bytes() {
        int total = 0;
        for (Bitmap image : images.values()) total += image.getAllocationByteCount();
        return total;
    }

    /**
     * shutdownNow drops queued loads, and a running load discards its result through the closed
     * checks; afterwards sample returns empty pairs.
     */
    synchronized void close() {
        closed = true;
        loader.shutdownNow();
        images.clear();
        pending.clear();
    }
}

/*
 * Draws a world map from assets under a per-world folder: a low-resolution overview always, and
 * detail tiles decoded on a single daemon thread once the camera scale passes a threshold. Each
 * frame, draw calls prepare to work out the visible tile window and the wanted set of cache keys.
 * drawPose then lays the overview and any cached tiles over it, and request queues decodes for
 * tiles that are not cached yet. When the world uses the painted-tilt projection, a second
 * animated pose is drawn through the material mask, either straight onto the canvas or via a
 * cached offscreen bitmap. Loader tasks and the draw thread share the cache, pending set and
 * revision counter under this object's lock or volatile fields, and close stops both sides.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// A registered world grid: an overview image, while close detail tiles are
// decoded asynchronously into a byte-bounded cache.
final class PondTileArt {
    /**
     * Byte budget for decoded detail tiles, 18 MiB; it sizes the LRU cache and also bounds the
     * detail sample size chosen in prepare.
     */
    static final int CACHE_BYTES = 18 * 1024 * 1024;
    private final Context context;
    private final Runnable changed;
    private final String root;
    final PondTileLayout layout;
    final PondMotionField motion;
    final PondPhaseClock phases;
    private final Mesh[] meshes;
    /**
     * One worker thread, so the overview, the dynamic layers and every tile decode run in the
     * order they are queued; being a daemon thread, it does not keep the process alive.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pond-terrain");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Cache keys with a decode already queued, so a tile asked for on many frames is decoded once;
     * guarded by this object's lock.
     */
    private final HashSet<String> pending = new HashSet<>();
    /**
     * Replaced as a whole with an unmodifiable set rather than edited, so a loader thread reading
     * it mid-frame always sees one consistent window.
     */
    private volatile Set<String> wanted = Collections.emptySet();
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(CACHE_BYTES) {
        // Measuring entries by allocation size makes the LRU limit a byte count instead of an
        // entry count.
        protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    private final RectF target = new RectF();
    private final RectF layerBounds = new RectF();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final boolean softwareWater = PondGraphics.softwareWater(Build.MODEL, Build.HARDWARE);
    private final PondWaterFrame waterFrame = new PondWaterFrame();
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private volatile PondMaterialMotion materialMotion;
    private volatile Bitmap materialMask;
    /**
     * Bumped whenever new content arrives, so waterFrame treats a cached water raster as stale
     * even when the camera and time have not changed.
     */
    private volatile long contentRevision;
    private Bitmap waterSurface;
    int waterRasterCount;
    volatile Bitmap overview;
    volatile String failure;
    private volatile boolean closed;
    /**
     * Visible tile window and sample size written by prepare and read by drawPose on the same
     * frame.
     */
    private int left, right, top, bottom, sample = 1;
    /**
     * Packed signature of the last window; MIN_VALUE cannot match a real plan, so the first
     * prepare always builds the wanted set.
     */
    private long requestPlan = Long.MIN_VALUE;
    /**
     * Animation time set from outside; a change forces mesh and water raster rebuilds.
     */
    double time;

    PondTileArt(Context source, String requestedRoot, Runnable repaint) {
        context = source.getApplicationContext();
        changed = repaint;
        root = "art/worlds/grid/" + requestedRoot + "/";
        layout = readLayout();
        // One mesh per tile id plus one extra slot, index count, for the overview.
        meshes = new Mesh[layout.count + 1];
        if (layout.paintedTilt) {
            phases = readAnimation();
            motion = null;
            for (int i = 0; i < meshes.length; i++) {
                // In painted-tilt mode the overview mesh is finer, 96 segments against 32 for a
                // tile; 32 segments give 33 × 33 = 1089 points and 2178 vertex floats.
                meshes[i] = new Mesh(i == layout.count ? 96 : 32);
            }
        } else {
            phases = null;
            try (InputStream stream = context.getAssets().open("art/worlds/motion/" + requestedRoot
                    + ".bin")) {
                byte[] data = new byte[606015];
                // readFully fails with an EOFException, an IOException, when the asset is shorter
                // than the buffer, so a short file ends up as the same IllegalStateException as a
                // missing one.
                new DataInputStream(stream).readFully(data);
                motion = new PondMotionField(data);
            } catch (IOException missing) { throw new IllegalStateException("Missing world animation", missing); }
            for (int i = 0; i < meshes.length; i++) meshes[i] = new Mesh(48);
        }
        // DST_IN keeps what is already in the layer only where the mask has alpha, which confines
        // the animated pose to the masked area.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        loader.execute(() -> {
            try {
                Bitmap value = decode("overview.webp", 1, false);
                // The check after the decode drops the result if close ran while the decode was in
                // progress.
                if (closed) return;
                overview = value;
                contentRevision++;
                changed.run();
                if (phases != null) {
                    // The mask is decoded with alpha because DST_IN depends on it; the overview
                    // and tiles decode without alpha.
                    Bitmap mask = decode("animation/material-mask.webp", 1, true);
                    if (!closed) materialMask = mask;
                    try (InputStream stream = context.getAssets().open(root
                            + "animation/motion.bin")) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int count;
                        while ((count = stream.read(buffer)) != -1) out.write(buffer, 0, count);
                        PondMaterialMotion loadedMotion = new PondMaterialMotion(out.toByteArray());
                        if (!closed) {
                            materialMotion = loadedMotion;
                            contentRevision++;
                        }
                    } catch (IOException missing) {
                        throw new IllegalStateException("Missing registered material motion", missing);
                    }
                }
            } catch (RuntimeException error) { failure = error.getMessage(); }
            if (!closed) changed.run();
        });
    }

    private PondTileLayout readLayout() {
        try (InputStream stream = context.getAssets().open(root + "layout.json")) {
            JSONObject json = new JSONObject(FilesUtil.text(stream));
            // Only version 1 is accepted; any other version is wrapped into an
            // IllegalStateException by the catch below.
            if (json.getInt("version") != 1) {
                throw new IllegalArgumentException("Unsupported pond tile metadata");
            }
            return new PondTileLayout(json.getInt("columns"), json.getInt("rows"),
                    json.getInt("width"), json.getInt("height"),
                    json.optString("projection").equals("painted-tilt"));
        } catch (FileNotFoundException ignored) {
            // A world without layout.json falls back to the fixed 5 × 5 grid of 5000 pixels
            // without painted tilt.
            return PondTileLayout.legacy();
        } catch (Exception error) {
            throw new IllegalStateException("Invalid pond tile metadata", error);
        }
    }

    private PondPhaseClock readAnimation() {
        try (InputStream stream = context.getAssets().open(root + "animation/animation.json")) {
            JSONObject json = new JSONObject(FilesUtil.text(stream));
            // The animation is rejected unless it has exactly ten phases, is not a diagnostic
            // export, and declares both ground locks true.
            if (json.getInt("version") != 1 || json.optBoolean("diagnostic")
                    || json.getInt("phaseCount") != 10 || !json.getBoolean("staticGroundLocked")
                    || !json.getBoolean("shortGrassStatic")) {
                throw new IllegalArgumentException("Incomplete pond animation or moving ground cover");
            }
            return new PondPhaseClock(json.getInt("phaseCount"), json.getDouble("seconds"));
        } catch (Exception error) {
            throw new IllegalStateException("Missing registered world animation", error);
        }
    }

    private Bitmap decode(String name, int factor, boolean alpha) {
        try (InputStream stream = context.getAssets().open(root + name)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the decoded pixel size independent of screen density;
            // inSampleSize then downsamples by factor, for example 4 turns a 1000-pixel tile into
            // 250.
            options.inScaled = false;
            options.inSampleSize = factor;
            options.inPreferredConfig = alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            Bitmap value = BitmapFactory.decodeStream(stream, null, options);
            if (value == null) throw new IllegalStateException("Invalid terrain: " + name);
            return value;
        } catch (IOException missing) {
            throw new IllegalStateException("Missing terrain: " + root + name, missing);
        }
    }

    /**
     * The sample is part of the key, so "2-3.webp:4" and "2-3.webp:1" are cached separately.
     */
    private static String key(String name, int sample) { return name + ":" + sample; }

    private synchronized Bitmap request(String name, int sample) {
        String id = key(name, sample);
        Bitmap cached = cache.get(id);
        // Returns cached art even outside the window; a miss only queues a decode while the id is
        // wanted and the object is open.
        if (cached != null || closed || !wanted.contains(id)) return cached;
        if (pending.add(id)) loader.execute(() -> {
            try {
                // Checked again on the worker, because the camera may have moved on while the task
                // was waiting in the queue.
                if (closed || !wanted.contains(id)) return;
                Bitmap value = decode(name, sample, false);
                synchronized (PondTileArt.this) {
                    // Checked a third time under the lock before inserting, so a tile that left
                    // the window during its decode never enters the cache.
                    if (!closed && wanted.contains(id)) {
                        cache.put(id, value);
                        contentRevision++;
                    }
                }
            } catch (RuntimeException error) { failure = error.getMessage(); }
            finally {
                // Clearing pending in finally lets a failed or skipped id be queued again on a
                // later frame.
                synchronized (PondTileArt.this) { pending.remove(id); }
                if (!closed) changed.run();
            }
        });
        // Callers get null on a miss and simply skip the tile until the repaint callback brings
        // another frame.
        return null;
    }

    private void prepare(PondWorld.Camera camera) {
        // Example: at scale 2000 the margin is min(0.04, 48/2000) + 0.006 = 0.03 of the world,
        // added on every side.
        float margin = PondTileLayout.motionMargin(camera.scale);
        left = layout.column(camera.worldX(0f) - margin);
        right = layout.column(camera.worldX(camera.width) + margin);
        // The vertical margin is divided by pitch, so a pitch of 0.5 doubles it in world units.
        top = layout.row(camera.worldY(0f) - margin / camera.pitch);
        bottom = layout.row(camera.worldY(camera.height) + margin / camera.pitch);
        sample = PondPhaseClock.canonicalDetailSample(layout, camera.scale,
                (right - left + 1) * (bottom - top + 1), CACHE_BYTES);
        // Each window edge takes 4 bits, which is enough because layouts have at most 8 rows and
        // columns (indexes 0 to 7); the sample is shifted to bit 16 and bit 21 marks detail mode.
        long plan = (long) sample << 16
                | ((long) left | (long) right << 4 | (long) top << 8 | (long) bottom << 12)
                | (camera.scale > 1267.2001f ? 1L << 21 : 0L);
        if (plan == requestPlan) return;
        requestPlan = plan;
        HashSet<String> next = new HashSet<>();
        // At or below the detail threshold, wanted stays empty, so queued tile decodes are dropped
        // and only the overview is drawn.
        if (camera.scale > 1267.2001f) {
            for (int row = top; row <= bottom; row++) {
                for (int column = left; column <= right; column++) {
                    next.add(key(row + "-" + column + ".webp", sample));
                }
            }
        }
        if (!wanted.equals(next)) wanted = Collections.unmodifiableSet(next);
    }

    void draw(Canvas canvas, PondWorld.Camera camera) {
        prepare(camera);
        drawPose(canvas, camera, false);
        Bitmap mask = materialMask;
        // The water pass waits until the mask and material motion have both loaded; in non-tilt
        // worlds phases is null and it never runs.
        if (phases == null || mask == null || materialMotion == null) return;
        // Clips the world's unit square to the screen; nothing is drawn when the world is fully
        // off-screen.
        layerBounds.set(Math.max(0, camera.screenX(0f)), Math.max(0, camera.screenY(0f)),
                Math.min(camera.width, camera.screenX(1f)), Math.min(camera.height, camera.screenY(1f)));
        if (layerBounds.isEmpty()) return;
        if (softwareWater && canvas.isHardwareAccelerated()) {
            // The offscreen raster is capped at 768 pixels on its long side; for example, 1536 ×
            // 1000 bounds give ratio 0.5 and a 768 × 500 bitmap.
            float ratio = Math.min(1f, 768f / Math.max(layerBounds.width(), layerBounds.height()));
            int width = Math.max(1, (int) Math.ceil(layerBounds.width() * ratio));
            int height = Math.max(1, (int) Math.ceil(layerBounds.height() * ratio));
            if (waterSurface == null || waterSurface.getWidth() != width
                    || waterSurface.getHeight() != height) {
                waterSurface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            long revision = contentRevision;
            float surfaceX = camera.screenX(0f), surfaceY = camera.screenY(0f);
            // The raster is rebuilt only when time, camera or content revision differ from the
            // last recorded frame; otherwise the previous bitmap is reused.
            if (!waterFrame.matches(time, camera.scale, surfaceX, surfaceY, camera.pitch,
                    camera.width, camera.height, revision)) {
                waterSurface.eraseColor(0);
                Canvas offscreen = new Canvas(waterSurface);
                offscreen.scale(ratio, ratio);
                offscreen.translate(-layerBounds.left, -layerBounds.top);
                drawPose(offscreen, camera, true);
                target.set(surfaceX, surfaceY, camera.screenX(1f), camera.screenY(1f));
                // The mask is drawn last so DST_IN can cut the pose already painted offscreen.
                offscreen.drawBitmap(mask, null, target, maskPaint);
                waterFrame.record(time, camera.scale, surfaceX, surfaceY, camera.pitch,
                        camera.width, camera.height, revision);
                waterRasterCount++;
            }
            canvas.drawBitmap(waterSurface, null, layerBounds, paint);
            return;
        }
        // saveLayer isolates the pose so the mask's DST_IN trims only the water pose and not the
        // base pose beneath it.
        int layer = canvas.saveLayer(layerBounds, null);
        drawPose(canvas, camera, true);
        target.set(camera.screenX(0f), camera.screenY(0f), camera.screenX(1f), camera.screenY(1f));
        canvas.drawBitmap(mask, null, target, maskPaint);
        canvas.restoreToCount(layer);
    }

    // Draws only the base pose, without the masked water layer.
    void drawStatic(Canvas canvas, PondWorld.Camera camera) {
        prepare(camera);
        drawPose(canvas, camera, false);
    }

    private void drawPose(Canvas canvas, PondWorld.Camera camera, boolean water) {
        Bitmap base = overview;
        if (base != null) {
            drawRegion(canvas, camera, base, layout.count, water);
            // At or below the threshold the overview is the whole picture and no tiles are
            // requested.
            if (camera.scale <= 1267.2001f) return;
            for (int row = top; row <= bottom; row++) {
                for (int column = left; column <= right; column++) {
                    // Tiles are drawn after the overview, so any tile not yet decoded shows the
                    // overview through the gap.
                    Bitmap tile = request(row + "-" + column + ".webp", sample);
                    if (tile != null) {
                        drawRegion(canvas, camera, tile,
                                row * layout.columns + column, water);
                    }
                }
            }
        }
    }

    private void drawRegion(Canvas canvas, PondWorld.Camera camera, Bitmap bitmap, int id,
            boolean water) {
        // A mesh is used for the legacy motion field on every pass and, in painted-tilt worlds,
        // only for the water pass.
        if (motion != null || water) {
            Mesh mesh = meshes[id];
            float baseX = camera.screenX(0f), baseY = camera.screenY(0f);
            // Mesh time starts as NaN, and NaN never equals any value, so the first draw of each
            // mesh always fills it.
            if (mesh.time != time || mesh.scale != camera.scale || mesh.x != baseX
                    || mesh.y != baseY || mesh.pitch != camera.pitch) {
                // The overview slot maps onto the whole unit square as a 1 × 1 grid at position 0,
                // 0.
                boolean whole = id == layout.count;
                if (materialMotion != null) {
                    materialMotion.mesh(whole ? 0 : id % layout.columns, whole ? 0 : id / layout.columns,
                            whole ? 1 : layout.columns, whole ? 1 : layout.rows, mesh.segments,
                            camera.scale, baseX, baseY, camera.pitch, time, mesh.vertices);
                } else {
                    motion.meshTile(whole ? 0 : id % layout.columns, whole ? 0 : id / layout.columns,
                            whole ? 1 : layout.columns, whole ? 1 : layout.rows, mesh.segments,
                            camera.scale, baseX, baseY, time, mesh.vertices, mesh.colors);
                    for (int k = 1; k < mesh.vertices.length; k += 2) {
                        // Odd indexes are y values, compressed toward baseY by pitch; for example,
                        // baseY 100, y 300 and pitch 0.5 give 200.
                        mesh.vertices[k] = baseY + (mesh.vertices[k] - baseY) * camera.pitch;
                    }
                }
                mesh.time = time;
                mesh.scale = camera.scale;
                mesh.x = baseX;
                mesh.y = baseY;
                mesh.pitch = camera.pitch;
            }
            canvas.drawBitmapMesh(bitmap, mesh.segments, mesh.segments, mesh.vertices, 0,
                    motion == null ? null : mesh.colors, 0, paint);
            return;
        }
        boolean whole = id == layout.count;
        // Example: with 5 columns and 5 rows, id 7 is column 2, row 1, covering x 0.4 to 0.6 and y
        // 0.2 to 0.4.
        float x0 = whole ? 0f : (float) (id % layout.columns) / layout.columns;
        float y0 = whole ? 0f : (float) (id / layout.columns) / layout.rows;
        float x1 = whole ? 1f : x0 + 1f / layout.columns;
        float y1 = whole ? 1f : y0 + 1f / layout.rows;
        target.set(camera.screenX(x0), camera.screenY(y0), camera.screenX(x1), camera.screenY(y1));
        canvas.drawBitmap(bitmap, null, target, paint);
    }

    /**
     * Counts only cached detail tiles, in bytes, per the sizeOf override.
     */
    synchronized int cachedBytes() { return cache.size(); }

    // The overview and registered dynamic layers must be present together.
    synchronized boolean ready() {
        return overview != null && (phases == null
                || (materialMask != null && materialMotion != null));
    }

    /**
     * Sums every bitmap and motion buffer this object holds, for memory reporting.
     */
    synchronized int sceneryBytes() {
        return cache.size() + (overview == null ? 0 : overview.getAllocationByteCount())
                + (materialMask == null ? 0 : materialMask.getAllocationByteCount())
                + (materialMotion == null ? 0 : materialMotion.bytes())
                + (waterSurface == null ? 0 : waterSurface.getAllocationByteCount());
    }

    synchronized int loadedTiles() {
        int count = 0;
        // Counts cache entries whose key does not contain "overview".
        for (String name : cache.snapshot().keySet()) if (!name.contains("overview")) count++;
        return count;
    }

    synchronized void close() {
        closed = true;
        // shutdownNow interrupts the worker; running tasks also see closed and skip publishing
        // results or repainting.
        loader.shutdownNow();
        pending.clear();
        wanted = Collections.emptySet();
        cache.evictAll();
        waterSurface = null;
        overview = null;
        materialMask = null;
        materialMotion = null;
    }

    /**
     * Reusable mesh buffers for one tile id, plus the camera and time they were last filled for.
     */
    private static final class Mesh {
        final int segments;
        final float[] vertices;
        final int[] colors;
        double time = Double.NaN;
        float scale, x, y, pitch;
        Mesh(int segments) {
            this.segments = segments;
            int points = (segments + 1) * (segments + 1);
            vertices = new float[points * 2];
            colors = new int[points];
        }
    }
}

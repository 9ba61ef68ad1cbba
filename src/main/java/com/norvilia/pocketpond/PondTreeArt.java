/*
 * Loads and draws tree sprites in one of two modes, chosen by whether a trees.json file exists in
 * the tree's living folder. In anchored mode there are ten frames, each with its own anchor and a
 * silhouette for each of ten phases, and the bitmaps come from a PondAtlasStream that cross-fades
 * between two phases picked by a PondPhaseClock. Otherwise a single six-frame atlas image is used,
 * frames 3 to 5 serve the overhead camera, and trees sway by a rotation or a skew. draw,
 * silhouette and overlaps all call prepare and then place, which fills the shared rect and matrix
 * they rely on. silhouette returns a shared path that the next call overwrites.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PondTreeArt {
    /**
     * Set only in the legacy mode; anchored mode draws from the stream instead.
     */
    final Bitmap image;
    final PondAtlasStream stream;
    final PondPhaseClock clock;
    /**
     * Pixel rectangles of each frame's cell in the atlas.
     */
    final Rect[] frames;
    /**
     * Frame outlines in unit-cell coordinates, since the placement matrix maps the unit square
     * onto the drawn rectangle.
     */
    final Path[] shapes;
    /**
     * Fraction of the cell width and height where the tree's base sits.
     */
    final float[][] anchors;
    final Path[][] phaseShapes;
    /**
     * Starts as NaN, which equals no time, so the first prepare always samples.
     */
    private double sampledTime = Double.NaN;
    private PondAtlasStream.Pair pair;
    private final Paint add = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path blended = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Shared bounds: written by place and overwritten by overlaps and contains.
     */
    private final RectF rect = new RectF();
    private final RectF unit = new RectF(0, 0, 1, 1);
    private final Matrix matrix = new Matrix();
    private final Path transformed = new Path();
    private final Rect bounds = new Rect();
    private final Region region = new Region(), limit = new Region();
    final boolean anchored;
    /**
     * Ratio of the stored cell size to the logical cell size, checked to lie in (0, 1]; a
     * 256-pixel cell for a 512 logical cell gives 0.5.
     */
    final float storedWidthScale, storedHeightScale;

    PondTreeArt(Context context, String id, Runnable ready) {
        try {
            String directory = "art/worlds/living/" + id + "/";
            JSONObject metadata = null;
            // A missing trees.json is not an error here; it selects the legacy atlas mode.
            try (InputStream source = context.getAssets().open(directory + "trees.json")) {
                metadata = new JSONObject(FilesUtil.text(source));
            } catch (FileNotFoundException optional) {
            }
            anchored = metadata != null;
            if (anchored && metadata.getInt("version") != 4)
                throw new IllegalArgumentException("Unsupported rooted tree metadata");
            JSONArray list = anchored ? metadata.getJSONArray("frames")
                    : new JSONArray(FilesUtil.text(context.getAssets().open("art/worlds/trees/" + id + ".json")));
            // The legacy atlas layout is fixed at six 384-pixel cells in three columns.
            int frameCount = anchored ? 10 : 6;
            int columns = anchored ? metadata.getInt("columns") : 3;
            int width = anchored ? metadata.getJSONArray("cell").getInt(0) : 384;
            int height = anchored ? metadata.getJSONArray("cell").getInt(1) : 384;
            JSONArray logic = anchored ? metadata.optJSONArray("logicalCell") : null;
            storedWidthScale = logic == null ? 1 : width / (float) logic.getInt(0);
            storedHeightScale = logic == null ? 1 : height / (float) logic.getInt(1);
            if (storedWidthScale <= 0 || storedWidthScale > 1
                    || storedHeightScale <= 0 || storedHeightScale > 1)
                throw new IllegalArgumentException("Invalid tree atlas crop");
            // The frame count must fill whole rows, so the atlas is exactly columns by
            // frameCount / columns cells.
            if (list.length() != frameCount || columns < 1 || frameCount % columns != 0)
                throw new IllegalArgumentException("Incomplete tree atlas metadata");
            frames = new Rect[frameCount];
            shapes = new Path[frameCount];
            anchors = new float[frameCount][2];
            if (anchored) {
                // Ten phases are required, and each phase must give one silhouette per frame.
                if (metadata.getInt("phaseCount") != 10)
                    throw new IllegalArgumentException("Ten rooted tree poses are required");
                clock = new PondPhaseClock(metadata.getInt("phaseCount"), metadata.getDouble("seconds"));
                image = null;
                phaseShapes = new Path[clock.count][frameCount];
                JSONArray phases = metadata.getJSONArray("phases");
                if (phases.length() != clock.count)
                    throw new IllegalArgumentException("Incomplete tree silhouettes");
                for (int phase = 0; phase < clock.count; phase++) {
                    JSONArray frameShapes = phases.getJSONObject(phase).getJSONArray("frames");
                    // Phases must appear in order, each naming its own index.
                    if (phases.getJSONObject(phase).getInt("phase") != phase
                            || frameShapes.length() != frameCount)
                        throw new IllegalArgumentException("Tree phases out of order");
                    for (int frame = 0; frame < frameCount; frame++)
                        phaseShapes[phase][frame] = shape(frameShapes.getJSONObject(frame).getJSONArray("paths"));
                }
                // The stream is given the full atlas size, columns times cell width by rows times
                // cell height.
                stream = new PondAtlasStream(context, directory,
                        columns * width, (frameCount / columns) * height, clock.count, ready);
            } else {
                clock = null;
                phaseShapes = null;
                stream = null;
                try (InputStream source = context.getAssets().open("art/worlds/trees/" + id + ".webp")) {
                    image = BitmapFactory.decodeStream(source);
                }
                // A decoded image of a different size than the cell layout is rejected.
                if (image == null || image.getWidth() != columns * width
                        || image.getHeight() != frameCount / columns * height)
                    throw new IllegalArgumentException("Tree atlas size does not match its anchors");
            }
            add.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
            for (int sprite = 0; sprite < frameCount; sprite++) {
                // With three columns of 384-pixel cells, sprite 4 sits in column 1, row 1, giving
                // (384, 384, 768, 768).
                frames[sprite] = new Rect(sprite % columns * width, sprite / columns * height,
                        (sprite % columns + 1) * width, (sprite / columns + 1) * height);
                JSONObject frame = anchored ? list.getJSONObject(sprite) : null;
                // Each frame entry must carry its own position as its sprite number.
                if (anchored && frame.getInt("sprite") != sprite)
                    throw new IllegalArgumentException("Tree identities are out of order");
                anchors[sprite][0] = anchored ? (float) frame.getJSONArray("anchor").getDouble(0) : 0.5f;
                anchors[sprite][1] = anchored ? (float) frame.getJSONArray("anchor").getDouble(1) : 0.98f;
                shapes[sprite] = shape(anchored ? frame.getJSONArray("paths") : list.getJSONArray(sprite));
            }
        } catch (Exception error) {
            // Missing or malformed tree assets fail instead of falling back to stand-ins.
            throw new IllegalStateException("Missing separate tree layers", error);
        }
    }

    /**
     * Each ring becomes a closed subpath of straight lines; the even-odd fill makes rings lying
     * inside other rings into holes.
     */
    private static Path shape(JSONArray rings) throws JSONException {
        Path value = new Path();
        value.setFillType(Path.FillType.EVEN_ODD);
        for (int ring = 0; ring < rings.length(); ring++) {
            JSONArray points = rings.getJSONArray(ring);
            for (int point = 0; point < points.length(); point++) {
                JSONArray at = points.getJSONArray(point);
                float x = (float) at.getDouble(0), y = (float) at.getDouble(1);
                if (point == 0) value.moveTo(x, y);
                else value.lineTo(x, y);
            }
            value.close();
        }
        return value;
    }

    /**
     * Samples the stream once per distinct time; repeated calls with the same time reuse the pair.
     */
    void prepare(double time) {
        if (stream == null || sampledTime == time) return;
        // The old pair is dropped before sampling, so a failing sample leaves no pair and
        // sampledTime unchanged, and the next call tries again.
        pair = null;
        pair = stream.sample(clock.first(time), clock.next(time), clock.blend(time));
        sampledTime = time;
    }

    /**
     * Forces a fresh sample even when the time equals the last one.
     */
    void beginFrame(double time) {
        sampledTime = Double.NaN;
        prepare(time);
    }

    /**
     * Returns the frame index and leaves the tree's screen rectangle in rect and the
     * unit-square-to-screen mapping in matrix.
     */
    private int place(PondWorld.Camera camera, PondScenery tree, int sprite, float width, float height, double time) {
        // Legacy overhead views use the second row of frames.
        int index = sprite + (!anchored && camera.overhead() ? 3 : 0);
        if (index < 0 || index >= frames.length) throw new IllegalArgumentException("Unknown tree identity");
        float baseX = camera.screenX(tree.x), baseY = camera.screenY(tree.y);
        // Legacy overhead sprites are drawn square, using the width for both sides.
        float w = camera.scale * width * storedWidthScale, h = camera.scale * (anchored || !camera.overhead() ? height : width) * storedHeightScale;
        float ax = anchors[index][0], ay = anchored || !camera.overhead() ? anchors[index][1] : 0.5f;
        // The anchor point lands on the tree's screen position; with w = 100, ax = 0.5 and baseX =
        // 300 the rectangle spans 250 to 350.
        rect.set(baseX - w * ax, baseY - h * ay, baseX + w * (1 - ax), baseY + h * (1 - ay));
        matrix.setScale(w, h);
        matrix.postTranslate(rect.left, rect.top);
        if (!anchored) {
            // The phase depends on the tree's position, so neighbouring trees sway out of step.
            float sway = (float) Math.sin(time * 1.3 + tree.x * 19 + tree.y * 13);
            // Overhead trees rotate by up to 0.8 degrees about their base; side views skew by up
            // to 0.013 instead.
            if (camera.overhead()) matrix.postRotate(sway * 0.8f, baseX, baseY);
            else matrix.postSkew(sway * 0.013f, 0, baseX, baseY);
        }
        return index;
    }

    void draw(Canvas canvas, PondWorld.Camera camera, PondScenery tree, int sprite, float width, float height, double time) {
        prepare(time);
        int index = place(camera, tree, sprite, width, height, time);
        // Trees whose rectangle lies wholly off screen are skipped.
        if (rect.right < 0 || rect.left > camera.width || rect.bottom < 0 || rect.top > camera.height) return;
        canvas.save();
        canvas.concat(matrix);
        if (!anchored) {
            canvas.drawBitmap(image, frames[index], unit, paint);
        } else if (pair == null || pair.first == null) {
            canvas.restore();
            return;
        } else if (pair.second == null || pair.blend <= 0) {
            canvas.drawBitmap(pair.first, frames[index], unit, paint);
        } else {
            // The two phases are mixed in a separate layer: the first at 1 - blend alpha, the
            // second added at blend alpha, so blend 0.25 gives alphas 191 and 64, which sum to
            // 255.
            int layer = canvas.saveLayer(unit, null);
            int top = Math.round(pair.blend * 255);
            paint.setAlpha(255 - top);
            add.setAlpha(top);
            canvas.drawBitmap(pair.first, frames[index], unit, paint);
            canvas.drawBitmap(pair.second, frames[index], unit, add);
            // The shared paint is returned to full alpha for the single-bitmap branches.
            paint.setAlpha(255);
            canvas.restoreToCount(layer);
        }
        canvas.restore();
    }

    /**
     * Returns the tree outline in screen coordinates; the returned path is reused and overwritten
     * by the next call.
     */
    Path silhouette(PondWorld.Camera camera, PondScenery tree, int sprite, float width, float height, double time) {
        prepare(time);
        int index = place(camera, tree, sprite, width, height, time);
        Path source = shapes[index];
        if (anchored) {
            if (pair == null || pair.first == null) {
                transformed.reset();
                return transformed;
            }
            source = phaseShapes[pair.firstIndex][index];
            // Blends at or below 0.04 use the first phase's outline, above 0.96 the second's, and
            // in between the union of both.
            if (pair.second != null && pair.blend > 0.04f) {
                if (pair.blend > 0.96f) source = phaseShapes[pair.secondIndex][index];
                else {
                    blended.op(source, phaseShapes[pair.secondIndex][index], Path.Op.UNION);
                    source = blended;
                }
            }
        }
        source.transform(matrix, transformed);
        return transformed;
    }

    /**
     * Reports the legacy image's allocation or the stream's own count, whichever mode is active.
     */
    int bytes() {
        return stream == null ? image.getAllocationByteCount() : stream.bytes();
    }

    void close() {
        pair = null;
        if (stream != null) stream.close();
    }

    /**
     * Compares the bounding square of the screen circle with the silhouette's bounding box, not
     * with its exact shape.
     */
    boolean overlaps(PondWorld.Camera camera, PondScenery tree, int sprite, float width, float height,
                     double time, float x, float y, float radius) {
        silhouette(camera, tree, sprite, width, height, time).computeBounds(rect, true);
        float centerX = camera.screenX(x), centerY = camera.screenY(y), distance = radius * camera.scale;
        return centerX + distance >= rect.left && centerX - distance <= rect.right
                && centerY + distance >= rect.top && centerY - distance <= rect.bottom;
    }

    /**
     * Rasterizes the path into a region clipped to its rounded-out bounds, then tests the point
     * rounded to whole pixels.
     */
    boolean contains(Path shape, float x, float y) {
        shape.computeBounds(rect, true);
        rect.roundOut(bounds);
        limit.set(bounds);
        region.setPath(shape, limit);
        return region.contains(Math.round(x), Math.round(y));
    }
}

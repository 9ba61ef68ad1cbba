/*
 * Builds one mood's living scene from a JSON asset: scenery objects with outlines and hit data,
 * optional tree sizes, landmarks, falls, bridge crossings and an optional activity signature. It
 * also writes the home point, the map revision and, from revision 4, the water depth into the
 * given terrain. Per frame, advance moves the shared time and starts the tree art's frame; the
 * drawing and hit-test methods then map world outlines to screen paths using the camera's scale
 * and pitch. Objects with a sprite index are trees and hand drawing, silhouettes and overlap to
 * PondTreeArt, while the rest use their own outline. Screen paths are written into one shared
 * Path, valid only until the next call that transforms into it.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PondLivingArt {
    /**
     * scenery, silhouettes, species, treeWidth and treeHeight are parallel arrays in scene object
     * order; their shared index is the scenic number passed to the methods below.
     */
    final PondScenery[] scenery;
    final Path[] silhouettes;
    /**
     * -1, the value when sprite is absent, marks a non-tree object.
     */
    final int[] species;
    final float[] treeWidth;
    final float[] treeHeight;
    final float[][] landmarks;
    final float[][] falls;
    final PondTreeArt trees;
    final PondTreeContact treeContact;
    /**
     * Per crossing, index 0 holds the outline and index 1 the front rail; crossingBounds holds the
     * outline's world bounds.
     */
    final Path[][] crossingPaths;
    final RectF[] crossingBounds;
    final PondSignature signature;
    /**
     * Shared output for every screen-space path this class returns, so a caller must finish with
     * one path before asking for another.
     */
    private final Path clip = new Path();
    private final Matrix transform = new Matrix();
    /**
     * Only advance changes time; every tree draw, silhouette and overlap call receives it.
     */
    double time;

    PondLivingArt(Context c, String mood, PondWorld.Terrain terrain, Runnable ready) {
        // Tree art is created before the try, so its failures are not wrapped in the scene
        // exception below.
        trees = new PondTreeArt(c, mood, ready);
        String base = "art/worlds/living/" + mood + "/";
        try {
            JSONObject scene = new JSONObject(FilesUtil.text(c.getAssets().open(base + "scene.json")));
            treeContact = new PondTreeContact(scene.getJSONObject("treeContact"));
            JSONArray home = scene.getJSONArray("home");
            terrain.homeX = (float) home.getDouble(0);
            terrain.homeY = (float) home.getDouble(1);
            // Falls back to version, then to 3, so a scene with neither key skips the depth file
            // below.
            terrain.mapRevision = scene.optInt("mapRevision", scene.optInt("version", 3));
            landmarks = scene.has("landmarks") ? points(scene.getJSONArray("landmarks")) : null;
            JSONObject activity = scene.optJSONObject("activity");
            // Mood maps to 0 for morning, 1 for sunset and 2 for any other name.
            signature = activity == null ? null : new PondSignature(
                    mood.equals("morning") ? 0 : mood.equals("sunset") ? 1 : 2,
                    activity.getString("id"), activity.getString("name"),
                    (float) activity.getJSONArray("position").getDouble(0),
                    (float) activity.getJSONArray("position").getDouble(1));
            if (terrain.mapRevision >= 4) {
                try (InputStream stream = c.getAssets().open(base + "depth.nav")) {
                    terrain.waterDepth(FilesUtil.text(stream));
                }
            }
            JSONArray objects = scene.getJSONArray("objects");
            scenery = new PondScenery[objects.length()];
            silhouettes = new Path[objects.length()];
            species = new int[objects.length()];
            treeWidth = new float[objects.length()];
            treeHeight = new float[objects.length()];
            for (int i = 0; i < objects.length(); i++) {
                JSONObject object = objects.getJSONObject(i);
                JSONArray outline = object.getJSONArray("outline");
                float[] points = new float[outline.length() * 2];
                Path path = new Path();
                for (int p = 0; p < outline.length(); p++) {
                    points[p * 2] = (float) outline.getJSONArray(p).getDouble(0);
                    points[p * 2 + 1] = (float) outline.getJSONArray(p).getDouble(1);
                    if (p == 0) path.moveTo(points[p * 2], points[p * 2 + 1]);
                    else path.lineTo(points[p * 2], points[p * 2 + 1]);
                }
                path.close();
                silhouettes[i] = path;
                if (object.has("coverPaths")) {
                    // This resets the same Path already stored in silhouettes, so the drawn and
                    // hit-tested shape becomes the even-odd combination of the cover subpaths,
                    // while scenery still receives the outline points.
                    path.reset();
                    path.setFillType(Path.FillType.EVEN_ODD);
                    JSONArray subpaths = object.getJSONArray("coverPaths");
                    for (int part = 0; part < subpaths.length(); part++) {
                        JSONArray subpath = subpaths.getJSONArray(part);
                        for (int point = 0; point < subpath.length(); point++) {
                            float x = (float) subpath.getJSONArray(point).getDouble(0);
                            float y = (float) subpath.getJSONArray(point).getDouble(1);
                            if (point == 0) path.moveTo(x, y);
                            else path.lineTo(x, y);
                        }
                        path.close();
                    }
                }
                // foot, approach, radius, name and kind are required; a missing key throws and
                // fails the whole scene.
                JSONArray foot = object.getJSONArray("foot");
                JSONArray approach = object.getJSONArray("approach");
                scenery[i] = new PondScenery(object.getString("name"), object.getString("kind"), points,
                        (float) foot.getDouble(0), (float) foot.getDouble(1), (float) object.getDouble("radius"),
                        (float) approach.getDouble(0), (float) approach.getDouble(1));
                species[i] = object.optInt("sprite", -1);
                treeWidth[i] = (float) object.optDouble("width", 0);
                treeHeight[i] = (float) object.optDouble("height", 0);
            }
            // Unlike landmarks and crossings, falls must be present.
            falls = points(scene.getJSONArray("falls"));
            JSONArray crossings = scene.optJSONArray("crossings");
            int count = crossings == null ? 0 : crossings.length();
            crossingPaths = new Path[count][2];
            crossingBounds = new RectF[count];
            for (int i = 0; i < count; i++) {
                JSONObject crossing = crossings.getJSONObject(i);
                // Key order sets the index read by crossing: 0 for outline, 1 for frontRail.
                String[] keys = {"outline", "frontRail"};
                for (int key = 0; key < keys.length; key++) {
                    JSONArray input = crossing.getJSONArray(keys[key]);
                    Path path = new Path();
                    for (int p = 0; p < input.length(); p++) {
                        float x = (float) input.getJSONArray(p).getDouble(0);
                        float y = (float) input.getJSONArray(p).getDouble(1);
                        if (p == 0) path.moveTo(x, y);
                        else path.lineTo(x, y);
                    }
                    path.close();
                    crossingPaths[i][key] = path;
                }
                crossingBounds[i] = new RectF();
                // Only the outline defines the bounds that nearCrossing tests.
                crossingPaths[i][0].computeBounds(crossingBounds[i], true);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Missing living pond scene", e);
        }
    }

    /**
     * Copies a JSON array of numeric arrays into float arrays of the same lengths, which may
     * differ from row to row.
     */
    private static float[][] points(JSONArray source) throws JSONException {
        float[][] result = new float[source.length()][];
        for (int i = 0; i < result.length; i++) {
            JSONArray input = source.getJSONArray(i);
            result[i] = new float[input.length()];
            for (int p = 0; p < result[i].length; p++) {
                result[i][p] = (float) input.getDouble(p);
            }
        }
        return result;
    }

    void advance(float delta, boolean paused) {
        // When paused, time stays frozen but a tree frame still starts, so trees render at the
        // held time.
        if (!paused) time += delta;
        trees.beginFrame(time);
    }

    int groundContacts(Canvas c, PondWorld.Camera camera) {
        int drawn = 0;
        for (int i = 0; i < scenery.length; i++) {
            // Only trees are counted, and only when their ground contact was actually drawn.
            if (species[i] >= 0 && treeContact.draw(c, camera, scenery[i])) drawn++;
        }
        return drawn;
    }

    void foreground(Canvas c, PondWorld.Camera camera, PondTileArt tiles, int scenic) {
        if (species[scenic] >= 0) {
            trees.draw(c, camera, scenery[scenic], species[scenic], treeWidth[scenic], treeHeight[scenic], time);
        } else {
            PondScenery object = scenery[scenic];
            // Objects whose world bounds lie wholly off-screen are skipped before any clip is
            // built.
            if (camera.screenX(object.right) < 0 || camera.screenX(object.left) > camera.width
                    || camera.screenY(object.bottom) < 0 || camera.screenY(object.top) > camera.height) return;
            // World to screen: x is scaled by camera.scale and y by scale times pitch, then both
            // are shifted to where the world origin lands on screen.
            transform.setScale(camera.scale, camera.scale * camera.pitch);
            transform.postTranslate(camera.screenX(0), camera.screenY(0));
            silhouettes[scenic].transform(transform, clip);
            c.save();
            // Repaints the tile art only inside the object's screen silhouette.
            c.clipPath(clip);
            tiles.draw(c, camera);
            c.restore();
        }
    }

    Path screenSilhouette(PondWorld.Camera camera, int scenic) {
        if (species[scenic] >= 0) {
            // For trees the path comes from the tree art; otherwise the shared clip is returned
            // and the next call overwrites it.
            return trees.silhouette(camera, scenery[scenic], species[scenic], treeWidth[scenic], treeHeight[scenic], time);
        }
        transform.setScale(camera.scale, camera.scale * camera.pitch);
        transform.postTranslate(camera.screenX(0), camera.screenY(0));
        silhouettes[scenic].transform(transform, clip);
        return clip;
    }

    Path crossing(PondWorld.Camera camera, int bridge, boolean rail) {
        transform.setScale(camera.scale, camera.scale * camera.pitch);
        transform.postTranslate(camera.screenX(0), camera.screenY(0));
        crossingPaths[bridge][rail ? 1 : 0].transform(transform, clip);
        return clip;
    }

    boolean inFront(PondWorld.Camera camera, int scenic, float frogY) {
        // In overhead view a tree is always in front. Otherwise an object is in front only when
        // its y exceeds frogY by more than 0.00434.
        return camera.overhead() && species[scenic] >= 0 || frogY + 0.00434f < scenery[scenic].y;
    }

    boolean overlaps(PondWorld.Camera camera, int scenic, float frogX, float frogY, float frogWidth) {
        PondScenery object = scenery[scenic];
        // Non-trees divide frogWidth by pitch before testing it against their own shape.
        return species[scenic] < 0
                ? object.overlaps(frogX, frogY, frogWidth / camera.pitch)
                : trees.overlaps(camera, object, species[scenic], treeWidth[scenic],
                        treeHeight[scenic], time, frogX, frogY, frogWidth);
    }

    /**
     * Crossing bounds grown by frogWidth on every side.
     */
    boolean nearCrossing(int bridge, float frogX, float frogY, float frogWidth) {
        // Example: bounds left 2, frogX 1.5, frogWidth 0.6 gives 2.1 >= 2, so that side passes.
        RectF bounds = crossingBounds[bridge];
        return frogX + frogWidth >= bounds.left
                && frogX - frogWidth <= bounds.right
                && frogY + frogWidth >= bounds.top
                && frogY - frogWidth <= bounds.bottom;
    }

    /**
     * Returns the object whose screen silhouette contains the screen point and whose world y is
     * largest, or -1. front starts at -1, so a hit needs y above -1, and on equal y the lower
     * index wins. Each silhouette is tested before the next call overwrites the shared path.
     */
    int at(PondWorld.Camera camera, float x, float y) {
        int best = -1;
        float front = -1;
        for (int i = 0; i < scenery.length; i++) {
            if (trees.contains(screenSilhouette(camera, i), x, y) && scenery[i].y > front) {
                best = i;
                front = scenery[i].y;
            }
        }
        return best;
    }

    /**
     * Hidden needs an object in front, overlapping at zero width, whose silhouette covers the
     * frog's screen point.
     */
    boolean hidden(PondWorld.Camera camera, float frogX, float frogY) {
        // The cheaper inFront and overlaps tests run first, so silhouettes are built only for
        // candidates.
        for (int i = 0; i < scenery.length; i++) {
            if (inFront(camera, i, frogY) && overlaps(camera, i, frogX, frogY, 0)
                    && trees.contains(screenSilhouette(camera, i), camera.screenX(frogX), camera.screenY(frogY))) return true;
        }
        return false;
    }

    /**
     * World-space form of the screen lookup: the same largest-y rule, using each object's own
     * contains test instead of a silhouette.
     */
    int at(float x, float y) {
        int best = -1;
        float front = -1;
        for (int i = 0; i < scenery.length; i++) {
            if (scenery[i].contains(x, y) && scenery[i].y > front) {
                best = i;
                front = scenery[i].y;
            }
        }
        return best;
    }

    /**
     * True as soon as any object's hides test passes for the world point; neither camera nor draw
     * order is involved.
     */
    boolean hidden(float x, float y) {
        for (PondScenery object : scenery) {
            if (object.hides(x, y)) return true;
        }
        return false;
    }
}

/*
 * Draws a tree's ground shadow as two flattened ellipses filled with radial gradients, outer then
 * inner, each scaled from the tree's radius. Style values are read once from JSON; draw returns
 * false and paints nothing when the outer ellipse would be off screen.
 */
package com.norvilia.pocketpond;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import org.json.JSONException;
import org.json.JSONObject;

final class PondTreeContact {
    /**
     * offset moves the shadow's centre down by that fraction of the tree radius, and flatten
     * squashes its vertical radius.
     */
    private final float offset, flatten;
    private final float[] spread = new float[2];
    private final Paint[] paint = {new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG),
            new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG)};

    PondTreeContact(JSONObject style) throws JSONException {
        int base = Color.parseColor(style.getString("color"));
        flatten = (float) style.getDouble("flatten");
        offset = (float) style.getDouble("offset");
        for (int layer = 0; layer < 2; layer++) {
            String name = layer == 0 ? "outer" : "inner";
            spread[layer] = (float) style.getDouble(name + "Radius");
            // Alpha is given as a fraction, so 0.5 becomes 128.
            int alpha = Math.round((float) style.getDouble(name + "Alpha") * 255);
            // The gradient fades from full alpha at the centre to half at 0.4 and to transparent
            // at radius 1; the circle is scaled to its real size when drawn.
            paint[layer].setShader(new RadialGradient(0, 0, 1, new int[]{
                    alpha << 24 | (base & 0xffffff), (alpha / 2) << 24 | (base & 0xffffff), base & 0xffffff
            }, new float[]{0f, 0.4f, 1f}, Shader.TileMode.CLAMP));
        }
    }

    boolean draw(Canvas canvas, PondWorld.Camera camera, PondScenery tree) {
        float x = camera.screenX(tree.x), y = camera.screenY(tree.y + tree.radius * offset);
        // The visibility test uses the outer layer's radius.
        float radius = tree.radius * spread[0] * camera.scale;
        if (x + radius < 0 || x - radius > camera.width || y + radius < 0 || y - radius > camera.height)
            return false;
        for (int layer = 0; layer < 2; layer++) {
            float shadow = tree.radius * spread[layer] * camera.scale;
            canvas.save();
            canvas.translate(x, y);
            // The vertical radius is further scaled by the camera pitch, so the ellipse flattens
            // with it.
            canvas.scale(shadow, shadow * flatten * camera.pitch);
            canvas.drawCircle(0, 0, 1, paint[layer]);
            canvas.restore();
        }
        return true;
    }
}

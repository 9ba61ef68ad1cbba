/*
 * Fills the view with a three-stop linear gradient chosen by habitat, then strokes a faint
 * rectangle around the world's screen-space edges. The gradient is cached and rebuilt only when
 * the camera's size, truncated to whole pixels, changes.
 */
package com.norvilia.pocketpond;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/** Gradient backdrop behind the pond, with a faint outline around the world bounds. */
final class PondWorldBackdrop {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private final int habitat;
    private Shader gradient;
    private int width, height;
    PondWorldBackdrop(int habitat) { this.habitat = habitat; }
    void draw(Canvas canvas, PondWorld.Camera camera) {
        int newWidth = (int) camera.width, newHeight = (int) camera.height;
        if (gradient == null || newWidth != width || newHeight != height) {
            width = newWidth;
            height = newHeight;
            int[][] palettes = {{0xff162f31, 0xff34534a, 0xff102b30}, {0xff292c2b, 0xff65513a, 0xff192f32}, {0xff102533, 0xff253e4a, 0xff111f2d}};
            // habitat indexes the palette rows, so it must be 0, 1 or 2. The gradient runs from
            // the top-left corner to a point 0.35 of the width across at the bottom.
            gradient = new LinearGradient(0, 0, width * .35f, height, palettes[habitat], new float[]{0f, .52f, 1f}, Shader.TileMode.CLAMP);
        }
        // Opaque white keeps the paint alpha full, so the shader is not faded.
        paint.setColor(0xffffffff);
        paint.setShader(gradient);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        // Maps world coordinates 0 and 1 to screen and pushes them out 2 px, so the stroke sits
        // just outside that area.
        bounds.set(camera.screenX(0) - 2f, camera.screenY(0) - 2f,
                camera.screenX(1) + 2f, camera.screenY(1) + 2f);
        paint.setColor(0x286d9990);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        canvas.drawRect(bounds, paint);
        // The same paint fills the next backdrop, which must not be stroked.
        paint.setStyle(Paint.Style.FILL);
    }
}

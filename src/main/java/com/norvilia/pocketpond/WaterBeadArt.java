/*
 * Draws the pond water onto a Canvas: fading flat ovals for each young film, then each live bead
 * as either a growing ripple ring or a flattened drop with a shadow, a magnified texture lens, a
 * radial sheen, a rim arc and two highlights. When pressure is given, films and beads not marked
 * offLeaf are shifted down by bend and sideways by pullX. One Paint is reused for every shape, so
 * each step resets its shader, style and colour before drawing.
 */
package com.norvilia.pocketpond;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

final class WaterBeadArt {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix lensMatrix = new Matrix();
    /**
     * Indexed by water.frame(), which must lie in [0, PadWater.PAINTINGS); each shader is built
     * from the lensTexture passed on the first draw for that frame.
     */
    private final BitmapShader[] lenses = new BitmapShader[PadWater.PAINTINGS];
    /**
     * Unit coordinates: it is drawn after canvas.scale(rx, ry), so radius 1.45 reaches past the
     * bead edge from a centre up and to the left.
     */
    private final Shader sheen = new RadialGradient(-0.3f, -0.4f, 1.45f,
            new int[]{0x70FAFFCF, 0x087DCBB2, 0x68315025},
            null, Shader.TileMode.CLAMP);

    void draw(Canvas canvas, PadWater water,
            FootPressure pressure, Bitmap lensTexture) {
        // Fits the texture's longer side to 2.12 radii; radius 10 with a 200x100 texture gives
        // 0.106.
        float lensScale = water.radius * 2.12f
                / Math.max(lensTexture.getWidth(), lensTexture.getHeight());
        int frame = water.frame();
        BitmapShader lensShader = lenses[frame];
        if (lensShader == null) {
            lensShader = new BitmapShader(lensTexture, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            lenses[frame] = lensShader;
        }
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        for (PadWater.Film film : water.films) {
            // Alpha falls linearly from 40 to 0 over age 2.4; age 1.2 gives 20.
            if (film.age >= 2.4f) continue;
            float bend = pressure == null ? 0f : pressure.bend(film.x, film.y);
            float shear = film.x + (pressure == null ? 0f : pressure.pullX(film.x, film.y));
            paint.setColor(Color.argb((int) ((1f - film.age / 2.4f) * 40f), 29, 84, 49));
            canvas.drawOval(shear - film.radius,
                    film.y + bend - film.radius * 0.5f,
                    shear + film.radius,
                    film.y + bend + film.radius * 0.5f, paint);
        }
        for (PadWater.Bead b : water.beads) {
            if (!b.alive) continue;
            float pressed = pressure == null || b.offLeaf ? 0f : pressure.bend(b.x, b.y);
            float pinned = pressure == null || b.offLeaf ? 0f : pressure.pullX(b.x, b.y);
            float drawX = b.x + pinned;
            float drawY = b.y + pressed;
            paint.setShader(null);
            // A rippling bead draws only a ring, width 1.5 + 13 * ripple, fully faded at ripple
            // 0.5; style goes back to FILL before skipping the body.
            if (b.ripple >= 0f) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(0.45f);
                paint.setColor(Color.argb((int) ((1f - b.ripple / 0.5f) * 110f),
                        220, 247, 204));
                float w = 1.5f + b.ripple * 13f;
                canvas.drawOval(drawX - w, drawY - w * 0.5f, drawX + w, drawY + w * 0.5f, paint);
                paint.setStyle(Paint.Style.FILL);
                continue;
            }

            // Flatten the bead as it spreads, keeping roughly the same area.
            float mass = 1f + b.spread * 0.7f;
            // Spread 1 gives mass 1.7, so rx = 1.7r and ry is about 0.77r.
            float rx = b.radius * mass;
            float ry = b.radius / (float) Math.sqrt(mass);
            // Shadow uses world coordinates, 0.8 below the bead and not lifted by z.
            paint.setColor(0x4A203D22);
            canvas.drawOval(drawX - rx, drawY - ry * 0.55f + 0.8f,
                    drawX + rx, drawY + ry * 0.80f + 0.8f, paint);

            canvas.save();
            canvas.translate(drawX, drawY - b.z);
            float magnification = lensScale * 1.16f;
            // Translating by 0.58 of the size is half the 1.16 scale, which centres the texture;
            // the last translate moves it opposite the bead's position.
            lensMatrix.setScale(magnification, magnification);
            lensMatrix.postTranslate(-lensTexture.getWidth() * lensScale * 0.58f,
                    -lensTexture.getHeight() * lensScale * 0.58f);
            lensMatrix.postRotate((float) Math.toDegrees(water.angle));
            lensMatrix.postTranslate(-b.x * 1.16f, -b.y * 1.16f);
            lensShader.setLocalMatrix(lensMatrix);
            paint.setColor(Color.WHITE);
            paint.setShader(lensShader);
            canvas.drawOval(-rx, -ry, rx, ry, paint);

            // From here the unit circle is the bead ellipse, so stroke width 0.11 also scales.
            canvas.scale(rx, ry);
            paint.setShader(sheen);
            canvas.drawCircle(0f, 0f, 1f, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.11f);
            paint.setColor(0xBBB4D777);
            canvas.drawArc(-0.94f, -0.94f, 0.94f, 0.94f, 12f, 150f, false, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0xD8FFFFDD);
            canvas.drawOval(-0.57f, -0.62f, -0.10f, -0.36f, paint);
            paint.setColor(0x76FFFFE1);
            canvas.drawCircle(0.42f, 0.42f, 0.09f, paint);
            canvas.restore();
        }
        paint.setShader(null);
    }
}

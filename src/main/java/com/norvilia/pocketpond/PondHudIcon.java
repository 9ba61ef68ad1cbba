/*
 * Draws a stroked line icon picked by its label, in one fixed cream colour, mapping a 24-by-24
 * design grid onto the drawable's bounds. draw translates and scales the canvas and sets up the
 * shared paint. Each icon then either draws shapes directly or adds segments to the reusable path,
 * which is stroked at the end. An unknown label gets a plain circle. Alpha given to setAlpha is
 * kept in the paint and merged into the colour on each draw.
 */
package com.norvilia.pocketpond;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Line icons for the HUD, drawn on a 24-unit grid and chosen by label. */
final class PondHudIcon extends Drawable {
    /**
     * Matched by exact string in draw's switch; some labels share a glyph, such as "Map" and
     * "Explore".
     */
    private final String icon;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Reused across draws and reset each time, so segments from an earlier draw never accumulate.
     */
    private final Path path = new Path();

    PondHudIcon(String icon) { this.icon = icon; }

    @Override public void draw(Canvas canvas) {
        canvas.save();
        canvas.translate(getBounds().left, getBounds().top);
        // The stroke scales with the canvas: bounds of 48 px give a factor of 2, so the 1.65
        // stroke renders at 3.3 px.
        canvas.scale(getBounds().width() / 24f, getBounds().height() / 24f);
        // setColor would overwrite alpha, so the current alpha is read first and put back in the
        // top byte; alpha 128 yields 0x80f7edcf.
        paint.setColor(paint.getAlpha() << 24 | 0xf7edcf);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.65f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        path.reset();
        switch (icon) {
            case "Top view" -> { canvas.drawRoundRect(4, 4, 20, 20, 4, 4, paint); canvas.drawOval(8, 8, 16, 16, paint); path.moveTo(12, 1); path.lineTo(12, 5); path.moveTo(12, 19); path.lineTo(12, 23); path.moveTo(1, 12); path.lineTo(5, 12); path.moveTo(19, 12); path.lineTo(23, 12); }
            case "Back" -> { path.moveTo(15, 5); path.lineTo(8, 12); path.lineTo(15, 19); path.moveTo(8, 12); path.lineTo(21, 12); }
            case "Cancel" -> { path.moveTo(6, 6); path.lineTo(18, 18); path.moveTo(18, 6); path.lineTo(6, 18); }
            case "Undo" -> { path.moveTo(4, 11); path.lineTo(4, 5); path.moveTo(4, 11); path.lineTo(10, 11); path.moveTo(4, 11); path.cubicTo(8, 0, 24, 6, 19, 17); path.quadTo(16, 22, 10, 20); }
            case "Save" -> { path.moveTo(4, 12); path.lineTo(10, 18); path.lineTo(21, 6); }
            // Switches to FILL for the pupils, then back to STROKE so the mouth path stroked at
            // the end is an outline.
            case "Frogs" -> { canvas.drawOval(4, 8, 20, 20, paint); canvas.drawCircle(7, 7, 3, paint); canvas.drawCircle(17, 7, 3, paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(7, 7, .8f, paint); canvas.drawCircle(17, 7, .8f, paint); paint.setStyle(Paint.Style.STROKE); path.moveTo(9, 14); path.quadTo(12, 17, 15, 14); }
            case "Shelf", "Decorate" -> { path.moveTo(5, 21); path.lineTo(10, 7); path.quadTo(13, 2, 17, 5); path.quadTo(21, 8, 16, 11); path.lineTo(5, 21); path.moveTo(10, 8); path.lineTo(16, 11); }
            case "Map", "Explore" -> { path.moveTo(3, 6); path.lineTo(9, 3); path.lineTo(15, 6); path.lineTo(21, 3); path.lineTo(21, 18); path.lineTo(15, 21); path.lineTo(9, 18); path.lineTo(3, 21); path.close(); path.moveTo(9, 3); path.lineTo(9, 18); path.moveTo(15, 6); path.lineTo(15, 21); }
            case "Storybook view" -> { path.moveTo(3, 14); path.lineTo(12, 9); path.lineTo(21, 14); path.lineTo(12, 20); path.close(); path.moveTo(6, 10); path.lineTo(6, 4); path.moveTo(3, 7); path.lineTo(6, 3); path.lineTo(9, 7); path.moveTo(16, 11); path.lineTo(16, 4); }
            case "Pet" -> { path.moveTo(12, 20); path.cubicTo(7, 16, 2, 12, 4, 7); path.cubicTo(6, 3, 10, 4, 12, 8); path.cubicTo(14, 4, 18, 3, 20, 7); path.cubicTo(22, 12, 17, 16, 12, 20); }
            case "Hop" -> { path.moveTo(3, 18); path.cubicTo(7, 2, 17, 2, 21, 15); path.moveTo(16, 13); path.lineTo(21, 16); path.lineTo(22, 10); path.moveTo(3, 21); path.lineTo(8, 21); }
            // Both zoom icons share the horizontal bar; only "Zoom in" adds the vertical one.
            case "Zoom out", "Zoom in" -> { path.moveTo(6, 12); path.lineTo(18, 12); if (icon.equals("Zoom in")) { path.moveTo(12, 6); path.lineTo(12, 18); } }
            case "Snack" -> { path.moveTo(5, 19); path.cubicTo(1, 8, 12, 4, 21, 4); path.cubicTo(21, 16, 13, 22, 5, 19); path.moveTo(4, 21); path.quadTo(10, 13, 17, 8); }
            case "Next" -> { path.moveTo(9, 5); path.lineTo(16, 12); path.lineTo(9, 19); path.moveTo(3, 12); path.lineTo(16, 12); }
            case "Play" -> { canvas.drawCircle(12, 12, 9, paint); path.moveTo(10, 8); path.lineTo(16, 12); path.lineTo(10, 16); path.close(); }
            // Three filled dots at x 5, 12 and 19. The path stays empty, so the final drawPath
            // adds nothing, and the next draw resets the style to STROKE.
            case "More" -> { paint.setStyle(Paint.Style.FILL); for (int x = 5; x <= 19; x += 7) canvas.drawCircle(x, 12, 1.6f, paint); }
            case "Home" -> { path.moveTo(3, 11); path.lineTo(12, 4); path.lineTo(21, 11); path.moveTo(6, 9); path.lineTo(6, 21); path.lineTo(18, 21); path.lineTo(18, 9); path.moveTo(10, 21); path.lineTo(10, 14); path.lineTo(14, 14); path.lineTo(14, 21); }
            default -> canvas.drawCircle(12, 12, 7, paint);
        }
        // For icons drawn only through canvas calls, the path is empty here.
        canvas.drawPath(path, paint);
        // Undoes the translate and scale so the caller's canvas is unchanged.
        canvas.restore();
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Reported as translucent whatever the alpha, since most of the bounds is left undrawn.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

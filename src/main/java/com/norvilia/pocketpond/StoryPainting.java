/*
 * Paints the current scene's picture cropped to fill the view. When the scene changes, the
 * previous picture fades out over .65 seconds under the new one. The seconds clock and animated
 * flag come from GentleView, and scene and position switch animation on only while narration is
 * speaking or a fade is pending. Narration progress zooms the picture by up to 2.5 percent, and
 * reduced motion drops both the fade and the zoom.
 */
package com.norvilia.pocketpond;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

// Shows the current story scene's picture, cross-fading from the previous one
// and zooming in slightly as narration progresses. It is decorative for
// accessibility because the caption carries the text.
final class StoryPainting extends GentleView {
    private final ExpansionArt art;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap current;
    private Bitmap previous;
    private Rect source;
    private Rect previousSource;
    /**
     * Starts empty, and every real key contains ":", so the first scene call always loads.
     */
    private String key = "";
    private float progress;
    private boolean speaking;
    /**
     * The clock time when the current scene was set; the cross-fade is measured from it.
     */
    private double transition;

    StoryPainting(MainActivity app) {
        super(app, app.save);
        art = app.expansionArt;
        animated = false;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void scene(String sheet, int cell) {
        String next = sheet + ":" + cell;
        // Repeating the same scene returns early, so a running fade is not restarted.
        if (key.equals(next)) return;
        // The outgoing picture is kept so onDraw can fade from it.
        previous = current;
        previousSource = source;
        current = art.image(sheet);
        source = ExpansionArt.region(current, sheet, cell);
        key = next;
        transition = seconds;
        animated = speaking || previous != null;
        refreshClock();
    }

    void position(float value, boolean playing) {
        float clamped = Math.max(0, Math.min(1, value));
        // Unchanged calls return early so the periodic polling does not restart the clock.
        if (clamped == progress && speaking == playing) return;
        progress = clamped;
        speaking = playing;
        animated = speaking || previous != null;
        refreshClock();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (current == null) return;
        // For example, .325 seconds after a scene change the handoff is .5.
        float handoff = reduced() || previous == null ? 1
                : Math.min(1, (float) (seconds - transition) / .65f);
        // The old picture stays fully opaque underneath while the new one fades in over it.
        if (handoff < 1) draw(canvas, previous, previousSource, 1, 0);
        draw(canvas, current, source, handoff, reduced() ? 0 : progress);
        // Once the fade completes, the old picture is dropped and the clock keeps running only
        // while narration is speaking.
        if (handoff >= 1 && previous != null) {
            previous = null;
            previousSource = null;
            animated = speaking;
            refreshClock();
        }
    }

    private void draw(Canvas canvas, Bitmap image, Rect rect,
                      float alpha, float pan) {
        float width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        // Takes the larger of the two scale factors so the picture covers the whole view, cropping
        // any overflow.
        float cover = Math.max(width / rect.width(), height / rect.height())
                * (1 + pan * .025f);
        float drawWidth = rect.width() * cover;
        float drawHeight = rect.height() * cover;
        // Centres the picture horizontally, while vertically only 18% of the overflow is cut from
        // the top. For example, 100 pixels of extra height places the top at −18, and 82 pixels
        // are cut from the bottom.
        RectF target = new RectF((width - drawWidth) / 2,
                (height - drawHeight) * .18f,
                (width + drawWidth) / 2,
                (height - drawHeight) * .18f + drawHeight);
        paint.setAlpha(Math.round(alpha * 255));
        canvas.drawBitmap(image, rect, target, paint);
        paint.setAlpha(255);
    }
}

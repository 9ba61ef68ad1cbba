/*
 * Draws one storybook illustration inside a rounded, dark-filled card and can reveal it over time.
 * The constructor loads and crops the bitmap through ExpansionArt, except for postcard
 * silhouettes, which load nothing. onMeasure sizes the view from the crop's aspect ratio. onDraw
 * reads the inherited seconds value to either ease a card in or trace a star constellation with
 * the painting fading in over it. skip, replay and the end of onDraw change animated and then call
 * refreshClock.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

final class FeatureIllustration extends GentleView {
    private static final float CARD_SECONDS = 0.72f;
    private static final float POSTCARD_SECONDS = 2.8f;
    private static final float DRAW_SECONDS = 1.9f;
    private final Bitmap bitmap;
    private final Rect source;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF(), illustration = new RectF();
    private final Path clipping = new Path();
    private final ColorFilter silhouetteTint = new PorterDuffColorFilter(0xFF93B5A4, PorterDuff.Mode.SRC_IN);
    /**
     * Index into stars for postcard assets. The value -1 marks every other asset, and those take
     * the card path in onDraw.
     */
    private int constellation = -1;
    final String asset;
    final int cell;
    final boolean silhouette;
    private boolean revealing, skipped;
    /**
     * Cap set by fitHeight. Zero means no cap, so onMeasure keeps the parent's height for assets
     * outside the stable set.
     */
    private int maximumFittedHeight;

    FeatureIllustration(Context context, SaveStore store, ExpansionArt art, String asset, int cell,
            boolean silhouette, boolean animate) {
        super(context, store);
        this.asset = asset;
        this.cell = cell;
        this.silhouette = silhouette;
        revealing = animate;
        animated = animate;
        if (asset.startsWith("postcard-")) constellation = asset.endsWith("frog") ? 0
                : asset.endsWith("dragonfly") ? 1 : 2;
        // A postcard silhouette is drawn only as stars, so its painting is never decoded and
        // source stays null.
        bitmap = silhouette && constellation >= 0 ? null : art.image(asset);
        source = bitmap == null ? null : ExpansionArt.region(bitmap, asset, cell);
        setContentDescription(silhouette ? "Undiscovered illustration silhouette" : "Storybook illustration");
    }

    void skip() {
        skipped = true;
        animated = false;
        refreshClock();
    }

    void fitHeight(int height) {
        maximumFittedHeight = Math.max(0, height);
        requestLayout();
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        boolean stableArea = asset.startsWith("story-") || asset.startsWith("gathering-")
                || asset.startsWith("puzzle-") || asset.startsWith("cinema-");
        // Story, gathering, puzzle and cinema art always take the crop's shape. Other assets are
        // resized only after fitHeight sets a positive cap. For example, a 900-pixel-wide view of
        // a 1200-by-800 crop gets a height of 600, or 400 under a 400 cap.
        if (maximumFittedHeight <= 0 && !stableArea) return;
        float aspect = source == null ? 1.5f : source.width() / (float) source.height();
        int height = stableArea ? Math.round(getMeasuredWidth() / aspect)
                : Math.min(maximumFittedHeight, Math.round(getMeasuredWidth() / aspect));
        setMeasuredDimension(getMeasuredWidthAndState(), resolveSizeAndState(height, heightMeasureSpec, 0));
    }

    void replay() {
        seconds = 0f;
        skipped = false;
        revealing = true;
        animated = true;
        refreshClock();
    }

    @Override protected void onDraw(Canvas canvas) {
        float width = getWidth(), height = getHeight();
        if (width <= 0 || height <= 0) return;
        float radius = 18f * getResources().getDisplayMetrics().density;
        rect.set(0, 0, width, height);
        clipping.reset();
        clipping.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipping);
        paint.setColorFilter(null);
        paint.setColor(0xFF143B42);
        canvas.drawRect(rect, paint);
        // Reduced motion, a skip, or a view created without animation all show the finished frame.
        boolean reduced = reduced() || skipped || !revealing;
        float inset = asset.equals("visitors") || asset.equals("decorations") || asset.equals("keepsakes")
                ? Math.min(width, height) * 0.08f : 0f;
        float aspect = source == null ? 1.5f : source.width() / (float) source.height();
        float fitted = Math.min(width - inset * 2, (height - inset * 2) * aspect);
        float scaledHeight = fitted / aspect;
        illustration.set((width - fitted) / 2, (height - scaledHeight) / 2, (width + fitted) / 2,
                (height + scaledHeight) / 2);
        if (constellation >= 0) {
            if (silhouette) drawStars(canvas, illustration, 0f, 1f);
            else {
                // The constellation is traced first, then the painting fades in over it.
                float painting = reduced ? 1f : ease((float) ((seconds - DRAW_SECONDS) / (POSTCARD_SECONDS - DRAW_SECONDS)));
                // Stars trace during the first 1.9 seconds, and the painting fades in from 1.9 to
                // 2.8 seconds. At 2.35 seconds the eased opacity is 1-0.5³ = 0.875, and the stars
                // keep the remaining 0.125.
                if (bitmap != null && painting > 0f) {
                    paint.setColor(0xFFFFFFFF);
                    paint.setAlpha(Math.round(255f * painting));
                    canvas.drawBitmap(bitmap, source, illustration, paint);
                }
                if (painting < 1f) drawStars(canvas, illustration, clamp((float) seconds / DRAW_SECONDS), 1f - painting);
            }
        } else if (bitmap != null) {
            // The card eases in over 0.72 seconds. It grows from 97% to full scale and rises from
            // a drop of at most 4% of the height or 8 dp.
            float progress = reduced ? 1f : ease((float) seconds / CARD_SECONDS);
            float scale = 0.97f + 0.03f * progress;
            float drop = (1f - progress) * Math.min(height * 0.04f,
                    8f * getResources().getDisplayMetrics().density);
            canvas.save();
            canvas.translate(0f, drop);
            canvas.scale(scale, scale, width / 2f, height / 2f);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(Math.round(255f * progress));
            paint.setColorFilter(silhouette ? silhouetteTint : null);
            canvas.drawBitmap(bitmap, source, illustration, paint);
            canvas.restore();
        }
        paint.setColorFilter(null);
        paint.setAlpha(255);
        canvas.restore();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(0x887FAE9F);
        rect.set(1, 1, width - 1, height - 1);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        // Once the relevant duration has passed, or the frame is already final, animated is
        // cleared before refreshClock runs.
        float complete = constellation >= 0 ? POSTCARD_SECONDS : CARD_SECONDS;
        if (animated && (reduced || seconds >= complete)) {
            animated = false;
            refreshClock();
        }
    }

    private static float clamp(float value) { return Math.max(0f, Math.min(1f, value)); }

    /**
     * Cubic ease-out, fast at first and slowing to a stop; an input of 0.5 gives 0.875.
     */
    private static float ease(float value) {
        float t = clamp(value), inverse = 1f - t;
        return 1f - inverse * inverse * inverse;
    }

    private void starColor(int color, float alpha) {
        paint.setColor(color);
        // Scales the colour's own alpha by the fade, so a 0x66 line alpha (102) at half fade
        // becomes 51.
        paint.setAlpha(Math.round(Color.alpha(color) * alpha));
    }

    private void drawStars(Canvas canvas, RectF r, float progress, float alpha) {
        float width = r.width(), height = r.height();
        float[] p = stars[constellation];
        int count = p.length / 2;
        paint.setStrokeWidth(Math.max(1.5f, width / 200f));
        // Each segment gets an equal share of progress. With the frog's 12 points and progress
        // 0.5, segments 1-5 are fully gold, segment 6 has local 0.5 and is half drawn, and the
        // rest show only the dim base line.
        for (int i = 1; i < count; i++) {
            float local = clamp((count - 1) * progress - (i - 1));
            float x0 = r.left + p[(i - 1) * 2] * width, y0 = r.top + p[(i - 1) * 2 + 1] * height;
            float x1 = r.left + p[i * 2] * width, y1 = r.top + p[i * 2 + 1] * height;
            starColor(0x668DB4BA, alpha);
            canvas.drawLine(x0, y0, x1, y1, paint);
            if (local > 0f) {
                starColor(0xFFFFDFA1, alpha);
                canvas.drawLine(x0, y0, x0 + (x1 - x0) * local, y0 + (y1 - y0) * local, paint);
            }
        }
        for (int i = 0; i < count; i++) {
            // A star lights once the trace reaches it: at progress 0.5 on the frog, points 0 to 5
            // are lit. Progress 0, as used for silhouettes, leaves every star unlit.
            boolean lit = progress > 0f && i <= (count - 1) * progress;
            float x = r.left + p[i * 2] * width, y = r.top + p[i * 2 + 1] * height;
            starColor(lit ? 0xFFFFEDBA : 0xFF819EAA, alpha);
            canvas.drawCircle(x, y, Math.max(2f, width / 90f), paint);
            if (lit) {
                starColor(0x44FFE3A3, alpha);
                canvas.drawCircle(x, y, width / 45f, paint);
            }
        }
        paint.setAlpha(255);
    }

    /**
     * Normalized x,y pairs inside the illustration rectangle, one row per constellation. The frog
     * row repeats its first point at the end to close the outline, giving 12 points; the other
     * rows have 15 and 10.
     */
    private final float[][] stars = {
            {0.18f,0.65f,0.29f,0.43f,0.32f,0.26f,0.43f,0.38f,0.57f,0.38f,0.68f,0.26f,
                    0.71f,0.43f,0.82f,0.65f,0.62f,0.72f,0.50f,0.58f,0.38f,0.72f,0.18f,0.65f},
            {0.50f,0.17f,0.48f,0.39f,0.21f,0.24f,0.16f,0.43f,0.47f,0.49f,0.23f,0.68f,
                    0.38f,0.72f,0.50f,0.52f,0.62f,0.72f,0.77f,0.68f,0.53f,0.49f,0.84f,0.43f,
                    0.79f,0.24f,0.52f,0.39f,0.50f,0.83f},
            {0.50f,0.79f,0.50f,0.52f,0.29f,0.58f,0.20f,0.40f,0.40f,0.38f,0.50f,0.18f,
                    0.60f,0.38f,0.80f,0.40f,0.71f,0.58f,0.50f,0.52f}
    };
}

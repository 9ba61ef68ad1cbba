/*
 * Turns a Button into a frog on a lily pad, painting its own background and art while keeping the
 * Button text as a label underneath. sing records a start time. For SONG_MS after it, onDraw
 * outlines the button, switches frog pose and adds a note mark. Unless the save's reduced setting
 * is on, it also scales and lifts the frog by the EchoVoice envelope, widens a ripple, and redraws
 * every 24 ms. onMeasure sizes the art from the width and adds the label height.
 */
package com.norvilia.pocketpond;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;

import java.util.Locale;

/** A large press target showing a frog on a lily pad that sings its note when tapped. */
final class EchoFrogButton extends Button {
    /**
     * Singing lasts as long as the EchoVoice envelope that drives the pulse.
     */
    static final int SONG_MS = EchoVoice.DURATION_MS;
    /**
     * One accent colour per symbol, indexed directly by symbol.
     */
    private static final int[] COLOURS = {0xFFD6E995, 0xFFB9DBB7, 0xFFFFD58C, 0xFFC8C8FA};
    private final MainActivity activity;
    private final int symbol;
    private final Bitmap[] poses = new Bitmap[5];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    private final Path path = new Path();
    /**
     * sungAt is -1 when silent; artHeight is set in onMeasure for onDraw; animatedDraws counts
     * frames drawn with motion.
     */
    private long sungAt = -1; private float artHeight; int animatedDraws;

    EchoFrogButton(MainActivity activity, int symbol, Runnable press) {
        super(activity); this.activity = activity; this.symbol = symbol;
        String name = PondEcho.SYMBOLS[symbol].toLowerCase(Locale.ROOT);
        // Pose slots 0 to 4 take sheet cells 0, 1, 2, 3 and 7.
        int[] cells = {0, 1, 2, 3, 7};
        for (int i = 0; i < 5; i++) poses[i] = activity.art.cropFrame(name, cells[i], 192);
        // Platform background, press animation and elevation are removed because onDraw paints its
        // own.
        setBackgroundColor(Color.TRANSPARENT); setStateListAnimator(null); setElevation(0);
        setSoundEffectsEnabled(false); setAllCaps(false); setTextColor(0xFFFFF4D8);
        setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        setTextSize(14); setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setPadding(0, 0, 0, activity.dp(8)); setMinWidth(0); setMinimumWidth(0);
        setMinHeight(activity.dp(48)); setMinimumHeight(activity.dp(48));
        // Above 1.5x font scale the label becomes the one-based symbol number so large text fits.
        setText(activity.getResources().getConfiguration().fontScale > 1.5f ? Integer.toString(symbol + 1)
                : PondEcho.SYMBOLS[symbol] + "\n" + PondEcho.NOTES[symbol]);
        // The spoken description keeps name and note even when the visible label is a number.
        setContentDescription(PondEcho.SYMBOLS[symbol] + " frog, "
                + PondEcho.NOTES[symbol].toLowerCase(Locale.ROOT) + " croak, tap to sing");
        setOnClickListener(unused -> press.run());
    }

    void sing() { sungAt = SystemClock.uptimeMillis(); invalidate(); }
    void hush() { sungAt = -1; invalidate(); }
    boolean singing() { return sungAt >= 0 && SystemClock.uptimeMillis() - sungAt < SONG_MS; }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // For a 100 dp-wide button the art is 100*1.22+22 = 144 dp; widths over about 105 dp hit
        // the 150 dp cap.
        artHeight = Math.min(activity.dp(150), getMeasuredWidth() * 1.22f + activity.dp(22));
        // Without a text layout yet, 44 dp is reserved for the label.
        int labelBlock = getLayout() == null ? activity.dp(44) : getLayout().getHeight();
        setMeasuredDimension(getMeasuredWidth(),
                resolveSize(Math.round(artHeight) + labelBlock + getPaddingBottom()
                        + activity.dp(8), heightMeasureSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), cx = w / 2f, waterY = artHeight - activity.dp(8);
        // 2 lies past the song end, so a silent button takes the not-singing path.
        float progress = sungAt < 0 ? 2
                : (SystemClock.uptimeMillis() - sungAt) / (float) SONG_MS;
        boolean singing = progress >= 0 && progress < 1;
        boolean animated = singing && !activity.save.reduced;
        float pulse = singing ? EchoVoice.level(symbol, progress * SONG_MS) : 0;
        // With the reduced setting the frog stays still even while singing.
        if (!animated) pulse = 0;
        int colour = COLOURS[symbol];
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(singing ? 0x553A796B : 0x11183434);
        bounds.set(activity.dp(1), activity.dp(2), w - activity.dp(1),
                getHeight() - activity.dp(2));
        canvas.drawRoundRect(bounds, activity.dp(18), activity.dp(18), paint);
        if (isFocused() || isPressed() || singing) {
            paint.setStyle(Paint.Style.STROKE); paint.setColor(colour);
            paint.setStrokeWidth(activity.dp(2));
            canvas.drawRoundRect(bounds, activity.dp(18), activity.dp(18), paint);
            paint.setStyle(Paint.Style.FILL);
        }
        paint.setColor(0x55204542);
        bounds.set(cx - w * .44f, waterY - activity.dp(3), cx + w * .44f,
                waterY + activity.dp(13));
        canvas.drawOval(bounds, paint);
        paint.setColor(singing ? 0xFF8EAE6C : 0xFF638C62);
        bounds.set(cx - w * .44f, waterY - activity.dp(8), cx + w * .44f,
                waterY + activity.dp(8));
        canvas.drawOval(bounds, paint);
        path.reset(); path.moveTo(cx, waterY);
        path.lineTo(cx + w * .20f, waterY + activity.dp(8));
        path.lineTo(cx + w * .36f, waterY + activity.dp(5)); path.close();
        paint.setColor(0xFF234E49); canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(1));
        paint.setColor(0x668AD2BC);
        if (animated) {
            // The ripple half-width grows from 0.30 to 0.48 of the width over the song.
            float ripple = w * (.30f + .18f * progress);
            bounds.set(cx - ripple, waterY - ripple * .28f, cx + ripple, waterY + ripple * .28f);
            canvas.drawOval(bounds, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        int pose = 0;
        // Reduced setting holds pose 4; otherwise pose 4 on pulses above 0.28, pose 3 in the first
        // 12% of the song, pose 2 between.
        if (singing) pose = activity.save.reduced ? 4
                : pulse > .28f ? 4 : progress < .12f ? 3 : 2;
        Bitmap frame = poses[pose]; float drawn = Math.min(w * .92f, activity.dp(120));
        float drawnHeight = drawn * frame.getHeight() / frame.getWidth();
        float rise = activity.dp(4) * pulse, zoom = 1 + .045f * pulse;
        // Scaling about the frog's bottom centre keeps it seated on the pad while it swells up to
        // 4.5% and rises up to 4 dp.
        canvas.save(); canvas.scale(zoom, zoom, cx, waterY - rise);
        bounds.set(cx - drawn / 2f, waterY - rise - drawnHeight, cx + drawn / 2f,
                waterY - rise);
        // Opaque white resets the alpha left by the translucent ripple colour, which would
        // otherwise fade the bitmap.
        paint.setColor(Color.WHITE); paint.setAlpha(255); canvas.drawBitmap(frame, null, bounds, paint);
        canvas.restore();
        if (singing) {
            if (animated) animatedDraws++;
            float note = cx + w * .23f,
                    top = Math.max(activity.dp(18), waterY - drawnHeight) - pulse * activity.dp(9);
            paint.setColor(colour);
            canvas.drawOval(note - activity.dp(4), top - activity.dp(2),
                    note + activity.dp(3), top + activity.dp(2), paint);
            paint.setStrokeWidth(activity.dp(2));
            canvas.drawLine(note + activity.dp(3), top, note + activity.dp(3),
                    top - activity.dp(12), paint);
            canvas.drawLine(note + activity.dp(3), top - activity.dp(12),
                    note + activity.dp(8), top - activity.dp(9), paint);
            // Animated songs redraw every 24 ms; still ones schedule one redraw at the song's end,
            // at least 1 ms away, so the outline and note clear.
            postInvalidateDelayed(animated ? 24
                    : Math.max(1L, SONG_MS - (SystemClock.uptimeMillis() - sungAt)));
        }
        // Text is drawn last, over the art.
        super.onDraw(canvas);
    }

    /**
     * Clears the song so a reattached button starts silent.
     */
    @Override protected void onDetachedFromWindow() { hush(); super.onDetachedFromWindow(); }
}

/*
 * Pairs a picture story with the shared narration player. A 100 ms tick, which runs only while the
 * view is attached, focused and visible, reads the narration position and shows the scene whose
 * start time it has reached. When the narration clip restarts under a new generation, the view
 * returns to scene 0. Manual turning seeks playing or paused narration to the target scene's
 * start; otherwise the view stops following narration. After a seek, polling ignores the position
 * for 350 ms. onMeasure reserves caption height for the longest scene text.
 */
package com.norvilia.pocketpond;

import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.StaticLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// Picture story view that follows the shared narration's playback position,
// showing the matching scene picture and caption, with manual scene turning.
final class StoryPlayer extends LinearLayout {
    final MainActivity activity;
    final StoryScenes scenes;
    final StoryPainting painting;
    final TextView caption, counter;
    final Button previous, next;
    /**
     * Always kept within 0 to the last scene by show.
     */
    int sceneIndex;

    /**
     * Starts at −1, so the first sync with this clip always resets to scene 0.
     */
    private int generation = -1;
    /**
     * When false, polling no longer moves scenes and the chosen scene stays until the narration
     * restarts.
     */
    private boolean following = true;
    private boolean attached;
    /**
     * An uptime in milliseconds; until then, polling ignores the narration position so a fresh
     * seek can take effect.
     */
    private long seekUntil;
    private final Runnable tick = new Runnable() {
        public void run() {
            // When a condition fails the tick returns without reposting, and clock starts it again
            // later.
            if (!attached || !hasWindowFocus() || getWindowVisibility() != VISIBLE) return;
            synchronize();
            postDelayed(this, 100);
        }
    };

    StoryPlayer(MainActivity app, String clip) {
        super(app);
        activity = app;
        // Scene timings are loaded for the narrator currently selected in the save.
        scenes = new StoryScenes(app, clip, app.save.narrator);
        setOrientation(VERTICAL);

        FrameLayout picture = new FrameLayout(app);
        picture.setBackground(app.shape(0xFF143B42, 22));
        picture.setClipToOutline(true);
        painting = new StoryPainting(app);
        picture.addView(painting, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout overlay = new LinearLayout(app);
        overlay.setOrientation(VERTICAL);
        overlay.setPadding(app.dp(16), app.dp(14), app.dp(16), app.dp(18));
        counter = app.label("", 12, 0xFFFFF4D8);
        counter.setGravity(Gravity.START);
        counter.setBackground(app.shape(0xB31B4140, 10));
        counter.setPadding(app.dp(9), app.dp(4), app.dp(9), app.dp(4));
        counter.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        overlay.addView(counter, new LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        // Spacer that keeps the upper part of the painting unobstructed.
        overlay.addView(new View(app), new LayoutParams(1, app.dp(150)));
        caption = app.label("", 18, 0xFFFFF4D8);
        caption.setGravity(Gravity.START);
        caption.setPadding(app.dp(12), app.dp(30), app.dp(12), app.dp(12));
        GradientDrawable readable = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xB3112C32, 0xE6112C32, 0xF5112C32});
        readable.setCornerRadius(app.dp(14));
        caption.setBackground(readable);
        // Scene changes are announced explicitly in turn, so the caption is not a live region.
        caption.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_NONE);
        overlay.addView(caption, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        picture.addView(overlay, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        addView(picture, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));

        previous = app.button("‹ Previous", false, () -> turn(-1));
        next = app.button("Next ›", false, () -> turn(1));
        previous.setContentDescription("Previous story scene");
        next.setContentDescription("Next story scene");
        addView(new NarrationControls(app, clip, previous, next));
        // Runs after the painting and buttons exist, because show uses both.
        show(0);
    }

    // Sizes the caption for the tallest scene text so the layout does not
    // jump between scenes.
    @Override
    protected void onMeasure(int width, int height) {
        // 56 dp is the overlay's 16 + 16 side padding plus the caption's 12 + 12, which leaves the
        // width the text actually wraps to.
        int textWidth = Math.max(1, View.MeasureSpec.getSize(width)
                - activity.dp(56));
        int tallest = 0;
        // Lays out each scene's text with the caption's paint, break strategy, hyphenation and
        // spacing, so the measured height matches what the caption will draw.
        for (String text : scenes.text) tallest = Math.max(tallest,
                StaticLayout.Builder.obtain(text, 0, text.length(),
                                caption.getPaint(), textWidth)
                        .setIncludePad(true)
                        .setBreakStrategy(caption.getBreakStrategy())
                        .setHyphenationFrequency(caption.getHyphenationFrequency())
                        .setLineSpacing(caption.getLineSpacingExtra(),
                                caption.getLineSpacingMultiplier()).build().getHeight());
        // Padding is added because setMinHeight covers the whole view, not just the text.
        caption.setMinHeight(tallest + caption.getPaddingTop()
                + caption.getPaddingBottom());
        super.onMeasure(width, height);
    }

    private void show(int index) {
        sceneIndex = Math.max(0, Math.min(scenes.text.length - 1, index));
        caption.setText(scenes.text[sceneIndex]);
        counter.setText((sceneIndex + 1) + " / " + scenes.text.length);
        painting.scene(scenes.art[sceneIndex], scenes.cells[sceneIndex]);
        previous.setEnabled(sceneIndex > 0);
        next.setEnabled(sceneIndex < scenes.text.length - 1);
    }

    void turn(int step) {
        int target = Math.max(0, Math.min(scenes.text.length - 1, sceneIndex + step));
        boolean current = activity.narration.clip.equals(scenes.id);
        // Only playing or paused narration of this same clip can jump to the scene's start time;
        // following keeps the seek's boolean result.
        if (current && (activity.narration.playing() || activity.narration.state.equals("paused"))) {
            following = activity.narration.seek(scenes.starts[target]);
            seekUntil = SystemClock.uptimeMillis() + 350;
        } else {
            // A clip that is still loading is stopped, so it cannot start later and pull the view
            // away from the chosen scene.
            following = false;
            if (current && activity.narration.state.equals("loading")) activity.narration.stop();
        }
        show(target);
        // Progress is the scene's share of the scene count; for example, scene 2 of 4 gives .5.
        painting.position((float) target / scenes.text.length, false);
        caption.announceForAccessibility(scenes.text[target]);
    }

    void synchronize() {
        boolean current = activity.narration.clip.equals(scenes.id);
        // A new narration generation means a fresh start, so manual turning is forgotten.
        if (current && generation != activity.narration.generation) {
            generation = activity.narration.generation;
            following = true;
            seekUntil = 0;
            show(0);
        }
        if (current && following && SystemClock.uptimeMillis() >= seekUntil) {
            int time = activity.narration.position();
            // Binary search for the last scene whose start is at or before the current time.
            int index = StoryTimeline.at(scenes.starts, time);
            if (index != sceneIndex) show(index);
            painting.position((float) time / scenes.duration,
                    activity.narration.playing());
        } else if (!current) painting.position(0, false);
    }

    private void clock() {
        // Removing the tick first keeps it from being queued twice.
        removeCallbacks(tick);
        if (attached && hasWindowFocus() && getWindowVisibility() == VISIBLE)
            post(tick);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        clock();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        clock();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Guards against the callback arriving while the tick field is still unassigned.
        if (tick != null) clock();
    }
}

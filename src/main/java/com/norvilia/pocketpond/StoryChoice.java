/*
 * Builds a tappable card for one story ending from a chapter picture and its choice label. The
 * child views are hidden from accessibility, and the card itself takes the label as its content
 * description and reports its class as Button. Focus recolours the rounded background. A ripple
 * masked to the same corners gives touch feedback. A click plays the click sound and then runs the
 * supplied action.
 */
package com.norvilia.pocketpond;

import android.content.res.ColorStateList;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// A picture-and-label card that acts as a single button for one story ending.
// The picture and text are hidden from accessibility; the card itself carries
// the label and reports itself as a button.
final class StoryChoice extends LinearLayout {

    /**
     * chapter and ending index PondTale.CHOICES, so an out-of-range pair throws here.
     */
    StoryChoice(MainActivity app, int chapter, int ending, Runnable choose) {
        super(app);
        setOrientation(LinearLayout.VERTICAL);
        // The radius 20 matches the ripple mask below, so the background, clipping and feedback
        // share the same corners.
        setBackground(app.shape(0xFF285452, 20));
        // Clipping to the outline rounds the picture's corners along with the card.
        setClipToOutline(true);
        String label = PondTale.CHOICES[chapter][ending];
        // The picture key is built from the chapter and ending, for example "cinema-choice-1-0".
        FeatureIllustration art = new FeatureIllustration(app, app.save,
                app.expansionArt, "cinema-choice-" + chapter + "-" + ending,
                0, false, false);
        art.fitHeight(app.dp(170));
        art.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(art, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView text = app.label(label, 16, 0xFFFFF4D8);
        text.setGravity(Gravity.CENTER);
        text.setPadding(app.dp(12), app.dp(14), app.dp(12), app.dp(14));
        text.setMinHeight(app.dp(60));
        text.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(text, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The children are hidden from accessibility, so the label is given to the card for screen
        // readers.
        setContentDescription(label);
        setFocusable(true);
        setClickable(true);
        setAccessibilityDelegate(new AccessibilityDelegate() {
            @Override
            public void onInitializeAccessibilityNodeInfo(View host,
                                                          AccessibilityNodeInfo info) {
                super.onInitializeAccessibilityNodeInfo(host, info);
                // Reporting the Button class lets screen readers announce the card as a button.
                info.setClassName(Button.class.getName());
            }
        });
        setForeground(new RippleDrawable(ColorStateList.valueOf(0x667FBEAE),
                null, app.shape(0xFFFFFFFF, 20)));
        // Swaps in a lighter shape while focused, so keyboard and D-pad users can see the
        // selection.
        setOnFocusChangeListener((view, focused) -> setBackground(
                app.shape(focused ? 0xFF477C6D : 0xFF285452, 20)));
        // The listener plays its own click sound, so the system sound is turned off to avoid two
        // sounds per tap.
        setSoundEffectsEnabled(false);
        setOnClickListener(view -> {
            app.audio.play("click");
            choose.run();
        });
    }
}

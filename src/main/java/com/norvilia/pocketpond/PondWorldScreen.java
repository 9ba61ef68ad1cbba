/*
 * Builds and runs the in-pond screen: a full-screen PondWorldView under a top bar, a zoom and map
 * rail, a bottom stack (activity panel, feedback text, context bar, main bar) and a loading panel.
 * show() builds the view tree, and controls() rebuilds both bars from shared state (editing,
 * selected and the world's placing, moving and tool) after most actions. Decorating works on
 * draft, a copy of the layout that the world displays live, with up to 20 undo snapshots in
 * history; Save writes it through activity.save and Cancel reloads the saved world. Changes made
 * outside editing, such as lights, weather, home owners and discoveries, are applied to a layout
 * copy that is saved first and shown only after the save succeeds, with a retry offered on
 * failure. The world view reports taps and state changes back through the PondWorldView.Events
 * methods.
 */
package com.norvilia.pocketpond;

import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayDeque;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

// Pond world screen: top and side controls, bottom action bars, option sheets and decoration editing.
final class PondWorldScreen implements PondWorldView.Events {
    final MainActivity activity;
    /**
     * Index of this pond; it selects entries in per-pond arrays such as PondHabitat.BACKGROUNDS,
     * PondHabitat.NAMES and the saved pond names, and chooseWorld offers indexes 0 to 2.
     */
    final int habitat;
    /**
     * Replaced by a new view each time show() runs, so nothing should keep the old instance after
     * reloadArtwork.
     */
    PondWorldView world;
    /**
     * Layout being edited, null outside editing (cancel and save reset it); the same object is
     * handed to world.setLayout, so each change to it shows at once.
     */
    PondWorld.Layout draft;
    boolean editing;
    /**
     * selected mirrors world.selectedItem, with -1 meaning none; restoring holds the id of a
     * stored shelf piece waiting to be put back, or -1 when placing a new or copied piece.
     */
    int selected = -1, restoring = -1;
    /**
     * Undo snapshots of draft, oldest first, capped at 20 by remember() and cleared when editing
     * begins, is cancelled or is saved.
     */
    final ArrayDeque<PondWorld.Layout> history = new ArrayDeque<>();
    /**
     * The one open option sheet, if any; sheet() closes the previous one before opening another.
     */
    AlertDialog sheet;
    /**
     * undo is only set while the editing bar is shown, so remember() checks it for null before
     * enabling it.
     */
    Button undo, retryArtwork, activityButton, activityNext;
    TextView feedback, activityStatus, loadingLabel, title;
    LinearLayout bar, contextBar, activityPanel, loadingPanel;
    ProgressBar loadingSpinner;
    /**
     * Nothing is built here; show() must run before any other method touches views or world.
     */
    PondWorldScreen(MainActivity activity, int habitat) { this.activity = activity; this.habitat = habitat; }

    void show(boolean editNow) {
        // A locked pond is never shown; the journey screen is opened instead and nothing else is
        // built.
        if (!activity.save.pondUnlocked(habitat)) {
            activity.features.journey();
            return;
        }
        activity.page("feature-pond", PondHabitat.BACKGROUNDS[habitat]);
        activity.content.removeAllViews();
        activity.audio.music(PondHabitat.BACKGROUNDS[habitat]);
        FrameLayout root = new FrameLayout(activity);
        activity.content.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The world starts from the saved layout for this pond and receives this screen as its
        // event listener.
        this.world = new PondWorldView(activity, habitat, activity.save.progress.draftWorld(habitat), this);
        root.addView(this.world, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(icon("Back", null, this::back), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        // The title shows the pond's custom or default name and opens the pond chooser; the
        // down-arrow marks it as a menu.
        title = button(name() + "  ⌄", this::chooseWorld);
        title.setTextSize(14);
        title.setContentDescription("Choose pond");
        title.setBackground(new InsetDrawable(panel(0xDD193F40, 18), 0, activity.dp(6), 0, activity.dp(6)));
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        titleLayout.setMargins(activity.dp(8), 0, activity.dp(8), 0);
        top.addView(title, titleLayout);
        top.addView(icon("More", null, this::more), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        FrameLayout.LayoutParams topLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP);
        topLayout.setMargins(activity.dp(12), activity.dp(10), activity.dp(12), 0);
        root.addView(top, topLayout);

        LinearLayout toolRail = new LinearLayout(activity);
        toolRail.setOrientation(LinearLayout.VERTICAL);
        toolRail.setBackground(new InsetDrawable(panel(0xDD193F40, 18), activity.dp(4), 0, activity.dp(4), 0));
        // The zoom-out factor 0.7692308 is about 1/1.3, so one zoom in followed by one zoom out
        // returns to roughly the same zoom.
        toolRail.addView(icon("Zoom in", null, () -> zoom(1.3f)), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        toolRail.addView(icon("Zoom out", null, () -> zoom(0.7692308f)), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        toolRail.addView(icon("Map", null, () -> {
            this.world.manualCamera();
            this.world.camera.overview();
            this.world.invalidate();
            message("Your whole pond. Tap the small map to travel.");
        }), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        // Replaces the default backgrounds of the three rail buttons with a ripple over an
        // unstroked transparent shape, masked to a rounded rectangle.
        for (int i = 0; i < toolRail.getChildCount(); i++) toolRail.getChildAt(i).setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x558FAE91), panel(0, 18), panel(0xFFFFFFFF, 18)));
        FrameLayout.LayoutParams toolLayout = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.END | Gravity.TOP);
        // Starting offset only; the top bar's layout listener below moves the rail once the real
        // bar height is known.
        toolLayout.setMargins(0, activity.dp(152), activity.dp(16), 0);
        root.addView(toolRail, toolLayout);
        // Places the minimap 14dp below the top bar and the rail 68dp below that; for example,
        // with a bar bottom of 200 px and 3 px per dp, minimapTop becomes 242 and the rail's top
        // margin 446, and nothing is redone while the value is unchanged.
        top.addOnLayoutChangeListener((view, left, topEdge, right, bottomEdge, oldLeft, oldTop, oldRight, oldBottom) -> {
            int below = bottomEdge + activity.dp(14);
            if (this.world.minimapTop != below) {
                this.world.minimapTop = below;
                toolLayout.topMargin = below + activity.dp(68);
                toolRail.setLayoutParams(toolLayout);
                this.world.invalidate();
            }
        });

        LinearLayout bottom = new LinearLayout(activity);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setGravity(Gravity.CENTER_HORIZONTAL);
        activityPanel = new LinearLayout(activity);
        activityPanel.setOrientation(LinearLayout.VERTICAL);
        activityPanel.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(4));
        activityPanel.setBackground(panel(0xF5193F40, 18));
        activityStatus = activity.label("", 13, 0xFFDCEBA6);
        activityStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        activityPanel.addView(activityStatus);
        LinearLayout activityAction = new LinearLayout(activity);
        activityAction.setGravity(Gravity.CENTER_VERTICAL);
        activityPanel.addView(activityAction);
        // Both activity buttons go through leave(), so unsaved decorating is handled before
        // navigating away.
        activityButton = button("Continue story", () -> leave(activity.activityNavigation::open));
        activityButton.setContentDescription("Continue your activity");
        activityAction.addView(activityButton, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        activityNext = icon("Next", null, () -> leave(activity.activityNavigation::next));
        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(activity.dp(54), activity.dp(54));
        nextParams.leftMargin = activity.dp(6);
        activityAction.addView(activityNext, nextParams);
        LinearLayout.LayoutParams activityPanelParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        activityPanelParams.bottomMargin = activity.dp(6);
        bottom.addView(activityPanel, activityPanelParams);
        // Called only after the activity views exist, because activityChanged() returns early
        // while activityPanel is null.
        activityChanged();
        feedback = activity.label("", 12, 0xFFFFF4D8);
        feedback.setGravity(Gravity.CENTER);
        feedback.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        feedback.setBackground(panel(0xE51B4242, 16));
        feedback.setContentDescription("Pond activity feedback");
        // Hidden until message() shows it; hideFeedback hides it again later.
        feedback.setVisibility(View.GONE);
        LinearLayout.LayoutParams feedbackLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        feedbackLayout.bottomMargin = activity.dp(6);
        bottom.addView(feedback, feedbackLayout);
        contextBar = new LinearLayout(activity);
        contextBar.setGravity(Gravity.CENTER_VERTICAL);
        contextBar.setPadding(activity.dp(4), activity.dp(2), activity.dp(4), activity.dp(2));
        contextBar.setBackground(panel(0xE5193F40, 20));
        // The context bar scrolls sideways inside a HorizontalScrollView when its actions do not
        // fit.
        android.widget.HorizontalScrollView contextScroll = rail(contextBar);
        LinearLayout.LayoutParams contextLayout = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        contextLayout.bottomMargin = activity.dp(6);
        bottom.addView(contextScroll, contextLayout);
        bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(activity.dp(4), activity.dp(2), activity.dp(4), activity.dp(2));
        bar.setBackground(panel(0xF21A4140, 24));
        bottom.addView(rail(bar), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        FrameLayout.LayoutParams bottomLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        bottomLayout.setMargins(activity.dp(12), 0, activity.dp(12), activity.dp(12));
        root.addView(bottom, bottomLayout);
        // Keeps the world's framing area between the top bar and the bottom stack with a 16dp gap
        // on each side; it is registered on the top bar, the bottom stack and the world, so a size
        // change in any of them recomputes it.
        android.view.View.OnLayoutChangeListener safeArea = (view, left, topEdge, right, bottomEdge, oldLeft, oldTop, oldRight, oldBottom) -> {
            this.world.framing.bounds(top.getBottom() + activity.dp(16), bottom.getTop() - activity.dp(16), this.world.getHeight());
            this.world.invalidate();
        };
        top.addOnLayoutChangeListener(safeArea);
        bottom.addOnLayoutChangeListener(safeArea);
        this.world.addOnLayoutChangeListener(safeArea);
        // Caps the bottom stack's width at 440dp and keeps 24dp of side room; for example, with a
        // 1080 px root, dp(24) = 72 and dp(440) = 1320, the width becomes 1008. Layout params are
        // only reset when the value changes.
        root.addOnLayoutChangeListener((view, left, topEdge, right, bottomEdge, oldLeft, oldTop, oldRight, oldBottom) -> {
            int available = right - left - activity.dp(24);
            int width = Math.min(available, activity.dp(440));
            if (bottomLayout.width != width) {
                bottomLayout.width = width;
                bottom.setLayoutParams(bottomLayout);
            }
        });
        // When the world view reports a changed island layout, it is saved at once and the flag is
        // cleared only on success. An anonymous class is used because, inside a lambda, this would
        // mean the screen rather than the runnable; here showSaveFailure receives this same
        // runnable as its retry.
        if (this.world.islandLayoutChanged) new Runnable() { public void run() {
            if (activity.save.saveWorld(habitat, PondWorldScreen.this.world.layout)) PondWorldScreen.this.world.islandLayoutChanged = false;
            else activity.showSaveFailure(this);
        } }.run();
        // Decorating mode builds its own controls and message; otherwise the normal bars are
        // built.
        if (editNow) beginEdit();
        else {
            controls();
            message("Select a frog, then tap its next hop. Drag to explore.");
        }
        // Added last to the FrameLayout so it draws on top of the world and the controls.
        loadingPanel = new LinearLayout(activity);
        loadingPanel.setOrientation(LinearLayout.VERTICAL);
        loadingPanel.setGravity(Gravity.CENTER);
        loadingPanel.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
        loadingPanel.setBackground(panel(0xF5193F40, 24));
        loadingLabel = activity.label("", 16, 0xFFFFF4D8);
        loadingLabel.setGravity(Gravity.CENTER);
        loadingLabel.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        loadingPanel.addView(loadingLabel);
        loadingSpinner = new ProgressBar(activity);
        loadingPanel.addView(loadingSpinner, new LinearLayout.LayoutParams(activity.dp(28), activity.dp(28)));
        retryArtwork = activity.button("Reload pond artwork", false, this::reloadArtwork);
        loadingPanel.addView(retryArtwork);
        FrameLayout.LayoutParams loadingLayout = new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER);
        loadingLayout.setMargins(activity.dp(36), activity.dp(90), activity.dp(36), activity.dp(90));
        root.addView(loadingPanel, loadingLayout);
        // Sets the loading panel's first visibility from the world's current artwork state.
        artworkChanged();
    }

    @Override public void artworkChanged() {
        // Returns early until show() has built the loading panel, since the world view gets this
        // listener at construction, before that panel exists.
        if (loadingPanel == null || world == null) return;
        boolean failed = world.artworkFailed();
        boolean ready = world.artworkReady();
        // The panel stays visible both while artwork is still loading and after it has failed; it
        // hides only when artwork is ready and nothing failed.
        loadingPanel.setVisibility(ready && !failed ? View.GONE : View.VISIBLE);
        String message = failed ? "Some pond artwork could not open. Your pond and decorations are safe."
                : "Opening your little pond…";
        // The text is only set when it differs, which avoids repeated updates of the polite
        // live-region label.
        if (!loadingLabel.getText().toString().equals(message)) loadingLabel.setText(message);
        // On failure the spinner gives way to the reload button.
        loadingSpinner.setVisibility(failed ? View.GONE : View.VISIBLE);
        retryArtwork.setVisibility(failed ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds the whole screen with a fresh world view, carrying over the layout, edit mode,
     * selections, placement state, quiet mode and camera from the old view.
     */
    void reloadArtwork() {
        PondWorldView previous = world;
        PondWorld.Layout layout = world.layout;
        boolean edit = editing;
        int item = selected;
        float x = world.camera.x, y = world.camera.y, zoom = world.camera.zoom;
        // Closes any open sheet first, since show() replaces all content and the sheet would
        // otherwise point at removed views.
        dismiss();
        // Rebuilding with false skips beginEdit, which would copy the layout and clear history;
        // edit mode is restored by hand below so pending undo snapshots survive.
        show(false);
        world.setLayout(layout);
        world.editing = edit;
        editing = edit;
        // The carried-over layout is the old draft while editing, so draft is pointed at it again
        // to keep edits and display on the same object.
        if (edit) draft = layout;
        world.selectedItem = item;
        selected = item;
        world.selectedFrog = previous.selectedFrog;
        world.placing = previous.placing;
        world.moving = previous.moving;
        world.placementRotation = previous.placementRotation;
        world.placementLit = previous.placementLit;
        world.quiet(previous.quiet);
        // Zoom is set before focus so the camera centres on the saved point at the saved zoom.
        world.camera.zoom = zoom;
        world.camera.focus(x, y);
        // Rebuilds the bars now that editing, selection and placement match the old screen.
        controls();
        artworkChanged();
    }

    private android.widget.HorizontalScrollView rail(LinearLayout child) {
        android.widget.HorizontalScrollView scroll = new android.widget.HorizontalScrollView(activity);
        // Fill-viewport stretches a narrow bar across the full width; a wider one scrolls.
        scroll.setFillViewport(true);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(child, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        return scroll;
    }
    private String name() {
        // An empty custom name falls back to the habitat's default name.
        return activity.save.progress.pondNames[habitat].isEmpty()
                ? PondHabitat.NAMES[habitat] : activity.save.progress.pondNames[habitat];
    }
    private GradientDrawable panel(int color, int radius) {
        GradientDrawable panel = new GradientDrawable();
        panel.setColor(color); panel.setCornerRadius(activity.dp(radius));
        // Only visible fills get a 1dp outline; a transparent color such as 0 gives a plain
        // rounded shape for ripple backgrounds.
        if (Color.alpha(color) > 0) panel.setStroke(activity.dp(1), 0x286FC985);
        return panel;
    }
    /**
     * Shared text button with at least a 48dp touch target and rounded ripple styling.
     */
    private Button button(String text, Runnable action) {
        Button value = new Button(activity);
        value.setText(text); value.setTextColor(0xFFFFF4D8); value.setTextSize(13);
        value.setTypeface(android.graphics.Typeface.create("sans-serif-medium", android.graphics.Typeface.NORMAL));
        value.setAllCaps(false); value.setStateListAnimator(null); value.setElevation(0);
        value.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        value.setMinHeight(activity.dp(48)); value.setMinimumHeight(activity.dp(48));
        value.setMinWidth(activity.dp(48)); value.setMinimumWidth(activity.dp(48));
        // The system click sound is turned off and the listener plays the app's own "click" cue
        // before running the action.
        value.setSoundEffectsEnabled(false);
        value.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x558FAE91), panel(0xE51C4543, 18), null));
        value.setOnClickListener(source -> { activity.audio.play("click"); action.run(); });
        return value;
    }
    /**
     * Button with a drawn HUD icon chosen by the description; the description also serves as its
     * accessibility label and tooltip.
     */
    private Button icon(String description, String text, Runnable action) {
        Button value = button(text == null ? "" : text, action);
        value.setContentDescription(description); value.setTooltipText(description);
        value.setTextSize(11); value.setPadding(activity.dp(9), activity.dp(7), activity.dp(9), activity.dp(6));
        PondHudIcon hudIcon = new PondHudIcon(description);
        hudIcon.setBounds(0, 0, activity.dp(22), activity.dp(22));
        // With no text the icon is drawn as an inset foreground over a visible panel; with text it
        // sits above the label on a transparent background.
        if (text == null) {
            value.setForeground(new InsetDrawable(hudIcon, activity.dp(13)));
        } else {
            value.setCompoundDrawables(null, hudIcon, null, null);
            value.setCompoundDrawablePadding(activity.dp(2));
        }
        android.graphics.drawable.Drawable background = text == null
                ? new InsetDrawable(panel(0xDD193F40, 18), activity.dp(6))
                : panel(0, 20);
        value.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x558FAE91), background, panel(0xFFFFFFFF, 20)));
        return value;
    }
    /**
     * Adds a weighted icon-and-label button to the main bar.
     */
    private void primary(String text, Runnable action) {
        Button value = icon(text, text, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1);
        // Minimum width is the label width plus 20dp, but never below 64dp; a label measuring 30
        // px at 3 px per dp gives max(192, 30 + 60) = 192 px.
        value.setMinWidth(Math.max(activity.dp(64), (int) value.getPaint().measureText(text) + activity.dp(20)));
        bar.addView(value, params);
    }
    /**
     * Adds a weighted, single-line text button to the context bar with a transparent ripple
     * background.
     */
    private void action(String text, Runnable action) {
        Button value = button(text, action); value.setTextSize(12); value.setSingleLine(true);
        value.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x558FAE91), panel(0, 18), panel(0xFFFFFFFF, 18)));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, 1);
        params.setMargins(activity.dp(2), 0, activity.dp(2), 0); contextBar.addView(value, params);
    }
    private void careAction(String text, String description, Runnable action) {
        action(text, action);
        // action() has just appended the button, so it is the last child of the context bar.
        Button value = (Button) contextBar.getChildAt(contextBar.getChildCount() - 1);
        // Icons are added only below a 1.4 font scale; at 1.3 the button shows an icon and text,
        // at 1.5 text alone.
        if (activity.getResources().getConfiguration().fontScale < 1.4f) {
            PondHudIcon hudIcon = new PondHudIcon(description);
            hudIcon.setBounds(0, 0, activity.dp(17), activity.dp(17));
            value.setCompoundDrawables(hudIcon, null, null, null);
            value.setCompoundDrawablePadding(activity.dp(4));
        }
        value.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        // The frog-name button, marked by the "Frogs" description, gets a tinted background that
        // sets it apart from the care actions.
        if (description.equals("Frogs")) value.setBackground(new android.graphics.drawable.RippleDrawable(
                android.content.res.ColorStateList.valueOf(0x558FAE91), panel(0x3849B988, 14), panel(0xFFFFFFFF, 14)));
    }
    private void zoom(float factor) {
        // Switches the camera to manual control and zooms about the view's centre.
        world.manualCamera(); world.camera.zoom(factor, world.getWidth() / 2f, world.getHeight() / 2f); world.invalidate();
    }
    /**
     * Rebuilds both bars from current state; called after almost every change so the buttons
     * always match editing, placement, selection and the water tool.
     */
    private void controls() {
        // undo is reset because the button it referred to has just been removed.
        bar.removeAllViews(); contextBar.removeAllViews(); undo = null;
        if (editing) {
            primary("Save", this::save); primary("Cancel", this::cancel); primary("Shelf", this::shelf); primary("Undo", this::undo);
            // Undo is the fourth primary button, index 3; it is disabled and dimmed to 40% while
            // history is empty.
            undo = (Button) bar.getChildAt(3); undo.setEnabled(!history.isEmpty()); undo.setAlpha(history.isEmpty() ? 0.4f : 1f);
            // While a piece is being placed or moved, the context bar offers only placement
            // actions.
            if (world.placing >= 0 || world.moving >= 0) {
                // Uses the camera centre as the target, so a piece can be placed without tapping
                // the map.
                action("Place here", () -> {
                    if (world.moving >= 0) move(world.moving, world.camera.x, world.camera.y);
                    else place(world.camera.x, world.camera.y);
                });
                action("Stop placing", () -> {
                    restoring = -1; world.moving = -1; world.placing = -1; controls(); world.invalidate();
                });
            } else if (selected >= 0 && draft.find(selected) != null) {
                action("Move", () -> {
                    world.placing = -1; world.moving = selected;
                    message("Tap a new place, or drag this decoration."); controls();
                });
                action("Rotate", () -> {
                    PondWorld.Item original = draft.find(selected);
                    PondWorld.Item rotated = original.copy();
                    // Turns in 45-degree steps and wraps, so 315 becomes (315 + 45) % 360 = 0.
                    rotated.rotation = (original.rotation + 45) % 360;
                    // The rotated copy is tested first, and the real item changes only if the
                    // turned shape still fits the site; a failed test leaves the draft and history
                    // untouched.
                    if (!PondIslandLayout.site(world.terrain, draft, rotated, rotated.x, rotated.y)) {
                        message("Leave a clear path to the shelter entrance before turning it."); return;
                    }
                    remember(); original.rotation = rotated.rotation; world.invalidate();
                });
                // Copy starts placing a new piece with the source's decoration, rotation and
                // light; restoring is -1 so place() adds rather than restores.
                action("Copy", () -> {
                    restoring = -1; world.placing = draft.find(selected).decoration;
                    world.placementRotation = draft.find(selected).rotation;
                    world.placementLit = draft.find(selected).lit; world.moving = -1;
                    message("Tap a clear place for the copy."); controls();
                });
                action("Remove", () -> {
                    // The snapshot is taken before removal so Undo brings the piece back.
                    remember(); draft.remove(selected); world.moving = -1; world.placing = -1;
                    world.selectedItem = -1; selected = -1; controls(); world.invalidate();
                });
                // Decoration ids from 12 up are treated as homes, which have an owner.
                if (draft.find(selected).decoration >= 12) action("Home owner", this::homeOwner);
            } else {
                action("Find item", this::items); action("Presets", this::presets); return;
            }
            return;
        }
        // Decorate enters editing and opens the shelf at once.
        primary("Decorate", () -> {
            beginEdit(); shelf();
        });
        primary("Frogs", this::frogs); primary("Play", this::play); primary("Explore", this::explore);
        // Water tools 1 and 2 (leaf boat and firefly trail from play()) replace the context bar
        // with a single exit action.
        if (world.tool == 1 || world.tool == 2) {
            action("Done playing", () -> {
                world.waterTool(0); controls(); message("Select a frog and tap its next destination.");
            });
            return;
        }
        if (selected >= 0) {
            action("Interact", () -> item(selected));
            if (world.layout.find(selected) != null && world.layout.find(selected).decoration >= 12) action("Home owner", this::homeOwner);
            // Enters editing and keeps this item selected and moving, because beginEdit clears the
            // selection.
            action("Move item", () -> {
                int item = selected;
                beginEdit(); selected = item; world.selectedItem = item; world.moving = item; controls();
                message("Tap the decoration's new home, then Save.");
            });
            return;
        }
        // With nothing selected the context bar shows the selected frog's name, which locates it,
        // and three care actions.
        careAction(ProgressRules.NAMES[world.selectedFrog], "Frogs", () -> world.findFrog(world.selectedFrog));
        careAction("Pet", "Pet", () -> care(1)); careAction("Hop", "Hop", () -> care(2));
        careAction("Snack", "Snack", () -> care(3));
    }

    private void chooseWorld() {
        LinearLayout panel = sheet("Visit a pond");
        // Offers three ponds; locked ones stay listed but disabled, with their unlock requirement
        // shown under them.
        for (int index = 0; index < 3; index++) {
            boolean unlocked = activity.save.pondUnlocked(index);
            int choice = index;
            Button option = activity.button(PondHabitat.NAMES[index]
                    + (index == habitat ? "  •  Here" : unlocked ? "" : " · Locked"), false, () -> {
                dismiss(); switchWorld(choice);
            });
            option.setContentDescription("Pond " + (index + 1) + ": " + PondHabitat.NAMES[index]);
            option.setEnabled(unlocked);
            panel.addView(option);
            if (!unlocked) {
                panel.addView(activity.label(activity.features.pondRequirement(index), 14, 0xFFFFF4D8));
                activity.space(panel, 8);
            }
        }
        // Leaving for the journey screen is refused while decorating, so the draft is never left
        // half-finished.
        option(panel, "Your next discoveries", () -> {
            if (editing) message("Save or cancel your decorating before leaving the pond.");
            else {
                dismiss(); activity.features.journey();
            }
        });
    }
    void activityChanged() {
        // Does nothing until show() has built the activity panel.
        if (activityPanel == null) return;
        // The panel only appears when the current activity belongs to this pond.
        boolean show = activity.activityNavigation.inPond(habitat);
        activityPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) return;
        activityStatus.setText(activity.activityNavigation.status());
        activityButton.setText(activity.activityNavigation.label());
        activityNext.setVisibility(activity.activityNavigation.hasNext() ? View.VISIBLE : View.GONE);
        String description = "Next activity: " + activity.activityNavigation.nextLabel();
        activityNext.setContentDescription(description); activityNext.setTooltipText(description);
    }
    /**
     * Back returns to the active activity if there is one, otherwise to home.
     */
    void back() { leave(activity.activityNavigation.active() ? activity.activityNavigation::open : activity::home); }
    private void leave(Runnable destination) {
        dismiss();
        // A prompt appears only when editing and the draft differs from the saved world; an
        // unchanged draft is cancelled silently below.
        if (editing && PondDraftChanges.changed(activity.save.progress.draftWorld(habitat), draft)) {
            new PondDialog(activity, "Keep your pond changes?")
                    .message("Save your decorations before leaving, or return to your last saved pond.")
                    .action("Save and continue", true, () -> save(destination))
                    .action("Leave without saving", false, () -> { cancel(); destination.run(); })
                    .action("Keep decorating", false, null).show();
            return;
        }
        // Editing is always ended before the destination runs.
        if (editing) cancel();
        destination.run();
    }
    private void switchWorld(int next) {
        // Checks run in order: same pond, locked pond, unsaved decorating, then the save of the
        // new selection.
        if (next == habitat) return;
        if (!activity.save.pondUnlocked(next)) { message("This pond will open as your adventure grows."); return; }
        if (editing) { message("Save or cancel your decorating before visiting another world."); return; }
        // If saving the pond choice fails, the retry runs the whole switch again.
        if (!activity.save.selectArrangement(next)) {
            activity.showSaveFailure(() -> switchWorld(next)); return;
        }
        // After a successful save nothing is pending; myPond then rebuilds the screen for the
        // newly selected pond.
        activity.savePending = false;
        dismiss(); activity.features.myPond(false);
    }
    private void beginEdit() {
        // The draft is a copy of the live layout, so the saved layout stays untouched until
        // save().
        draft = world.layout.copy(); restoring = -1; history.clear(); world.editing = true; editing = true;
        world.manualCamera(); world.tool = 0;
        // Frogs are settled and their attention reset so they stop moving about while pieces are
        // arranged.
        for (PondWorld.Resident frog : world.roaming.frogs) { frog.settle(); frog.attention = 0; }
        // The world now displays the draft, so each edit appears immediately.
        world.setLayout(draft); world.moving = -1; world.placing = -1; world.selectedItem = -1;
        selected = -1; controls(); message("Choose a piece from Shelf, then tap its new home. Drag to adjust.");
    }
    private void remember() {
        // Keeps at most 20 snapshots: when 20 are stored, the oldest is dropped before the new one
        // is added.
        if (history.size() == 20) history.removeFirst();
        history.addLast(draft.copy()); if (undo != null) { undo.setEnabled(true); undo.setAlpha(1f); }
    }
    private void undo() {
        // Restores the most recent snapshot as the new draft and ends any placement or restore in
        // progress.
        if (history.isEmpty()) return; restoring = -1; draft = history.removeLast(); world.setLayout(draft);
        // Selection is taken from the world after setLayout rather than assumed.
        world.moving = -1; world.placing = -1; selected = world.selectedItem; controls();
        message("One change undone.");
    }
    private void cancel() {
        // Drops the draft and its history, then reloads the saved layout from progress.
        restoring = -1; world.editing = false; editing = false; draft = null; history.clear();
        world.selectedItem = -1; selected = -1; world.moving = -1; world.placing = -1;
        world.setLayout(activity.save.progress.draftWorld(habitat)); controls();
        message("Back to your saved world.");
    }
    private void save() { save(null); }
    private void save(Runnable destination) {
        boolean decorated = PondTaleProgress.decorationChanged(activity.save.progress.draftWorld(habitat), draft);
        // Records the active letter's step before changing it, so a failed save can put it back.
        int active = activity.save.post.active, saved = active >= 0 ? activity.save.post.steps[active] : 0;
        // A decoration change counts as help for the active letter.
        if (decorated && active >= 0) activity.save.post.help(active, habitat, PondPost.frog(active), PondPost.DECORATE, 0, 0);
        if (!activity.save.saveWorld(habitat, draft)) {
            // On a failed save the letter step is restored, so the retry starts from the same
            // value and help is not counted twice.
            if (active >= 0) activity.save.post.steps[active] = saved;
            activity.showSaveFailure(() -> save(destination)); return;
        }
        // Editing state is cleared only after a successful save, and the world is reset to the
        // saved copy.
        activity.savePending = false; restoring = -1; world.editing = false; editing = false; draft = null; history.clear(); world.moving = -1;
        world.placing = -1; world.setLayout(activity.save.progress.draftWorld(habitat)); controls();
        message("Your world is saved. The frogs are exploring again.");
        activity.audio.play("unlock");
        if (decorated) activity.tales.record(activity.save.tales.chapter, 2, habitat, activity.save.tales.chapter, PondTale.DECORATE);
        // Comparing the step with its earlier value shows whether this save moved the letter
        // forward.
        if (active >= 0 && activity.save.post.steps[active] != saved) activity.activityNavigation.savedLetter(active);
        activityChanged();
        // The destination runs only after a successful save, so a failed save keeps the user on
        // this screen.
        if (destination != null) destination.run();
    }

    /**
     * Called when the world is tapped during placement; does nothing unless a decoration is being
     * placed.
     */
    public void place(float x, float y) {
        if (!editing || world.placing < 0) return;
        // The draft's item count is always checked; the count() check is skipped while restoring a
        // stored piece, so a saved piece can still go back when count() is at the limit but items
        // has room.
        if (draft.items.size() >= PondWorld.LIMIT || restoring < 0 && draft.count() >= PondWorld.LIMIT) {
            message("This pond has 240 saved pieces. Place one waiting on your shelf, or remove a placed piece to make room.");
            return;
        }
        if (!canPlace(x, y, -1, world.placing)) {
            message("Choose an open, gentle spot with room for this piece."); return;
        }
        // The snapshot is taken before the change; if adding fails the snapshot is popped again so
        // history is not left with a no-op entry.
        remember();
        PondWorld.Item item = restoring >= 0 ? draft.restore(restoring, x, y)
                : draft.add(world.placing, x, y, activity.save.progress.decorationMask);
        if (item == null) { history.removeLast(); message("That decoration is not available yet."); return; }
        // Restored pieces keep their stored rotation and light; new and copied pieces take the
        // pending placement settings.
        if (restoring < 0) {
            item.rotation = world.placementRotation;
            item.lit = world.placementLit;
        }
        // The new piece becomes the selection and placement ends.
        restoring = -1; selected = world.selectedItem = item.id; world.placing = -1; controls();
        world.reactItem(item.id);
        message(ExpansionContent.DECORATIONS[item.decoration] + " placed. Drag to adjust. " + draft.items.size() + " / 240");
    }
    public void move(int item, float x, float y) {
        // Ignored outside editing or when the item is no longer in the draft.
        if (!editing || draft.find(item) == null) return;
        if (!canPlace(x, y, item, draft.find(item).decoration)) {
            // A rejected move redraws the world, so a dragged piece is shown back at its old spot.
            message("Choose an open, gentle spot with room for this piece."); world.invalidate(); return;
        }
        remember(); draft.move(item, x, y); world.moving = -1; world.selectedItem = item; selected = item;
        controls(); world.invalidate(); message("Moved. Save when it feels right.");
    }
    public boolean canPlace(float x, float y, int item, int decoration) {
        // Nothing can be placed outside editing, because there is no draft.
        if (draft == null) return false;
        PondWorld.Item candidate = new PondWorld.Item(item, decoration, x, y);
        PondWorld.Item placed = draft.find(item);
        // The test uses the rotation the piece would really have: an existing item's own, the
        // pending placement rotation when it matches this decoration, and 0 otherwise.
        candidate.rotation = placed != null ? placed.rotation
                : world.placing == decoration ? world.placementRotation : 0;
        if (!draft.available(x, y, item, decoration) || !PondIslandLayout.site(world.terrain, draft, candidate, x, y)) return false;
        // Each unlocked frog is a bit in world.unlocked(); with 0b000101 only frogs 0 and 2 are
        // checked, and a piece closer to one than its radius plus FROG_RADIUS is rejected.
        for (int index = 0; index < 6; index++) {
            if ((world.unlocked() & 1 << index) == 0) continue;
            PondWorld.Resident frog = world.roaming.frogs[index];
            if (Math.hypot(frog.x - x, frog.y - y) < PondWorld.radius(decoration) + PondWorld.FROG_RADIUS) return false;
        }
        return true;
    }
    /**
     * Selecting a frog clears scenery and item selection, and resets the water tool so taps move
     * the frog again.
     */
    public void frog(int index) {
        world.selectedScenery = -1;
        world.selectedItem = -1; selected = -1;
        world.selectedFrog = index; world.tool = 0; controls(); message(ProgressRules.NAMES[index] + " selected. Tap a destination or an object to visit.");
    }
    public void item(int id) {
        // Ids that are no longer in the layout are ignored.
        PondWorld.Item item = world.layout.find(id); if (item == null) return;
        world.selectedItem = id; selected = id; world.selectedScenery = -1;
        // In editing, a tap only selects the piece.
        if (editing) { controls(); message(ExpansionContent.DECORATIONS[item.decoration] + " selected. Drag to move it."); return; }
        // Decorations 3 to 5 toggle their light; the change is made on a copy, saved, and shown
        // only after the save succeeds.
        if (item.decoration >= 3 && item.decoration <= 5) {
            PondWorld.Layout changed = world.layout.copy();
            changed.find(id).lit = !item.lit;
            // Anonymous class so that showSaveFailure can get this runnable back as its retry.
            new Runnable() { public void run() {
                if (!activity.save.saveWorld(habitat, changed)) {
                    activity.showSaveFailure(this);
                    return;
                }
                activity.savePending = false; world.setLayout(changed); world.reactItem(id);
                message(ExpansionContent.DECORATIONS[item.decoration] + (changed.find(id).lit
                        ? " glows softly." : " rests with its light out."));
                controls();
            } }.run();
        } else {
            // Other decorations call the selected frog over; the message depends on whether a frog
            // attends.
            boolean attended = world.reactItem(id);
            message(ExpansionContent.DECORATIONS[item.decoration] + ". "
                    + (attended ? ProgressRules.NAMES[world.selectedFrog] + " comes to investigate."
                    : "Leave open space beside it for a frog to visit."));
            controls();
        }
    }
    /**
     * Hides feedback after the delay, except while editing, where the last hint stays visible.
     */
    private final Runnable hideFeedback = () -> {
        if (feedback != null && !editing) feedback.setVisibility(View.GONE);
    };
    public void message(String text) {
        // Earlier pending hides are removed first, so each message stays a full 6.5 seconds; the
        // text is also announced for accessibility.
        feedback.removeCallbacks(hideFeedback); feedback.setText(text); feedback.setVisibility(View.VISIBLE);
        feedback.postDelayed(hideFeedback, 6500); world.announceForAccessibility(text);
    }

    /**
     * Saves the new discovery count on a layout copy and clears the world's pending flag only
     * after the save succeeds.
     */
    public void discovery(int current) {
        PondWorld.Layout changed = world.layout.copy(); changed.discoveries = current;
        new Runnable() { public void run() {
            if (!activity.save.saveWorld(habitat, changed)) {
                activity.showSaveFailure(this);
                return;
            }
            world.setLayout(changed); activity.savePending = false; world.discoveryPending = false;
            message("You found " + world.living.signature.name + ". Its place is now marked on your map.");
        } }.run();
    }

    public void landmark(int index) {
        // Rows are habitats and columns are the four landmarks, in the same order as
        // PondWorldView.LANDMARK_NAMES.
        String[][] details = {{"The spring sends gentle waves around the island.",
                "Walk onto the wooden deck from either bank, or swim beneath it.",
                "A grassy clearing for leaf shelters, little treasures and frog friends.",
                "Low stones make a hopping path. Frogs can climb onto them from the water."},
                {"Evening light warms the falling water.", "The wooden deck joins the shore to home, with a swimming passage below.",
                "A sunny clearing where leaf shelters catch the last golden light.", "Warm, low stones welcome frogs from the banks and the water."},
                {"Silver falls ripple across the moonlit pond.", "Lanterns guide the way across the deck. Water flows freely underneath.",
                "A moonflower clearing with room for cozy leaves and sleepy friends.", "Hop between the silver stones, or slip into the cool water beside them."}};
        message(PondWorldView.LANDMARK_NAMES[habitat][index] + ". " + details[habitat][index]);
        activity.audio.play("land");
    }
    /**
     * Care clears the item selection so the context bar goes back to the frog row.
     */
    private void care(int action) {
        world.selectedItem = -1; selected = -1; world.pet(world.selectedFrog, action);
        PondCare care = world.roaming.frogs[world.selectedFrog].care;
        // If the care is pending, the frog responds on arrival; otherwise the message matches the
        // action: 1 pet, 2 hop, 3 snack.
        message(ProgressRules.NAMES[world.selectedFrog] + (care.pending > 0
                ? " will come up for a little hello at the destination."
                : action == 1 ? " leans into your gentle strokes." : action == 2
                ? " answers with a happy little hop." : " takes a tiny treat from your hand."));
        controls();
    }

    private void homeOwner() {
        PondWorld.Item item = world.layout.find(selected);
        // Only home decorations, id 12 and up, have owners.
        if (item == null || item.decoration < 12) return;
        int homeId = item.id; LinearLayout panel = sheet(item.owner < 0 ? "A shared leaf home" : ProgressRules.NAMES[item.owner] + "'s home");
        panel.addView(activity.label("One personal home for each frog in this pond. Friends visit outside and leave the doorway clear.", 14, 0xFFFFF4D8));
        option(panel, "Shared by everyone", () -> assignHome(homeId, -1));
        // Offers "shared" (owner -1) plus one choice for each unlocked frog.
        for (int index = 0; index < 6; index++) if ((world.unlocked() & 1 << index) != 0) {
                int frog = index; option(panel, ProgressRules.NAMES[frog] + (item.owner == frog ? " · At home" : ""), () -> assignHome(homeId, frog));
            }
    }
    private void assignHome(int item, int frog) {
        if (editing) {
            // In editing the change goes into the draft with an undo snapshot, and the roaming
            // frogs release that home at once.
            remember(); draft.assignHome(item, frog, world.unlocked()); world.roaming.releaseHome(item);
            dismiss(); controls(); world.invalidate(); message("Home owner changed. Save when you are ready.");
            return;
        }
        PondWorld.Layout changed = world.layout.copy();
        // Outside editing a refused assignment does nothing and keeps the sheet open; an accepted
        // one is saved before the world shows it.
        if (!changed.assignHome(item, frog, world.unlocked())) return;
        new Runnable() { public void run() {
            if (!activity.save.saveWorld(habitat, changed)) {
                activity.showSaveFailure(this);
                return;
            }
            world.setLayout(changed); activity.savePending = false; dismiss(); controls();
            message(frog < 0 ? "A cozy home for everyone." : ProgressRules.NAMES[frog] + " has a home here.");
        } }.run();
    }
    /**
     * Safe to call with no sheet open.
     */
    private void dismiss() { if (sheet != null) { sheet.dismiss(); sheet = null; } }
    /**
     * Opens a bottom sheet with a title, a scrolling options list and a Done button, and returns
     * the options list for callers to fill.
     */
    private LinearLayout sheet(String title) {
        dismiss(); LinearLayout panel = new LinearLayout(activity); panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(8));
        panel.setBackground(PondDialog.background(activity));
        TextView label = activity.title(title, 20); label.setGravity(Gravity.START);
        label.setPadding(activity.dp(8), activity.dp(2), activity.dp(8), activity.dp(12)); panel.addView(label);
        LinearLayout options = new LinearLayout(activity);
        options.setOrientation(LinearLayout.VERTICAL); options.setPadding(0, 0, 0, activity.dp(8));
        // Limits the list to 60% of the display height, or less if the parent offers less; on a
        // 2000 px display the limit is 1200, and 900 if the parent allows only 900. AT_MOST lets
        // short lists shrink.
        ScrollView scroll = new ScrollView(activity) {
            @Override protected void onMeasure(int width, int height) {
                int displayHeight = activity.getResources().getDisplayMetrics().heightPixels;
                int limit = (int) (displayHeight * .6f);
                if (MeasureSpec.getMode(height) != MeasureSpec.UNSPECIFIED)
                    limit = Math.min(limit, MeasureSpec.getSize(height));
                super.onMeasure(width, View.MeasureSpec.makeMeasureSpec(
                        limit, View.MeasureSpec.AT_MOST));
            }
        };
        scroll.setFillViewport(false); scroll.addView(options);
        // Done sits outside the scroll view, so it stays visible under a long list.
        panel.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)); panel.addView(activity.button("Done", false, this::dismiss));
        sheet = new AlertDialog.Builder(activity).create(); sheet.setView(panel, 0, 0, 0, 0); sheet.show();
        android.view.Window window = sheet.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(PondDialog.background(activity)); window.setWindowAnimations(0); window.setDimAmount(.35f); window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // The sheet is at most 440dp wide and 24dp narrower than the content; -2 is
            // WRAP_CONTENT for its height.
            window.setLayout(Math.min(activity.content.getWidth() - activity.dp(24), activity.dp(440)), -2);
        }
        return options;
    }
    private void option(LinearLayout panel, String label, Runnable action) { panel.addView(activity.button(label, false, action)); }

    /**
     * Opens the shelf; picking any piece starts editing if needed and switches the world into
     * placement mode.
     */
    private void shelf() {
        LinearLayout panel = sheet("Your decoration shelf");
        panel.addView(activity.label("Choose a piece, then tap a clear spot. "
                + world.layout.items.size() + " / 240 placed", 14, 0xFFFFF4D8));
        // Stored pieces waiting for a spot are listed before the catalogue.
        if (!world.layout.unplaced.isEmpty()) {
            panel.addView(activity.label("Waiting for a place · "
                    + world.layout.unplaced.size() + " saved pieces", 16, 0xFFFFF4D8));
            panel.addView(activity.label("These pieces were kept safely when the pond changed. Choose one to place it again.", 13, 0xFFFFF4D8));
            for (PondWorld.Item stored : world.layout.unplaced) {
                final int id = stored.id;
                option(panel, "Place " + ExpansionContent.DECORATIONS[stored.decoration]
                        + " · " + id, () -> {
                    if (!editing) beginEdit();
                    PondWorld.Item item = draft.stored(id); if (item == null) return;
                    // restoring makes place() put this stored piece back rather than add a new
                    // one.
                    restoring = id; world.placing = item.decoration; world.placementRotation = item.rotation;
                    world.placementLit = item.lit; world.moving = -1; dismiss(); controls();
                    message("Choose a clear place for your saved piece."); world.invalidate();
                });
            }
        }
        // One row for each catalogue decoration; locked ones are shown disabled with their firefly
        // threshold.
        for (int index = 0; index < ExpansionContent.DECORATIONS.length; index++) {
            boolean unlocked = activity.save.progress.unlockedDecoration(index,
                    activity.save.totalFlies);
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            final int decoration = index;
            // Decorations below 12 use illustrated previews; homes draw their first frame from the
            // world's shelter sprite sheet.
            View preview = index < 12 ? new FeatureIllustration(activity, activity.save,
                    activity.expansionArt, "decorations", index, !unlocked, false)
                    : new View(activity) { final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                        final RectF box = new RectF(); protected void onDraw(Canvas c) {
                            box.set(0, 0, getWidth(), getHeight());
                            c.drawBitmap(world.shelters.image,
                                    world.shelters.frame(decoration, 0), box, p);
                        } };
            row.addView(preview, new LinearLayout.LayoutParams(activity.dp(56), activity.dp(56)));
            final int choice = index;
            Button place = activity.button(ExpansionContent.DECORATIONS[index]
                    + (unlocked ? "" : " · "
                    + FeatureProgress.DECORATION_THRESHOLDS[index] + " fireflies"), false, () -> {
                if (!editing) beginEdit();
                // A new piece starts unrotated and lit.
                restoring = -1; world.placing = choice; world.placementRotation = 0;
                world.placementLit = true; world.moving = -1; dismiss(); controls();
                message("Placing " + ExpansionContent.DECORATIONS[choice]
                        + ". Tap a clear place, or choose Place here."); world.invalidate();
            });
            place.setEnabled(unlocked); place.setContentDescription("Place "
                    + ExpansionContent.DECORATIONS[index]);
            LinearLayout.LayoutParams placeParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            placeParams.setMargins(activity.dp(10), activity.dp(6), 0, activity.dp(6));
            row.addView(place, placeParams);
            panel.addView(row, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            preview.setContentDescription("About " + ExpansionContent.DECORATIONS[index]);
            preview.setFocusable(true);
            // Tapping the preview replaces the shelf with a detail sheet, and "Back to shelf"
            // rebuilds the shelf.
            preview.setOnClickListener(source -> {
                LinearLayout detail = sheet(ExpansionContent.DECORATIONS[choice]);
                detail.addView(activity.label(ExpansionContent.DECORATION_NOTES[choice], 17, 0xFFFFF4D8));
                detail.addView(new NarrationControls(activity, "decoration-" + choice));
                option(detail, "Back to shelf", this::shelf);
            });
        }
    }
    private void frogs() {
        LinearLayout panel = sheet("Your little explorers");
        for (int index = 0; index < 6; index++) {
            int choice = index;
            // Locked frogs are listed with their firefly requirement and disabled.
            Button option = activity.button(ProgressRules.NAMES[index] + (ProgressRules.unlocked(index, activity.save.totalFlies)
                    ? " · Find in this world" : " · " + ProgressRules.UNLOCKS[index] + " fireflies"), false, () -> {
                dismiss(); world.findFrog(choice); frog(choice);
            });
            option.setEnabled(ProgressRules.unlocked(index, activity.save.totalFlies)); panel.addView(option);
        }
        // The new follow value is taken before findFrog and set after it, so the final state is
        // the toggle of the old one.
        option(panel, world.follow ? "Stop following" : "Follow " + ProgressRules.NAMES[world.selectedFrog], () -> {
            boolean next = !world.follow; dismiss(); world.findFrog(world.selectedFrog);
            world.follow = next;
        });
        // Only resets the tool and explains; the destination tap is handled by the world.
        option(panel, "Call " + ProgressRules.NAMES[world.selectedFrog] + " to a place", () -> {
            world.tool = 0; dismiss(); message("Tap a clear place on land or water. "
                    + ProgressRules.NAMES[world.selectedFrog] + " will find a route there.");
        });
        option(panel, "Come to the center of the view", () -> {
            // Calls the frog to the camera centre.
            dismiss(); world.tool = 0; world.call(world.camera.x, world.camera.y);
        });
        option(panel, "Stay here for a while", () -> {
            dismiss(); world.interactionFocus.cancel(); world.roaming.stay(world.selectedFrog);
            message(ProgressRules.NAMES[world.selectedFrog] + " will rest here for a while.");
        });
        option(panel, "Stories with " + ProgressRules.NAMES[world.selectedFrog], () -> {
            dismiss(); activity.features.stories(world.selectedFrog);
        });
    }
    private void play() {
        LinearLayout panel = sheet("Play inside the world");
        int active = activity.save.post.active;
        // The next letter stop is offered only when the active letter belongs to this pond and
        // still has a stop left.
        if (active >= 0 && PondPost.pond(active) == habitat && activity.save.post.nextStop(active) >= 0)
            option(panel, "Next letter stop · "
                    + PondWorldView.LANDMARK_NAMES[habitat][PondPost.ROUTES[active][activity.save.post.nextStop(active)]], () -> {
                dismiss(); world.followPostClue(active);
            });
        // With a pinned letter this opens that letter, otherwise the mailbox.
        option(panel, activity.save.post.active >= 0 ? "Pond Post · pinned letter" : "Pond Post · letters from friends", () -> {
            dismiss(); if (activity.save.post.active >= 0) activity.post.letter(activity.save.post.active); else activity.post.mailbox();
        });
        option(panel, "Pond tales · The Lost Pond Song", () -> {
            dismiss(); activity.tales.book();
        });
        option(panel, "Pond echoes", () -> {
            dismiss(); activity.echoes.menu();
        });
        option(panel, "Frog puzzles", () -> {
            dismiss(); activity.puzzles.menu();
        });
        option(panel, "Pet " + ProgressRules.NAMES[world.selectedFrog], () -> { dismiss(); care(1); });
        option(panel, "Play with " + ProgressRules.NAMES[world.selectedFrog], () -> { dismiss(); care(2); });
        option(panel, "Give a little snack", () -> { dismiss(); care(3); });
        option(panel, "Call the frog chorus", () -> { dismiss(); world.chorus(); });
        option(panel, "Float a leaf boat", () -> {
            dismiss(); world.waterTool(1); controls(); message("Tap open water to steer your boat.");
        });
        option(panel, "Make a firefly trail", () -> {
            dismiss(); world.waterTool(2); controls(); message("Tap open water to leave lights.");
        });
        option(panel, "Clear water toys", () -> {
            dismiss(); world.waterTool(0); controls(); message("Just the world and your little explorers.");
        });
        // The label and message show the state the toggle switches to.
        option(panel, world.quiet ? "Wake the world" : "A quiet moment", () -> {
            dismiss(); world.quiet(!world.quiet); message(world.quiet ? "A still moment beside the pond." : "The world wakes gently.");
        });
    }

    private void explore() {
        LinearLayout panel = sheet("Wander through your world");
        // The story clue shows only while a tale is active in this pond's chapter.
        if (activity.save.tales.active() && PondTale.pond(activity.save.tales.chapter) == habitat)
            option(panel, "Follow the story clue", () -> {
                dismiss(); world.followStoryClue(activity.save.tales.chapter);
            });
        // The signature place appears once the saved discovery count says it has been found.
        if (world.living.signature != null && world.living.signature.found(world.layout.discoveries)) option(panel, world.living.signature.name, () -> {
            dismiss(); world.visitSignature();
        });
        for (int index = 0; index < 4; index++) {
            int choice = index;
            option(panel, PondWorldView.LANDMARK_NAMES[habitat][index], () -> { dismiss(); world.focusLandmark(choice); });
        }
        option(panel, "The whole world", () -> { dismiss(); world.manualCamera(); world.camera.overview(); world.invalidate(); });
        String[] directions = {"North", "East", "South", "West"};
        // Each step moves the camera 0.12 of world space; from (0.5, 0.5), North goes to (0.5,
        // 0.38).
        float[][] nudges = {{0, -.12f}, {.12f, 0}, {0, .12f}, {-.12f, 0}};
        for (int index = 0; index < directions.length; index++) {
            int heading = index;
            option(panel, directions[heading], () -> {
                // Travel keeps a zoom of at least 5 so the nudge stays a close view.
                dismiss(); world.travelTo(world.camera.x + nudges[heading][0], world.camera.y + nudges[heading][1], Math.max(5, world.camera.zoom));
            });
        }
        for (int index = 0; index < world.living.scenery.length; index++) {
            int scenery = index;
            option(panel, "Visit " + world.living.scenery[index].name, () -> {
                dismiss(); PondScenery place = world.living.scenery[scenery];
                // Scenery is shown at zoom 7 before its visit starts.
                world.travelTo(place.x, place.y, 7); world.visitScenery(scenery);
            });
        }
        for (int index = 0; index < world.places.length; index++) {
            int place = index;
            option(panel, world.places[index], () -> { dismiss(); world.focusRegion(place); });
        }
    }
    private void items() {
        LinearLayout panel = sheet("Find a decoration");
        // With no placed items only a hint is shown.
        if (world.layout.items.isEmpty()) panel.addView(activity.label("Your shelf is ready for a first decoration.", 14, 0xFFFFF4D8));
        for (PondWorld.Item item : world.layout.items) {
            option(panel, ExpansionContent.DECORATIONS[item.decoration] + " - " + item.id, () -> {
                // While editing the item is only selected for the editing actions; otherwise it is
                // interacted with as if tapped.
                dismiss(); selected = item.id; world.findItem(item.id);
                if (editing) { controls(); message("Decoration selected. Move, rotate, copy or remove it."); }
                else item(item.id);
            });
        }
    }
    private void presets() {
        LinearLayout panel = sheet("Make a little garden");
        String[] names = {"Flower garden", "Lantern walk", "Stone and reed retreat"};
        for (int index = 0; index < names.length; index++) {
            int preset = index;
            option(panel, names[index], () -> {
                // The snapshot comes before clearing so Undo brings back the old arrangement.
                remember(); draft.items.clear();
                int[] decorations = PondHabitat.preset(preset, activity.save.progress.decorationMask);
                // Spiral outward from home until each preset piece finds a clear spot.
                for (int row = 0; row < 6; row++) for (int slot = 0; slot < 64; slot++) {
                        // Each of the six rows starts 60 degrees (pi/3) further round and turns
                        // 0.41 rad per try, so the pieces spread out around home.
                        double angle = Math.PI * row / 3 + slot * .41;
                        // slot / 16 is integer division, so the radius grows in steps: tries 0–15
                        // at 0.05, 16–31 at 0.062, 32–47 at 0.074, 48–63 at 0.086.
                        float distance = .05f + (slot / 16) * .012f;
                        float x = world.terrain.homeX(habitat) + (float) Math.cos(angle) * distance;
                        float y = world.terrain.homeY(habitat) + (float) Math.sin(angle) * distance;
                        // A piece that finds no clear spot in 64 tries is left out of the preset.
                        if (!canPlace(x, y, -1, decorations[row])) continue;
                        draft.add(decorations[row], x, y, activity.save.progress.decorationMask);
                        // Stops at the first accepted spot, so each row places at most one piece.
                        break;
                    }
                world.selectedItem = -1; selected = -1; world.moving = -1; world.placing = -1;
                // The camera zooms to 6 over home to show the new arrangement.
                dismiss(); controls(); world.camera.zoom = 6; world.camera.focus(world.terrain.homeX(habitat), world.terrain.homeY(habitat)); world.invalidate();
                message("A new arrangement to make your own. Undo restores what was here.");
            });
        }
        option(panel, "Clear all decorations", () -> {
            // Clearing only empties the draft; nothing is saved until Save.
            remember(); draft.items.clear(); world.moving = -1; world.placing = -1; world.selectedItem = -1; selected = -1;
            dismiss(); controls(); world.invalidate(); message("A fresh canvas. Undo brings your decorations back.");
        });
    }
    private void more() {
        LinearLayout panel = sheet("Make yourself at home");
        option(panel, "Visit another pond", () -> {
            dismiss(); chooseWorld();
        });
        // The weather index picks its label from the same three names used in weather().
        option(panel, "Weather · " + new String[]{"Clear", "Gentle Rain", "Mist"}[world.layout.weather], this::weather);
        // Toggles the saved interaction focus setting; setFocus restores the old value if the save
        // fails.
        option(panel, "Interaction focus · " + (activity.save.pondFocus ? "On" : "Off"),
                () -> setFocus(!activity.save.pondFocus));
        if (editing) {
            option(panel, "Find item", () -> { dismiss(); items(); });
            option(panel, "Presets", () -> { dismiss(); presets(); });
        }
        option(panel, "Give this world a name", () -> { dismiss(); rename(); });
        option(panel, "Find a decoration", () -> { dismiss(); items(); });
        option(panel, "How to explore", () -> {
            LinearLayout detail = sheet("Your own little pond");
            detail.addView(activity.label(activity.narration.text("pond"), 16, 0xFFFFF4D8));
            detail.addView(new NarrationControls(activity, "pond"));
        });
        option(panel, "Back home", () -> leave(activity::home));
    }
    private void setFocus(boolean enabled) {
        // The old value is kept so a failed save can restore it before offering a retry.
        boolean old = activity.save.pondFocus;
        activity.save.pondFocus = enabled;
        if (!activity.save.save()) {
            activity.save.pondFocus = old; activity.showSaveFailure(() -> setFocus(enabled)); return;
        }
        // Any focus move already running is cancelled so the new setting applies at once.
        world.interactionFocus.cancel(); dismiss();
        message(enabled ? "The camera moves closer for your interactions." : "Your camera stays where you put it.");
    }
    private void weather() {
        LinearLayout panel = sheet("Weather in " + name());
        String[] names = {"Clear", "Gentle Rain", "Mist"};
        for (int index = 0; index < names.length; index++) {
            int weather = index;
            // The current weather is marked "Here".
            option(panel, names[index] + (world.layout.weather == index ? " · Here" : ""), () -> setWeather(weather));
        }
    }
    private void setWeather(int weather) {
        // In editing, weather joins the draft with an undo snapshot and is saved with the
        // arrangement.
        if (editing) {
            remember(); draft.weather = weather; dismiss(); world.invalidate();
            message("Weather changed. Save with your arrangement."); return;
        }
        // Outside editing the weather is saved on a layout copy at once, and the world shows it
        // only after success.
        PondWorld.Layout changed = world.layout.copy(); changed.weather = weather;
        new Runnable() { public void run() {
            if (!activity.save.saveWorld(habitat, changed)) {
                activity.showSaveFailure(this);
                return;
            }
            world.setLayout(changed); activity.savePending = false; dismiss();
            message(new String[]{"Clear skies above your pond.", "A gentle rain settles over the pond.",
                    "A little mist drifts across the water."}[weather]);
        } }.run();
    }
    private void rename() {
        EditText input = new EditText(activity); input.setSingleLine(true); input.setText(activity.save.progress.pondNames[habitat]);
        input.setHint(PondHabitat.NAMES[habitat]); input.setContentDescription("Your world's name");
        // Names are capped at 24 characters, matching the dialog's prompt.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(24)});
        input.setTextColor(0xFFFFF4D8); input.setHintTextColor(0xFFBED2BD);
        input.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        input.setBackground(panel(0xFF285654, 16));
        new PondDialog(activity, "Name your world").message("Choose a name up to 24 characters.")
                .content(input).action("Save name", true, () -> saveName(input.getText().toString()))
                .action("Cancel", false, null).show();
    }
    private void saveName(String value) {
        // Only the name changes; the current seats and lights are passed back unchanged.
        if (!activity.save.savePondSettings(habitat, value, activity.save.progress.pondSeats[habitat],
                activity.save.progress.pondLights[habitat])) {
            activity.showSaveFailure(() -> saveName(value));
            return;
        }
        activity.savePending = false;
        // The title keeps its down-arrow; an empty name shows the default habitat name.
        title.setText(name() + "  ⌄"); message("A little world with a name of its own.");
    }
}

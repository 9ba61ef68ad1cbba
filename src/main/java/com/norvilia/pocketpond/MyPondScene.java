/*
 * Builds an interactive pond: a rounded FrameLayout that stacks a habitat video, a custom-drawn
 * Painting layer, and transparent buttons for each unlocked frog and each of six decoration slots.
 * onMeasure places the buttons from fractional habitat coordinates. The public actions (pet, play,
 * snack, chorus, leafBoat and the rest) write timestamps and flags into Painting and invalidate
 * it, and onDraw turns that state into animation against its inherited clock. Decoration edits go
 * through the shared layout array, either through the place consumer or through tap-to-move and
 * drag-and-drop swaps via PondHabitat.move. Each visible outcome is reported through message,
 * which reaches both the listener and accessibility.
 */
package com.norvilia.pocketpond;

import android.content.ClipData;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.Arrays;
import java.util.Locale;
import java.util.function.IntConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * Only one habitat is shown per instance; the editing flag is fixed at construction and decides
 * whether slots place and move decorations or trigger interactions.
 */
final class MyPondScene extends FrameLayout {
    interface Listener {
        void selectedFrog(int frog);

        void editSlot(int slot);

        void beforeEdit();

        /**
         * interact passes a callback that reads the light bit again after the toggle, so the
         * message and redraw reflect the new state.
         */
        void toggleLight(int slot, Runnable done);

        void message(String text);
    }

    private final MainActivity activity;
    private final Painting painting;
    final PondHabitatVideo water;
    /**
     * Indexed by slot; each entry is a decoration index, or negative for an empty slot. It is read
     * here and handed to PondHabitat.move, so changes made through it show up on the next draw.
     */
    private final int[] layout;
    /**
     * Receives the tapped slot index when editing outside move mode; updateDescriptions runs right
     * after it, so the new content is reflected in the labels.
     */
    private final IntConsumer place;
    private final Listener listener;
    final int habitat;
    private final boolean editing;
    /**
     * Entries for locked frogs stay null; position skips null views.
     */
    private final View[] residents = new View[6];
    private final Button[] slots = new Button[6];
    private final String[] greetings = {
            "Pip leans closer. There might be an adventure in that ripple.",
            "Moss makes a little room beside the reeds.",
            "Sunny greets you with a cheerful little bounce.",
            "Poppy is ready to turn a tiny moment into a celebration.",
            "Pebble settles in. This is a lovely place to pause.",
            "Luna watches the water with you. Every reflection has a story."
    };
    /**
     * -1 means nothing is picked up in tap-to-move mode; otherwise it holds the source slot
     * waiting for a second tap.
     */
    private int movingSlot = -1;
    private boolean moving;
    private boolean quiet;

    MyPondScene(MainActivity activity, int habitat, int[] layout, boolean editing,
                IntConsumer place, Listener listener) {
        super(activity);
        this.activity = activity;
        // The normalized index is used for the colour table, names and per-habitat save arrays
        // below, which all expect it in range.
        this.habitat = PondHabitat.index(habitat);
        this.layout = layout;
        this.editing = editing;
        this.place = place;
        this.listener = listener;
        // drawFrog reads activity.art.leaves, which are prepared here before the Painting layer
        // exists.
        activity.art.prepareLeaves();
        painting = new Painting(activity);
        // The callback handed to the video invalidates the Painting layer, so the overlay is
        // redrawn when the video asks.
        water = new PondHabitatVideo(activity, habitat, () -> painting.invalidate());
        // Add order is z-order: video at the back, Painting over it, and the buttons added in the
        // loop on top, so they take touches before the water does.
        addView(water, new LayoutParams(MATCH_PARENT, MATCH_PARENT));
        addView(painting, new LayoutParams(MATCH_PARENT, MATCH_PARENT));

        GradientDrawable clip = new GradientDrawable();
        // Picks one of three colours by habitat index, so the index must be 0 to 2.
        clip.setColor(new int[]{0xff376960, 0xff55464e, 0xff18384b}[this.habitat]);
        clip.setCornerRadius(activity.dp(22));
        setBackground(clip);
        // With the rounded background as the outline, children are clipped to the 22dp corners
        // too.
        setClipToOutline(true);
        setContentDescription(PondHabitat.NAMES[this.habitat] + " interactive pond");

        // Frogs and decoration slots share the 0 to 5 index, so one loop builds both kinds of
        // button.
        for (int frog = 0; frog < 6; frog++) {
            if (ProgressRules.unlocked(frog, activity.save.totalFlies)) {
                Button resident = touchButton("Visit " + ProgressRules.NAMES[frog]);
                resident.setText(ProgressRules.NAMES[frog]);
                resident.setTextColor(0xfffff4d8);
                resident.setShadowLayer(activity.dp(2), 0, activity.dp(1), 0xff173b39);
                // A per-iteration copy is needed because the lambda cannot capture the changing
                // loop variable.
                int selected = frog;
                resident.setOnClickListener(view -> {
                    // Action 0 is the greeting wiggle drawn in drawFrog.
                    painting.react(selected, 0);
                    listener.selectedFrog(selected);
                    message(greetings[selected]);
                    activity.audio.play("land");
                    activity.softHaptic();
                });
                residents[frog] = resident;
                addView(resident);
            }
            // Slot buttons exist for all six slots whether or not any frog is unlocked.
            Button slot = touchButton("Decoration slot " + (frog + 1));
            slot.setTextColor(0xfffff4d8);
            slot.setShadowLayer(activity.dp(2), 0, activity.dp(1), 0xff173b39);
            int selectedSlot = frog;
            slot.setOnClickListener(view -> slotTapped(selectedSlot));
            // Long-press dragging is wired only in editing scenes; slotTapped covers every other
            // case.
            if (editing) {
                slot.setOnLongClickListener(view -> startMove(selectedSlot));
                slot.setOnDragListener((view, event) -> drag(selectedSlot, event));
            }
            slots[frog] = slot;
            addView(slot);
        }
        updateDescriptions();
    }

    /**
     * Transparent buttons with a 48dp minimum touch size; the text sits at the bottom so labels
     * show under the painted art rather than over it.
     */
    private Button touchButton(String description) {
        Button button = new Button(activity);
        button.setContentDescription(description);
        button.setBackgroundColor(0);
        button.setMinHeight(activity.dp(48));
        button.setMinWidth(activity.dp(48));
        button.setTextSize(12);
        button.setAllCaps(false);
        button.setPadding(0, 0, 0, 0);
        button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        return button;
    }

    private void message(String text) {
        listener.message(text);
        announceForAccessibility(text);
    }

    /**
     * pondSeats rotates frogs among the six habitat seats; with seat offset 2, frog 5 sits at seat
     * (5 + 2) % 6 = 1.
     */
    private float frogX(int frog) {
        return PondHabitat.frogX(habitat,
                (frog + activity.save.progress.pondSeats[habitat]) % 6);
    }

    private float frogY(int frog) {
        return PondHabitat.frogY(habitat,
                (frog + activity.save.progress.pondSeats[habitat]) % 6);
    }

    /**
     * Locked frogs are ignored. Action 1 is affection, which shows the pose-1 frame and the rising
     * hearts.
     */
    void pet(int frog) {
        if (!ProgressRules.unlocked(frog, activity.save.totalFlies)) return;
        painting.react(frog, 1);
        activity.audio.play("perfect");
        activity.softHaptic();
        message(ProgressRules.NAMES[frog]
                + " closes their eyes and leans into your gentle hello.");
    }

    /**
     * After the frog's own hop, it searches the other frogs in cyclic order and gives the first
     * unlocked one a hop 0.22 s later. For frog 4 the order is 5, 0, 1, 2, 3; if none is unlocked,
     * only frog 4 hops.
     */
    void play(int frog) {
        if (!ProgressRules.unlocked(frog, activity.save.totalFlies)) return;
        painting.react(frog, 2);
        for (int offset = 1; offset < 6; offset++) {
            int partner = (frog + offset) % 6;
            if (ProgressRules.unlocked(partner, activity.save.totalFlies)) {
                painting.actions[partner] = 2;
                painting.actionAt[partner] = painting.seconds + 0.22;
                break;
            }
        }
        // The ripple is placed slightly below the frog's anchor so it lands on the water by its
        // pad.
        painting.ripple(frogX(frog), frogY(frog) + 0.045f);
        activity.audio.play("hop");
        activity.softHaptic();
        message(ProgressRules.NAMES[frog]
                + " hops a little higher. The ripples carry the game across the pond.");
    }

    void snack(int frog) {
        if (!ProgressRules.unlocked(frog, activity.save.totalFlies)) return;
        painting.react(frog, 1);
        // snackFrog and snackAt drive the crumb animation in drawFrog for 0.8 s.
        painting.snackFrog = frog;
        painting.snackAt = painting.seconds;
        activity.audio.play("collect");
        activity.softHaptic();
        // Indexed by frog, so the order must match ProgressRules.NAMES.
        String[] quips = {
                "Pip catches a little snack, then looks for the next surprise.",
                "Moss takes a tiny nibble in the shelter of the reeds.",
                "Sunny makes snack time feel like a picnic.",
                "Poppy catches the snack with a playful little hop.",
                "Pebble enjoys one unhurried bite.",
                "Luna catches a little snack beneath the soft reflections."
        };
        message(quips[frog]);
    }

    /**
     * Each unlocked frog hops 0.22 s after the previous index, so frog 3 starts at +0.66 s. The
     * sounds are played from drawFrog while animated. In still mode chorusActive stays false and
     * one "win" sound plays here instead.
     */
    void chorus() {
        painting.chorusAt = painting.seconds;
        // Clearing the mask lets every frog sound once again in this chorus.
        painting.chorusMask = 0;
        painting.chorusActive = !painting.still();
        for (int frog = 0; frog < 6; frog++) {
            if (ProgressRules.unlocked(frog, activity.save.totalFlies)) {
                painting.actions[frog] = 2;
                painting.actionAt[frog] = painting.seconds + frog * 0.22;
            }
        }
        if (painting.still()) activity.audio.play("win");
        painting.invalidate();
        message("One little voice, then another. Your frogs make a pond chorus together.");
    }

    /**
     * Positions are fractions of the view; the boat glides from (0.22, 0.56) toward (0.72, 0.61).
     * Resetting lastBoatTime makes the first frame's movement step zero.
     */
    void leafBoat() {
        painting.waterMode = 1;
        painting.boat = true;
        painting.boatX = 0.22f;
        painting.boatY = 0.56f;
        painting.boatTargetX = 0.72f;
        painting.boatTargetY = 0.61f;
        painting.lastBoatTime = painting.seconds;
        painting.invalidate();
        message("A leaf boat sets sail. Tap an open patch of water to steer it.");
    }

    void fireflyTrail() {
        painting.waterMode = 2;
        // Seeds one trail mark near the centre so the mode is visible before the first tap.
        painting.trail(0.5f, 0.56f);
        activity.audio.play("collect");
        message("Tap the water to leave a little trail of firefly lights.");
    }

    /**
     * -10 is the same long-ago timestamp used at construction; with a non-negative clock it pushes
     * every age past the 2.2 s ripple and 5 s trail windows, so nothing is drawn.
     */
    void clearWaterToys() {
        painting.waterMode = 0;
        painting.boat = false;
        painting.chorusActive = false;
        Arrays.fill(painting.trailAt, -10);
        Arrays.fill(painting.rippleAt, -10);
        painting.invalidate();
        message("Just the water and your little friends. Tap anywhere for a ripple.");
    }

    /**
     * Quiet feeds still(), so every animation in Painting freezes to its static pose, and the
     * video is told to rest as well.
     */
    void quiet(boolean quiet) {
        this.quiet = quiet;
        painting.animated = !quiet;
        painting.refreshClock();
        water.quiet(quiet);
        message(quiet
                ? "A quiet moment. The water and your little friends are resting."
                : "The pond wakes gently. Tap the water or spend a moment with a frog.");
    }

    void moveMode(boolean enabled) {
        moving = enabled;
        // Entering or leaving move mode drops any half-finished pick-up.
        movingSlot = -1;
        painting.hover = -1;
        updateDescriptions();
        message(enabled
                ? "Tap a decoration, then another place to move it. Two decorations will swap."
                : "Choose a decoration below, then tap a place in the pond.");
    }

    /**
     * Outside editing, an empty slot asks the listener to start editing and a filled one plays its
     * interaction. In editing, move mode uses two taps, and otherwise the tap places the selected
     * decoration.
     */
    private void slotTapped(int slot) {
        if (!editing) {
            if (layout[slot] < 0) listener.editSlot(slot);
            else painting.interact(slot);
            return;
        }
        if (moving) {
            // The first tap must pick a filled slot; the second tap is the destination, and it may
            // be the same slot or a filled one for a swap.
            if (movingSlot < 0) {
                if (layout[slot] < 0) {
                    message("Choose a place that already has a decoration.");
                    return;
                }
                movingSlot = slot;
                painting.hover = slot;
                painting.invalidate();
                message(ExpansionContent.DECORATIONS[layout[slot]]
                        + " picked up. Tap another place.");
            } else {
                // This runs even when the destination is the source; moveDecoration then reports
                // "Back in the same place".
                moveDecoration(movingSlot, slot);
                movingSlot = -1;
            }
            return;
        }
        place.accept(slot);
        // placed and placedAt start the pop, sway and sparkle effects in drawDecoration.
        painting.placed = slot;
        painting.placedAt = painting.seconds;
        painting.ripple(PondHabitat.decorationX(habitat, slot),
                PondHabitat.decorationY(habitat, slot));
        updateDescriptions();
    }

    /**
     * Returns whether PondHabitat.move reported a change. swap is read before the move because the
     * move rewrites layout.
     */
    private boolean moveDecoration(int from, int to) {
        boolean swap = layout[to] >= 0;
        // beforeEdit is called only when a real move is possible, before the array is changed.
        if (from != to && layout[from] >= 0) listener.beforeEdit();
        boolean changed = PondHabitat.move(layout, from, to);
        // Hover is cleared in every outcome so no slot stays highlighted after a drop or a second
        // tap.
        painting.hover = -1;
        if (changed) {
            painting.placed = to;
            painting.placedAt = painting.seconds;
            painting.ripple(PondHabitat.decorationX(habitat, to),
                    PondHabitat.decorationY(habitat, to));
            activity.audio.play("land");
            activity.softHaptic();
            message(swap
                    ? "Places swapped. Save when you like the arrangement."
                    : "Moved to a new place. Save when it feels right.");
        } else message("Back in the same place.");
        updateDescriptions();
        return changed;
    }

    /**
     * Returns false for empty slots or non-editing scenes, so the long click is not consumed and
     * no drag starts.
     */
    private boolean startMove(int slot) {
        if (!editing || layout[slot] < 0) return false;
        int decoration = layout[slot];
        int size = activity.dp(66);
        // The shadow is a fixed 66dp square held at its centre: a translucent green disc with the
        // decoration's sprite region drawn over it.
        View.DragShadowBuilder shadow = new View.DragShadowBuilder(slots[slot]) {
            @Override
            public void onProvideShadowMetrics(Point dimensions, Point touch) {
                dimensions.set(size, size);
                touch.set(size / 2, size / 2);
            }

            @Override
            public void onDrawShadow(Canvas canvas) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
                paint.setColor(0x88607e65);
                canvas.drawCircle(size / 2f, size / 2f, size * 0.48f, paint);
                paint.setColor(0xffffffff);
                canvas.drawBitmap(painting.decorations, painting.regions[decoration],
                        new RectF(0, 0, size, size), paint);
            }
        };
        // The clip text carries the decoration index; the Move local state is what drag() uses to
        // find the source slot. Flags 0 keep it a drag within the app.
        boolean started = slots[slot].startDragAndDrop(
                ClipData.newPlainText("Pond decoration", Integer.toString(decoration)),
                shadow, new Move(slot), 0);
        if (started) {
            painting.dragging = slot;
            painting.invalidate();
            message("Drag to another place, then release. Drag away to cancel.");
        }
        return started;
    }

    /**
     * Drags not started by this scene are refused. Every other action, including
     * ACTION_DRAG_STARTED, returns true, which Android requires for the view to keep receiving the
     * drag's later events.
     */
    private boolean drag(int slot, DragEvent event) {
        if (!(event.getLocalState() instanceof Move)) return false;
        Move move = (Move) event.getLocalState();
        if (move.owner != this || !editing) return false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_ENTERED:
                painting.hover = slot;
                painting.invalidate();
                return true;
            case DragEvent.ACTION_DRAG_EXITED:
                if (painting.hover == slot) painting.hover = -1;
                painting.invalidate();
                return true;
            // A drop only reaches a slot that accepted the drag; releasing anywhere else produces
            // just ACTION_DRAG_ENDED, which acts as a cancel.
            case DragEvent.ACTION_DROP:
                moveDecoration(move.from, slot);
                return true;
            case DragEvent.ACTION_DRAG_ENDED:
                // ENDED arrives at every slot listening to the drag, so clearing shared state here
                // runs more than once; that is harmless because each reset is idempotent.
                painting.hover = -1;
                painting.dragging = -1;
                movingSlot = -1;
                painting.invalidate();
                return true;
            default:
                return true;
        }
    }

    /**
     * Keeps each slot's spoken description and visible label in step with layout and the editing
     * and moving modes; call it after any change to any of them.
     */
    void updateDescriptions() {
        for (int slot = 0; slot < 6; slot++) {
            String name = layout[slot] < 0 ? "empty" : ExpansionContent.DECORATIONS[layout[slot]];
            slots[slot].setContentDescription("Decoration slot " + (slot + 1) + ": " + name
                    + ". " + (editing
                    ? (moving ? "Tap to move or swap." : "Tap to place selected decoration. Hold to drag.")
                    : (layout[slot] < 0 ? "Add a decoration." : "Tap to interact.")));
            slots[slot].setText(editing ? "Place " + (slot + 1) : (layout[slot] < 0 ? "+" : ""));
            slots[slot].setGravity(editing
                    ? Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM : Gravity.CENTER);
        }
        painting.invalidate();
    }

    /**
     * Children are positioned before super.onMeasure so the frame measures them with the new
     * layout params. Frog buttons are min(27% width, 90dp) by min(33% width, 88dp), and slot
     * buttons are capped at 72dp.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        for (int frog = 0; frog < 6; frog++) {
            position(residents[frog], width, height, frogX(frog), frogY(frog),
                    Math.min(width * 0.27f, activity.dp(90)),
                    Math.min(width * 0.33f, activity.dp(88)));
            position(slots[frog], width, height,
                    PondHabitat.decorationX(habitat, frog),
                    PondHabitat.decorationY(habitat, frog),
                    Math.min(width * 0.22f, activity.dp(72)),
                    Math.min(width * 0.28f, activity.dp(72)));
        }
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Centres the view horizontally on the fraction and puts the anchor 42% down from its top,
     * clamped inside the parent. Example: width 1000, view width 200, x 0.95 gives 950 - 100 =
     * 850, clamped to 800.
     */
    private void position(View view, int width, int height, float xFraction, float yFraction,
                          float viewWidth, float viewHeight) {
        if (view == null) return;
        // Sizes never drop below the 48dp touch minimum even on narrow scenes.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.max(activity.dp(48), Math.round(viewWidth)),
                Math.max(activity.dp(48), Math.round(viewHeight)));
        params.leftMargin = Math.max(0, Math.min(width - params.width,
                Math.round(xFraction * width - params.width / 2f)));
        params.topMargin = Math.max(0, Math.min(height - params.height,
                Math.round(yFraction * height - params.height * 0.42f)));
        // The cast holds because children added with addView(view) get the frame's own default
        // FrameLayout params.
        FrameLayout.LayoutParams existing = (FrameLayout.LayoutParams) view.getLayoutParams();
        // setLayoutParams requests another layout, so params are replaced only when they differ;
        // otherwise every measure pass would trigger a new one.
        if (existing.width != params.width || existing.height != params.height
                || existing.leftMargin != params.leftMargin
                || existing.topMargin != params.topMargin) view.setLayoutParams(params);
    }

    /**
     * Drag local state: owner lets drag() reject drags from another scene instance, and from is
     * the source slot.
     */
    private final class Move {
        final MyPondScene owner = MyPondScene.this;
        final int from;

        Move(int from) {
            this.from = from;
        }
    }

    /**
     * Draws the whole pond overlay and owns all animation state; the outer scene writes its fields
     * directly and then invalidates it.
     */
    private final class Painting extends GentleView implements
            ViewTreeObserver.OnScrollChangedListener {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect = new RectF();
        final Path heart = new Path();
        final Rect visible = new Rect();
        /**
         * Twelve source rectangles inside the decorations sprite sheet, indexed by decoration
         * number.
         */
        final Rect[] regions = new Rect[12];
        final Bitmap decorations;
        // Per frog: 0 greeting, 1 affection, 2 hop.
        final int[] actions = new int[6];
        final double[] actionAt = new double[6];
        /**
         * Ripple and trail marks live in ring buffers of eight; each new mark overwrites the
         * oldest.
         */
        final float[] rippleX = new float[8];
        final float[] rippleY = new float[8];
        final double[] rippleAt = new double[8];
        final float[] trailX = new float[8];
        final float[] trailY = new float[8];
        final double[] trailAt = new double[8];
        final Path boatPath = new Path();
        /**
         * A unit-radius glow that drawDecoration scales through the canvas matrix to fit each
         * lantern.
         */
        final Shader lanternGlow = new RadialGradient(0, 0, 1f, 0x66ffe5a0,
                0x00ffe5a0, Shader.TileMode.CLAMP);
        /**
         * Multiplying by a grey-blue tint darkens lantern sprites whose light bit is off.
         */
        final ColorFilter unlitLantern = new PorterDuffColorFilter(0xff718485,
                PorterDuff.Mode.MULTIPLY);
        int snackFrog = -1;
        double snackAt = -10;
        double chorusAt = -10;
        /**
         * Bit n is set once frog n has played its chorus sound, so each frog sounds once per
         * chorus.
         */
        int chorusMask;
        /**
         * 0 plain water, 1 leaf boat steering, 2 firefly trail; performClick branches on it.
         */
        int waterMode;
        boolean boat;
        boolean chorusActive;
        float boatX;
        float boatY;
        float boatTargetX;
        float boatTargetY;
        /**
         * Touch-down position, compared with touch-up to tell a tap from a drag.
         */
        float downX;
        float downY;
        int rippleCursor;
        int trailCursor;
        double lastBoatTime;
        /**
         * The frog whose visit ring is drawn, which is the last one reacted to.
         */
        int reacting = -1;
        int placed = -1;
        int hover = -1;
        int dragging = -1;
        double placedAt = -10;
        /**
         * -1 means the click carried no touch position, such as an accessibility click;
         * performClick then falls back to a default point.
         */
        float tapX = -1;
        float tapY = -1;
        private ViewTreeObserver observer;

        Painting(MainActivity context) {
            super(context, context.save);
            decorations = context.expansionArt.image("decorations");
            for (int item = 0; item < 12; item++) {
                regions[item] = ExpansionArt.region(decorations, "decorations", item);
            }
            Arrays.fill(actionAt, -10);
            Arrays.fill(rippleAt, -10);
            Arrays.fill(trailAt, -10);
            setClickable(true);
            setContentDescription("Pond water. Tap to make ripples.");
        }

        /**
         * True when the inherited reduced() holds or the scene is in quiet mode; every animation
         * checks it to freeze.
         */
        boolean still() {
            return reduced() || quiet;
        }

        @Override
        protected boolean motionVisible() {
            // Motion counts as visible only when at least 32 pixels of the view's height are on
            // screen.
            return getGlobalVisibleRect(visible) && visible.height() >= 32;
        }

        @Override
        protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
            super.onSizeChanged(width, height, oldWidth, oldHeight);
            // A size change can change visibility, so the inherited clock is refreshed.
            refreshClock();
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // The observer is kept so the same instance can be unregistered on detach.
            observer = getViewTreeObserver();
            observer.addOnScrollChangedListener(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            // A dead observer cannot be edited, so removal happens only while it is alive.
            if (observer != null && observer.isAlive()) {
                observer.removeOnScrollChangedListener(this);
            }
            observer = null;
            super.onDetachedFromWindow();
        }

        @Override
        public void onScrollChanged() {
            // Scrolling can move the pond on or off screen, so the clock is refreshed.
            refreshClock();
        }

        void react(int frog, int action) {
            reacting = frog;
            actions[frog] = action;
            // Uses the current inherited clock as the action's start; drawFrog animates for 1.2 s
            // after it.
            actionAt[frog] = seconds;
            invalidate();
        }

        void ripple(float x, float y) {
            // The cursor picks the next ring slot; the ninth ripple (cursor 8) lands in slot 0.
            // drawRipples relies on cursor - 1 being the newest.
            int slot = rippleCursor++ % rippleX.length;
            rippleX[slot] = x;
            rippleY[slot] = y;
            rippleAt[slot] = seconds;
            invalidate();
        }

        void trail(float x, float y) {
            int slot = trailCursor++ % trailX.length;
            trailX[slot] = x;
            trailY[slot] = y;
            trailAt[slot] = seconds;
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Claiming the down event is what delivers the rest of the gesture to this view.
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // Only touches that moved no more than the system touch slop count as taps; the
                // position is stored as a fraction of the view.
                if (Math.hypot(event.getX() - downX, event.getY() - downY) <= slop) {
                    tapX = event.getX() / getWidth();
                    tapY = event.getY() / getHeight();
                    performClick();
                }
                return true;
            }
            // Moves keep the gesture; a cancel returns false.
            return event.getActionMasked() != MotionEvent.ACTION_CANCEL;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            // Without a stored position, the ripple falls at (0.5, 0.54), near the water's middle.
            float x = tapX < 0 ? 0.5f : tapX;
            float y = tapY < 0 ? 0.54f : tapY;
            ripple(x, y);
            // Reset so the next accessibility click does not reuse an old touch point.
            tapX = tapY = -1;
            if (waterMode == 1 && boat) {
                // Targets are kept within 0.1 to 0.9 so the boat stays away from the edges. In
                // still mode the boat jumps straight there, since drawWaterPlay will not move it.
                boatTargetX = Math.max(0.1f, Math.min(0.9f, x));
                boatTargetY = Math.max(0.1f, Math.min(0.9f, y));
                if (still()) {
                    boatX = boatTargetX;
                    boatY = boatTargetY;
                }
                message("The little leaf boat follows your ripple.");
            } else if (waterMode == 2) {
                trail(x, y);
                message("A few more lights join your firefly trail.");
            } else {
                message("A little ripple travels across "
                        + PondHabitat.NAMES[habitat] + ".");
            }
            activity.audio.play("land");
            return true;
        }

        /**
         * Decorations 3 to 5 are lanterns whose light the listener toggles; every other index gets
         * a reply line from the table.
         */
        void interact(int slot) {
            int decoration = layout[slot];
            placed = slot;
            placedAt = seconds;
            ripple(PondHabitat.decorationX(habitat, slot),
                    PondHabitat.decorationY(habitat, slot));
            if (decoration >= 3 && decoration <= 5) {
                listener.toggleLight(slot, () -> {
                    message(ExpansionContent.DECORATIONS[decoration]
                            + (lit(slot) ? " glows softly again." : " rests with its light out. Tap to light it again."));
                    activity.audio.play("click");
                    invalidate();
                });
            } else {
                // Entries 3 to 5 are empty because the lantern branch handles those indexes.
                String[] replies = {
                        "opens to greet you.", "turns gently on the water.",
                        "catches a little silver light.", "", "", "",
                        "sends tiny ripples across the water.", "makes a soft plip.",
                        "frames a little reflection.", "sways with a whisper.",
                        "shimmers like a little pearl.", "rocks gently on the water."
                };
                message(ExpansionContent.DECORATIONS[decoration] + " " + replies[decoration]);
                activity.audio.play("collect");
            }
            activity.softHaptic();
            invalidate();
        }

        /**
         * Paint order is back to front: cover background (only when the video is not ready or
         * motion is reduced), a habitat tint, the foreground art, ripples, water toys,
         * decorations, frogs, and floating motes for habitats 1 and 2.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            float width = getWidth();
            float height = getHeight();
            paint.setColor(0xffffffff);
            paint.setStyle(Paint.Style.FILL);
            if (!water.ready() || reduced()) {
                Bitmap background = activity.art.images.get(PondHabitat.BACKGROUNDS[habitat]);
                // Cover scaling: a 2000x1000 bitmap in a 1000x600 view uses scale max(0.5, 0.6) =
                // 0.6, so it draws 1200x600 starting at x = -100.
                float scale = Math.max(width / background.getWidth(),
                        height / background.getHeight());
                float drawWidth = background.getWidth() * scale;
                float drawHeight = background.getHeight() * scale;
                rect.set((width - drawWidth) / 2f, (height - drawHeight) / 2f,
                        (width + drawWidth) / 2f, (height + drawHeight) / 2f);
                canvas.drawBitmap(background, null, rect, paint);
            }
            paint.setColor(habitat == 0 ? 0x163b806a
                    : habitat == 1 ? 0x204f3648 : 0x18122742);
            canvas.drawRect(0, 0, width, height, paint);
            paint.setColor(0xffffffff);
            rect.set(0, 0, width, height);
            activity.art.full(canvas, "foreground-"
                    + PondHabitat.BACKGROUNDS[habitat], rect, paint);

            drawRipples(canvas, width, height);
            drawWaterPlay(canvas, width, height);
            for (int slot = 0; slot < 6; slot++) drawDecoration(canvas, slot, width, height);
            for (int frog = 0; frog < 6; frog++) drawFrog(canvas, frog, width, height);

            if (habitat > 0) {
                for (int mote = 0; mote < 7; mote++) {
                    // Positions come from the mote index alone, so they are stable between frames.
                    // Mote 3 gives x = 0.08 + (0.519 % 0.85) = 0.599 of the width.
                    float baseX = (0.08f + ((mote * 0.173f) % 0.85f)) * width;
                    float baseY = (0.09f + ((mote * 0.231f) % 0.83f)) * height;
                    float x = still() ? baseX : baseX + (float)
                            Math.sin(seconds * 0.55 + mote) * width * 0.018f;
                    float y = still() ? baseY : baseY + (float)
                            Math.cos(seconds * 0.38 + mote) * height * 0.008f;
                    paint.setColor(habitat == 1 ? 0x2affd59c : 0x35c5efc6);
                    canvas.drawCircle(x, y, width * 0.018f, paint);
                    paint.setColor(0xd9fff4b7);
                    canvas.drawCircle(x, y, activity.dp(1), paint);
                }
            }
        }

        /**
         * Each ripple expands and fades over 2.2 s as three concentric flattened ovals. In still
         * mode only the newest mark is drawn, frozen at 45% progress.
         */
        void drawRipples(Canvas canvas, float width, float height) {
            for (int mark = 0; mark < rippleAt.length; mark++) {
                double age = seconds - rippleAt[mark];
                if (age < 0 || age > 2.2 || (still()
                        && mark != (rippleCursor + rippleX.length - 1) % rippleX.length)) continue;
                float progress = still() ? 0.45f : (float) (age / 2.2);
                // At progress 0.5 on a 1000px view the radius is 18 + 105 = 123px; the inner rings
                // use 77% and 54% of that.
                float radius = 0.018f * width + width * 0.21f * progress;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(activity.dp(1));
                paint.setColor(0xffdeefcf);
                paint.setAlpha((int) (130 * (1 - progress)));
                for (int ring = 0; ring < 3; ring++) {
                    float scale = 1f - ring * 0.23f;
                    canvas.drawOval(rippleX[mark] * width - radius * scale,
                            rippleY[mark] * height - radius * 0.42f * scale,
                            rippleX[mark] * width + radius * scale,
                            rippleY[mark] * height + radius * 0.42f * scale, paint);
                }
            }
            // Resets the shared paint so later drawing is not stroked or faded.
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
        }

        /**
         * Draws a shadow and leaf pad for every seat, then the frog sprite only when unlocked
         * (locked pads are dimmed to alpha 105), plus its reaction effects.
         */
        void drawFrog(Canvas canvas, int frog, float width, float height) {
            float x = width * frogX(frog);
            float y = height * frogY(frog);
            float size = Math.min(width * 0.245f, activity.dp(86));
            boolean unlocked = ProgressRules.unlocked(frog, activity.save.totalFlies);
            float bob = still() ? 0
                    : (float) Math.sin(seconds * 1.25 + frog) * activity.dp(1);

            paint.setColor(0x48315145);
            canvas.drawOval(x - size * 0.48f, y + size * 0.23f,
                    x + size * 0.48f, y + size * 0.43f, paint);
            paint.setColor(0xffffffff);
            paint.setAlpha(unlocked ? 255 : 105);
            rect.set(x - size * 0.57f, y - size * 0.05f,
                    x + size * 0.57f, y + size * 0.56f);
            // The pad image is picked by (frog * 9 + habitat * 13) modulo the leaf count, giving
            // each habitat a different arrangement.
            canvas.drawBitmap(activity.art.leaves[(frog * 9 + habitat * 13)
                    % activity.art.leaves.length], null, rect, paint);
            paint.setAlpha(255);
            if (unlocked) {
                // Chorus sounds fire from drawing: once a frog's staggered start time passes and
                // its mask bit is clear. Pitch rises by 0.1 per frog index.
                if (chorusActive && seconds >= chorusAt + frog * 0.22
                        && (chorusMask & (1 << frog)) == 0) {
                    chorusMask |= 1 << frog;
                    activity.audio.play("land", 0.8f + frog * 0.10f);
                }
                // The chorus ends 2.5 s after it started; this check runs only while drawing
                // unlocked frogs.
                if (seconds - chorusAt > 2.5) chorusActive = false;
                double actionAge = seconds - actionAt[frog];
                boolean acting = actionAge >= 0 && actionAge < 1.2;
                int action = actions[frog];
                int pose = 0;
                float hop = 0;
                float twist = 0;
                if (!still()) {
                    // Idle blink: pose 1 appears whenever floor(seconds * 2 + frog) is a multiple
                    // of 19, about half a second in every 9.5 s, offset per frog.
                    pose = ((int) (seconds * 2 + frog)) % 19 == 0 ? 1 : 0;
                    if (acting) {
                        if (action == 1) {
                            pose = 1;
                        } else if (action == 2) {
                            // Hop poses step 3, 4, 5, 7 at 0.15, 0.4 and 0.75 s. The lift follows
                            // a sine arc that peaks at 0.6 s at 27% of the frog size.
                            pose = actionAge < 0.15 ? 3 : actionAge < 0.4 ? 4
                                    : actionAge < 0.75 ? 5 : 7;
                            hop = (float) Math.sin(Math.min(1, actionAge / 1.2)
                                    * Math.PI) * size * 0.27f;
                        } else {
                            // Action 0, the greeting, is a small bounce with a rocking twist of up
                            // to 2 degrees.
                            pose = 7;
                            hop = (float) Math.sin(actionAge / 1.2 * Math.PI)
                                    * size * 0.07f;
                            twist = (float) Math.sin(actionAge * 8) * 2;
                        }
                    }
                }
                paint.setColor(0xffffffff);
                canvas.save();
                canvas.rotate(twist, x, y);
                activity.art.frame(canvas, ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT),
                        pose, x, y + bob - hop, size, paint);
                canvas.restore();
                // An outline ring under the frog marks the one the user last interacted with.
                if (reacting == frog) {
                    paint.setColor(0xa4fff3bd);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(activity.dp(1));
                    canvas.drawOval(x - size * 0.5f, y + size * 0.2f,
                            x + size * 0.5f, y + size * 0.52f, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
                if (acting && action == 1) {
                    // Three hearts rise above the frog, the outer two slightly lower, drifting up
                    // 22% of the size per second.
                    float drift = still() ? 0 : (float) actionAge * size * 0.22f;
                    for (int item = -1; item <= 1; item++) {
                        float hx = x + item * size * 0.22f;
                        float hy = y - size * 0.40f - drift
                                + Math.abs(item) * size * 0.08f;
                        heart(canvas, hx, hy, size * 0.085f);
                    }
                }
                double snackAge = seconds - snackAt;
                if (snackFrog == frog && snackAge >= 0 && snackAge < 0.8) {
                    // Three crumbs start below and to the sides and converge on the frog over 0.65
                    // s while arcing upward; still mode shows them already arrived.
                    float progress = still() ? 1 : (float) Math.min(1, snackAge / 0.65);
                    for (int crumb = 0; crumb < 3; crumb++) {
                        float sx = x + (crumb - 1) * size * 0.20f * (1 - progress);
                        float sy = y + size * 0.75f * (1 - progress)
                                - (float) Math.sin(progress * Math.PI) * size * 0.20f;
                        paint.setColor(0xffe2c383);
                        canvas.drawCircle(sx, sy, activity.dp(2), paint);
                    }
                }
            }
        }

        /**
         * Two mirrored cubic curves from the bottom point to the top dip form the heart; size is
         * roughly a half-width unit.
         */
        void heart(Canvas canvas, float x, float y, float size) {
            heart.reset();
            heart.moveTo(x, y + size);
            heart.cubicTo(x - size * 2, y - size * 0.25f,
                    x - size * 0.7f, y - size * 1.3f, x, y - size * 0.35f);
            heart.cubicTo(x + size * 0.7f, y - size * 1.3f,
                    x + size * 2, y - size * 0.25f, x, y + size);
            paint.setColor(0xfff4b1b4);
            canvas.drawPath(heart, paint);
        }

        /**
         * The slot ring is drawn in editing scenes and for empty slots, highlighted when hovered
         * during a move. The sprite then gets glow, dimming, pop, bob and sway as its state calls
         * for.
         */
        void drawDecoration(Canvas canvas, int slot, float width, float height) {
            float x = width * PondHabitat.decorationX(habitat, slot);
            float y = height * PondHabitat.decorationY(habitat, slot);
            float size = Math.min(width * 0.20f, activity.dp(70));
            int item = layout[slot];
            if (editing || item < 0) {
                paint.setColor(hover == slot ? 0xa9edf3b5
                        : (editing ? 0x50598473 : 0x28203f3a));
                canvas.drawOval(x - size * 0.58f, y - size * 0.46f,
                        x + size * 0.58f, y + size * 0.53f, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(activity.dp(1));
                paint.setColor(hover == slot ? 0xfffff5bd : 0x93edf2c8);
                canvas.drawOval(x - size * 0.58f, y - size * 0.46f,
                        x + size * 0.58f, y + size * 0.53f, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            // Empty slots and indexes outside the twelve sprite regions stop after the ring.
            if (item < 0 || item >= 12) return;
            double age = seconds - placedAt;
            boolean fresh = placed == slot && age >= 0 && age < 1.3;
            // Placement pop starts at 9% extra size and shrinks to nothing by 0.5 s.
            float pop = placed == slot && !still() ? 0.09f * (float) Math.max(0, 1 - age / 0.5) : 0;
            float bob = still() ? 0 : (float) Math.sin(seconds * 1.1 + slot * 0.7) * activity.dp(1);
            float sway = 0;
            if (fresh && !still()) {
                // Non-lanterns swing slowly up to 9 degrees; lanterns jiggle faster and smaller,
                // up to 5 degrees, for 1.3 s after placement.
                sway = item < 3 || item > 5 ? 9 * (float) Math.sin(age * 3)
                        : 5 * (float) Math.sin(age * 9);
            }

            if (item >= 3 && item <= 5 && lit(slot)) {
                canvas.save();
                canvas.translate(x, y - size * 0.08f);
                canvas.scale(size * 0.76f, size * 0.76f);
                paint.setShader(lanternGlow);
                canvas.drawCircle(0, 0, 1, paint);
                paint.setShader(null);
                canvas.restore();
            }
            paint.setColor(0xffffffff);
            // The source slot of an active drag is dimmed, since its sprite is in the drag shadow.
            paint.setAlpha(dragging == slot ? 90 : 255);
            canvas.save();
            canvas.rotate(sway, x, y);
            if (item >= 3 && item <= 5 && !lit(slot)) {
                paint.setColorFilter(unlitLantern);
            }
            rect.set(x - size * (0.5f + pop), y - size * (0.5f + pop) + bob,
                    x + size * (0.5f + pop), y + size * (0.5f + pop) + bob);
            canvas.drawBitmap(decorations, regions[item], rect, paint);
            canvas.restore();
            paint.setAlpha(255);
            // The filter is cleared after drawing so the lantern tint does not leak into later
            // shapes.
            paint.setColorFilter(null);
            // Decorations 0 to 2 get five sparkles that orbit outward while fresh.
            if (fresh && item < 3) {
                for (int star = 0; star < 5; star++) {
                    double angle = star * Math.PI * 0.4 + (still() ? 0 : age * 0.8);
                    float distance = size * ((still() ? 0.6f : 0.5f + (float) age * 0.2f));
                    float px = x + (float) Math.cos(angle) * distance;
                    float py = y + (float) Math.sin(angle) * distance * 0.6f;
                    paint.setColor(0xccf9e3b1);
                    canvas.drawOval(px - size * 0.035f, py - size * 0.06f,
                            px + size * 0.035f, py + size * 0.06f, paint);
                }
            }
        }

        /**
         * pondLights keeps one bitmask per habitat, with bit n meaning the lantern in slot n is
         * lit.
         */
        boolean lit(int slot) {
            return (activity.save.progress.pondLights[habitat] & (1 << slot)) != 0;
        }

        void drawWaterPlay(Canvas canvas, float width, float height) {
            if (boat) {
                // Elapsed time is capped at 0.1 s so the boat cannot leap after a pause. At 0.065
                // view-fractions per second, a 0.5 crossing takes about 7.7 s.
                double elapsed = Math.max(0, Math.min(0.1, seconds - lastBoatTime));
                lastBoatTime = seconds;
                if (!still()) {
                    float dx = boatTargetX - boatX;
                    float dy = boatTargetY - boatY;
                    float distance = (float) Math.hypot(dx, dy);
                    // The step never overshoots the remaining distance, and a zero distance is
                    // skipped so no division by zero occurs.
                    float step = (float) Math.min(distance, 0.065 * elapsed);
                    if (distance > 0) {
                        boatX += dx / distance * step;
                        boatY += dy / distance * step;
                    }
                }
                float x = boatX * width;
                float y = boatY * height;
                float size = width * 0.055f;
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(activity.dp(1));
                paint.setColor(0x9dc2e4cb);
                canvas.drawOval(x - size * 1.4f, y - size * 0.3f,
                        x + size * 1.4f, y + size * 0.7f, paint);
                paint.setStyle(Paint.Style.FILL);
                boatPath.reset();
                boatPath.moveTo(x - size, y);
                boatPath.quadTo(x, y - size * 0.45f, x + size, y);
                boatPath.quadTo(x + size * 0.4f, y + size * 0.7f,
                        x - size * 0.65f, y + size * 0.35f);
                boatPath.close();
                paint.setColor(0xff91ad55);
                canvas.drawPath(boatPath, paint);
                boatPath.reset();
                boatPath.moveTo(x - size * 0.1f, y);
                boatPath.lineTo(x - size * 0.1f, y - size * 1.3f);
                boatPath.lineTo(x + size * 0.85f, y - size * 0.06f);
                boatPath.close();
                paint.setColor(0xfff1e7bd);
                canvas.drawPath(boatPath, paint);
                paint.setColor(0xff536e48);
                paint.setStrokeWidth(activity.dp(1));
                canvas.drawLine(x - size * 0.1f, y - size * 1.3f,
                        x - size * 0.1f, y + size * 0.25f, paint);
            }
            for (int mark = 0; mark < trailAt.length; mark++) {
                double age = seconds - trailAt[mark];
                // Each trail mark shows four fireflies that circle and rise for 5 s, fading over
                // the final second; still mode shows only the newest mark.
                if (age < 0 || age > 5 || (still()
                        && mark != (trailCursor + trailX.length - 1) % trailX.length)) continue;
                for (int bug = 0; bug < 4; bug++) {
                    double angle = bug * 1.7 + (still() ? 0 : age * 0.7);
                    float drift = 0.015f * width + bug * width * 0.009f;
                    float x = trailX[mark] * width + (float) Math.cos(angle) * drift;
                    float y = trailY[mark] * height + (float) Math.sin(angle) * drift
                            - (still() ? 0 : (float) age * height * 0.012f);
                    paint.setColor(0x44efffb2);
                    canvas.drawCircle(x, y, activity.dp(5), paint);
                    paint.setColor(0xfff7ffbc);
                    // The core's alpha is min(1, 5 - age), so it is fully bright until age 4 and
                    // reaches zero at 5.
                    paint.setAlpha((int) (255 * Math.min(1, 5 - age)));
                    canvas.drawCircle(x, y, activity.dp(1.6f), paint);
                }
            }
            paint.setAlpha(255);
        }

        @Override
        protected boolean gameScene() {
            return true;
        }
    }
}

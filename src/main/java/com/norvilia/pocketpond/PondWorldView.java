/*
 * Renders one pond habitat as an interactive, zoomable world and turns touches and accessibility
 * actions into frog, decoration and camera commands. The constructor loads the habitat's terrain,
 * height and place data and art, then places the frogs and the camera. Each onDraw does the
 * frame's work: it advances animation time, steps frog roaming, camera travel and focus framing,
 * sorts decorations, frogs and scenery by world depth, and paints them with water effects, weather
 * and a minimap. Taps are resolved in a fixed priority order and their outcomes go to the host
 * through Events callbacks. World positions run from 0 to 1 on each axis, and the camera converts
 * them to screen pixels.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import java.util.Locale;

import org.json.JSONArray;

/**
 * Members used here but not declared in this class, such as seconds, animated, reduced(),
 * refreshClock(), motionVisible() and gameScene(), come from GentleView.
 */
final class PondWorldView extends GentleView {
    /**
     * Callbacks through which the view reports selections, placements, moves, landmark visits and
     * messages to its host. canPlace also decides whether the ghost preview outline is marked as
     * invalid.
     */
    interface Events {
        /**
         * canPlace receives the item id being dragged or moved, or -1 when nothing is, together
         * with the decoration index being previewed.
         */
        void frog(int index); void item(int id); boolean canPlace(float x, float y, int id, int decoration);
        void place(float x, float y); void move(int id, float x, float y); void landmark(int landmark);
        void message(String text);
        /**
         * Both defaults do nothing, so hosts only override them when they care about discoveries
         * or art loading.
         */
        default void discovery(int count) { }
        default void artworkChanged() { }
    }

    /**
     * One row per habitat, holding four x,y world pairs read at which*2 and which*2+1.
     * focusLandmark uses this table only when living.landmarks is null.
     */
    static final float[][] LANDMARKS = {
            {.519f, .140f, .170f, .458f, .490f, .450f, .820f, .507f},
            {.494f, .148f, .170f, .460f, .490f, .450f, .820f, .525f},
            {.516f, .156f, .170f, .452f, .500f, .450f, .820f, .551f}};
    /**
     * One row per habitat with four names, in the same order as the LANDMARKS pairs and
     * living.landmarks. The row length is the bound that focusLandmark checks.
     */
    static final String[][] LANDMARK_NAMES = {
            {"Spring falls", "Wooden bridge", "Home island", "Pebble crossing"},
            {"Evening falls", "Wooden bridge", "Home island", "Golden stepping stones"},
            {"Moonlit falls", "Wooden bridge", "Home island", "Silver stepping stones"}};

    final MainActivity activity;
    final int habitat;
    final PondWorldBackdrop backdrop;
    final PondTileArt tiles;
    final Bitmap decorations;
    final String[] places;
    final PondWorld.Terrain terrain;
    final PondLivingArt living;
    final PondShelterArt shelters;
    /**
     * Result of PondIslandLayout.prepare during construction; this class never reads it back.
     */
    boolean islandLayoutChanged;
    final PondJourneyArt journey;
    final PondAmbientArt ambient;
    final PondDirectionalArt directional;
    final PondFallsArt waterfall;
    final PondWorld.Roaming roaming;
    final PondWorld.Camera camera = new PondWorld.Camera();
    final PondCameraTravel cameraTravel = new PondCameraTravel();
    final PondTapFeedback tapFeedback = new PondTapFeedback();
    final PondCameraFraming framing = new PondCameraFraming();
    /**
     * findingFrog is the frog whose position the active camera travel keeps tracking, or -1;
     * onDraw clears it once travel ends. ripples and trails only ever increase, and taken modulo
     * 12 they pick the ring-buffer slot to overwrite.
     */
    int findingFrog = -1, ripples, trails, indicatorDraws;
    final PondInteractionFocus interactionFocus = new PondInteractionFocus();
    final ScaleGestureDetector pinch;
    /**
     * Source rectangles for the twelve decoration sprites in the decorations bitmap. Decoration
     * indices 12 and up are drawn from shelter art instead.
     */
    final Rect[] regions = new Rect[12];
    /**
     * Per-frame draw list: a value of 0 or more is an index into layout.items, -1 to -6 stand for
     * frogs 0 to 5, and -1000 or below stand for scenery. onDraw fills it without a bounds check,
     * so items, up to six frogs and all scenery together must fit in 496 slots.
     */
    final int[] actorOrder = new int[496];
    /**
     * Sort key kept parallel to actorOrder; smaller values are drawn first, so actors lower on
     * screen end up painted over those above them.
     */
    final float[] actorDepth = new float[actorOrder.length];
    final DashPathEffect routeDash = new DashPathEffect(new float[] {7f, 9f}, 0f);
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF rect = new RectF();
    final Path path = new Path();
    final Path hiddenClip = new Path();
    final PondOutline outline = new PondOutline();
    /**
     * Per-frog sprite geometry that drawFrog records during the sorted pass. drawHiddenContours
     * and drawSelection read it later in the same frame, so they must run after the frogs are
     * drawn.
     */
    final float[] spriteY = new float[6], spriteSize = new float[6], spriteUnder = new float[6];
    final int[] spritePose = new int[6], spriteFacing = new int[6];
    int selectedScenery = -1;
    /**
     * When true, frogs hidden behind scenery get outlines and can still be tapped (see frogAt).
     */
    boolean depthOutlines = true, signatureWasActive;
    /**
     * chorusMask holds one bit for each frog that has already answered the current chorus.
     * hiddenContours counts the outlines drawn in the last frame.
     */
    int chorusMask, hiddenContours;
    /**
     * Unit-radius gradient; drawItem scales the canvas so it fits each glowing decoration.
     */
    final Shader glow = new RadialGradient(0, 0, 1f, 0x99ffe6a1, 0x00ffe6a1, Shader.TileMode.CLAMP);
    /**
     * Multiply filter that darkens decorations 3 to 5 when they are not lit.
     */
    final ColorFilter dark = new PorterDuffColorFilter(0xff677c87, PorterDuff.Mode.MULTIPLY);
    /**
     * Reused item that describes the ghost preview while placing, moving or dragging, so no new
     * object is created each frame.
     */
    final PondWorld.Item preview = new PondWorld.Item(-1, 0, .5f, .5f);
    /**
     * Ring buffers of 12 ripple and toy-trail positions, each paired with the start time stored in
     * rippleAt or trailAt.
     */
    final float[] rippleX = new float[12], rippleY = new float[12], trailX = new float[12], trailY = new float[12];
    /**
     * The start times are filled with -10 in the constructor, so an unused slot's age always
     * exceeds the draw windows of 2.3 s for ripples and 6 s for trails.
     */
    final double[] rippleAt = new double[12], trailAt = new double[12], reactionAt = new double[6];
    final int[] reactions = new int[6], glints = new int[36];
    /**
     * placing is the decoration index being placed and moving is the item id being moved; -1 means
     * none. tool 0 is normal play, 1 the boat toy and 2 the trail toy.
     */
    int selectedFrog, selectedItem = -1, placing = -1, moving = -1, tool;
    int signatureBeat = -1;
    /**
     * dragging, panned, multitouch and mapGesture describe the touch gesture in progress and are
     * reset on each ACTION_DOWN.
     */
    boolean dragging, panned, multitouch, mapGesture, editing, follow, quiet, placementLit = true, discoveryPending, suspended, boat;
    int storyTrail = -1;
    /**
     * For each frog, the tale chapter active when it was petted (-1 for none) and the care kind
     * requested. storySteps reports a completed care back to the tales once.
     */
    final int[] storyCareChapter = {-1, -1, -1, -1, -1, -1}, storyCareKind = new int[6];
    int postTrail = -1, postLandmark = -1;
    /**
     * For each frog, the post letter active when it was petted, or -1; reported by storySteps once
     * the care finishes.
     */
    final int[] postCareLetter = {-1, -1, -1, -1, -1, -1};
    float storyX, storyY, postX, postY;
    int placementRotation;
    /**
     * -10 makes the chorus and decoration-reaction age checks fail until they are first triggered.
     * last holds the seconds value of the previous frame and is used to compute dt.
     */
    double chorusAt = -10, decorAt = -10, last; int reactingItem = -1;
    /**
     * The boat moves toward its target each frame in drawWater and stops early if the next step
     * would leave water.
     */
    float boatX = .48f, boatY = .52f, boatTargetX = .58f, boatTargetY = .54f;
    /**
     * ghostX and ghostY hold the world position of a dragged decoration. downX/downY and
     * lastX/lastY are screen coordinates of the touch start and the latest move.
     */
    int dragItem = -1; float ghostX, ghostY, lastX, lastY, downX, downY;
    PondWorld.Layout layout; final Events events; final PondWeather weather;
    int minimapTop;
    /**
     * hoverId is the virtual node under a touch-exploration hover. accessibilityFocus is the node
     * given accessibility focus. Both use the virtual id scheme, and -1 (HOST_VIEW_ID) means the
     * host view.
     */
    int hoverId = -1, accessibilityFocus = -1;
    // Virtual ids: 90 minimap, 100+ frogs, 1000+ decorations, 1000000+ scenery.
    private final AccessibilityNodeProvider nodes = new AccessibilityNodeProvider() {
        // For the host id, builds a node that lists the minimap, unlocked frogs, every decoration
        // and every scenery piece as children. For any other id, it resolves a world point and a
        // label, then builds a clickable button square centred on that point's screen projection.
        @Override public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualId) {
            AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
            if (virtualId == HOST_VIEW_ID) {
                onInitializeAccessibilityNodeInfo(node);
                node.setSource(PondWorldView.this);
                // Virtual id 90 stands for the minimap. Frog ids are added only for frogs whose
                // unlocked bit is set.
                node.addChild(PondWorldView.this, 90);
                for (int i = 0; i < 6; i++)
                    if ((unlocked() & (1 << i)) != 0) node.addChild(PondWorldView.this, 100 + i);
                for (PondWorld.Item item : layout.items) node.addChild(PondWorldView.this, 1000 + item.id);
                for (int i = 0; i < living.scenery.length; i++) node.addChild(PondWorldView.this, 1_000_000 + i);
                return node;
            }
            float x, y; String label;
            if (virtualId == 90) {
                // The minimap's screen centre is projected back into world space, so the shared
                // screenX/screenY step below lands on the map again. It sits 70dp from the right
                // edge plus half its 58dp width, which gives width - 41dp, and 29dp below
                // minimapTop.
                x = camera.worldX(getWidth() - activity.dp(41)); y = camera.worldY(minimapTop + activity.dp(29)); label = "Small pond map. Go to the home island";
            } else if (virtualId >= 100 && virtualId < 106 && (unlocked() & (1 << (virtualId - 100))) != 0) {
                int frog = virtualId - 100; x = roaming.frogs[frog].x; y = roaming.frogs[frog].y; label = "Visit " + ProgressRules.NAMES[frog];
            } else if (virtualId >= 1_000_000 && virtualId < 1_000_000 + living.scenery.length) {
                PondScenery scenery = living.scenery[virtualId - 1_000_000];
                x = scenery.x; y = scenery.y; label = "Visit " + scenery.name + ", " + scenery.kind;
            } else {
                // Falls back to decorations; an id with no matching item returns null, which tells
                // the framework the node does not exist.
                PondWorld.Item item = layout.find(virtualId - 1000);
                if (item == null) return null;
                x = item.x; y = item.y; label = ExpansionContent.DECORATIONS[item.decoration] + ", decoration " + item.id;
            }
            int sx = Math.round(camera.screenX(x)), sy = Math.round(camera.screenY(y));
            // Half-size of the touch square: 29dp for the minimap, which matches its 58dp box, and
            // 24dp for everything else.
            int r = activity.dp(virtualId == 90 ? 29 : 24);
            Rect bounds = new Rect(sx - r, sy - r, sx + r, sy + r);
            node.setSource(PondWorldView.this, virtualId); node.setParent(PondWorldView.this);
            node.setPackageName(activity.getPackageName()); node.setClassName("android.widget.Button");
            node.setContentDescription(label); node.setEnabled(true); node.setClickable(true); node.setFocusable(true);
            node.setBoundsInParent(bounds);
            // Parent bounds are relative to the view; screen bounds add the view's location on
            // screen.
            int[] offset = new int[2]; getLocationOnScreen(offset); bounds.offset(offset[0], offset[1]); node.setBoundsInScreen(bounds);
            // Counts as visible only when the centre point is inside the view, even if part of the
            // square would show.
            node.setVisibleToUser(sx >= 0 && sy >= 0 && sx <= getWidth() && sy <= getHeight());
            node.addAction(AccessibilityNodeInfo.ACTION_CLICK);
            node.addAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
            node.addAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS);
            node.setAccessibilityFocused(accessibilityFocus == virtualId);
            return node;
        }

        // Host actions go to the view's normal handling. Virtual focus and clear-focus actions
        // update accessibilityFocus and announce the change, and clicks repeat what a tap on that
        // target would do.
        @Override public boolean performAction(int virtualId, int action, Bundle args) {
            if (virtualId == HOST_VIEW_ID) return performAccessibilityAction(action, args);
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS) {
                accessibilityFocus = virtualId; sendVirtual(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            } else if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                accessibilityFocus = -1; sendVirtual(virtualId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
            } else if (action == AccessibilityNodeInfo.ACTION_CLICK) {
                // The minimap click travels to the home point at zoom 4; frogs and decorations get
                // the same find-and-report steps as picking them from a list.
                if (virtualId == 90) travelTo(terrain.homeX(habitat), terrain.homeY(habitat), 4f);
                else if (virtualId >= 100 && virtualId < 106) { int frog = virtualId - 100; findFrog(frog); events.frog(frog); }
                else if (virtualId >= 1_000_000 && virtualId < 1_000_000 + living.scenery.length) {
                    int index = virtualId - 1_000_000; PondScenery scenery = living.scenery[index];
                    // Scenery clicks travel to the scenery at zoom 7 and then start the same visit
                    // a tap would.
                    travelTo(scenery.x, scenery.y, 7f); visitScenery(index);
                } else if (layout.find(virtualId - 1000) != null) { int id = virtualId - 1000; findItem(id); events.item(id); }
                else return false;
            } else return false;
            return true;
        }
    };
    /**
     * The construction order matters: terrain has to exist before living, island layout, ambient
     * and roaming use it, and roaming has to exist before the frogs are moved off blocked cells.
     */
    PondWorldView(MainActivity activity, int habitat, PondWorld.Layout layout, Events events) {
        // minimapTop starts 84dp below the top and is also used by hit-testing and the
        // accessibility bounds.
        super(activity, activity.save); this.activity = activity; this.habitat = habitat; this.layout = layout; this.events = events; minimapTop = activity.dp(84);
        weather = new PondWeather(layout.weather); backdrop = new PondWorldBackdrop(habitat);
        activity.art.prepareLeaves();
        // Tile art loads with artworkChanged as its callback, so each finished piece redraws the
        // view and notifies the host.
        tiles = new PondTileArt(activity, PondHabitat.BACKGROUNDS[habitat], this::artworkChanged);
        decorations = activity.expansionArt.image("decorations");
        places = new String[tiles.layout.count];
        for (int i = 0; i < 12; i++) regions[i] = ExpansionArt.region(decorations, "decorations", i);
        // Any failure opening or parsing the navigation or place assets is rethrown as
        // IllegalStateException, so the view cannot exist without navigation data.
        try {
            String prefix = "art/worlds/grid/" + PondHabitat.BACKGROUNDS[habitat] + "/";
            String livingPrefix = "art/worlds/living/" + PondHabitat.BACKGROUNDS[habitat] + "/";
            terrain = new PondWorld.Terrain(FilesUtil.text(activity.getAssets().open(livingPrefix + "terrain.nav")),
                    FilesUtil.text(activity.getAssets().open(livingPrefix + "height.nav")));
            JSONArray values = new JSONArray(FilesUtil.text(activity.getAssets().open(prefix + "places.json")));
            // places.json must hold exactly one name per tile region, because focusRegion indexes
            // places by region number.
            if (values.length() != places.length) throw new IllegalStateException("Pond region count does not match its tiles");
            for (int i = 0; i < places.length; i++) places[i] = values.getString(i);
        } catch (Exception exception) { throw new IllegalStateException("Missing pond navigation", exception); }
        living = new PondLivingArt(activity, PondHabitat.BACKGROUNDS[habitat], terrain, this::artworkChanged);
        shelters = new PondShelterArt(activity, PondHabitat.BACKGROUNDS[habitat]);
        // The last argument is true when saved progress has no entry for this habitat yet.
        islandLayoutChanged = PondIslandLayout.prepare(layout, terrain, habitat,
                activity.save.progress.worlds[habitat] == null);
        journey = new PondJourneyArt(activity);
        ambient = new PondAmbientArt(activity, PondHabitat.BACKGROUNDS[habitat], terrain, habitat);
        directional = new PondDirectionalArt(activity, this::artworkChanged);
        waterfall = new PondFallsArt(activity, PondHabitat.BACKGROUNDS[habitat], tiles.layout.paintedTilt,
                this::artworkChanged);
        camera.overhead(false);
        // Camera mode is set before any focus call, so the first framing uses the right
        // projection.
        if (tiles.layout.paintedTilt) camera.paintedTilt();
        directional.prepare(unlocked());
        // Starts the frogs from the seats saved for this habitat; residents is the unlocked mask,
        // so locked frogs stay out of roaming.
        roaming = new PondWorld.Roaming(terrain, habitat, activity.save.progress.pondSeats[habitat]);
        roaming.residents = unlocked(); roaming.routines = new PondRoutines(living.scenery, living.signature);
        camera.focus(terrain.homeX(habitat), terrain.homeY(habitat));
        // Any frog whose saved spot is blocked by terrain or a decoration is moved to the nearest
        // clear cell before the first frame.
        for (PondWorld.Resident resident : roaming.frogs) if (!terrain.clear(resident.x, resident.y, layout)) {
            int cell = terrain.nearest(resident.x, resident.y, layout, false);
            resident.x = terrain.x(cell); resident.y = terrain.y(cell);
        }
        // Glint positions are fixed and spread out, each between .12 and .88. For example, i=1
        // gives x=.293 and y=.347, and i=5 gives x=.12+(.865 mod .76)=.225. Each point is snapped
        // to its nearest terrain cell index.
        for (int i = 0; i < glints.length; i++) {
            float x = .12f + (i * .173f) % .76f, y = .12f + (i * .227f) % .76f; glints[i] = terrain.nearest(x, y);
        }
        java.util.Arrays.fill(reactionAt, -10); java.util.Arrays.fill(rippleAt, -10); java.util.Arrays.fill(trailAt, -10);
        setContentDescription(PondHabitat.NAMES[habitat] + " world. Select a frog, then tap a destination on land or water. Drag to explore. Pinch to zoom.");
        setFocusable(true); setClickable(true); setSoundEffectsEnabled(false); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Pinching gives up any automatic camera motion and zooms around the pinch focus point.
        pinch = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                manualCamera(); camera.zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY()); invalidate(); return true;
            }
        });
    }

    /**
     * Builds the unlocked-frog bitmask from the fly total, with bit f set for frog f; frogs 0 to 2
     * unlocked gives 7. It is recomputed on each call, and it is called for every per-frog loop.
     */
    int unlocked() { int mask = 0; for (int frog = 0; frog < 6; frog++) if (ProgressRules.unlocked(frog, activity.save.totalFlies)) mask |= 1 << frog; return mask; }
    /**
     * postInvalidate works from loader threads. The host event is posted to the UI thread and
     * skipped if the view has been detached by then.
     */
    private void artworkChanged() { postInvalidate(); post(() -> { if (isAttachedToWindow()) events.artworkChanged(); }); }
    /**
     * Drawing and touch handling stay on the plain backdrop until tiles, tree bytes, the falls
     * image and directional sprites for every unlocked frog are all ready.
     */
    boolean artworkReady() { return tiles.ready() && living.trees.bytes() > 0 && waterfall.image != null && directional.ready(unlocked()); }
    /**
     * Java evaluates the trees check as one term, so the stream is only inspected when it exists.
     */
    boolean artworkFailed() { return tiles.failure != null || living.trees.stream != null && living.trees.stream.failure != null
            || waterfall.failure != null || directional.failure != null; }
    /**
     * Still mode comes from either the reduced-motion setting or the quiet toggle; in it,
     * animations snap to their end states.
     */
    boolean still() { return reduced() || quiet; }
    /**
     * Before swapping layouts, any shelter (decoration 12 or higher) that disappeared or changed
     * owner, position or rotation has its home released in roaming. A selected item that no longer
     * exists is deselected.
     */
    void setLayout(PondWorld.Layout next) { for (PondWorld.Item old : layout.items) if (old.decoration >= 12) { PondWorld.Item current = next.find(old.id); if (current == null || current.owner != old.owner || current.x != old.x || current.y != old.y || current.rotation != old.rotation) roaming.releaseHome(old.id); } layout = next; if (layout.find(selectedItem) == null) selectedItem = -1;
        // Outside editing, frogs now standing on blocked cells are settled and moved to the
        // nearest clear cell; when no cell is found (-1) they stay put.
        if (!editing) for (PondWorld.Resident resident : roaming.frogs) if (!terrain.clear(resident.x, resident.y, layout)) {
            int cell = terrain.nearest(resident.x, resident.y, layout, false); if (cell >= 0) { resident.settle(); resident.x = terrain.x(cell); resident.y = terrain.y(cell); }
        }
        refreshClock(); }
    @Override protected boolean motionVisible() { return !suspended; }
    /**
     * Resetting last keeps the time spent suspended out of the next frame's dt.
     */
    void suspend(boolean suspend) { suspended = suspend; last = seconds; refreshClock(); }
    /**
     * Quiet mode turns off continuous animation and immediately steps camera travel in still mode.
     */
    void quiet(boolean value) { quiet = value; animated = !quiet; if (quiet) cameraTravel.step(camera, 0, true); refreshClock(); }
    /**
     * Called before any user-driven camera change: it cancels follow mode, frog tracking,
     * interaction framing and camera travel.
     */
    void manualCamera() { follow = false; findingFrog = -1; interactionFocus.cancel(); cameraTravel.cancel(); }
    void travelTo(float x, float y, float zoom) {
        manualCamera(); cameraTravel.start(camera, x, y, zoom, still()); invalidate();
    }
    /**
     * Selecting a frog also clears any scenery or item selection and returns to normal play. The
     * zoom never drops below 7, and framing.aimY adjusts the target y for how the frog sits on
     * screen.
     */
    void findFrog(int index) {
        selectedFrog = index; selectedScenery = -1; selectedItem = -1; tool = 0;
        float zoom = Math.max(7f, camera.zoom);
        travelTo(roaming.frogs[index].x, framing.aimY(camera,roaming.frogs[index].y,zoom,false), zoom);
        // Tracking only starts if travel actually began; when it did, onDraw retargets the travel
        // each frame toward the moving frog.
        if (cameraTravel.active) findingFrog = index;
    }
    void findItem(int id) {
        PondWorld.Item item = layout.find(id); if (item == null) return;
        selectedItem = id; selectedScenery = -1; float zoom = Math.max(7f, camera.zoom);
        travelTo(item.x,framing.aimY(camera,item.y,zoom,false), zoom);
    }
    /**
     * Unlike findFrog, jumps the camera instantly with no travel.
     */
    void focusFrog(int index) { manualCamera(); selectedFrog = index; selectedScenery = -1; selectedItem = -1; tool = 0; camera.zoom = Math.max(7f, camera.zoom); camera.focus(roaming.frogs[index].x, roaming.frogs[index].y); invalidate(); }
    void focusItem(int id) {
        PondWorld.Item item = layout.find(id); if (item == null) return; manualCamera(); selectedItem = id; selectedScenery = -1;
        camera.zoom = Math.max(7f, camera.zoom); camera.focus(item.x, item.y); invalidate();
    }
    /**
     * Prefers the landmark coordinates from the loaded living art and falls back to the static
     * table; travels at zoom 5 and reports the landmark.
     */
    void focusLandmark(int which) { if (which >= 0 && which < LANDMARK_NAMES[habitat].length) {
        travelTo(living.landmarks == null ? LANDMARKS[habitat][which * 2] : living.landmarks[which][0],
                living.landmarks == null ? LANDMARKS[habitat][which * 2 + 1] : living.landmarks[which][1], 5); events.landmark(which);
    } }
    void focusRegion(int region) {
        if (region < 0 || region >= places.length) return;
        // Zoom is at least 3, or the number of tile columns if that is larger.
        travelTo(tiles.layout.centerX(region), tiles.layout.centerY(region), Math.max(3f, tiles.layout.columns));
        events.message(places[region] + ". A little place to explore and make your own.");
    }
    /**
     * Records which tale chapter and post letter were active, so storySteps can credit the care
     * once it finishes. It then starts the reaction timer and asks the frog's care to run.
     */
    void pet(int index, int kind) {
        storyCareChapter[index] = activity.save.tales.active() ? activity.save.tales.chapter : -1;
        storyCareKind[index] = kind;
        postCareLetter[index] = activity.save.post.active;
        // Interaction framing is requested only when the pond-focus setting is on and motion is
        // allowed.
        if (activity.save.pondFocus && !still()) interactionFocus.request(index); selectedFrog = index;
        selectedScenery = -1; selectedItem = -1; reactionAt[index] = seconds; reactions[index] = kind;
        PondWorld.Resident resident = roaming.frogs[index];
        // In still mode a frog in the middle of a command is placed at its goal first, so the care
        // starts from there.
        if (still() && resident.commanded) roaming.finishInstantly(index);
        // A sheltered frog leaves its shelter, or is cleared out at once in still mode, before the
        // care begins.
        if (resident.shelter.active()) { if (still()) resident.shelter.clear(); else resident.shelter.leave(); }
        // The care request is told whether the frog is busy moving, submerged or sheltered.
        resident.care.request(kind, resident.commanded || resident.hopping || resident.submerged || resident.shelter.active(), still()); resident.attention = 0;
        // Kind 2 plays the hop sound, kind 3 the collect sound, and any other kind the perfect
        // sound.
        activity.audio.play(kind == 2 ? "hop" : kind == 3 ? "collect" : "perfect"); activity.softHaptic(); invalidate();
    }
    /**
     * Only runs for the active, unlocked chapter whose tale belongs to this habitat, and never
     * while editing. The frog index used is the chapter number.
     */
    void followStoryClue(int chapter) {
        if (editing || chapter < 0 || chapter >= 6 || !activity.tales.unlocked(chapter)
                || !activity.save.tales.active() || activity.save.tales.chapter != chapter
                || PondTale.pond(chapter) != habitat) return;
        int landmark = PondTale.LANDMARK[chapter];
        // Reads living.landmarks directly, so the living art must provide landmarks for this path.
        float targetX = living.landmarks[landmark][0], targetY = living.landmarks[landmark][1];
        boolean called = false;
        // Spiral search around the landmark. Ring 0 tries the landmark itself; rings 1 to 8 try
        // eight directions 45° apart at radius .022, and each further block of eight adds .022
        // (integer division). Ring 40 therefore uses 1+39/8=5, giving radius .11. The search stops
        // at the first cell within .15 of the landmark that roaming accepts as a route goal.
        for (int ring = 0; ring < 41 && !called; ring++) {
            double angle = ring % 8 * Math.PI / 4; float radius = ring == 0 ? 0f : .022f * (1 + (ring - 1) / 8);
            int cell = terrain.nearest(targetX + (float) Math.cos(angle) * radius,
                    targetY + (float) Math.sin(angle) * radius, layout, false);
            if (cell >= 0) {
                float x = terrain.x(cell), y = terrain.y(cell);
                if (Math.hypot(x - targetX, y - targetY) <= .15
                        && roaming.call(chapter, x, y, layout)) {
                    // The trail target is the frog's stored goal, which may differ from the probed
                    // cell.
                    storyX = roaming.frogs[chapter].goalX; storyY = roaming.frogs[chapter].goalY; called = true;
                }
            }
        }
        if (!called) {
            events.message("The clue needs a clear approach. Move a decoration or try from the open water."); return;
        }
        storyTrail = chapter; selectedFrog = chapter; selectedScenery = -1; selectedItem = -1;
        // finishInstantly runs before findFrog, so in still mode the camera aims at the frog's
        // final spot.
        events.frog(chapter); if (still()) roaming.finishInstantly(chapter); findFrog(chapter);
        follow = !still(); events.message("Follow " + ProgressRules.NAMES[chapter] + " to the song clue by "
                + LANDMARK_NAMES[habitat][landmark] + ".");
        invalidate();
    }
    /**
     * Same spiral search as followStoryClue, aimed at the route's next unvisited stop; a negative
     * stop means the route has none left.
     */
    void followPostClue(int route) {
        if (editing || !activity.post.unlocked(route) || !activity.save.post.tracking(route)
                || PondPost.pond(route) != habitat) return;
        int stop = activity.save.post.nextStop(route);
        if (stop < 0) return;
        int frog = PondPost.frog(route), landmark = PondPost.ROUTES[route][stop];
        float targetX = living.landmarks[landmark][0], targetY = living.landmarks[landmark][1];
        boolean called = false;
        for (int ring = 0; ring < 41 && !called; ring++) {
            double angle = ring % 8 * Math.PI / 4; float radius = ring == 0 ? 0f : .022f * (1 + (ring - 1) / 8);
            int cell = terrain.nearest(targetX + (float) Math.cos(angle) * radius,
                    targetY + (float) Math.sin(angle) * radius, layout, false);
            // called is overwritten on each acceptable cell, but the loop condition stops at the
            // first success.
            if (cell >= 0 && Math.hypot(terrain.x(cell) - targetX, terrain.y(cell) - targetY) <= .15)
                called = roaming.call(frog, terrain.x(cell), terrain.y(cell), layout);
        }
        if (!called) {
            events.message("This stop needs a clear approach. Move a decoration or try from open water. Your letter is safe.");
            return;
        }
        postTrail = route; postLandmark = landmark; postX = roaming.frogs[frog].goalX;
        postY = roaming.frogs[frog].goalY; selectedFrog = frog; selectedScenery = -1; selectedItem = -1;
        events.frog(frog); if (still()) roaming.finishInstantly(frog);
        // Shows positive tap feedback at the goal, so the player can see where the letter is
        // going.
        tapFeedback.show(postX, postY, true, still()); findFrog(frog); follow = !still();
        events.message("Pond Post · stop " + (stop + 1) + " of " + PondPost.ROUTES[route].length
                + " · follow " + ProgressRules.NAMES[frog] + " to " + LANDMARK_NAMES[habitat][landmark] + ".");
        invalidate();
    }
    /**
     * Only runs once the post count for this habitat is exactly 6, and never while editing. Each
     * unlocked frog gets up to 24 tries around the home point.
     */
    void gatherFriends() {
        if (editing || activity.save.post.pondCount(habitat) != 6) return; int calls = 0;
        for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0) {
            boolean ok = false;
            for (int attempt = 0; attempt < 24 && !ok; attempt++) {
                // The angle steps by .37 × 60° per try from a start of frog × 60°, so frogs begin
                // in different directions. The radius is .045 for tries 0 to 7, .067 for tries 8
                // to 15 and .089 for tries 16 to 23.
                double angle = (frog + attempt * .37) * Math.PI / 3; float radius = .045f + attempt / 8 * .022f;
                int cell = terrain.nearest(terrain.homeX(habitat) + (float) Math.cos(angle) * radius,
                        terrain.homeY(habitat) + (float) Math.sin(angle) * radius, layout, false);
                if (cell >= 0) ok = roaming.call(frog, terrain.x(cell), terrain.y(cell), layout);
            }
            if (ok) { calls++; if (still()) roaming.finishInstantly(frog); }
        }
        // The camera goes home at zoom 5 and the chorus starts whether or not any frog could be
        // called.
        travelTo(terrain.homeX(habitat), terrain.homeY(habitat), 5); chorus();
        events.message(calls > 0 ? calls + " friends are finding their way to the home clearing. Stay, share a snack, or make a little music together."
                : "Leave a clear approach to the home clearing so your friends can gather."); invalidate();
    }
    /**
     * Called once per drawn frame. It reports trail arrivals and finished cares to tales and post,
     * and pauses while editing, suspended or without window focus. Reports are posted, so host
     * code runs after the current draw rather than inside it.
     */
    private void storySteps() {
        if (editing || suspended || !hasWindowFocus()) return;
        if (postTrail >= 0) {
            int route = postTrail, frog = PondPost.frog(route), landmark = postLandmark;
            PondWorld.Resident resident = roaming.frogs[frog];
            if (!activity.save.post.tracking(route)) postTrail = -1;
            else if (!resident.commanded && !resident.hopping && Math.hypot(resident.x - postX, resident.y - postY) < .008) {
                postTrail = -1; post(() -> activity.post.arrival(route, habitat, frog, landmark));
            }
        }
        if (storyTrail >= 0) {
            PondWorld.Resident story = roaming.frogs[storyTrail];
            // Story arrival is recorded as progress type 1 for the chapter's own frog.
            if (!story.commanded && !story.hopping && Math.hypot(story.x - storyX, story.y - storyY) < .008) {
                int chapter = storyTrail; storyTrail = -1; post(() -> activity.tales.record(chapter, 1, habitat, chapter, 0));
            }
        }
        for (int frog = 0; frog < 6; frog++) if (storyCareChapter[frog] >= 0) {
            PondCare care = roaming.frogs[frog].care;
            // A care counts as finished once its kind still matches the one requested, nothing is
            // pending and it is no longer active.
            if (care.kind == storyCareKind[frog] && care.kind > 0 && care.pending == 0 && !care.active()) {
                // Care kind 1 is reported as 1, kind 3 as 2, and any other kind as 0, which is not
                // reported. The marker is cleared either way.
                int chapter = storyCareChapter[frog], kind = care.kind == 1 ? 1 : care.kind == 3 ? 2 : 0, index = frog;
                storyCareChapter[frog] = -1;
                if (kind != 0) post(() -> activity.tales.record(chapter, 2, habitat, index, kind));
            }
        }
        for (int frog = 0; frog < 6; frog++) if (postCareLetter[frog] >= 0) {
            PondCare care = roaming.frogs[frog].care;
            // Uses the same finished-care test as the story check above, comparing against the
            // kind stored at pet time.
            if (care.kind == storyCareKind[frog] && care.kind > 0 && care.pending == 0 && !care.active()) {
                int route = postCareLetter[frog], kind = care.kind, index = frog; postCareLetter[frog] = -1;
                post(() -> activity.post.care(route, habitat, index, kind));
            }
        }
    }
    /**
     * Routes the selected frog to a world point. When roaming rejects the route, shows negative
     * feedback and a hint without changing the selection.
     */
    void call(float x, float y) {
        interactionFocus.cancel();
        if (!roaming.call(selectedFrog, x, y, layout)) { tapFeedback.show(x, y, false, still()); events.message("No safe route there. Try open water, the shore or a gentle bank."); invalidate(); return; }
        selectedScenery = -1; selectedItem = -1; events.frog(selectedFrog);
        if (still()) roaming.finishInstantly(selectedFrog);
        // Feedback and the ripple go at the accepted goal rather than the tapped point, since
        // roaming may adjust it.
        PondWorld.Resident frog = roaming.frogs[selectedFrog]; tapFeedback.show(frog.goalX, frog.goalY, true, still()); ripple(frog.goalX, frog.goalY); activity.audio.play("hop");
        events.message(ProgressRules.NAMES[selectedFrog] + (still() ? " is here." : " is on the way. Tap another spot to change the route."));
    }
    /**
     * Resetting chorusMask lets drawFrog start each frog's reaction in turn, 0.22 s apart, within
     * 2.5 s. That path needs motion, so in still mode a single sound plays instead.
     */
    void chorus() { chorusAt = seconds; chorusMask = 0; if (still()) activity.audio.play("win"); events.message("A little song travels across the whole pond."); invalidate(); }
    /**
     * Tool 1 puts a stationary boat on the terrain cell nearest the camera centre. Tool 0 hides
     * the boat and expires every toy trail.
     */
    void waterTool(int value) { tool = value; if (value == 1) { int cell = terrain.nearest(camera.x, camera.y); boat = true; boatX = terrain.x(cell); boatY = terrain.y(cell); boatTargetX = boatX; boatTargetY = boatY; } if (value == 0) { boat = false; java.util.Arrays.fill(trailAt, -10); } invalidate(); }
    /**
     * Starts the wobble and sparkle timer for the item, adds a ripple and, outside editing, asks
     * the selected frog to interact. Returns whether roaming accepted; when editing or for a
     * missing item this is always false.
     */
    boolean reactItem(int id) { reactingItem = id; decorAt = seconds; PondWorld.Item item = layout.find(id); boolean accepted = false; if (item != null) { ripple(item.x,item.y); if (!editing) { accepted = roaming.interact(selectedFrog, id, layout); if (accepted && item.decoration >= 12 && activity.save.pondFocus && !still()) interactionFocus.request(selectedFrog); if (accepted && still()) roaming.finishInstantly(selectedFrog); } } activity.audio.play("collect"); invalidate(); return accepted; }
    /**
     * Ring buffer: the 13th ripple overwrites slot 0.
     */
    void ripple(float x, float y) { int i = ripples++ % rippleX.length; rippleX[i] = x; rippleY[i] = y; rippleAt[i] = seconds; invalidate(); }

    /**
     * The camera needs the view size before its screen conversions mean anything.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); camera.resize(width, height); refreshClock(); }

    @Override protected void onDraw(Canvas canvas) {
        // dt is clamped to between 0 and 0.1 s, so a 0.5 s stall advances the simulation by only
        // 0.1 s.
        super.onDraw(canvas); float dt = (float) Math.max(0, Math.min(.1, seconds - last)); last = seconds;
        if (!artworkReady()) {
            backdrop.draw(canvas, camera);
            return;
        }
        // Without window focus or while suspended, dt is 0: the frame is still drawn but nothing
        // moves. living.time drives tile animation too, so both stay in sync.
        if (!hasWindowFocus() || suspended) dt = 0; boolean still = still(); if (still) tapFeedback.clear(); else tapFeedback.step(dt); living.advance(dt, still); tiles.time = living.time;
        // Motion and phase of the selected frog are read before the roaming step, so sound cues
        // fire only on the frame a transition happens.
        if (!still && !editing) { PondWorld.Resident before = roaming.frogs[selectedFrog]; int wasMotion = before.motion; float previousPhase = before.phase; roaming.step(dt, unlocked(), layout);
            // The splash plays once, when motion 2 crosses phase 0.5 or enters that state already
            // past it.
            if (dt > 0 && before.motion == 2 && before.phase >= .5f && (wasMotion != before.motion || previousPhase < .5f)) activity.audio.play("splash", 1.2f);
            if (dt > 0 && before.motion == 4 && wasMotion != before.motion) activity.audio.play("hop", 1.1f);
            // Landing plays when a motion-4 hop has just ended.
            if (dt > 0 && wasMotion == 4 && !before.hopping) { activity.audio.play("land"); activity.softHaptic(); } }
        // While finding a frog, the travel target is moved each frame to the frog's current framed
        // position.
        if (findingFrog >= 0) { PondWorld.Resident followed = roaming.frogs[findingFrog]; cameraTravel.track(camera,followed.x,
                framing.aimY(camera,followed.y,Math.max(7f,camera.zoom),false)); } cameraTravel.step(camera, dt, still());
        // Interaction framing is dropped in still mode, while editing, or when the pond-focus
        // setting is off.
        if (!cameraTravel.active) findingFrog = -1; if (still() || editing || !activity.save.pondFocus) interactionFocus.cancel();
        // The camera frames a frog that is caring, sheltering or busy with an activity. Starting
        // that framing cancels any camera travel. The focus ends only once the frog is fully idle
        // and the framing has settled.
        if (interactionFocus.frog >= 0) { PondWorld.Resident cared = roaming.frogs[interactionFocus.frog];
            boolean caring = cared.care.active() || cared.shelter.active() || cared.activityTime > 0 || cared.sceneryTime > 0;
            if (caring && !interactionFocus.active) { cameraTravel.cancel(); findingFrog = -1;
                interactionFocus.begin(camera,cared.x,cared.y,framing); } interactionFocus.track(camera,cared.x,cared.y,framing);
            interactionFocus.step(camera,dt,caring);
            if (!caring && !cared.commanded && !cared.hopping && cared.care.pending == 0 && !interactionFocus.active) interactionFocus.cancel(); }
        // Follow mode gives way to interaction framing and to camera travel.
        if (follow && !editing && !interactionFocus.active && !cameraTravel.active) framing.follow(camera,
                roaming.frogs[selectedFrog].x,roaming.frogs[selectedFrog].y,dt,still());
        // After a discovery count changes, further checks wait until the host clears
        // discoveryPending, so each change is reported once.
        if (!editing && !discoveryPending && living.signature != null) { int count = living.signature.discover(layout.discoveries, roaming); if (count != layout.discoveries) { discoveryPending = true; events.discovery(count); } }
        storySteps();
        // The backdrop is skipped when the tile overview exists and the world rectangle covers the
        // whole view.
        if (tiles.overview == null || camera.screenX(0) > 0 || camera.screenY(0) > 0 || camera.screenX(1) < camera.width ||
                camera.screenY(1) < camera.height) backdrop.draw(canvas, camera);
        // Everything that follows is clipped to the world rectangle, so nothing is drawn past the
        // pond's edges.
        paint.setColor(Color.WHITE); paint.setAlpha(255); tiles.draw(canvas, camera); rect.set(camera.screenX(0), camera.screenY(0), camera.screenX(1), camera.screenY(1));
        canvas.save(); canvas.clipRect(rect); drawWater(canvas, dt); waterfall.draw(canvas, camera, living.falls, living.time);
        living.groundContacts(canvas, camera); drawPads(canvas); drawRoute(canvas); int actorCount = 0;
        // Item depth is its y plus 40% of its size, so larger decorations sort as if standing
        // lower.
        for (int index = 0; index < layout.items.size(); index++) { actorOrder[actorCount] = index; PondWorld.Item item = layout.items.get(index); actorDepth[actorCount++] = item.y + PondWorld.itemSize(item.decoration) * .4f; }
        // Frogs sort a small offset below their y; scenery sorts at its own y.
        for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0) { actorOrder[actorCount] = -frog - 1; actorDepth[actorCount++] = roaming.frogs[frog].y + .00434f; }
        for (int scenery = 0; scenery < living.scenery.length; scenery++) { actorOrder[actorCount] = -1000 - scenery; actorDepth[actorCount++] = living.scenery[scenery].y; }
        // Insertion sort by depth. It is stable, so ties keep fill order: items, then frogs, then
        // scenery.
        for (int i = 1; i < actorCount; i++) { int value = actorOrder[i]; float depth = actorDepth[i]; int j = i - 1; while (j >= 0 && actorDepth[j] > depth) { actorOrder[j + 1] = actorOrder[j]; actorDepth[j + 1] = actorDepth[j]; j--; } actorOrder[j + 1] = value; actorDepth[j + 1] = depth; }
        // Scenery is drawn in this pass only if it has a species or something behind it overlaps
        // it. Frogs on a deck are skipped here and drawn later by drawCrossings.
        for (int i = 0; i < actorCount; i++) { int value = actorOrder[i]; if (value <= -1000) { int scenery = -value - 1000; PondScenery item = living.scenery[scenery]; if (living.species[scenery] >= 0) living.foreground(canvas, camera, tiles, scenery);
            else if (needsForeground(item)) living.foreground(canvas, camera, tiles, scenery); }
            else if (value < 0) { int frog = -value - 1; if (!roaming.frogs[frog].deck) drawFrog(canvas, frog); } else { PondWorld.Item item = layout.items.get(value); drawItem(canvas, item, item.x, item.y, false); } }
        // Crossings come after the sorted actors, so their tiles can cover frogs passing under
        // them.
        drawCrossings(canvas);
        if (storyTrail >= 0) { paint.setColor(0xffffedaa); paint.setTextSize(activity.dp(22)); paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("♪", camera.screenX(storyX), camera.screenY(storyY) - activity.dp(14), paint); paint.setTextAlign(Paint.Align.LEFT); }
        // Order: shelter roofs over frogs, then outlines of hidden frogs, then selection marks.
        // The last two rely on sprite data written by drawFrog this frame.
        drawShelterRoofs(canvas); drawHiddenContours(canvas); drawSelection(canvas); if (!still()) tapFeedback.draw(canvas,camera,getResources().getDisplayMetrics().density);
        // The signature spot counts as active while any unlocked frog with scenery time left is
        // within .05 of it.
        ambient.air(canvas, camera, living.time); if (living.signature != null) { boolean active = false;
            for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0) { PondWorld.Resident resident = roaming.frogs[frog]; if (resident.sceneryTime > 0 && Math.hypot(resident.x - living.signature.x, resident.y - living.signature.y) < .05) active = true; }
            ambient.signature(canvas, camera, living.signature, living.time, active, still());
            // In habitat 1, an active signature plays one note per beat, 1.5 beats per second, and
            // the pitch cycles every four beats. Beat 6, for example, plays at .8 + 2 × .12 =
            // 1.04.
            int beat = (int) (living.time * 1.5); if (active && habitat == 1 && !still() && dt > 0 && beat != signatureBeat) { signatureBeat = beat; activity.audio.play("land", .8f + (beat % 4) * .12f); } signatureWasActive = active; }
        weather.draw(canvas, camera, terrain, layout.weather, dt, living.time, still());
        // Rain sound volume follows the weather only while the view is focused, running and not
        // still; otherwise it is silenced.
        activity.audio.rain(hasWindowFocus() && !suspended && !still() ? weather.rain : 0);
        // The ghost decoration comes from the placement choice or from the dragged or moved item.
        // A missing item falls back to decoration 0.
        if (editing && (placing >= 0 || moving >= 0 || dragging)) { int decoration = placing >= 0 ? placing : layout.find(dragging ? dragItem : moving) == null ? 0 : layout.find(dragging ? dragItem : moving).decoration;
            // A drag shows the ghost under the finger; otherwise it sits at the camera centre,
            // which the ring drawn below marks on screen.
            float previewX = dragging ? ghostX : camera.x, previewY = dragging ? ghostY : camera.y;
            PondWorld.Item movingItem = layout.find(dragging ? dragItem : moving);
            preview.rotation = placing >= 0 ? placementRotation : movingItem == null ? 0 : movingItem.rotation;
            preview.lit = placing >= 0 ? placementLit : movingItem == null || movingItem.lit;
            preview.decoration = decoration; drawItem(canvas, preview, previewX, previewY, true); }
        // The world clip is removed before drawing the minimap, which sits in screen space.
        canvas.restore(); drawMinimap(canvas);
        if (editing && (placing >= 0 || moving >= 0)) { paint.setColor(0xfff4edbb); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(1)); canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, activity.dp(18), paint); paint.setStyle(Paint.Style.FILL); }
    }

    /**
     * True when an unlocked frog or a decoration overlaps this scenery and sorts above it (has a
     * smaller depth). In that case the scenery must be redrawn as foreground.
     */
    private boolean needsForeground(PondScenery scenery) {
        for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0) {
            PondWorld.Resident resident = roaming.frogs[frog];
            if (scenery.overlaps(resident.x, resident.y, .01612f) && resident.y + .00434f < scenery.y) return true;
        }
        for (PondWorld.Item item : layout.items) if (scenery.overlaps(item.x, item.y, PondWorld.itemSize(item.decoration))
                && item.y + PondWorld.itemSize(item.decoration) * .4f < scenery.y) return true;
        return false;
    }

    /**
     * Draws an outline for each visible frog, clipped to the scenery silhouettes in front of it
     * and to nearby crossings. The frog's shape then shows through whatever hides it. Sheltered
     * frogs and frogs not drawn this frame are skipped.
     */
    private void drawHiddenContours(Canvas canvas) {
        hiddenContours = 0; if (!depthOutlines) return;
        for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0) {
            PondWorld.Resident resident = roaming.frogs[frog];
            float cx = camera.screenX(resident.x), cy = spriteY[frog], size = spriteSize[frog];
            if (resident.shelter.active() || size <= 0 || cx + size < 0 || cx - size > getWidth()
                    || cy + size < 0 || cy - size > getHeight()) continue;
            hiddenClip.reset();
            for (int scenic = 0; scenic < living.scenery.length; scenic++) {
                if (living.inFront(camera, scenic, resident.y)
                        && living.overlaps(camera, scenic, resident.x, resident.y, .01612f))
                    hiddenClip.addPath(living.screenSilhouette(camera, scenic));
            }
            for (int path = 0; path < living.crossingPaths.length; path++)
                if (living.nearCrossing(path, resident.x, resident.y, PondWorld.FROG_SIZE))
                    hiddenClip.addPath(living.crossing(camera, path, resident.deck));
            if (hiddenClip.isEmpty()) continue;
            canvas.save(); canvas.clipPath(hiddenClip); boolean wade = spriteUnder[frog] > .5f;
            // A frog mostly underwater alternates between two swim poses with its stroke;
            // otherwise it keeps the pose recorded when it was drawn.
            int pose = wade ? (Math.sin(resident.stroke * 8) > 0 ? 1 : 0) : spritePose[frog];
            // Outline alpha is 220 for the selected frog and 135 for the others; non-hop cares use
            // the generic frame art.
            if (resident.care.active() && resident.care.kind != 2) activity.art.contour(canvas, ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT),
                    1,cx,cy,size / 1.16f,outline,activity.dp(1.3f),frog == selectedFrog ? 220 : 135);
            else if (wadingSprite(resident)) directional.wadeContour(canvas,frog,spriteFacing[frog],spritePose[frog],
                    cx,cy,size,activity.dp(1.3f),frog == selectedFrog ? 220 : 135);
            else directional.contour(canvas,frog,spriteFacing[frog],pose,wade,cx,cy,size,activity.dp(1.3f),frog == selectedFrog ? 220 : 135);
            canvas.restore(); hiddenContours++;
        }
    }

    /**
     * The first pass repaints the static tiles inside a crossing's lower shape wherever a frog off
     * the deck is near it, hiding frogs beneath. Deck frogs are then drawn. The second pass
     * repaints the deck-side shape for any nearby frog.
     */
    private void drawCrossings(Canvas canvas) {
        for (int path = 0; path < living.crossingPaths.length; path++) {
            boolean under = false;
            for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0) {
                PondWorld.Resident resident = roaming.frogs[frog]; under |= !resident.deck
                        && living.nearCrossing(path, resident.x, resident.y, .01612f);
            }
            if (under) { canvas.save(); canvas.clipPath(living.crossing(camera, path, false)); tiles.drawStatic(canvas, camera); canvas.restore(); }
        }
        for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0 && roaming.frogs[frog].deck) drawFrog(canvas, frog);
        for (int path = 0; path < living.crossingPaths.length; path++) {
            boolean above = false;
            for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0) {
                PondWorld.Resident resident = roaming.frogs[frog]; above |= living.nearCrossing(path, resident.x, resident.y, .01612f);
            }
            if (above) { canvas.save(); canvas.clipPath(living.crossing(camera, path, true)); tiles.drawStatic(canvas, camera); canvas.restore(); }
        }
    }

    /**
     * Returns the animation frame of whichever resident is using the item as a shelter; an unused
     * shelter shows frame 0.
     */
    int shelterFrame(int item) {
        for (PondWorld.Resident resident : roaming.frogs) if (resident.shelter.item == item) return resident.shelter.frame();
        return 0;
    }

    private Bitmap itemBitmap(int decoration) {
        return decoration >= 12 ? shelters.image : decorations;
    }

    /**
     * Shelters are animated frames of the shelter art; other decorations use fixed regions.
     */
    private Rect itemRegion(PondWorld.Item item) {
        return item.decoration >= 12
                ? shelters.frame(item.decoration, shelterFrame(item.id)) : regions[item.decoration];
    }

    /**
     * Redraws the top of each occupied shelter over its frog so the frog looks inside. The clip
     * runs from the top edge down to 4% of the size above the centre; for a 100 px shelter that is
     * y-50 to y-4. It uses the same rotation as the item.
     */
    private void drawShelterRoofs(Canvas canvas) {
        for (PondWorld.Resident resident : roaming.frogs) {
            if (!resident.shelter.active()) continue;
            PondWorld.Item item = layout.find(resident.shelter.item); if (item == null) continue;
            float x = camera.screenX(item.x), y = camera.screenY(item.y);
            float size = camera.scale * PondWorld.itemSize(item.decoration);
            canvas.save(); canvas.rotate(item.rotation, x, y);
            canvas.clipRect(x - size / 2, y - size / 2, x + size / 2, y - size * .04f);
            rect.set(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
            paint.setColor(Color.WHITE); paint.setAlpha(255);
            canvas.drawBitmap(shelters.image, itemRegion(item), rect, paint);
            shelters.accent(canvas, item.owner, x, y, size, 255); canvas.restore();
        }
    }

    /**
     * The arrow over the selected frog is shown only in plain play with nothing else selected,
     * while the frog is idle and neither caring nor sheltered.
     */
    boolean selectionIndicatorVisible() {
        PondWorld.Resident resident = roaming.frogs[selectedFrog];
        return !editing && selectedItem < 0 && selectedScenery < 0 && tool == 0
                && !resident.hopping && !resident.care.active()
                && resident.care.pending == 0 && !resident.shelter.active();
    }

    private void drawSelection(Canvas canvas) {
        PondWorld.Item selected = layout.find(selectedItem);
        if (selected != null) {
            float x = camera.screenX(selected.x), y = camera.screenY(selected.y);
            float size = camera.scale * PondWorld.itemSize(selected.decoration);
            float rotation = selected.rotation; double age = seconds - decorAt;
            // The selected reacting item wobbles by up to ±7° for 1.4 s, matching drawItem, so
            // outline and sprite stay together.
            if (selected.id == reactingItem && age < 1.4 && !still()) rotation += (float) Math.sin(age * 8) * 7;
            rect.set(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
            canvas.save(); canvas.rotate(rotation,x,y);
            outline.draw(canvas,itemBitmap(selected.decoration),itemRegion(selected),rect,activity.dp(1.8f),false,245);
            canvas.restore();
            if (selected.decoration >= 12) {
                paint.setColor(0xfffff4d8); paint.setTextSize(activity.dp(12)); paint.setTextAlign(Paint.Align.CENTER);
                paint.setShadowLayer(activity.dp(2),0,activity.dp(1),0xff173b3b);
                // An owner below 0 marks a shared home.
                canvas.drawText(selected.owner < 0 ? "Shared leaf home"
                        : ProgressRules.NAMES[selected.owner] + "'s home",x,y - size * .56f,paint);
                paint.clearShadowLayer();
            }
        }
        if (selectedScenery >= 0 && selectedScenery < living.scenery.length) {
            paint.setColor(0xebfff0bf); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(1.5f));
            canvas.drawPath(living.screenSilhouette(camera,selectedScenery),paint); paint.setStyle(Paint.Style.FILL);
        }
        if (!selectionIndicatorVisible()) return;
        PondWorld.Resident resident = roaming.frogs[selectedFrog];

        // The arrow sits above the recorded sprite top and bobs by 1.5dp unless still.
        float x = camera.screenX(resident.x), y = spriteY[selectedFrog] - PondWorld.FROG_SIZE * camera.scale * .63f - activity.dp(7) + (still() ? 0 : (float) Math.sin(living.time * 2.2) * activity.dp(1.5f)), size = activity.dp(3.8f);
        path.reset(); path.moveTo(x - size, y - size * .45f); path.quadTo(x, y - size * .8f, x + size, y - size * .45f); path.lineTo(x, y + size * .65f); path.close();
        paint.setColor(0xf0fff1bf); paint.setShadowLayer(activity.dp(2), 0, activity.dp(1), 0x99143839); canvas.drawPath(path, paint); paint.clearShadowLayer();
        indicatorDraws++;
    }

    /**
     * Draws the dashed remaining route only for player-given commands: from the frog, through the
     * current hop target, along the unvisited path cells from frog.step, to a crosshair at the
     * goal.
     */
    private void drawRoute(Canvas canvas) {
        PondWorld.Resident frog = roaming.frogs[selectedFrog]; if (editing || !frog.commanded || !frog.manualCommand) return;
        path.reset(); path.moveTo(camera.screenX(frog.x), camera.screenY(frog.y));
        if (frog.hopping) path.lineTo(camera.screenX(frog.toX), camera.screenY(frog.toY));
        for (int index = frog.step; index < frog.path.length; index++) path.lineTo(camera.screenX(terrain.x(frog.path[index])), camera.screenY(terrain.y(frog.path[index])));
        float x = camera.screenX(frog.goalX), y = camera.screenY(frog.goalY);
        path.lineTo(x, y); paint.setColor(0xccfff0b8); paint.setStrokeWidth(activity.dp(1.5f));
        paint.setStyle(Paint.Style.STROKE); paint.setPathEffect(routeDash);
        canvas.drawPath(path, paint); paint.setPathEffect(null);
        canvas.drawCircle(x, y, activity.dp(9), paint); canvas.drawLine(x - activity.dp(4), y, x + activity.dp(4), y, paint); canvas.drawLine(x, y - activity.dp(4), x, y + activity.dp(4), paint);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Only deep water gets a pad. The leaf sprite is fixed per frog and habitat at (frog*9 +
     * habitat*13) modulo the leaf count, so frog 2 in habitat 1 uses 31 modulo that count.
     */
    private void drawPad(Canvas canvas, int frog, float x, float y, int alpha, float bob) {
        if (!terrain.water(x, y) || terrain.shallow(terrain.cell(x, y))) return;
        float scale = PondWorld.FROG_SIZE * camera.scale; float screenX = camera.screenX(x), screenY = camera.screenY(y) + bob * scale;
        // In overhead view the pad extends further above the frog's point than in the tilted view.
        rect.set(screenX - scale * .6f, screenY - (camera.overhead() ? .5f : .02f) * scale, screenX + scale * .6f, screenY + scale * .52f);
        paint.setColor(Color.WHITE); paint.setAlpha(alpha);
        canvas.drawBitmap(activity.art.leaves[(frog * 9 + habitat * 13) % activity.art.leaves.length], null, rect, paint); paint.setAlpha(255);
    }

    /**
     * Each frog can show up to three pads: the one it rests on (with a landing wobble), a fading
     * one at its last spot while hopping or submerged, and one at its goal or hop target. Pads
     * flagged as decks are skipped.
     */
    private void drawPads(Canvas canvas) {
        for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0) {
            PondWorld.Resident resident = roaming.frogs[frog];
            float bob = still() ? 0 : (float) Math.sin(resident.stroke * 2 + frog) * .015f;
            if (!resident.hopping && !resident.submerged && !resident.deck) drawPad(canvas, frog, resident.x,resident.y,255,
                    bob + (float) Math.sin(resident.landTime * 13) * resident.landTime * .04f);
            if (resident.padTime > 0 && (resident.hopping || resident.submerged) && !resident.padDeck)
                drawPad(canvas, frog, resident.padX, resident.padY, (int) (Math.min(1, resident.padTime) * 255), bob);
            if (resident.commanded && !resident.goalDeck) drawPad(canvas, frog,resident.goalX,resident.goalY,255,bob);
            else if (resident.motion == 4 && !resident.toDeck) drawPad(canvas, frog,resident.toX,resident.toY,255,bob);
        }
    }

    /**
     * Glints flicker with alpha between 12 and 54 (fixed at about 27 when still). Ripples grow by
     * .004 world units per second for 2.3 s and fade out. Toy trails rise 6dp per second for 6 s.
     */
    private void drawWater(Canvas canvas, float dt) {
        for (int index = 0; index < glints.length; index++) {
            float x = camera.screenX(terrain.x(glints[index])), y = camera.screenY(terrain.y(glints[index]));
            float alpha = still() ? .35f : (float) (.5 + .5 * Math.sin(seconds * .65 + index * 1.9));
            paint.setColor(habitat == 1 ? 0xffffe4b2 : 0xffd9f4ec); paint.setAlpha((int) (12 + alpha * 42)); paint.setStrokeWidth(activity.dp(1));
            canvas.drawLine(x - .0012f * camera.scale, y, x + .0012f * camera.scale, y, paint);
        }
        paint.setAlpha(255);
        for (int index = 0; index < rippleX.length; index++) {
            double age = seconds - rippleAt[index];
            if (age >= 0 && age < 2.3) {
                float radius = camera.scale * (.002f + (float) age * .004f);
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(1)); paint.setColor(0xffe1f2d1); paint.setAlpha((int) (140 * (1 - age/2.3)));
                float x = camera.screenX(rippleX[index]), y = camera.screenY(rippleY[index]);
                // Ripples are ovals flattened to 42% height to look like they lie on the water.
                canvas.drawOval(x - radius, y - radius * .42f, x + radius, y + radius * .42f, paint);
                paint.setStyle(Paint.Style.FILL); paint.setAlpha(255);
            }
            double drop = seconds - trailAt[index];
            if (drop >= 0 && drop < 6) for (int i = 0; i < 4; i++) {
                float x = camera.screenX(trailX[index]) + (float) Math.sin((still() ? 0 : drop) + i * 2) * activity.dp(8);
                float y = camera.screenY(trailY[index]) - activity.dp((float) drop * 6) + activity.dp(3) * i;
                paint.setColor(0x44faffb7); canvas.drawCircle(x, y, activity.dp(5), paint);
                paint.setColor(0xfffff4ac); canvas.drawCircle(x, y, activity.dp(1.8f), paint);
            }
        }
        // The boat moves at most .012 world units per second toward its target. If the next step
        // would leave water, the target is reset to the current spot and the boat stops.
        if (boat) { float dx = boatTargetX - boatX, dy = boatTargetY - boatY, distance = (float) Math.hypot(dx, dy), step = Math.min(distance, .012f * dt); if (!still() && distance > 0) { float nx = boatX + dx / distance * step, ny = boatY + dy / distance * step; if (terrain.water(nx, ny)) { boatX = nx; boatY = ny; } else { boatTargetX = boatX; boatTargetY = boatY; } }
            float x = camera.screenX(boatX), y = camera.screenY(boatY), size = camera.scale * .004f; path.reset(); path.moveTo(x - size, y); path.quadTo(x, y + size * .9f, x + size, y); path.quadTo(x, y - size * .35f, x - size, y); paint.setColor(0xff91a854); canvas.drawPath(path, paint); path.reset(); path.moveTo(x, y); path.lineTo(x, y - size * 1.45f); path.lineTo(x + size * .8f, y - size * .1f); path.close(); paint.setColor(0xfffaf0cc); canvas.drawPath(path, paint); }
    }

    /**
     * Draws one decoration, or the ghost preview, at the given world point. Anything whose square
     * is fully off screen is skipped.
     */
    private void drawItem(Canvas canvas, PondWorld.Item item, float fx, float fy, boolean ghost) {
        float x = camera.screenX(fx), y = camera.screenY(fy), size = camera.scale * PondWorld.itemSize(item.decoration);
        if (x + size < 0 || x - size > getWidth() || y + size < 0 || y - size > getHeight()) return;
        // Lit decorations 3 to 5 get a glow at 90% of their size, at full strength in habitat 2
        // and softer elsewhere.
        if (item.decoration >= 3 && item.decoration <= 5 && item.lit) { canvas.save(); canvas.translate(x, y); canvas.scale(size * .9f, size * .9f); paint.setShader(glow); paint.setAlpha(habitat == 2 ? 255 : 140); canvas.drawCircle(0, 0, 1, paint); paint.setShader(null); canvas.restore(); paint.setAlpha(255); }
        // Only non-shelter decorations wobble when reacting.
        float angle = item.rotation; double age = seconds - decorAt; if (item.decoration < 12 && item.id == reactingItem && age < 1.4 && !still()) angle += (float) Math.sin(age * 8) * 7;
        canvas.save(); canvas.rotate(angle, x, y); paint.setColor(Color.WHITE); paint.setAlpha(ghost ? 155 : 255);
        if (item.decoration >= 3 && item.decoration <= 5 && !item.lit) paint.setColorFilter(dark); rect.set(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
        // The ghost outline is marked invalid when the host refuses placement at that point.
        if (ghost) outline.draw(canvas, itemBitmap(item.decoration), itemRegion(item), rect, activity.dp(1.8f), !events.canPlace(fx,fy,dragging?dragItem:moving,item.decoration), 245);
        canvas.drawBitmap(itemBitmap(item.decoration), itemRegion(item), rect, paint);
        if (item.decoration >= 12) shelters.accent(canvas, item.owner, x, y, size, ghost ? 155 : 255);
        paint.setColorFilter(null); paint.setAlpha(255); canvas.restore();
        // For 1.5 s, a reacting decoration below index 3 gets five sparkles, 72° apart, that turn
        // with age.
        if (item.id == reactingItem && item.decoration < 3 && age >= 0 && age < 1.5) for (int i = 0; i < 5; i++) { double angle2 = i * Math.PI * .4 + age; paint.setColor(0xfff8dfad); canvas.drawCircle(x + (float) Math.cos(angle2) * size * .7f, y + (float) Math.sin(angle2) * size * .45f, activity.dp(2), paint); }
    }

    /**
     * Wading art is used when the frog is neither caring nor submerged and is either wading in
     * place or in a motion-5 hop.
     */
    private boolean wadingSprite(PondWorld.Resident resident) {
        return !resident.care.active() && !resident.submerged
                && (resident.hopping ? resident.motion == 5 : resident.wading);
    }

    /**
     * Cycles through four wading poses; walking steps faster. At stroke 2.5 while walking, 12.5
     * becomes 12, giving pose 0.
     */
    private int wadingPose(PondWorld.Resident resident) {
        if (still()) return 0;
        return (int) (resident.stroke * (resident.hopping ? 5 : 1.5)) % 4;
    }

    /**
     * Draws one frog with its shadow, swim and splash effects, sprite, care effects and labels. It
     * also stores the sprite's screen geometry in the sprite arrays for later passes.
     */
    private void drawFrog(Canvas canvas, int frog) {
        PondWorld.Resident resident = roaming.frogs[frog]; float x = camera.screenX(resident.x), y = camera.screenY(resident.y), size = camera.scale * PondWorld.FROG_SIZE;
        if (x + size < 0 || x - size > getWidth() || y + size < 0 || y - size > getHeight()) return; int sceneSave = -1;
        PondWorld.Item shelter = layout.find(resident.shelter.item);
        // While using a shelter, the frog slides toward a point just inside the shelter's rotated
        // entrance as tuck goes from 0 to 1, and shrinks by up to 22%. It is drawn into a layer
        // whose alpha is the shelter's visibility.
        if (shelter != null) { float tuck = resident.shelter.tuck(), drawSize = PondWorld.itemSize(shelter.decoration); double angle = Math.toRadians(shelter.rotation);
            float targetX = shelter.x - (float) Math.sin(angle) * drawSize * .18f, targetY = shelter.y + (float) Math.cos(angle) * drawSize * .18f;
            x = camera.screenX(resident.x + (targetX - resident.x) * tuck); y = camera.screenY(resident.y + (targetY - resident.y) * tuck); size *= 1 - tuck * .22f;
            sceneSave = canvas.saveLayerAlpha(x - size * 3, y - size * 3, x + size * 3, y + size * 3, (int) (resident.shelter.visibility() * 255)); }
        // Facing is the angle of the hop from its start to its end, measured from screen-up:
        // moving toward smaller y gives 0°, toward larger x 90°.
        double now = seconds, reacted = reactionAt[frog]; float underwater = resident.submerged ? 1 : 0, facing = (float) Math.toDegrees(Math.atan2(resident.toX - resident.fromX, -(resident.toY - resident.fromY))), lift = 0;
        // Chooses pose, lift and how far underwater the frog is from its motion and phase. Still
        // mode keeps every frog in a neutral pose, or pose 1 while it has a care.
        int pose = 0; if (!still()) { if (resident.hopping) switch (resident.motion) { case 3: pose = 0; underwater = 1; break; case 2: underwater = Math.max(0, Math.min(1, (resident.phase - .48f) / .24f)); lift = (float) Math.sin(Math.min(1, resident.phase / .72f) * Math.PI) * size * .55f; pose = resident.phase < .16 ? 3 : resident.phase < .46 ? 4 : 5; break; case 4: underwater = Math.max(0, 1 - resident.phase * 3.5f); lift = (float) Math.sin(resident.phase * Math.PI) * size * .65f; pose = resident.phase < .52 ? 4 : resident.phase < .85 ? 5 : 6; break; case 5: break; default: pose = resident.phase < .2 ? 3 : resident.phase < .5 ? 4 : 5; lift = (float) Math.sin(resident.phase * Math.PI) * size * .35f; } else { pose = resident.landTime > .3f ? 6 : (int) (seconds * 2 + frog) % 19 == 0 ? 1 : 0; } if (resident.care.active()) { pose = resident.care.kind == 2 ? 4 : 1; if (resident.care.kind == 2) lift = (float) Math.sin(resident.care.age / PondCare.duration(2) * Math.PI) * size * .4f; } } else if (resident.care.kind > 0) pose = 1;
        // Each frog joins the chorus once its 0.22 s offset has passed, within 2.5 s of the start;
        // the mask bit makes sure it happens only once.
        if (hasWindowFocus() && !still() && !editing && seconds - chorusAt >= frog * .22 && seconds - chorusAt < 2.5 && (chorusMask & (1 << frog)) == 0) { chorusMask |= 1 << frog; reactionAt[frog] = seconds; reactions[frog] = 2; resident.care.request(2, resident.commanded || resident.hopping || resident.submerged, false); activity.audio.play("land", .8f + frog * .1f); }
        // The shadow fades out as the frog goes underwater.
        if (underwater < 1) { paint.setColor(0x48324b45); paint.setAlpha((int) ((1 - underwater) * 72)); canvas.drawOval(x-size*.42f,y+size*.17f,x+size*.42f,y+size*.37f,paint); paint.setAlpha(255); }
        if (underwater > 0) { float directionX = (float) Math.sin(Math.toRadians(facing)), directionY = -(float) Math.cos(Math.toRadians(facing));
            journey.effect(canvas, 1, resident.stroke * 2 % 1, x - directionX * size * .4f, y - directionY * size * .4f, size * 1.5f, facing, (int) (underwater * 125));
            // Falls back to frame 4 of the generic art if the directional swim sprite is not
            // available.
            if (!directional.swim(canvas,frog,resident.facing,resident.stroke,x,y + size * .08f,size * 1.2f,(int) (underwater * 215))) {
                paint.setAlpha((int) (underwater * 180));activity.art.frame(canvas, ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT), 4, x, y, size, paint); paint.setAlpha(255);
            }
            journey.effect(canvas, 3, resident.stroke * 1.3 % 1, x - directionX * size * .75f, y - directionY * size * .75f, size * .7f, 0, (int) (underwater * 110)); }
        if (resident.motion == 2 && resident.hopping && resident.phase > .4f) journey.effect(canvas, 0, (resident.phase - .4) / .6, x, y + size * .22f, size * 1.8f, 0, 225);
        if (resident.motion == 4 && resident.hopping) journey.effect(canvas, 2, resident.phase, x, y + size * .2f, size * 1.8f, 0, 225);
        if (resident.landTime > 0 && terrain.water(resident.x, resident.y, resident.deck)) journey.effect(canvas, 3, 1 - resident.landTime / .7, x, y + size * .2f, size * 1.55f, 0, (int) (resident.landTime * 170));
        // A non-hop care squashes the sprite around its feet, faster while chewing.
        paint.setColor(Color.WHITE); paint.setAlpha((int) (255 * (1 - underwater))); canvas.save(); if (resident.care.active() && resident.care.kind != 2) { float wave = resident.care.chewing() ? (float) Math.sin(resident.care.age * 19) * .035f : (float) Math.sin(resident.care.age * 6) * .025f; canvas.scale(1 + wave, 1 - wave, x, y + size * .25f); }
        if (wadingSprite(resident)) {
            boolean walking = resident.hopping;
            if (!directional.wade(canvas,frog,walking ? resident.facing : PondFacing.IN_PLACE,wadingPose(resident),x,y,size * 1.16f))
                activity.art.frame(canvas,ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT),0,x,y,size,paint);
            float wave = still() ? .4f : resident.stroke * 1.6f % 1f; paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1, size * .011f));
            for (int ripple = 0; ripple < 2; ripple++) {
                float phase = (wave + ripple * .5f) % 1f, radius = size * (.26f + phase * .28f);
                paint.setColor(0xffd1f1e8);
                paint.setAlpha((int) ((walking ? 145 : 85) * (1 - phase)));
                canvas.drawOval(x - radius, y + size * .35f - radius * .22f,
                        x + radius, y + size * .35f + radius * .22f, paint);
            }
            paint.setStyle(Paint.Style.FILL); paint.setAlpha(255);
        } else if (resident.care.kind > 0 && resident.care.kind != 2) {
            activity.art.frame(canvas, ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT), pose, x, y - lift, size, paint);
        } else {
            int braceFacing = resident.care.active() && resident.care.kind == 2 ? PondFacing.IN_PLACE : resident.facing;
            int movingPose = resident.hopping ? PondFacing.jumpPose(resident.phase)
                    : resident.landTime > .3f ? 3 : 0;
            int posture = resident.care.active() && resident.care.kind == 2
                    ? PondFacing.jumpPose(resident.care.age / PondCare.duration(2)) : movingPose;
            // Directional jump art is tried first, facing in place during a hop care; the generic
            // frame is the fallback.
            if (!directional.jump(canvas,frog,braceFacing,posture,x,y - lift,size * 1.16f,(int) (255 * (1 - underwater))))
                activity.art.frame(canvas, ProgressRules.NAMES[frog].toLowerCase(Locale.ROOT), pose, x, y - lift, size, paint);
        }
        // These values feed drawHiddenContours and drawSelection. The top point moves lower and
        // the size grows a little once the frog is more than half underwater.
        canvas.restore(); paint.setAlpha(255); spriteUnder[frog] = underwater;
        spriteY[frog] = underwater > .5f ? y + size * .08f : y - lift;
        spriteSize[frog] = size * (underwater > .5f ? 1.2f : 1.16f);
        spriteFacing[frog] = resident.care.active() && resident.care.kind == 2 ? PondFacing.IN_PLACE : resident.facing;
        spritePose[frog] = resident.care.active() && resident.care.kind == 2
                ? PondFacing.jumpPose(resident.care.age / PondCare.duration(2))
                : !resident.hopping ? (resident.landTime > .3f ? 3 : 0)
                : PondFacing.jumpPose(resident.phase);
        if (wadingSprite(resident)) {
            spritePose[frog] = wadingPose(resident);
            spriteFacing[frog] = resident.hopping ? resident.facing : PondFacing.IN_PLACE;
        }
        journey.care(canvas, resident.care, x, y, size, still());
        // Names appear when zoomed to 5 or more, or always for the selected frog.
        if (camera.zoom >= 5 || frog == selectedFrog) { paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); paint.setTextSize(activity.dp(11)); paint.setTextAlign(Paint.Align.CENTER); paint.setShadowLayer(activity.dp(2),0,activity.dp(1),0xff143b3d); paint.setColor(0xfffff4d8); canvas.drawText(ProgressRules.NAMES[frog], x, y + size * .76f, paint); paint.clearShadowLayer(); }
        PondWorld.Item residentItem = layout.find(resident.activityItem);
        if (resident.sceneryTime > 0 && frog == selectedFrog && camera.zoom >= 5 && !living.hidden(camera, resident.x, resident.y)) { paint.setColor(0xfffff4d8); paint.setTextSize(activity.dp(10)); paint.setTextAlign(Paint.Align.CENTER); paint.setShadowLayer(activity.dp(2),0,activity.dp(1),0xff173b3b); canvas.drawText(resident.sceneryActivity, x, y - size * .65f, paint); paint.clearShadowLayer(); }
        if (residentItem != null && frog == selectedFrog && camera.zoom >= 5) {
            // Activity labels indexed by decoration number; visiting another frog's home overrides
            // the label.
            String[] labels = {"Smelling flowers", "Watching petals", "Admiring flowers", "Watching the glow",
                    "Watching the glow", "Watching fireflies", "Resting", "Inspecting stones", "Peeking through",
                    "Listening", "Listening to a shell", "Resting", "Nestling into leaves", "Resting in the fern nook"};
            String label = residentItem.decoration >= 12
                    && residentItem.owner >= 0 && residentItem.owner != frog
                    ? "Visiting " + ProgressRules.NAMES[residentItem.owner] + "'s home"
                    : labels[residentItem.decoration];
            paint.setColor(0xfffff4d8); paint.setTextSize(activity.dp(10)); paint.setTextAlign(Paint.Align.CENTER); paint.setShadowLayer(activity.dp(2),0,activity.dp(1),0xff173b3b); canvas.drawText(label, x, y - size * .65f, paint); paint.clearShadowLayer();
        }
        // Ends the shelter fade layer that was opened above.
        if (sceneSave >= 0) canvas.restoreToCount(sceneSave);
    }

    /**
     * The map is 58dp square, 12dp from the right edge, at minimapTop. The camera viewport
     * rectangle is clamped to the world, so with worldX from .25 to .75 it spans from 14.5dp to
     * 43.5dp across the map.
     */
    private void drawMinimap(Canvas canvas) {
        float size = activity.dp(58), left = getWidth() - size - activity.dp(12), top = minimapTop;
        paint.setColor(0xeb183e40); rect.set(left - activity.dp(3), top - activity.dp(3), left + size + activity.dp(3), top + size + activity.dp(3));
        canvas.drawRoundRect(rect, activity.dp(9), activity.dp(9), paint); rect.set(left, top, left + size, top + size);
        paint.setColor(Color.WHITE); if (tiles.overview != null) canvas.drawBitmap(tiles.overview, null, rect, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(1.5f)); paint.setColor(0xfffff4d8);
        rect.set(left + Math.max(0, camera.worldX(0)) * size, top + Math.max(0, camera.worldY(0)) * size, left + Math.min(1, camera.worldX(getWidth())) * size, top + Math.min(1, camera.worldY(getHeight())) * size); canvas.drawRect(rect, paint); paint.setStyle(Paint.Style.FILL);
        for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0) { paint.setColor(frog == selectedFrog ? 0xffffefac : 0xffb8ecb4); canvas.drawCircle(left + roaming.frogs[frog].x * size, top + roaming.frogs[frog].y * size, activity.dp(1.7f), paint); }
        float homeX = left + terrain.homeX(habitat) * size, homeY = top + terrain.homeY(habitat) * size, house = activity.dp(2.8f);
        paint.setColor(0xffdaf3cf); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(1));
        path.reset(); path.moveTo(homeX - house, homeY); path.lineTo(homeX, homeY - house); path.lineTo(homeX + house, homeY);
        path.moveTo(homeX - house * .7f, homeY); path.lineTo(homeX - house * .7f, homeY + house); path.lineTo(homeX + house * .7f, homeY + house); path.lineTo(homeX + house * .7f, homeY);
        canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL);
        if (living.signature != null && living.signature.found(layout.discoveries)) {
            float x = left + living.signature.x * size, y = top + living.signature.y * size, radius = activity.dp(2.5f);
            paint.setColor(0xffffdb8e); path.reset(); path.moveTo(x, y - radius); path.lineTo(x + radius, y); path.lineTo(x, y + radius); path.lineTo(x - radius, y); path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Returns the id of the closest item within its hit radius, or -1. The radius is the larger of
     * the decoration's own radius and 23dp in world units, capped at .008.
     */
    int itemAt(float x, float y) {
        int result = -1; double best = Double.MAX_VALUE;
        for (PondWorld.Item item : layout.items) { double distance = Math.hypot(item.x - x, item.y - y); if (distance < Math.max(PondWorld.radius(item.decoration), Math.min(.008f,activity.dp(23)/camera.scale)) && distance < best) { result = item.id; best = distance; } }
        return result;
    }

    int frogAt(float x, float y) {
        // The starting best distance doubles as the largest hit radius: at least .00682, or 24dp
        // in world units if larger.
        int result = -1; double best = Math.max(.00682f, activity.dp(24) / camera.scale);
        for (int frog = 0; frog < 6; frog++) if ((unlocked() & (1 << frog)) != 0) {
            // Vertical distance is scaled by the camera pitch, matching the squashed on-screen
            // view.
            PondWorld.Resident resident = roaming.frogs[frog]; double distance = Math.hypot(resident.x-x,(resident.y-y)*camera.pitch);
            // Sheltered frogs cannot be picked. Frogs hidden behind scenery can only be picked
            // while their outlines are shown.
            if (distance < best && !resident.shelter.active()
                    && (depthOutlines || !living.hidden(camera, resident.x, resident.y))) { result=frog; best=distance; }
        }
        return result;
    }

    boolean inMinimap(float x, float y) {
        float size = activity.dp(58), left=getWidth()-size-activity.dp(12);
        return x >= left && x <= left+size && y >= minimapTop && y <= minimapTop+size;
    }

    /**
     * Maps a minimap point to world coordinates clamped to 0 to 1, with zoom at least 4. Taps
     * animate the camera; drags move it instantly.
     */
    void navigateMinimap(float x, float y, boolean animate) {
        float size=activity.dp(58);
        float targetX = Math.max(0, Math.min(1,(x-(getWidth()-size-activity.dp(12)))/size)),
                targetY = Math.max(0,Math.min(1,(y - minimapTop)/size)), zoom=Math.max(4,camera.zoom);
        if (animate) { travelTo(targetX, targetY, zoom); return; }
        manualCamera(); camera.zoom=zoom; camera.focus(targetX,targetY);
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!artworkReady()) return true;
        // The pinch detector sees every event first. ACTION_DOWN cancels automatic camera motion,
        // stops the parent intercepting touches, and records whether the touch began on the
        // minimap. While editing, it also records the item under the finger.
        pinch.onTouchEvent(event); switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN:manualCamera();getParent().requestDisallowInterceptTouchEvent(true);downX=lastX=event.getX();downY=lastY=event.getY();multitouch=false;dragging=false;panned=false;mapGesture=inMinimap(downX,downY);dragItem=editing&&!mapGesture?itemAt(camera.worldX(downX),camera.worldY(downY)):-1;return true;
        // A second pointer makes the whole gesture neither a tap nor a pan. Past the touch slop, a
        // move either drags the pressed decoration (when not placing) or pans the camera. On
        // release, a minimap drag or tap navigates, a drag ends in events.move, and an unmoved
        // single touch becomes a click.
        case MotionEvent.ACTION_POINTER_DOWN:multitouch=true;dragging=false;return true;case MotionEvent.ACTION_MOVE: if(event.getPointerCount()>1||pinch.isInProgress()){multitouch=true;return true;} if(multitouch)return true; float x=event.getX(), y=event.getY(); if (Math.hypot(x-downX,y-downY)>ViewConfiguration.get(activity).getScaledTouchSlop()) panned=true; if (mapGesture){if(panned)navigateMinimap(x,y,false);return true;}if(panned){manualCamera(); if(editing&&dragItem>=0&&placing<0){dragging=true;ghostX=camera.worldX(x);ghostY=camera.worldY(y);}else camera.pan(x-lastX,y-lastY);invalidate();} lastX=x; lastY=y; return true;case MotionEvent.ACTION_UP: if(mapGesture){if(!multitouch)navigateMinimap(event.getX(),event.getY(),!panned);mapGesture=false;}else if(dragging){events.move(dragItem,ghostX,ghostY);dragging=false;}else if(!panned&&!multitouch){lastX=event.getX();lastY=event.getY();performClick();} getParent().requestDisallowInterceptTouchEvent(false);return true;case MotionEvent.ACTION_CANCEL:mapGesture=false;dragging=false;getParent().requestDisallowInterceptTouchEvent(false);invalidate();return true;}return true;
    }

    /**
     * Click handling always taps at the last recorded touch point.
     */
    @Override public boolean performClick() { super.performClick(); tap(lastX,lastY); return true; }

    /**
     * Taps resolve in order: minimap, then anything outside the world (ignored). While editing:
     * place, move or select an item. Otherwise: water toys, frogs, items, the signature spot,
     * scenery, and finally a route call for the selected frog.
     */
    void tap(float screenX, float screenY) {
        if (inMinimap(screenX,screenY)) {
            navigateMinimap(screenX,screenY,true); return;
        }
        float x=camera.worldX(screenX),y=camera.worldY(screenY);
        if(x<0||x>1||y<0||y>1)return;
        // The signature spot hit radius is .012, or 24dp in world units if larger. A tap on empty
        // ground while editing does nothing.
        if(editing){if(placing>=0){events.place(x,y);return;}if(moving>=0){events.move(moving,x,y);return;}int item=itemAt(x,y);if(item>=0){selectedItem=item;events.item(item);invalidate();return;}}else{if(tool==1||tool==2){if(terrain.water(x,y)){ripple(x,y);activity.audio.play("land");if(tool==1&&boat){boatTargetX=x;boatTargetY=y;if(still()){boatX=x;boatY=y;}}else if(tool==2){int spot=trails++%trailX.length;trailX[spot]=x;trailY[spot]=y;trailAt[spot]=seconds;}invalidate();}else events.message("Choose open water for this toy.");return;}int frog=frogAt(x,y);if(frog>=0){selectedFrog=frog;selectedScenery=-1;events.frog(frog);invalidate();return;}int item=itemAt(x,y);if(item>=0){selectedItem=item;events.item(item);return;}if(living.signature!=null&&Math.hypot(x-living.signature.x,y-living.signature.y)<Math.max(.012,activity.dp(24)/camera.scale)){visitSignature();return;}int scenery=living.at(camera,screenX,screenY);if(scenery>=0){visitScenery(scenery);return;}call(x,y);}
    }

    /**
     * While editing, scenery only shows a hint. Otherwise it becomes selected and the selected
     * frog is sent to it, finishing at once in still mode.
     */
    void visitScenery(int index) {
        PondScenery scenery=living.scenery[index]; if(editing){events.message(scenery.name+" is part of the landscape. Place decorations beside it.");return;}
        events.frog(selectedFrog);selectedScenery=index;selectedItem=-1;boolean accepted=roaming.interactScenery(selectedFrog,scenery,layout);if(accepted&&still())roaming.finishInstantly(selectedFrog);
        events.message(scenery.name+". "+(accepted?ProgressRules.NAMES[selectedFrog]+(scenery.kind.equals("tree")?" is finding a shady place beneath the leaves.":" is exploring beside the rock."):"Find an open approach along the bank."));
        invalidate();
    }

    /**
     * Sends the selected frog to the signature spot. When the spot is busy it only reports that.
     */
    void visitSignature() {
        if(living.signature==null||editing)return;events.frog(selectedFrog);boolean accepted=living.signature.visit(selectedFrog,roaming,layout);if(accepted){if(activity.save.pondFocus&&!still())interactionFocus.request(selectedFrog);if(still())roaming.finishInstantly(selectedFrog);}events.message(accepted?ProgressRules.NAMES[selectedFrog]+" is visiting "+living.signature.name+".":"This little spot is busy. Try again when a place is free.");invalidate();
    }

    @Override public AccessibilityNodeProvider getAccessibilityNodeProvider() { return nodes; }
    /**
     * Total bytes held by the tile, tree and falls art.
     */
    int sceneryBytes() { return tiles.sceneryBytes() + living.trees.bytes() + waterfall.bytes(); }
    @Override protected boolean gameScene() { return true; }
    /**
     * Silences rain and closes every art loader that the view owns when it leaves the window.
     */
    @Override protected void onDetachedFromWindow() { activity.audio.rain(0); tiles.close(); living.trees.close(); waterfall.close(); directional.close(); super.onDetachedFromWindow(); }
    /**
     * Announces an event as coming from the given virtual button, sent through the parent.
     */
    private void sendVirtual(int virtualId, int type) {
        AccessibilityEvent event = AccessibilityEvent.obtain(type);
        event.setPackageName(activity.getPackageName()); event.setClassName("android.widget.Button");
        event.setSource(this,virtualId); getParent().requestSendAccessibilityEvent(this,event);
    }
    /**
     * Only under touch exploration: maps the hover point to a virtual node with priority minimap,
     * frog, item, then scenery. When it changes, a hover exit is sent for the old node and a hover
     * enter for the new one.
     */
    @Override public boolean dispatchHoverEvent(MotionEvent event) {
        AccessibilityManager accessibility = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibility == null || !accessibility.isTouchExplorationEnabled()) return super.dispatchHoverEvent(event);
        int frog = frogAt(camera.worldX(event.getX()), camera.worldY(event.getY())), item = itemAt(camera.worldX(event.getX()), camera.worldY(event.getY())), scenery = living.at(camera,event.getX(), event.getY());
        int next = inMinimap(event.getX(), event.getY()) ? 90 : frog >= 0 ? 100 + frog : item >= 0 ? 1000 + item : scenery >= 0 ? 1_000_000 + scenery : AccessibilityNodeProvider.HOST_VIEW_ID;
        if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) next = AccessibilityNodeProvider.HOST_VIEW_ID;
        if (next != hoverId) {
            if (hoverId != AccessibilityNodeProvider.HOST_VIEW_ID) sendVirtual(hoverId, AccessibilityEvent.TYPE_VIEW_HOVER_EXIT);
            hoverId = next; if (hoverId != AccessibilityNodeProvider.HOST_VIEW_ID) sendVirtual(hoverId, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
        }
        return true;
    }
}

/*
 * Draws a frog-hopping pond game on a SurfaceView and runs its simulation on a dedicated render
 * thread. Choreographer callbacks on the main thread publish a frame timestamp under the clock
 * monitor, and the render thread waits for it. That thread then advances the shared GameEngine in
 * fixed steps while holding the engine's monitor, copies the result into a private snapshot
 * engine, and draws from that snapshot outside the lock. Volatile flags carry pause, suspension
 * and shutdown between threads, and taps reach the engine through requestHop under the same
 * monitor. The surface callbacks start the thread, and surfaceDestroyed or shutdown stops it.
 */
package com.norvilia.pocketpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Locale;

// Renders the pond on its own thread, paced by Choreographer frame callbacks.
@SuppressWarnings("deprecation")
public final class PondView extends SurfaceView implements SurfaceHolder.Callback, Choreographer.FrameCallback, Runnable {
    /**
     * Callbacks to the host. hop runs on the tapping thread inside the game lock. checkpoint runs
     * synchronously on the render thread for each non-NONE step result. event is posted to the UI
     * thread and dropped if the view stopped running.
     */
    public interface Events {
        void hop();
        void event(int result);
        default void checkpoint(int result) {}
    }

    /**
     * Shared engine whose monitor serialises stepping on the render thread with hop requests from
     * the UI thread.
     */
    public final GameEngine game;
    /**
     * Snapshot built with the game's seed, mode, level, target and difficulty, refreshed by
     * copyFrom every frame, so drawing reads it without holding the game lock.
     */
    private final GameEngine picture;
    private final Art art;
    private final SaveStore save;
    private final Events events;
    private final DuetSession duet;
    private final CoachSession coach;
    private final FrogAnimation frogAnimation;
    /**
     * Set only for challenge mode with expansion art and a non-negative visitor index, and drawn
     * only during hops 1 to 3.
     */
    private Bitmap visitor;
    private Rect visitorRegion;
    private int visitorIndex = -1;
    private final RectF visitorDestination = new RectF();
    private final FootPressure footPressure;
    private final LilyPadArt lilyArt;
    private final SplashArt splashArt;
    private final PondReactions reactions = new PondReactions();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Monitor for the frameTime and consumed handoff between doFrame and run.
     */
    private final Object clock = new Object();
    private Thread thread;
    private volatile boolean running;
    /**
     * Starts true, so nothing advances until setPaused(false). The render thread also sets it on a
     * splash, completion, duet handover or coach feedback.
     */
    private volatile boolean paused = true;
    /**
     * Forces doFrame to wake the render thread once while paused. Cleared after each simulated
     * frame.
     */
    private volatile boolean needsFrame = true;
    /**
     * Written by the render thread while the ended game still has a flash or active reactions, so
     * doFrame keeps scheduling frames even though paused is true.
     */
    private volatile boolean endAnimation;
    /**
     * Makes the next frame use dt 0 and discard the accumulator, so time spent paused or suspended
     * is never simulated.
     */
    private volatile boolean clockReset = true;
    /**
     * Package-visible. When true and reduced motion is off, the surface is cleared to a
     * translucent tint instead of drawing the cached water. drawWater is skipped whenever it is
     * true.
     */
    volatile boolean videoReady;
    // Emulators draw through a software canvas, on a smaller surface and at a lower frame rate.
    private final boolean softwareRenderer = Build.HARDWARE.contains("ranchu") || Build.HARDWARE.contains("goldfish");
    /**
     * One bitmap per biome, indexed by picture.chapter(). Water is opaque RGB_565 with a tint
     * baked in, and the foreground is ARGB_8888 so it can stay transparent.
     */
    private Bitmap[] waterCache;
    private Bitmap[] foregroundCache;
    /**
     * Buffer size the caches were built for. A mismatch rebuilds all of them.
     */
    private int cacheWidth;
    private int cacheHeight;
    // Negative during normal play. A splash starts counting the sink from zero.
    private double splashAge = -1;
    /**
     * Seconds left in the landing settle. It is set to GameEngine.SETTLE on LAND or COMPLETE and
     * counts down to zero.
     */
    private double impact;
    /**
     * Set by requestHop, or at construction mid-jump, and cleared once flight reaches zero and the
     * launch reaction has been emitted.
     */
    private boolean launchPending;
    /**
     * Animation clock for ripples, wings and sway. It stops during a player pause but keeps
     * running after the game ends.
     */
    private double visualTime;
    /**
     * Camera centre in world units, eased toward the frog each frame.
     */
    private double cameraX;
    private double cameraY;
    /**
     * Reused sample holders. sceneryLeaf is re-sampled for each departed pad and for the next pad
     * just before each is drawn.
     */
    private final LilyMotion.Surface occupiedLeaf = new LilyMotion.Surface();
    private final LilyMotion.Surface targetLeaf = new LilyMotion.Surface();
    private final LilyMotion.Surface sceneryLeaf = new LilyMotion.Surface();
    private final PadFlow padFlow = new PadFlow();
    // One water state per departed pad slot.
    private final PadWater[] departedWater = {new PadWater(), new PadWater(), new PadWater()};
    /**
     * These three references rotate on each hop together with departedWater instead of being
     * reallocated.
     */
    private PadWater occupiedWater = new PadWater();
    private PadWater targetWater = new PadWater();
    private PadWater incomingWater = new PadWater();
    /**
     * Hop count the water states were last arranged for. The initial -1 forces a full reset on the
     * first draw.
     */
    private int waterHop = -1;
    // Fades the sinking frog out from the bottom.
    private final Paint submergePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix submergeMatrix = new Matrix();
    /**
     * Vertical gradient from opaque at local y 0 to transparent at y 1. drawPlunge stretches and
     * moves it through its local matrix.
     */
    private final Shader submergeGradient = new LinearGradient(
            0, 0, 0, 1, 0xFF000000, 0x00000000, Shader.TileMode.CLAMP);
    private final RectF stripDestination = new RectF();
    private final String[] biomes = {"morning", "sunset", "moonlit"};
    /**
     * Vertices of a 5-column by 13-row grid as x,y pairs, matching drawBitmapMesh with mesh width
     * 4 and height 12. reedColors holds one colour per vertex.
     */
    private final float[] reedMesh = new float[13 * 5 * 2];
    private final int[] reedColors = new int[13 * 5];
    /**
     * Cropped lazily on the first reed draw and then reused.
     */
    private Bitmap reeds;

    /**
     * Radial gradient of radius 1 that the canvas scales to the size of each shadow. It is shared
     * by the frog's contact shadow and every pad shadow.
     */
    private final Paint contactPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // Frame statistics.
    public volatile long renderedFrames;
    public volatile long slowFrames;
    /**
     * Accumulated only by the render thread and not volatile, unlike the two counters above.
     */
    public long lockNanos;
    public long drawNanos;
    public long postNanos;
    /**
     * doFrame writes frameTime, and run copies it into consumed. Equal values mean no new frame is
     * waiting. lastScheduled drives the software-renderer throttle.
     */
    private long frameTime, consumed, lastScheduled;
    /**
     * renderAhead is the unspent accumulator time used to extrapolate drawing between steps, and
     * is zero while paused. renderDt is the frame time given to visual subsystems, and is zero
     * during a player pause.
     */
    private double renderAhead, renderDt;
    /**
     * Seconds of result flash. It is set to .7 on any step result and gates the PERFECT banner.
     */
    private double flashTime;

    /**
     * Uses the saved frog selection, with no duet, coach or expansion art.
     */
    public PondView(Context c, GameEngine g, Art a, SaveStore s, Events e) {
        this(c, g, a, s, e, s.selected, null, null, null);
    }

    public PondView(Context c, GameEngine g, Art a, SaveStore s, Events e, int frogIndex,
            DuetSession duet, CoachSession coach, ExpansionArt expansion) {
        super(c);
        setSoundEffectsEnabled(false);
        // The snapshot only needs matching construction parameters, because copyFrom overwrites
        // its state each frame.
        game = g; picture = new GameEngine(g.seed, g.mode, g.level, g.targetHops, g.difficulty);
        art = a; save = s; events = e; this.duet = duet; this.coach = coach;
        frogAnimation = new FrogAnimation(a, frogIndex);
        if (expansion != null && g.mode == GameEngine.CHALLENGE) {
            visitorIndex = FeatureProgress.visitorForStage(g.level);
            if (visitorIndex >= 0) {
                visitor = expansion.image("visitors");
                visitorRegion = ExpansionArt.region(visitor, "visitors", visitorIndex);
            }
        }
        footPressure = new FootPressure(a.footContacts);
        lilyArt = new LilyPadArt(a);
        splashArt = new SplashArt();
        submergePaint.setShader(submergeGradient);
        // DST_OUT removes destination pixels in proportion to the paint's alpha, so the opaque end
        // of the gradient erases fully and the transparent end keeps the frog.
        submergePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // A view built over a game in progress must not replay a past landing or launch.
        impact = g.hops > 0 && !g.jumping ? Math.max(0, GameEngine.SETTLE - g.elapsed) : 0;
        // A jump whose flight is still negative has not left the pad yet, so the launch reaction
        // still fires once flight reaches zero.
        launchPending = g.jumping && g.flight < 0;
        contactPaint.setShader(new RadialGradient(0, 0, 1,
                new int[]{0x24092B2C, 0x19092B2C, 0x00092B2C}, new float[]{0, .78f, 1},
                Shader.TileMode.CLAMP));
        // A translucent surface layered as a media overlay lets a video behind the view show
        // through when the frame is cleared.
        setZOrderMediaOverlay(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
        setFocusable(true); setContentDescription("Pond. Tap to hop in the dotted direction.");
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The camera starts on the frog, so a new view does not pan in.
        cameraX = g.x; cameraY = g.y;
    }

    /**
     * Only an actual change resets the clock. needsFrame is set either way so a paused view still
     * redraws once.
     */
    public void setPaused(boolean value) {
        if (paused != value) clockReset = true;
        paused = value; needsFrame = true;
    }
    public boolean isPaused() { return paused; }
    // Lifecycle suspension, kept separate from the player's pause.
    private volatile boolean suspended;
    /**
     * Suspension blocks both scheduling in doFrame and simulation in run, independently of paused.
     */
    public void setSuspended(boolean value) {
        if (suspended == value) return;
        suspended = value; clockReset = true; needsFrame = true;
    }
    /**
     * A new render thread is started for each created surface. surfaceDestroyed waits for the
     * previous one.
     */
    @Override public void surfaceCreated(SurfaceHolder h) {
        running = true; thread = new Thread(this, "PondRenderer"); thread.start();
        Choreographer.getInstance().postFrameCallback(this);
    }
    @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) { needsFrame = true; }

    /**
     * Caps the buffer width at 720, or 480 in software, and keeps the view's aspect ratio. A
     * 1080x2340 view gets a 720x1560 buffer, which drawPond then scales to a 480-unit-wide logical
     * space.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        if (width <= 0 || height <= 0) return;
        int renderWidth = Math.min(softwareRenderer ? 480 : 720, width);
        getHolder().setFixedSize(renderWidth, Math.round((float) renderWidth * height / width));
    }
    public void shutdown() { surfaceDestroyed(getHolder()); }
    /**
     * Clears running before waking the waiter so it leaves its wait loop. It then joins for at
     * most two seconds.
     */
    @Override public void surfaceDestroyed(SurfaceHolder h) {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        synchronized (clock) { clock.notifyAll(); }
        try { Thread t = thread; if (t != null) t.join(2000); } catch (InterruptedException ex) { Thread.currentThread().interrupt(); }
    }

    /**
     * Reposts itself on every vsync while running, even when it skips a frame, so frames resume
     * without re-registering.
     */
    @Override public void doFrame(long time) {
        if (!running) return;
        Choreographer.getInstance().postFrameCallback(this);
        // A paused view still renders when a frame was requested or the end animation runs.
        if (suspended || paused && !needsFrame && !endAnimation) return;
        // The software renderer is held to roughly 30 frames per second.
        if (softwareRenderer && time - lastScheduled < 31_000_000L) return;
        lastScheduled = time;
        // Publishing a new timestamp is what lets run leave its wait. Unchanged timestamps keep it
        // asleep.
        synchronized (clock) { frameTime = time; clock.notifyAll(); }
    }

    @Override public void run() {
        long previousFrame = 0; double accumulator = 0;
        while (running) {
            long frame;
            synchronized (clock) {
                // The condition is rechecked after each wakeup. An interrupt ends the thread
                // outright.
                while (running && frameTime == consumed) {
                    try { clock.wait(); } catch (InterruptedException ex) { return; }
                }
                frame = frameTime; consumed = frame;
            }
            if (!running) break;
            // The first frame gets dt 0, and long gaps are clamped. A 250 ms stall advances only
            // 0.1 s.
            double dt = previousFrame == 0 ? 0 : Math.min(.1, (frame - previousFrame) / 1_000_000_000.0);
            previousFrame = frame;
            if (clockReset) { clockReset = false; dt = 0; accumulator = 0; }
            Canvas canvas = null;
            synchronized (game) {
                // Shutdown or suspension can arrive while this thread waits for the monitor.
                if (!running) break;
                // Skips simulation and drawing, returning to the wait for the next frame.
                if (suspended) continue;
                // The second argument is true during a player pause while the game is still
                // running.
                reactions.advance(dt, paused && !game.ended);
                if (splashAge >= 0) splashAge += dt;
                // Emits the launch reaction once, on the first frame after the jump leaves the
                // pad.
                if (launchPending && game.jumping && game.flight >= 0 && !paused) {
                    reactions.emit(PondReactions.LAUNCH, game.x, game.y, game.facing(0), false);
                    launchPending = false;
                }
                if (!paused && !game.ended) {
                    accumulator += dt;
                    // Fixed 60 Hz gameplay steps.
                    while (accumulator >= GameEngine.STEP) {
                        // Captured before stepping, so the landing reaction uses the heading at
                        // launch and can tell whether this step collected a firefly.
                        int previousFlies = game.flies;
                        double launchHeading = game.facing(0);
                        // A duet or coach session wraps the step when present, so it can act on
                        // the result.
                        int result = duet != null ? duet.step(GameEngine.STEP)
                                : coach != null ? coach.step(GameEngine.STEP) : game.step(GameEngine.STEP);
                        // The accumulator keeps the remainder. A dt of 2.5 steps runs two steps
                        // and carries half a step into renderAhead.
                        accumulator -= GameEngine.STEP;
                        if (result != GameEngine.NONE) {
                            flashTime = .7;
                            if (result == GameEngine.LAND || result == GameEngine.COMPLETE) {
                                impact = GameEngine.SETTLE;
                                reactions.emit(game.lastPerfect ? PondReactions.PERFECT : PondReactions.LAND,
                                        game.x, game.y, launchHeading, game.flies > previousFlies);
                            } else if (result == GameEngine.SPLASH) {
                                splashAge = 0;
                                reactions.emit(PondReactions.SPLASH, game.frogX(), game.frogY(),
                                        launchHeading, false);
                            }
                            if (result == GameEngine.SPLASH || result == GameEngine.COMPLETE) {
                                // The render thread pauses the game itself. Any remaining
                                // accumulated time is then discarded, and the next setPaused
                                // resets the clock.
                                paused = true;
                            } else if (duet != null && duet.awaitingHandover) {
                                // Hold before the phone is handed over.
                                paused = true;
                            } else if (coach != null && coach.feedback) {
                                // Hold while the coach shows feedback.
                                paused = true;
                            }
                            events.checkpoint(result);
                            post(() -> { if (running) events.event(result); });
                            // Stops stepping in the same frame, so nothing runs past the result
                            // that paused the game.
                            if (paused) break;
                        }
                    }
                } else accumulator = 0;
                // Flash and settle timers freeze during a player pause, but keep running after the
                // game ends so the end animation finishes.
                if (!paused || game.ended) {
                    flashTime = Math.max(0, flashTime - dt);
                    impact = Math.max(0, impact - dt);
                }
                if (!paused || game.ended) visualTime += dt;
                renderAhead = paused ? 0 : accumulator;
                double cameraDt = paused && !game.ended ? 0 : dt;
                // Frame-rate independent camera easing; reduced motion snaps.
                double cameraBlend = save.reduced ? 1 : 1 - Math.exp(-7.5 * cameraDt);
                cameraX += (game.x - cameraX) * cameraBlend;
                cameraY += (game.y - cameraY) * cameraBlend;
                // Everything drawPond reads from the engine comes from this copy, made while the
                // lock is still held.
                picture.copyFrom(game);
                renderDt = paused && !game.ended ? 0 : dt;
                endAnimation = game.ended && (flashTime > 0 || reactions.isActive());
                needsFrame = false;
            }
            boolean posted = false;
            try {
                // Draw from the snapshot outside the game lock, and only onto a valid surface.
                if (!running || !getHolder().getSurface().isValid()) continue;
                long t0 = System.nanoTime();
                // The software path locks a software canvas, and every other device gets a
                // hardware-accelerated one.
                canvas = softwareRenderer ? getHolder().lockCanvas()
                        : getHolder().lockHardwareCanvas();
                lockNanos += System.nanoTime() - t0;
                long drawStart = System.nanoTime();
                if (canvas != null) drawPond(canvas);
                drawNanos += System.nanoTime() - drawStart;
                posted = true;
            } finally {
                // Release the canvas even if drawing throws.
                long t = System.nanoTime();
                if (canvas != null) getHolder().unlockCanvasAndPost(canvas);
                postNanos += System.nanoTime() - t;
            }
            if (posted) {
                renderedFrames++;
                // Counts frames whose clamped dt exceeded 25 ms, or 45 ms in software.
                if (dt > (softwareRenderer ? .045 : .025)) slowFrames++;
            }
        }
    }

    /**
     * Also resets the style to FILL, which callers rely on after stroke drawing.
     */
    private void color(int c) { paint.setColor(c); paint.setStyle(Paint.Style.FILL); }
    /**
     * Text is centred on x with its baseline at y.
     */
    private void words(Canvas c, String s, float x, float y, float size, int argb) {
        text.setColor(argb); text.setTextSize(size); text.setTextAlign(Paint.Align.CENTER);
        c.drawText(s, x, y, text);
    }

    /**
     * Draws in a logical space 480 units wide. A 720x1560 buffer gives scale 1.5 and a logical
     * height of 1040.
     */
    private void drawPond(Canvas g) {
        GameEngine s = picture; float scale = g.getWidth() / 480f;
        float height = g.getHeight() / scale;
        // Rebuilds the cached backgrounds only when the canvas size changes.
        prepareBackgrounds(g.getWidth(), g.getHeight());
        color(0xffffffff);
        // With a playing video the surface is cleared to show it; otherwise the cached still is drawn.
        if (videoReady && !save.reduced) {
            g.drawColor(0, PorterDuff.Mode.CLEAR);
            g.drawColor(0x44244343);
        } else {
            g.drawBitmap(waterCache[s.chapter()], 0, 0, paint);
        }
        // The logical scale is restored by the final restore at the end of this method.
        g.save(); g.scale(scale, scale);
        if (!videoReady) drawWater(g, height);
        drawShore(g, height);
        if (visitor != null && s.hops >= 1 && s.hops <= 3) {
            float visitorY = height * .48f + (save.reduced ? 0 : (float) Math.sin(visualTime * 1.6) * 1.5f);
            visitorDestination.set(3, visitorY - 22, 49, visitorY + 24);
            color(0xffffffff); g.drawBitmap(visitor, visitorRegion, visitorDestination, paint);
        }
        // Places the camera point at x 240, the horizontal centre, and 66% of the way down the
        // screen.
        float offsetX = (float) (240 - this.cameraX), offsetY = (float) (height * .66 - this.cameraY);
        // The world translation is undone before the HUD is drawn, so the HUD uses fixed logical
        // coordinates.
        g.save(); g.translate(offsetX, offsetY);
        // Returns the slot of a pad that just left play, or a negative value when none did this
        // frame.
        int departedLeaf = padFlow.update(s, renderDt);
        // The target pad is sampled renderAhead seconds past the last step, so it moves smoothly
        // between fixed steps.
        float currentX = (float) padFlow.targetX(s, s.elapsed + renderAhead, save.reduced),
                currentY = (float) padFlow.targetY(s, save.reduced);
        float currentScale = padFlow.targetScale(save.reduced);
        double futureFlight = PondMotion.projectedFlight(s.flight, renderAhead, paused);
        double legPhase = FrogFrames.phase(s, renderAhead);
        double pressure = LilyMotion.pressure(s, futureFlight, renderAhead);
        // After a successful finish, the pad overshoots its load and settles in a damped wobble.
        if (s.ended && s.success && impact > 0) {
            double loadPhase = GameEngine.SETTLE - impact;
            pressure = PondMotion.smooth(loadPhase / .07) * 1.10
                    + Math.sin(loadPhase * 12) * 5.6 * Math.exp(-loadPhase * 5);
        }
        LilyMotion.sample(occupiedLeaf, s.x, s.y, visualTime,
                LilyMotion.weight(s, futureFlight), pressure,
                reactions.padRelease(s.x, s.y), s.facing(renderAhead), legPhase, save.reduced);
        LilyMotion.sample(targetLeaf, currentX, currentY, visualTime,
                0, 0, 0, 0, 0, save.reduced);
        // Once the game has ended and settled, speed is replaced by a zero that keeps its sign, so
        // the pose comes to rest facing the same way.
        int cyclePose = FrogFrames.frame(legPhase,
                s.ended && impact <= 0 ? Math.copySign(0, s.speed) : s.speed,
                futureFlight, s.jumping, impact, visualTime, save.reduced);
        footPressure.update(cyclePose, s.facing(renderAhead),
                LilyMotion.weight(s, futureFlight), 1 + Math.max(0, pressure - 1.1) * .4,
                renderDt, s.x, s.y, save.reduced);
        // Reduced motion keeps the pad level.
        occupiedLeaf.shear = save.reduced ? 0 : footPressure.lean();
        // Water states follow the pads: on a hop they rotate through the slots instead of being rebuilt.
        if (waterHop != s.hops) {
            if (departedLeaf >= 0) {
                PadWater leaving = departedWater[departedLeaf];
                departedWater[departedLeaf] = occupiedWater;
                occupiedWater = targetWater; targetWater = incomingWater;
                incomingWater = leaving;
            } else {
                occupiedWater.reset((float) LilyMotion.occupiedRadius(s),
                        PadFlow.style(s, s.hops), s.seed + s.hops, lilyArt);
            }
            // After a rotation, the old incoming state was built for hops+2 of the previous hop,
            // which is hops+1 now, so it already fits the target and is kept.
            if (departedLeaf < 0) targetWater.reset((float) s.radius,
                    PadFlow.style(s, s.hops + 1), s.seed + s.hops + 1, lilyArt);
            // The incoming pad is rebuilt on every change of hop count.
            incomingWater.reset((float) padFlow.nextRadius,
                    PadFlow.style(s, s.hops + 2), s.seed + s.hops + 2, lilyArt);
            waterHop = s.hops;
        }
        // Only the occupied pad's water feels foot pressure and lean.
        occupiedWater.update(renderDt, footPressure, occupiedLeaf.shear,
                save.reduced, lilyArt);
        targetWater.update(renderDt, null, 0, save.reduced, lilyArt);
        // Ripples behind the pads and the frog.
        drawReactions(g, false);
        // Departed pads; those scrolled below the screen are retired.
        for (int i = 0; i < PadFlow.HISTORY; i++) if (padFlow.active[i]) {
            float x = (float) padFlow.x[i], y = (float) padFlow.y[i];
            // y + offsetY is the pad's screen y, and subtracting the radius gives its top edge.
            // The pad retires once that edge is more than 24 units below the screen.
            if (y + offsetY - padFlow.radius[i] > height + 24f) {
                padFlow.active[i] = false; continue;
            }
            departedWater[i].update(renderDt, null, 0, save.reduced, lilyArt);
            LilyMotion.sample(sceneryLeaf, x, y, visualTime,
                    0, 0, reactions.padRelease(x, y), 0, 0, save.reduced);
            pad(g, x, y, padFlow.radius[i], departedWater[i].style, sceneryLeaf, departedWater[i]);
        }
        // The pad after the target, unless the target is the last hop.
        if (!s.ended && (s.targetHops == 0 || s.hops + 1 < s.targetHops)) {
            // The next pad sits at a scaled offset from the animated target. The canvas is scaled
            // by nextSize, so the pad is drawn at the origin.
            float nextX = currentX + (float) padFlow.nextDx * PadFlow.DISTANCE_SCALE,
                    nextY = currentY + (float) padFlow.nextDy * PadFlow.DISTANCE_SCALE;
            float nextScale = (float) padFlow.blend(save.reduced), nextSize = nextScale * PadFlow.DISTANCE_SCALE;
            // Skip a pad that is still invisible.
            if (nextScale > .005f) {
                LilyMotion.sample(sceneryLeaf, nextX, nextY, visualTime,
                        0, 0, 0, 0, 0, save.reduced);
                g.save();
                g.translate(nextX, nextY); g.scale(nextSize, nextSize);
                pad(g, 0, 0, incomingWater.radius, incomingWater.style, sceneryLeaf, incomingWater); g.restore();
            }
        }
        // Drawn after departed and next pads so it overlaps them.
        pad(g, (float) s.x, (float) s.y, (float) LilyMotion.occupiedRadius(s),
                occupiedWater.style, occupiedLeaf, occupiedWater);
        // After a win there is no target pad.
        if (!s.success) {
            g.save(); g.translate(currentX, currentY); g.scale(currentScale, currentScale);
            pad(g, 0, 0, (float) s.radius, targetWater.style, targetLeaf, targetWater); g.restore();
        }
        if (s.hasHazard) {
            color(0x66683335); g.drawCircle((float) s.hazardX, (float) s.hazardY, 25, paint);
            color(0xffffffff); art.frame(g, "props", 7, (float) s.hazardX, (float) s.hazardY, 70, paint);
        }
        // Twelve aim dots 20 units apart along the facing, so the gold marker lands 240 units out.
        // The smaller dots shimmer in a wave that travels with time.
        if (!s.jumping && !s.ended) {
            for (int i = 1; i <= 12; i++) {
                float x = (float) (s.x + Math.cos(s.facing(renderAhead)) * 20 * i);
                float y = (float) (s.y + Math.sin(s.facing(renderAhead)) * 20 * i);
                color(i == 12 ? 0xfff5d57e : 0xaafff4cf); if (!save.reduced && i < 12) paint.setAlpha((int) (115 + 65 * (.5 + .5 * Math.sin(i * .55 - visualTime * 4.0)))); g.drawCircle(x, y, i == 12 ? 7 : 2.5f, paint);
            }
        }
        // The pulse swings between 0.84 and 1.16.
        color(0xffffffff); float pulse = save.reduced ? 1 : (float) (1 + .16 * Math.sin(visualTime * 3.6));
        float fly = currentY - 3 + (save.reduced ? 0 : (float) Math.sin(visualTime * 2.8) * 3);
        if (!s.success) drawWings(g, currentX, fly, visualTime, currentScale * 1.2f);
        color(0xffffffff);
        if (!s.success) art.frame(g, "props", 6, currentX, fly, 30 * pulse * currentScale, paint);
        color(0x22fff0a0); if (!s.success) g.drawCircle(currentX, currentY, 22 * pulse * currentScale, paint);
        // With sink 4 s and elapsed 3 s, remaining is 0.25, below 0.3, so the ring turns coral,
        // sweeps 90° clockwise from the top and the label reads "1.0s".
        if (s.sink > 0 && !s.jumping && !s.ended) {
            float remaining = (float) Math.max(0, 1 - s.elapsed / s.sink); paint.setColor(remaining < .3 ? 0xfff09e86 : 0xfff8df9b); paint.setStrokeWidth(5); paint.setStyle(Paint.Style.STROKE);
            g.drawArc((float) s.x - occupiedWater.radius - 8, (float) s.y - occupiedWater.radius - 8, (float) s.x + occupiedWater.radius + 8, (float) s.y + occupiedWater.radius + 8, -90, 360 * remaining, false, paint);
            paint.setStyle(Paint.Style.FILL); words(g, String.format(Locale.US, "%.1fs", s.sink - s.elapsed), (float) s.x, (float) s.y + occupiedWater.radius + 29, 17, 0xffffebbf);
        }
        double sampleT = 0;
        // Fraction of the flight completed, used to place the shadow and frog between the start
        // and end points.
        if (s.jumping) sampleT = Math.max(0, futureFlight) / GameEngine.FLIGHT;
        float immersionX = (float) (s.x + (s.jumping ? (s.endX - s.x) * sampleT : 0));
        float immersionY = (float) (s.y + (s.jumping ? (s.endY - s.y) * sampleT : 0));
        float lift = s.jumping ? (float) PondMotion.airborne(futureFlight) : 0;
        // During a hop the origin pad's response fades out early and the target pad's fades in late.
        float oldPadVisible = s.jumping ? (float) (1 - PondMotion.smooth(sampleT / .22)) : 1;
        float targetVisible = s.jumping ? (float) PondMotion.smooth((sampleT - .78) / .22) : 0;
        float occupiedHeave = occupiedLeaf.heave * oldPadVisible;
        float targetHeave = targetLeaf.heave;
        float occupiedSquash = 1 + (occupiedLeaf.scaleY - 1) * oldPadVisible;
        float occupiedShear = occupiedLeaf.shear * oldPadVisible;
        // A lift of 1 shrinks the shadow to 70% and lowers its base alpha from 255 to 145.
        float shadowScale = 1 - .3f * lift;
        // Contact shadow under the frog, shrinking and fading while airborne or sinking.
        g.save(); float contactY = occupiedHeave + targetHeave * targetVisible + immersionY;
        g.translate(immersionX, 2 + contactY); g.skew(0, occupiedShear); g.scale(shadowScale * 25, shadowScale * 22 * occupiedSquash);
        // After a splash the shadow alpha is further scaled by the submergence remaining.
        contactPaint.setAlpha((int) ((255 - 110 * lift) * (splashAge < 0 ? 1
                : 1 - PondMotion.submergence(splashAge))));
        // Alpha is reset because the same paint draws every pad shadow.
        g.drawCircle(0, 0, 1, contactPaint); contactPaint.setAlpha(255); g.restore();
        // A failed game draws the sinking frog instead of the normal animated one.
        if (s.ended && !s.success) {
            drawPlunge(g, immersionX, immersionY);
        } else {
            // The frog rises 12 units per unit of lift and grows 8% at full lift. The rotation
            // adds 90° to its heading.
            g.save(); g.translate(immersionX, contactY - 12 * lift);
            g.skew(0, occupiedShear); g.scale(1, occupiedSquash);
            g.rotate(90f + (float) Math.toDegrees(s.facing(renderAhead))); color(0xffffffff);
            float frogScale = LilyMotion.FROG_SCALE * (1 + .08f * lift); g.scale(frogScale, frogScale);
            // Foot pressure is withheld while the frog is in the air after leaving the pad.
            frogAnimation.draw(g, FrogFrames.phase(s, renderAhead),
                    s.ended && impact <= 0 ? Math.copySign(0, s.speed) : s.speed,
                    futureFlight, s.jumping, impact, visualTime, save.reduced,
                    s.jumping && futureFlight > 0 ? null : footPressure,
                    s.facing(renderAhead), LilyMotion.FROG_SCALE);
            g.restore();
        }
        drawReactions(g, true);
        // Restores the camera translation, leaving only the logical scale for the HUD.
        g.restore();
        color(0xd9143436); g.drawRoundRect(114, 18, 366, 80, 28, 28, paint);
        String scoreText = duet != null ? "PLAYER " + (duet.activePlayer + 1) : Integer.toString(s.score);
        words(g, scoreText, 240, 59, duet != null ? 25 : 31, 0xfffff6d8);
        color(0xd9143436); g.drawRoundRect(90, 88, 390, 120, 16, 16, paint);
        // A single-player game with a 20-hop target reads "HOPS  5 / 20     •     FIREFLIES  3".
        String stats = (duet != null ? "TOGETHER  " : "HOPS  ") + s.hops
                + (s.targetHops > 0 ? " / " + s.targetHops : "")
                + (duet != null ? "     •     TURN  " + duet.turnHops + "/3"
                : "     •     FIREFLIES  " + s.flies);
        words(g, stats, 240, 109, 14, 0xffffefc7);
        // The banner only appears in solo play, and never after a failed ending.
        if (duet == null && coach == null && flashTime > 0 && s.lastPerfect && (!s.ended || s.success))
            words(g, "PERFECT  ×" + Math.max(1, s.combo), 240, height * .45f, 25, 0xffffdf8e);
        String prompt = s.mode == GameEngine.TUTORIAL
                ? (s.hops == 0 ? "Wait for the dots to meet the lily pad"
                : s.hops == 1 ? "Land near the centre for a perfect hop"
                : "Catch the glow. One tap at a time.")
                : coach != null ? "COACH  •  One jump at a time"
                : duet != null ? "THREE HOPS  •  THEN PASS THE PHONE"
                : s.mode == GameEngine.PRACTICE ? "PRACTICE  •  Take your time" : "TAP TO HOP";
        if (!s.jumping && !s.ended) { color(0xd9143436); g.drawRoundRect(26, height - 73, 454, height - 27, 23, 23, paint); words(g, prompt, 240, height - 45, s.mode == GameEngine.TUTORIAL ? 16 : 14, 0xffffefc7); }
        g.restore();
    }

    // Fluttering vector wings.
    private void drawWings(Canvas g, float x, float y, double time, float size) {
        // Wings are omitted entirely under reduced motion.
        if (save.reduced) return;
        // The wing length swings between 2.3 and 4.4 units.
        float beat = (float) (2.3 + 2.1 * Math.abs(Math.sin(time * 23)));
        color(0x7afff5d4); g.save(); g.translate(x, y); g.scale(size, size); g.rotate(-24);
        g.drawOval(-2 * beat, -3.5f, -1, 1, paint); g.rotate(48); g.drawOval(1, -3.5f, 2 * beat, 1, paint);
        g.restore();
    }

    /**
     * Called twice per frame: with front false beneath the pads, and with front true above the
     * frog.
     */
    private void drawReactions(Canvas g, boolean front) {
        for (PondReactions.Burst b : reactions.bursts) if (b.active) {
            float t = (float) b.fraction(), u = (float) b.x, v = (float) b.y;
            boolean splash = b.kind == PondReactions.SPLASH,
                    launch = b.kind == PondReactions.LAUNCH,
                    gold = b.kind == PondReactions.PERFECT;
            // Splash bursts are handed entirely to splashArt, for both layers.
            if (splash) { splashArt.draw(g, b, front, save.reduced); }
            else if (!front) {
                // Expanding rings on the water; reduced motion draws one.
                int rings = save.reduced ? 1 : splash ? 3 : 2;
                for (int ring = 0; ring < rings; ring++) {
                    // Each extra ring starts 0.13 s later over a shorter span. With age 0.3 and
                    // duration 0.8, ring 1 is at (0.3-0.13)/(0.8-0.13), about 0.254.
                    float age = (float) ((b.age - ring * .13) / (b.duration - ring * .13));
                    if (age <= 0 || age >= 1) continue;
                    // The rings in this branch grow from 50 to 83 units as age goes from 0 to 1,
                    // or stay fixed at 60 under reduced motion.
                    float rx = save.reduced ? 60 : (splash ? 9 : 50) + (splash ? 90 : 33) * age;
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1.5f - .8f * age);
                    paint.setColor(gold ? 0xffffe9a1 : 0xffc5ece1);
                    // The ring fades in over the first 8% of its age, then fades with the square
                    // of what remains.
                    paint.setAlpha((int) (125.0 * PondMotion.smooth(age / .08) * (1 - age) * (1 - age)));
                    g.drawOval(u - rx, v - .78f * rx, u + rx, v + .78f * rx, paint);
                }
            } else {
                // Droplets and sparks are omitted under reduced motion.
                if (save.reduced) continue;
                int particles = splash ? 9 : launch ? 4 : 6;
                double window = splash ? .75 : launch ? .38 : .5;
                if (b.age < window) {
                    for (int i = 0; i < particles; i++) {
                        double progress = b.age / window;
                        // Launch droplets fan out behind the frog; others spread by the golden angle.
                        double angle = launch ? b.heading + Math.PI + (i - 1.5) * .3
                                : b.heading + i * 2.399963;
                        double spread = splash ? 14 + (i * 17 % 31 + 40) * progress
                                : launch ? 30 + 22 * progress : 46 + 22 * progress;
                        float px = u + (float) (Math.cos(angle) * spread),
                                py = v + (float) (Math.sin(angle) * spread * .8
                                        - PondReactions.dropletHeight(b.age, window,
                                        splash ? 23 + (i % 4) * 9 : 15 + (i % 3) * 4));
                        // Each droplet shrinks to 30% of its size by the end of its window.
                        float size = (float) ((splash ? 1.5 + i % 3 * .6
                                : 2.0) * (1 - .7 * progress));
                        color(0xFFB8E4DA); paint.setAlpha((int) (185 * (1 - progress)));
                        g.drawOval(px - size, py - size * 1.3f, px + size, py + size * 1.3f, paint);
                        paint.setColor(0xFFEEFBEC); paint.setAlpha((int) (170 * (1 - progress)));
                        g.drawCircle(px - size * .2f, py - size * .35f, size * .35f, paint);
                    }
                }
                // A collected firefly throws five sparks that orbit and rise 58 units. Perfect
                // landings add a cross that opens and closes.
                if (b.collected) for (int i = 0; i < 5; i++) {
                    float p = (float) PondMotion.smooth(t), jump = 22 * p + 9;
                    double a = i * Math.PI * 2 / 5 + t * 2;
                    float x = u + (float) Math.cos(a) * jump,
                            y = v - 20 - 58 * p + (float) Math.sin(a) * jump * .5f;
                    color(0xfff8db89); paint.setAlpha((int) (210 * (1 - t)));
                    g.drawCircle(x, y, 2.4f * (1 - .5f * t), paint);
                    if (gold) { paint.setStrokeWidth(1.1f);
                        float arm = 4 * (float) Math.sin(t * Math.PI);
                        g.drawLine(x - arm, y, x + arm, y, paint);
                        g.drawLine(x, y - arm, x, y + arm, paint); }
                }
            }
        }
        // Leaves the shared paint opaque white with FILL style for the next caller.
        color(0xffffffff);
    }

    private void prepareBackgrounds(int width, int height) {
        // All biome caches are rebuilt only when the buffer size changes.
        if (waterCache != null && cacheWidth == width && cacheHeight == height) return;
        waterCache = new Bitmap[biomes.length]; foregroundCache = new Bitmap[biomes.length];
        cacheWidth = width; cacheHeight = height;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        RectF target = new RectF(0, 0, width, height);
        for (int i = 0; i < biomes.length; i++) {
            waterCache[i] = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            Canvas c = new Canvas(waterCache[i]); p.setColor(0xffffffff);
            // The tint is the same colour drawPond uses over a playing video.
            art.full(c, biomes[i], target, p); p.setColor(0x44244343); c.drawRect(target, p);
            foregroundCache[i] = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            p.setColor(0xffffffff); art.full(new Canvas(foregroundCache[i]), "foreground-" + biomes[i], target, p);
        }
    }

    private void pad(Canvas g, float x, float y, float radius, int style,
            LilyMotion.Surface leaf, PadWater water) {
        // Stays -1 unless a fade layer is opened, so only an opened layer is restored.
        int saveCount = -1;
        // Only the occupied pad sinks after a splash.
        if (splashAge >= 0 && !picture.jumping && !picture.success && leaf == occupiedLeaf) {
            float extent = radius + 20;
            saveCount = g.saveLayerAlpha(x - extent, y - extent, x + extent, y + extent,
                    (int) (255 * (1 - PondMotion.submergence(splashAge))));
        }
        if (!save.reduced) {
            // A faint ripple arc spreading from the pad.
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1);
            float ripple = (float) FrogFrames.cycle(visualTime * .32 + x * .007);
            // The ripple's alpha peaks at 26 halfway through its cycle. The x term offsets pads so
            // they ripple out of step.
            paint.setColor(0xFFD1E8CA); paint.setAlpha((int) (26 * Math.sin(ripple * Math.PI)));
            float ringRadius = radius + 5 + ripple * 15;
            // Draws a 115° arc of a flattened ellipse, starting at 45° for style 1 and at 15°
            // otherwise.
            g.drawArc(x - ringRadius, y - ringRadius * .82f,
                    x + ringRadius, y + ringRadius * .82f,
                    style == 1 ? 45 : 15, 115, false, paint);
        }
        // Soft shadow under the pad.
        g.save(); g.translate(x, y + 3); g.scale(radius + 12, radius + 9);
        g.drawCircle(0, 0, 1, contactPaint); g.restore();
        // Only the occupied pad is shaped by the frog's feet.
        lilyArt.draw(g, x, y, radius, style, leaf,
                leaf == occupiedLeaf ? footPressure : null, visualTime, save.reduced, water);
        if (saveCount >= 0) g.restoreToCount(saveCount);
    }

    private void drawPlunge(Canvas g, float x, float y) {
        // At full submergence nothing is drawn.
        double age = Math.max(0, splashAge), drop = PondMotion.submergence(age);
        if (drop >= 1) return;
        g.save(); g.translate(x, y);
        g.rotate((float) Math.toDegrees(picture.facing(0)) + 90);
        // As it sinks, the frog rises 9 units in its rotated frame, shrinks 10% and flattens 42%
        // vertically.
        g.translate(0, save.reduced ? 0 : -9 * (float) drop);
        float scale = LilyMotion.FROG_SCALE * (float) (1 - .1 * drop);
        g.scale(scale, scale * (1 - .42f * (float) drop));
        // A faint copy that peaks midway through the sink.
        int portion = g.saveLayerAlpha(-100, -100, 100, 100,
                (int) (65 * drop * (1 - drop)));
        frogAnimation.draw(g, FrogFrames.phase(picture, 0), picture.speed, picture.flight,
                picture.jumping, 0, visualTime, save.reduced);
        g.restoreToCount(portion);
        // The main copy's alpha falls to 70% at full drop, and the copy is isolated in its own
        // layer so the erase below affects only this frog.
        int below = g.saveLayerAlpha(-100, -100, 100, 100, (int) (255 * (1 - .3 * drop)));
        frogAnimation.draw(g, FrogFrames.phase(picture, 0), picture.speed, picture.flight,
                picture.jumping, 0, visualTime, save.reduced);
        // Erase the frog from below with a gradient that rises as it sinks.
        submergeMatrix.setScale(1, 15); submergeMatrix.postTranslate(0, (float) (-90 + drop * 180));
        submergeGradient.setLocalMatrix(submergeMatrix);
        g.drawRect(-100, -100, 100, 100, submergePaint);
        g.restoreToCount(below); g.restore();
    }

    private void drawWater(Canvas g, float height) {
        if (save.reduced) return;
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.2f);
        // Positions use % before +, so i = 5 gives x = 45 + 485 % 390 = 140 before sway. The y
        // spread is at least 160 units.
        for (int i = 0; i < 18; i++) {
            float x = 45 + i * 97 % 390 + (float) Math.sin(visualTime * .23 + i * 1.8) * 14;
            float y = 135 + i * 137 % Math.max(160, (int) height - 235)
                    + (float) Math.cos(visualTime * .31 + i) * 7;
            // Each ripple's life cycles from 0 to 1, fading in and out while its width grows from
            // 12 to 38 units.
            float life = (float) ((visualTime * .17 + i * .381) % 1);
            paint.setColor(0xffbfe5c5); paint.setAlpha((int) (32 * Math.sin(life * Math.PI)));
            float rx = 26 * life + 12, ry = .28f * rx;
            g.drawOval(x - rx, y - ry,
                    x + rx, y + ry, paint);
        }
        paint.setAlpha(255); paint.setStyle(Paint.Style.FILL);
    }

    private void drawShore(Canvas g, float height) {
        // The foreground is stretched over the whole logical screen.
        color(0xffffffff); Bitmap shore = foregroundCache[picture.chapter()];
        stripDestination.set(0, 0, 480, height);
        g.drawBitmap(shore, null, stripDestination, paint);
        // Slots 0, 2 and 4 put reeds at x 18. Slots 1 and 3 put floating props at x 464. The rows
        // start 27% of the way down and are 14.5% apart.
        for (int i = 0; i < 5; i++) {
            float x = i % 2 == 0 ? 18 : 464, y = height * (.27f + i * .145f);
            // Reeds on the left bank, floating props with a ripple ring on the right.
            if (i % 2 == 0) drawReeds(g, x, y, i);
            else {
                float sway = save.reduced ? 0 : (float) Math.sin(visualTime * .65 + i) * 1.2f;
                paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f);
                paint.setColor(0x46BEDEC6); g.drawOval(x - 17, y + 8, x + 17, y + 15, paint);
                color(0xffffffff); g.save();
                if (!save.reduced) g.rotate((float) Math.sin(visualTime * .43 + i) * 1.5f, x, y);
                art.frame(g, "props", 4, x, y + sway, 42, paint); g.restore();
            }
        }
        // Fireflies drifting along both banks.
        if (save.reduced) return;
        // Nine fireflies alternate between x 30 and x 440, and each pulses with its own phase.
        for (int i = 0; i < 9; i++) {
            float x = i % 2 == 0 ? 30 : 440;
            x += (float) Math.sin(visualTime * .63 + i * 2.1) * 14;
            float y = 145 + i * 131 % Math.max(160, (int) height - 225)
                    + (float) Math.cos(visualTime * .47 + i) * 18;
            float glow = (float) (.5 + .5 * Math.sin(visualTime * 2.3 + i));
            color(0x33FFE69A); g.drawCircle(x, y, 7 + 5 * glow, paint); drawWings(g, x, y, visualTime + i, .45f);
            color(0xffffedb3); paint.setAlpha((int) (120 + 110 * glow)); g.drawCircle(x, y, 1.7f + glow, paint);
        }
        paint.setAlpha(255);
    }

    private void drawReeds(Canvas g, float x, float baseY, int seed) {
        // If cropping yields null, the next call retries and reeds are skipped until it succeeds.
        if (reeds == null) reeds = art.cropFrame("props", 3, 150);
        Bitmap bitmap = reeds; if (bitmap == null) return;
        // The reed is drawn 92 units tall and keeps the bitmap's aspect ratio.
        float width = bitmap.getWidth() * 92f / bitmap.getHeight(), pivot = .5f;
        int chapter = picture.chapter(); float depth = seed == 4 ? .13f : .27f;
        // With depth 0.27, the waterline sits 0.3218 · 92, about 29.6 units, below baseY.
        float waterlineY = baseY + (pivot - .66f * depth) * 92;
        // Waterline arc behind the reeds; the front half is drawn after the mesh.
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.9f);
        paint.setColor(chapter == 1 ? 0x48E2BC9D : chapter == 2 ? 0x489DC7D0 : 0x48C0E5C5);
        float waterlineRadius = 21 + (save.reduced ? 0 : (float) Math.sin(visualTime * 1.3 + seed) * 2);
        g.drawArc(x - waterlineRadius, waterlineY - 3.5f, x + waterlineRadius, waterlineY + 3.5f,
                190, 150, false, paint);
        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row <= 12; row++) for (int col = 0; col <= 4; col++) {
            // The bend weight is 1 at the top row and 0 at the bottom, so the stem's top drops
            // slightly as it sways while its base stays put.
            float u = col / 4f, v = row / 12f, bend = (1 - v) * (1 - v);
            float dx = save.reduced ? 0 : (float) ShoreMotion.bend(u, v, visualTime, seed);
            // Row 2, column 3 maps to index (2·5+3)·2 = 26, and its colour goes to slot 13.
            int index = (row * 5 + col) * 2;
            reedMesh[index] = x - width / 2 + u * width + dx;
            reedMesh[index + 1] = baseY - 46 + v * 92 + (save.reduced ? 0 : Math.abs(dx) * .12f * bend);
            // Submerged parts are tinted by chapter and fade out.
            double submerged = ShoreMotion.submersion(v, depth);
            int red = (int) (255 - (chapter == 1 ? 70 : 115) * submerged);
            int green = (int) (255 - (chapter == 1 ? 93 : 67) * submerged);
            int blue = (int) (255 - (chapter == 1 ? 115 : 63) * submerged);
            // Fully submerged vertices become transparent, and partly submerged ones are tinted
            // toward the chapter's water colour.
            int alpha = (int) (255 * (1 - submerged));
            reedColors[index / 2] = Color.argb(alpha, red, green, blue);
        }
        color(0xffffffff);
        // The mesh is 4 by 12 cells over 5 by 13 vertices. Each per-vertex colour is multiplied
        // with the bitmap.
        g.drawBitmapMesh(bitmap, 4, 12, reedMesh, 0, reedColors, 0, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(.8f);
        paint.setColor(chapter == 1 ? 0x65D5B298 : chapter == 2 ? 0x659BBDC8 : 0x65BCDFC5);
        g.drawArc(x - waterlineRadius, waterlineY - 3.5f, x + waterlineRadius, waterlineY + 3.5f,
                15, 145, false, paint);
        paint.setStyle(Paint.Style.FILL); color(0xffffffff);
    }

    /**
     * Runs under the game lock, so it cannot interleave with a simulation step. Taps while stopped
     * or paused, or jumps the session rejects, are ignored without a callback.
     */
    public void requestHop() {
        synchronized (game) {
            if (!running) return;
            if (paused) return;
            if (duet != null ? !duet.jump() : coach != null ? !coach.jump() : !game.jump()) return;
            // Lets the render thread emit the launch reaction once flight begins.
            launchPending = true;
            events.hop();
        }
    }

    // A click, including one from accessibility services, requests a hop.
    @Override public boolean performClick() { super.performClick(); requestHop(); return true; }

    /**
     * Only ACTION_DOWN hops. Returning true claims the whole gesture so later events keep arriving
     * here.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) performClick();
        return true;
    }
}

/*
 * Drives a seconds clock for animated drawing. It ticks about every 33 ms only while the view is
 * attached, animated, shown, focused and not in reduced motion. Attach, focus and visibility
 * callbacks, plus changes to the system animator scale, all go through refreshClock(), which
 * restarts or stops the tick. animateEntrance() gives any view a fade-and-slide that pauses with
 * its window and snaps to its end state when motion is reduced or the view detaches.
 */
package com.norvilia.pocketpond;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

abstract class GentleView extends View {
    final SaveStore preferences;
    double seconds;
    boolean animated = true;
    private boolean attached;
    private long lastTickMillis;
    private final Runnable motionSettingChanged = this::refreshClock;
    /**
     * Debounces animator-scale changes: each change cancels any pending refresh and schedules one
     * for 100 ms later.
     */
    private final ContentObserver motionObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override public void onChange(boolean selfChange) {
            if (!attached) return;
            removeCallbacks(motionSettingChanged);
            postDelayed(motionSettingChanged, 100L);
        }
    };
    private final Runnable tick = new Runnable() { public void run() {
        if (!canAnimate()) return;
        long now = SystemClock.uptimeMillis();
        // Adds the real time since the last tick, clamped to 0–100 ms so a stall cannot make the
        // animation leap.
        seconds += Math.min(.10, Math.max(0, now - lastTickMillis) / 1000.0);
        lastTickMillis = now; invalidate(); postDelayed(this, 33L);
    }};
    GentleView(Context c, SaveStore s) { super(c); preferences = s; }
    final boolean reduced() {
        // Game scenes ignore the system animator setting and follow only the stored preference.
        return preferences.reduced || (!gameScene() && !ValueAnimator.areAnimatorsEnabled());
    }
    protected boolean gameScene() { return false; }
    protected boolean motionVisible() { return true; }
    private boolean canAnimate() {
        return attached && animated && !reduced() && getWindowVisibility() == VISIBLE && hasWindowFocus() && isShown() && motionVisible();
    }
    final void refreshClock() {
        // Removing the tick first keeps it from being queued twice. Resetting lastTickMillis keeps
        // paused time out of the clock.
        removeCallbacks(tick); lastTickMillis = SystemClock.uptimeMillis();
        if (canAnimate()) postDelayed(tick, 33L); invalidate();
    }
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow(); attached = true;
        getContext().getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE), false, motionObserver);
        refreshClock();
    }
    @Override protected void onDetachedFromWindow() {
        attached = false; removeCallbacks(tick); removeCallbacks(motionSettingChanged);
        getContext().getContentResolver().unregisterContentObserver(motionObserver);
        super.onDetachedFromWindow();
    }
    @Override public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); refreshClock(); }
    // The super constructor may call these before the fields are initialized.
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (tick != null) refreshClock(); }
    @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView, visibility); if (tick != null) refreshClock(); }
    /** Fades and slides the view in once it is visible, unless motion is reduced. */
    static void animateEntrance(View view, SaveStore store) {
        // When motion is already reduced, the view is left exactly as it is.
        if (!store.reduced && ValueAnimator.areAnimatorsEnabled()) new EntranceMotion(view, store);
    }

    /**
     * The only references to this object are the listeners registered on the view and the
     * animator, and finish() removes them all.
     */
    private static final class EntranceMotion implements View.OnAttachStateChangeListener,
            ViewTreeObserver.OnWindowFocusChangeListener, ViewTreeObserver.OnPreDrawListener {
        private final View target;
        private final SaveStore store;
        private final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        private ViewTreeObserver observer;
        private boolean finished;
        EntranceMotion(View view, SaveStore motionStore) {
            target = view; store = motionStore; animator.setDuration(220L);
            animator.setInterpolator(new DecelerateInterpolator());
            animator.addUpdateListener(a -> {
                synchronize();
                // synchronize() may have just finished the motion, and finishing already applies
                // the end state.
                if (!finished) apply((Float) a.getAnimatedValue());
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator a) { finish(); }
            });
            // Shows the faded, lowered start state at once. If the view is not attached yet,
            // onViewAttachedToWindow hooks the tree observer later.
            target.addOnAttachStateChangeListener(this); apply(0f);
            if (target.isAttachedToWindow()) observe(); synchronize();
        }
        private void apply(float f) {
            // As f goes from 0 to 1, alpha moves from 0.35 to 1 and the offset from 6 dp to 0.
            target.setAlpha(.35f + .65f * f);
            target.setTranslationY(6f * target.getResources().getDisplayMetrics().density * (1f - f));
        }
        private void observe() {
            // Dropping the old observer first avoids duplicate listeners after a re-attach, where
            // the view may have a new tree observer.
            unobserve(); observer = target.getViewTreeObserver();
            observer.addOnWindowFocusChangeListener(this); observer.addOnPreDrawListener(this);
        }
        private void unobserve() {
            // A dead ViewTreeObserver throws on removal, so only a live one is touched.
            if (observer != null && observer.isAlive()) {
                observer.removeOnWindowFocusChangeListener(this); observer.removeOnPreDrawListener(this);
            }
            observer = null;
        }
        private void synchronize() {
            if (finished) return;
            // Switching to reduced motion mid-animation ends it at once in its final state.
            if (store.reduced || !ValueAnimator.areAnimatorsEnabled()) { finish(); return; }
            // Runs only while the view is visible and focused. Otherwise a running animation is
            // paused until the next focus change or pre-draw resumes it.
            if (target.isAttachedToWindow() && target.hasWindowFocus()
                    && target.getWindowVisibility() == View.VISIBLE && target.isShown()) {
                if (!animator.isStarted()) animator.start();
                else if (animator.isPaused()) animator.resume();
            } else if (animator.isStarted() && !animator.isPaused()) animator.pause();
        }
        private void finish() {
            if (finished) return;
            // finished is set before cancel() because cancelling fires onAnimationEnd, which calls
            // finish() again.
            finished = true; animator.cancel(); animator.removeAllUpdateListeners();
            animator.removeAllListeners(); apply(1f); target.removeOnAttachStateChangeListener(this); unobserve();
        }
        @Override public void onViewAttachedToWindow(View v) { observe(); synchronize(); }
        @Override public void onViewDetachedFromWindow(View v) { finish(); }
        @Override public void onWindowFocusChanged(boolean hasFocus) { synchronize(); }
        /**
         * Checking before every frame catches visibility changes that bring no focus event.
         * Returning true lets drawing go ahead.
         */
        @Override public boolean onPreDraw() { synchronize(); return true; }
    }
}

package com.norvilia.pocketpond;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the app the way a launcher does and reads and taps what it shows. */
final class Pond {
    private Pond() {}

    /** Resolves the launcher intent through the manifest, then creates, starts, resumes and focuses it. */
    static ActivityController<? extends Activity> launcher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        try {
            Class<? extends Activity> type = Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class);
            main.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
            return Robolectric.buildActivity(type, main).setup().windowFocusChanged(true);
        } catch (ClassNotFoundException missing) {
            throw new AssertionError(missing);
        }
    }

    static MainActivity launch() { return (MainActivity) launcher().get(); }

    /** A device decodes each recording; Robolectric plays a source only once the host gives its length. */
    static void hostDecodesEachRecordingAs(int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The texts of every shown TextView and Button, in layout order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        T found = search(root, type, text);
        assertNotNull("No " + type.getSimpleName() + " \"" + text + "\" in " + texts(root), found);
        return found;
    }

    private static <T extends View> T search(View view, Class<T> type, String text) {
        if (type.isInstance(view) && view.isShown() && (text == null || view instanceof TextView
                && ((TextView) view).getText().toString().startsWith(text))) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = search(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the shown button whose text starts with the given words. */
    static void tap(MainActivity activity, String text) {
        find(activity.content, android.widget.Button.class, text).performClick();
        idle();
    }

    /** Taps the button whose text starts with the given words in the latest dialog. */
    static void tapInDialog(String text) {
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.Button.class, text).performClick();
        idle();
    }

    /** Runs the main looper while background threads finish, until done holds. */
    static void await(String what, BooleanSupplier done) {
        for (int tries = 0; tries < 500 && !done.getAsBoolean(); tries++) {
            idle();
            try { Thread.sleep(10); } catch (InterruptedException stop) { throw new AssertionError(stop); }
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** Waits for a background load to show the given text. */
    static void awaitText(MainActivity activity, String text) {
        await("No \"" + text + "\"", () -> texts(activity.content).contains(text));
    }

    /** Waits for the frog's sprites to load off the UI thread and the game view to appear. */
    static PondView awaitGame(MainActivity activity) {
        await("The game never opened", () -> search(activity.content, PondView.class, null) != null);
        return search(activity.content, PondView.class, null);
    }

    /**
     * Plays one hop on the shown game. Robolectric never creates a SurfaceView's surface, so
     * PondView's render thread never runs here; this stands in for it and for its requestHop: it
     * steps the session the view steps (duet, coach or game) at 60 Hz under the game lock, aims
     * until the landing is perfect (or a splash), jumps and calls hop, then reports the result to the
     * view's events in PondView's order. Returns the result.
     */
    static int hop(MainActivity activity, boolean land) {
        GameEngine game = awaitGame(activity).game;
        while (!((game.hops == 0 || game.elapsed >= GameEngine.SETTLE) && (land
                ? game.safeAt(0) && game.landingDistance(0) <= game.radius * GameEngine.PERFECT_RATIO
                : !game.safeAt(0)))) step(activity, game);
        synchronized (game) {
            if (!(activity.duet != null ? activity.duet.jump() : activity.coach != null ? activity.coach.jump() : game.jump()))
                throw new AssertionError("The hop was refused");
            activity.hop();
        }
        int result;
        do result = step(activity, game); while (result == 0);
        synchronized (game) { activity.checkpoint(result); }
        activity.event(result);
        idle();
        return result;
    }

    private static int step(MainActivity activity, GameEngine game) {
        synchronized (game) {
            return activity.duet != null ? activity.duet.step(GameEngine.STEP)
                    : activity.coach != null ? activity.coach.step(GameEngine.STEP) : game.step(GameEngine.STEP);
        }
    }
}

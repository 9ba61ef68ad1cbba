/*
 * Walks MainActivity through Pond's launcher and taps to check back navigation on each screen, an
 * endless-pond run surviving destruction of the activity, and an echo song that pauses with the
 * app. Screens are identified by the activity's screen string.
 */
package com.norvilia.pocketpond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * The looper is idled before the assertion because screen changes posted to the main looper
     * have not run until then.
     */
    private static void back(MainActivity activity, String expected) {
        activity.onBackPressed();
        Pond.idle();
        assertEquals(expected, activity.screen);
    }

    @Test public void backGoesOneLevelUpOnEveryScreen() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Discovery journal");
        Pond.tap(activity, "Follow the next clue");
        back(activity, "feature-journal");
        back(activity, "home");
        Pond.tap(activity, "Frog puzzles");
        Pond.tap(activity, "Pip");
        Pond.tap(activity, "4 pieces");
        back(activity, "puzzle-choose");
        back(activity, "puzzles");
        back(activity, "home");
        // Giving index 0 a star makes the map show a button starting with "2 · ", which the tap
        // below matches by prefix.
        activity.save.stars[0] = 1;
        Pond.tap(activity, "Adventures");
        Pond.tap(activity, "Pond postcards");
        Pond.tap(activity, "2 · ");
        back(activity, "map");
        back(activity, "modes");
        back(activity, "home");
        // On home, back finishes the activity instead of changing screen, so there is nothing to
        // idle or compare.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void aRunSurvivesTheAppBeingPausedAndDestroyed() {
        ActivityController<? extends Activity> app = Pond.launcher();
        MainActivity activity = (MainActivity) app.get();
        Pond.tap(activity, "Adventures");
        Pond.tap(activity, "Endless pond");
        Pond.hop(activity, true);
        Pond.hop(activity, true);
        // The first activity is destroyed and launch builds a new one, so the two hops can only
        // come from saved state, which the Continue button text and the engine's hop count both
        // show.
        app.pause().stop().destroy();
        MainActivity again = Pond.launch();
        Pond.tap(again, "Adventures");
        Pond.tap(again, "Continue · 2 hops so far");
        // awaitGame is needed because the game view appears only after sprites load off the UI
        // thread.
        assertEquals(2, Pond.awaitGame(again).game.hops);
    }

    @Test public void anEchoSongPausedWithTheAppResumesWhereItWas() {
        ActivityController<? extends Activity> app = Pond.launcher();
        MainActivity activity = (MainActivity) app.get();
        activity.save.effects = false;
        Pond.tap(activity, "Pond echoes");
        Pond.tap(activity, PondEcho.LEVELS[0]);
        Pond.tap(activity, "Listen");
        // 600 ms of looper time is enough for the song to reach its first note, shown as " sings ·
        // 1 / ".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(Pond.texts(activity.content).toString().contains(" sings · 1 / "));
        // Pausing the activity shows the resume hint. After resume, Listen must be tapped again,
        // and 30 s of looper time lets the song finish and hand over with no notes answered yet.
        app.pause();
        assertTrue(Pond.texts(activity.content).contains("Listen or read to resume."));
        app.resume();
        Pond.tap(activity, "Listen");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(Pond.texts(activity.content).toString().contains("Your turn · 0 / "));
        assertEquals("echo-game", activity.screen);
    }
}

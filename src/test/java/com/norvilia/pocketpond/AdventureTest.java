package com.norvilia.pocketpond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdventureTest {
    private static int hopToTheEnd(MainActivity activity) {
        int result;
        do result = Pond.hop(activity, true); while (result == GameEngine.LAND);
        return result;
    }

    @Test public void postcardStageToTheFarBankRecordsItsStarAndVisitor() {
        MainActivity activity = Pond.launch();
        activity.save.stars[0] = 1;
        Pond.tap(activity, "Adventures");
        Pond.tap(activity, "Pond postcards");
        Pond.tap(activity, "2 · ");
        Pond.tap(activity, "Hop in");
        assertEquals(GameEngine.COMPLETE, hopToTheEnd(activity));
        assertEquals("results", activity.screen);
        assertTrue(Pond.texts(activity.content).contains("A new neighbor!"));
        SaveStore reloaded = new SaveStore(activity);
        // Every hop was perfect with a firefly, so all three stars are earned.
        assertEquals(7, reloaded.stars[1]);
        assertEquals(1, reloaded.progress.visitorMask & 1);
        assertEquals(1, reloaded.runs);
    }

    @Test public void endlessSplashShowsScoreAndBestAndKeepsTheFireflies() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Adventures");
        Pond.tap(activity, "Endless pond");
        Pond.hop(activity, true);
        Pond.hop(activity, true);
        assertEquals(GameEngine.SPLASH, Pond.hop(activity, false));
        GameEngine game = activity.game;
        List<String> texts = Pond.texts(activity.content);
        assertEquals("results", activity.screen);
        assertTrue(texts.contains(game.score + " points · 2 fireflies · 2 hops"));
        assertTrue(texts.contains("Your best score yet!"));
        SaveStore reloaded = new SaveStore(activity);
        assertEquals(2, reloaded.totalFlies);
        assertEquals(game.score, reloaded.bestScore);
        assertEquals(2, reloaded.progress.frogHops[0]);
    }

    @Test public void constellationFromItsMenuEndsOnItsResults() {
        MainActivity activity = Pond.launch();
        activity.save.stars[7] = 1;
        Pond.tap(activity, "Adventures");
        Pond.tap(activity, "Firefly constellations");
        Pond.tap(activity, "Follow these lights");
        assertEquals(GameEngine.COMPLETE, hopToTheEnd(activity));
        assertEquals("feature-constellation-results", activity.screen);
        assertEquals(1, new SaveStore(activity).progress.postcardMask & 1);
    }

    @Test public void practiceWithTheCoachShowsFeedbackAfterAJump() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Adventures");
        Pond.tap(activity, "Practice");
        Pond.find(activity.content, android.widget.Switch.class, "Landing coach").setChecked(true);
        Pond.tap(activity, "Begin a fresh practice");
        assertTrue(activity.coach != null);
        Pond.hop(activity, true);
        assertEquals("coach-feedback", activity.screen);
        assertTrue(Pond.texts(activity.content).contains("Perfect landing"));
        assertTrue(new SaveStore(activity).coach.feedback);
    }

    @Test public void duetHandsOverAfterThreeHops() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Adventures");
        Pond.tap(activity, "Duet");
        Pond.tap(activity, "Our First Duet");
        Pond.awaitText(activity, "Ready · let's hop");
        Pond.tap(activity, "Ready · let's hop");
        for (int hop = 0; hop < 3; hop++) assertEquals(GameEngine.LAND, Pond.hop(activity, true));
        assertEquals("duet-handover", activity.screen);
        assertTrue(Pond.texts(activity.content).contains("Pass to Player 2"));
        assertEquals(3, new SaveStore(activity).duet.turnHops);
    }

    @Test public void aRunLeftMidwayContinuesWithTheSameHopsAfterReopening() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Adventures");
        Pond.tap(activity, "Endless pond");
        Pond.hop(activity, true);
        Pond.hop(activity, true);
        activity.onBackPressed();
        assertEquals("modes", activity.screen);
        MainActivity reopened = Pond.launch();
        Pond.tap(reopened, "Adventures");
        Pond.tap(reopened, "Continue · 2 hops so far");
        assertSame(reopened.save.checkpoint, Pond.awaitGame(reopened).game);
        assertEquals(2, reopened.game.hops);
        Pond.hop(reopened, true);
        // The resumed run still earns: three hops' fireflies in all.
        assertEquals(3, reopened.save.totalFlies);
    }

    @Test public void theTutorialEndsAtTheAdventuresMarkedDone() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Adventures");
        Pond.tap(activity, "Learn to hop");
        assertEquals(GameEngine.COMPLETE, hopToTheEnd(activity));
        assertEquals("modes", activity.screen);
        assertFalse(Pond.texts(activity.content).contains("Learn to hop"));
        assertTrue(new SaveStore(activity).tutorial);
    }

    @Test public void mossCanBeChosenOnlyFromFiftyFireflies() {
        MainActivity activity = Pond.launch();
        activity.save.totalFlies = 49;
        Pond.tap(activity, "Your frogs");
        assertFalse(Pond.find(activity.content, Button.class, "Moss · opens at 50 fireflies").isEnabled());
        activity.save.totalFlies = 50;
        activity.collection();
        Pond.tap(activity, "Hop with Moss");
        assertEquals(1, new SaveStore(activity).selected);
        assertTrue(Pond.texts(activity.content).contains("Moss · hopping with you"));
    }
}

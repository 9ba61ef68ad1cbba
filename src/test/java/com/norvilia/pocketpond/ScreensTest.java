/*
 * Taps through MainActivity's feature screens as a player would: decorating the pond world, a tale
 * chapter, a letter, an echo song, a four-piece puzzle, the journal, a frog story card and
 * narration. Each flow then opens a fresh SaveStore to confirm the progress was written to
 * storage. awaitWorld waits for the world's background artwork. walk advances the looper clock and
 * draws the world by hand until a condition holds. sing answers echo phrases by revealing their
 * pattern.
 */
package com.norvilia.pocketpond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /** Waits for the world's artwork, which loads on background threads. */
    private static PondWorldView awaitWorld(MainActivity activity) {
        // This is the view of the pond screen currently shown, so it is read only after that
        // screen has been opened.
        PondWorldView world = activity.features.worldScreen.world;
        // Pond.await idles and sleeps 10 ms up to 500 times, giving the artwork about five seconds
        // to load.
        Pond.await("The pond artwork never loaded", world::artworkReady);
        assertFalse(world.artworkFailed());
        return world;
    }

    /**
     * Robolectric never draws on its own, so this draws the world after each 100 ms of its clock:
     * onDraw steps the frogs and reports arrivals and finished care, as it does on a device.
     */
    private static void walk(MainActivity activity, BooleanSupplier done) {
        PondWorldView world = awaitWorld(activity);
        // The view must already be laid out, because createBitmap rejects a zero width or height;
        // the bitmap serves only as a drawing target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(world.getWidth(), world.getHeight(), Bitmap.Config.ARGB_8888));
        // Up to 600 frames of 100 ms give a flow up to 60 s of looper time before done is
        // asserted.
        for (int frame = 0; frame < 600 && !done.getAsBoolean(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            world.draw(canvas);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Plays the three phrases of the shown echo song from its written pattern. */
    private static void sing(MainActivity activity) {
        // Three rounds match the three phrases of a song. phrase() is read again in each round
        // because finishing a phrase moves the model to the next, longer one.
        for (int round = 0; round < 3; round++) {
            Pond.tap(activity, "Read pattern");
            // The symbol followed by a newline is matched as a prefix, so the tap reaches the note
            // button whose text starts with that symbol on its own line.
            for (int note : activity.echoes.model.phrase()) Pond.tap(activity, PondEcho.SYMBOLS[note] + "\n");
        }
    }

    @Test public void pondWorldOpensWithItsArtworkAndKeepsAPlacedDecoration() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "My pond");
        PondWorldView world = awaitWorld(activity);
        assertEquals("feature-pond", activity.screen);
        // The loading panel is gone only after the artwork is ready.
        assertEquals(View.GONE, activity.features.worldScreen.loadingPanel.getVisibility());
        Pond.tap(activity, "Decorate");
        Pond.tapInDialog("Blush lotus");
        Pond.tap(activity, "Place here");
        Pond.tap(activity, "Save");
        assertTrue(Pond.texts(activity.content).contains("Your world is saved. The frogs are exploring again."));
        List<Integer> decorations = new ArrayList<>();
        PondWorld.Item placed = null;
        // A fresh SaveStore rereads storage, so the list shows what was actually saved, not what
        // is held in memory.
        for (PondWorld.Item item : new SaveStore(activity).progress.worlds[0].items) {
            decorations.add(item.decoration);
            placed = item;
        }
        // The two leaf homes seeded on the first visit, then the lotus at the view's centre.
        assertEquals(Arrays.asList(12, 13, 0), decorations);
        // The last item is the placed lotus; it sits at the camera position, to within 1e-4.
        assertEquals(world.camera.x, placed.x, 1e-4f);
        assertEquals(world.camera.y, placed.y, 1e-4f);
    }

    @Test public void taleChapterChoiceAndItsThreeStepsAdvanceTheChapter() {
        MainActivity activity = Pond.launch();
        activity.save.effects = false;
        Pond.tap(activity, "Pond tales");
        Pond.tap(activity, "Begin chapter");
        // Clicking the first shown StoryChoice directly bypasses tap, so the looper is idled by
        // hand.
        Pond.find(activity.content, StoryChoice.class, null).performClick();
        Pond.idle();
        Pond.tap(activity, "Follow the clue by Spring falls");
        // The clue is credited only when a drawn frame reports the frog's arrival, hence walk
        // rather than an idle.
        walk(activity, () -> activity.save.tales.steps == 1);
        assertTrue(Pond.texts(activity.content).contains("Pip’s story · 1 / 3 clues saved"));
        Pond.tap(activity, "Continue story");
        Pond.tap(activity, "Finish petting Pip");
        Pond.tap(activity, "Pet");
        // The petting care finishes during drawn frames, after which the saved steps reach 3.
        walk(activity, () -> activity.save.tales.steps == 3);
        Pond.tap(activity, "Continue story");
        Pond.tap(activity, "Finish three phrases in Pond echoes");
        sing(activity);
        Pond.tap(activity, "Continue pond tale");
        Pond.tap(activity, "Remember this chapter");
        assertEquals("tale-memory", activity.screen);
        PondTaleProgress saved = new SaveStore(activity).tales;
        // After the chapter is remembered, the saved tale is on chapter 1 with no steps, and the
        // first choice was stored as 0.
        assertEquals(1, saved.chapter);
        assertEquals(0, saved.steps);
        assertEquals(0, saved.choices[0]);
    }

    @Test public void letterPinnedVisitedHelpedAndAnsweredAddsItsFireflies() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Pond post");
        Pond.tap(activity, "Open letter");
        Pond.tap(activity, "Accept & pin this letter");
        // Send your reply stays disabled until the letter's steps are all done.
        assertFalse(Pond.find(activity.content, Button.class, "Send your reply").isEnabled());
        Pond.tap(activity, "Visit Spring falls");
        walk(activity, () -> activity.save.post.steps[0] == 1);
        assertTrue(Pond.texts(activity.content).contains("Pip’s letter · 1 / 2 steps saved"));
        Pond.tap(activity, "Return to letter");
        Pond.tap(activity, "Finish petting Pip");
        Pond.tap(activity, "Pet");
        walk(activity, () -> activity.save.post.ready(0));
        Pond.tap(activity, "Return to letter");
        Pond.tap(activity, "Send your reply · 10 fireflies");
        assertEquals("post-memory", activity.screen);
        SaveStore saved = new SaveStore(activity);
        // The saved fireflies go from 0 to the reply's 10, and active is -1 because no letter
        // stays pinned after answering.
        assertEquals(10, saved.totalFlies);
        assertTrue(saved.post.done(0));
        assertEquals(-1, saved.post.active);
    }

    @Test public void echoSongFinishedEarnsItsMedal() {
        MainActivity activity = Pond.launch();
        activity.save.effects = false;
        Pond.tap(activity, "Pond echoes");
        Pond.tap(activity, "Little echoes");
        sing(activity);
        assertTrue(Pond.texts(activity.content).contains("All three phrases saved."));
        assertEquals(1, new SaveStore(activity).tales.echoMedals[0]);
        Pond.tap(activity, "Back to pond echoes");
        // The medal from Little echoes is what enables the Winding song button.
        assertTrue(Pond.find(activity.content, Button.class, "Winding song").isEnabled());
    }

    @Test public void fourPiecePuzzleFinishedEarnsItsMedal() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Frog puzzles");
        Pond.tap(activity, "Pip · 0 / 99 boards");
        Pond.tap(activity, "4 pieces · Little pieces");
        // Piece n goes to row n/2+1, column n%2+1; for example, piece index 2 goes to row 2,
        // column 1, so each piece fills its own cell of the 2×2 board.
        for (int piece = 0; piece < 4; piece++) {
            Pond.tap(activity, "Choose piece");
            Pond.tapInDialog("Piece " + (piece + 1));
            Pond.tap(activity, "Place piece");
            Pond.tapInDialog("Row " + (piece / 2 + 1) + ", column " + (piece % 2 + 1));
        }
        assertTrue(Pond.texts(activity.content).contains("Picture complete · 4 / 4"));
        SaveStore saved = new SaveStore(activity);
        assertEquals(1, saved.pictureMedals(0, 1));
        assertEquals(15, saved.puzzlePieces[FrogPuzzle.board(0, 0, 0, 1)]);
    }

    @Test public void journalVisitorOpenedIsNoLongerNew() {
        MainActivity activity = Pond.launch();
        // Marking a visitor stage as new makes the journal show one unread visitor; opening it
        // clears unreadVisitorMask in saved progress.
        activity.save.progress.discoverStage(1, 1, true);
        Pond.tap(activity, "Discovery journal");
        assertTrue(Pond.texts(activity.content).contains("New (1)"));
        Pond.tap(activity, "Ladybird · New");
        assertEquals("feature-visitor", activity.screen);
        assertEquals(0, new SaveStore(activity).progress.unreadVisitorMask);
        Pond.tap(activity, "Back to journal");
        assertTrue(Pond.texts(activity.content).contains("New (0)"));
    }

    @Test public void frogStoryCardOpensOnceItsHopsAreReached() {
        MainActivity activity = Pond.launch();
        // With 30 hops the first story opens, while the card marked "Opens at 100 hops" stays
        // disabled.
        activity.save.progress.grantHops(0, 30, 0);
        Pond.tap(activity, "Your frogs");
        Pond.tap(activity, "Stories with Pip");
        assertFalse(Pond.find(activity.content, Button.class, "Opens at 100 hops").isEnabled());
        Pond.tap(activity, "Read new story");
        assertEquals("feature-story", activity.screen);
        assertTrue(Pond.texts(activity.content).contains("The curious trail"));
        SaveStore saved = new SaveStore(activity);
        assertEquals(0, saved.progress.unreadStoryMasks[0]);
        assertEquals(30, saved.progress.frogHops[0]);
    }

    @Test public void listenPlaysTheWelcomeRecordingToItsEnd() {
        // Every source reports a length of 2500 ms, so the shadow player can play, and idling 2500
        // ms of looper time runs it to its end. The last test gives no length and expects
        // "unavailable".
        Pond.hostDecodesEachRecordingAs(2500);
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Listen");
        assertEquals("playing", activity.narration.state);
        Pond.find(activity.content, Button.class, "Pause narration");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("finished", activity.narration.state);
        Pond.find(activity.content, Button.class, "Listen");
    }

    @Test public void aFrogStoryTurnsToItsSecondSceneWithTheRecording() {
        // A 16600 ms recording is still playing after 10600 ms, so the turn to the second scene
        // comes from playback progress and not from the end of the recording.
        Pond.hostDecodesEachRecordingAs(16600);
        MainActivity activity = Pond.launch();
        activity.save.progress.grantHops(0, 30, 0);
        Pond.tap(activity, "Your frogs");
        Pond.tap(activity, "Stories with Pip");
        Pond.tap(activity, "Read new story");
        Pond.tap(activity, "Listen");
        assertTrue(Pond.texts(activity.content).contains("1 / 2"));
        // The second scene of "The curious trail" starts 10.5 s into the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10600));
        assertTrue(Pond.texts(activity.content).contains("2 / 2"));
    }

    @Test public void listenWithNoPlayableClipSaysItCouldNotPlay() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Listen");
        assertEquals("unavailable", activity.narration.state);
        assertTrue(Pond.texts(activity.content).contains("This recording could not play. Tap Listen to try again."));
    }
}

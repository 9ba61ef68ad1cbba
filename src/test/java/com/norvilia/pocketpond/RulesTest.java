/*
 * Checks the rule models behind the pond features by calling them directly. The rules covered are
 * letter gates and step order in PondPostProgress, chapter credit in PondTaleProgress, puzzle
 * placement and unlocking, echo phrase growth and answers, world-layout saving and change
 * detection, and SaveStore keeping its old values when a write fails. Most tests build models
 * directly; the others use a launched activity or a SaveStore on the Robolectric application
 * context.
 */
package com.norvilia.pocketpond;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test public void letterOpensThroughItsGatesAndRepliesOnlyWithEveryStepInOrder() {
        MainActivity activity = Pond.launch();
        assertFalse(activity.post.unlocked(3));
        // In this test, 150 fireflies is exactly the amount that opens letter 3.
        activity.save.totalFlies = 150;
        assertTrue(activity.post.unlocked(3));
        // Sunny is met at 150 fireflies, but her letters also need Sunset Marsh open.
        assertFalse(activity.post.unlocked(6));
        activity.save.stars[7] = 1;
        assertTrue(activity.post.unlocked(6));

        PondPostProgress post = new PondPostProgress();
        // Letters pin in order: pin(1) is refused until letter 0 has been pinned and claimed.
        assertFalse(post.pin(1));
        assertTrue(post.pin(0));
        // arrival accepts only the exact argument set the pinned letter expects; changing the
        // second or third value is refused.
        assertFalse(post.arrival(0, 0, 1, 0));
        assertFalse(post.arrival(0, 1, 0, 0));
        assertTrue(post.arrival(0, 0, 0, 0));
        // claim pays nothing until every step is done, then pays the reward once; the second claim
        // returns 0, so a letter cannot pay twice.
        assertEquals(0, post.claim(0));
        // Letter 0 asks for petting, so a SNACK help is refused and only PET counts.
        assertFalse(post.help(0, 0, 0, PondPost.SNACK, 0, 0));
        assertTrue(post.help(0, 0, 0, PondPost.PET, 0, 0));
        assertEquals(10, post.claim(0));
        assertEquals(0, post.claim(0));

        assertTrue(post.pin(1));
        // Steps must come in order: the arrival ending in 1 is refused until the one ending in 3
        // has been recorded, and is accepted afterwards.
        assertFalse(post.arrival(1, 0, 0, 1));
        assertTrue(post.arrival(1, 0, 0, 3));
        assertTrue(post.arrival(1, 0, 0, 1));
        assertFalse(post.help(1, 0, 0, PondPost.PUZZLE, 1, 0));
        assertTrue(post.help(1, 0, 0, PondPost.PUZZLE, 0, 0));
        // Pinning letter 3 while letter 1 is ready moves tracking to letter 3, yet letter 1's
        // finished reward of 15 can still be claimed and active stays 3.
        assertTrue(post.pin(3));
        assertFalse(post.tracking(1));
        assertEquals(15, post.claim(1));
        assertEquals(3, post.active);

        assertTrue(post.pin(2));
        assertFalse(post.help(2, 0, 0, PondPost.ECHO, 0, 0));
        // The ECHO help for letter 2 counts only with its last value set to 1.
        assertTrue(post.help(2, 0, 0, PondPost.ECHO, 0, 1));
    }

    @Test public void taleCreditMustMatchPondChapterAndTheChosenHelp() {
        PondTaleProgress tale = new PondTaleProgress();
        // No credit is given before a choice is made; choose(1, 0) is refused, while choose(0, 1)
        // succeeds once and a second choice is refused.
        assertFalse(tale.credit(1, 0, 0, 0));
        assertFalse(tale.choose(1, 0));
        assertTrue(tale.choose(0, 1));
        assertFalse(tale.choose(0, 0));
        assertFalse(tale.credit(1, 1, 0, 0));
        assertFalse(tale.credit(1, 0, 1, 0));
        assertFalse(tale.credit(3, 0, 0, 0));
        // The step with type 2 accepts only the help that was chosen (PUZZLE, not PET), and the
        // same credit is refused when repeated.
        assertFalse(tale.credit(2, 0, 0, PondTale.PET));
        assertTrue(tale.credit(2, 0, 0, PondTale.PUZZLE));
        assertFalse(tale.credit(2, 0, 0, PondTale.PUZZLE));
        assertTrue(tale.credit(1, 0, 0, 0));
        // finish is refused until all three steps are credited, then moves to chapter 1 and resets
        // steps to 0.
        assertFalse(tale.finish());
        assertTrue(tale.credit(4, 0, 0, 0));
        assertTrue(tale.finish());
        assertEquals(1, tale.chapter);
        assertEquals(0, tale.steps);
        assertFalse(tale.credit(1, 0, 1, 0));
    }

    @Test public void puzzleLevelOpensAfterThePreviousOfTheSameStyleAndPicture() {
        SaveStore store = new SaveStore(RuntimeEnvironment.getApplication());
        FrogPuzzle tiles = new FrogPuzzle(0, 1, 0, 2, 0);
        // With four pieces the tray order is 0, 3, 2, 1; a piece fits only the slot with its own
        // number, and a filled slot refuses another placement.
        assertArrayEquals(new int[]{0, 3, 2, 1}, tiles.tray());
        assertFalse(tiles.place(3, 2));
        for (int piece : tiles.tray()) assertTrue(tiles.place(piece, piece));
        assertFalse(tiles.place(0, 0));
        store.finishPuzzle(tiles);
        int medals = store.pictureMedals(0, 2);
        // Only this one combination opens with the medals of picture 2: changing the third
        // argument to 2, the second to 0 or 2, or reading medals from picture 3 keeps it shut.
        assertTrue(FrogPuzzle.open(0, 1, 1, 0, medals));
        assertFalse(FrogPuzzle.open(0, 1, 2, 0, medals));
        assertFalse(FrogPuzzle.open(0, 0, 1, 0, medals));
        assertFalse(FrogPuzzle.open(0, 2, 1, 0, medals));
        assertFalse(FrogPuzzle.open(0, 1, 1, 0, store.pictureMedals(0, 3)));
        // With no medals, open returns false for these arguments.
        assertFalse(FrogPuzzle.open(1, 0, 0, 49, 0));
    }

    @Test public void echoPhraseGrowsWithLevelAndRoundAndEachLevelNeedsThePreviousMedal() {
        PondEcho echo = new PondEcho(1, 2, 42L, 0);
        int[] phrase = echo.phrase();
        assertEquals(5, phrase.length);
        // A tap before answer() is ignored and returns 0. After answer(), a wrong note returns -1
        // and the answer restarts from the first note; correct notes return 1 and the final note
        // returns 2.
        assertEquals(0, echo.tap(phrase[0]));
        echo.answer();
        assertEquals(-1, echo.tap((phrase[0] + 1) % 4));
        for (int note = 0; note < phrase.length - 1; note++) assertEquals(1, echo.tap(phrase[note]));
        assertEquals(2, echo.tap(phrase[phrase.length - 1]));
        // Finishing a phrase moves the echo to the next round, whose phrase equals that of a new
        // echo built with the same seed (42) and round 1. Phrase lengths are 5, 6 and 7 for rounds
        // 0, 1 and 3, and 3 for the (0, 0) echo.
        assertArrayEquals(new PondEcho(1, 2, 42L, 1).phrase(), echo.phrase());
        assertEquals(6, echo.phrase().length);
        assertEquals(7, new PondEcho(1, 2, 42L, 3).phrase().length);
        assertEquals(3, new PondEcho(0, 0, 42L, 0).phrase().length);

        PondTaleProgress tale = new PondTaleProgress();
        assertTrue(tale.echoOpen(1, 0));
        // echoMedals[0] set to 7 does not open (1, 1), but echoMedals[1] set to 1 does, while (1,
        // 2) stays shut.
        tale.echoMedals[0] = 7;
        assertFalse(tale.echoOpen(1, 1));
        tale.echoMedals[1] = 1;
        assertTrue(tale.echoOpen(1, 1));
        assertFalse(tale.echoOpen(1, 2));
    }

    @Test public void aWorldSaveIsRefusedRatherThanAlteredAndOnlyARealChangeCountsAsDecorating() {
        Context context = RuntimeEnvironment.getApplication();
        SaveStore store = new SaveStore(context);
        int owned = store.progress.decorationMask;
        PondWorld.Layout before = new PondWorld.Layout(), after = before.copy();
        // Decoration 3 is not in a fresh store's owned mask, so add returns null; decoration 0 is
        // owned and gets an item.
        assertNull(after.add(3, .5f, .5f, owned));
        PondWorld.Item lotus = after.add(0, .5f, .5f, owned);
        assertTrue(PondTaleProgress.decorationChanged(before, after));
        assertTrue(store.saveWorld(0, after));
        PondWorld.Layout saved = store.progress.draftWorld(0), moved = saved.copy(), cleared = saved.copy();
        // Only real changes count as decorating: an identical copy does not, a 0.02 move does, and
        // clearing every item does not.
        assertFalse(PondTaleProgress.decorationChanged(saved, saved.copy()));
        assertTrue(moved.move(lotus.id, .52f, .5f));
        assertTrue(PondTaleProgress.decorationChanged(saved, moved));
        cleared.items.clear();
        assertFalse(PondTaleProgress.decorationChanged(saved, cleared));
        PondWorld.Layout locked = saved.copy();
        // One item with the unowned decoration 3 makes saveWorld refuse the whole layout rather
        // than drop that item, so a fresh store still reads the single saved item.
        locked.items.add(new PondWorld.Item(9, 3, .3f, .3f));
        assertFalse(store.saveWorld(0, locked));
        assertEquals(1, new SaveStore(context).progress.worlds[0].items.size());
    }

    @Test public void failedWriteReturnsFalseAndTheSaversKeepTheOldValues() {
        Context context = RuntimeEnvironment.getApplication();
        SaveStore store = new SaveStore(context);
        store.totalFlies = 80;
        store.stars[7] = 1;
        assertTrue(store.save());
        // A directory created at this temporary file name makes every following write fail until
        // it is removed.
        File blocker = new File(context.getFilesDir(), "progress-v1.json.new");
        assertTrue(new File(blocker, "keep").mkdirs());
        assertFalse(store.save());
        // Each saver returns false and leaves the in-memory value as it was: arrangement 0, empty
        // pond name, and no world.
        assertFalse(store.selectArrangement(1));
        assertEquals(0, store.progress.selectedArrangement);
        assertFalse(store.savePondSettings(0, "Lily", 0, 63));
        assertEquals("", store.progress.pondNames[0]);
        PondWorld.Layout world = new PondWorld.Layout();
        world.add(0, .5f, .5f, store.progress.decorationMask);
        assertFalse(store.saveWorld(0, world));
        assertNull(store.progress.worlds[0]);
        assertTrue(new File(blocker, "keep").delete() && blocker.delete());
        assertTrue(store.selectArrangement(1));
        // A fresh SaveStore reads the file, which proves the write after unblocking reached disk.
        assertEquals(1, new SaveStore(context).progress.selectedArrangement);
    }
}

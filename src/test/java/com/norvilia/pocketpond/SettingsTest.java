/*
 * Robolectric tests drive the settings screen through the Pond helpers. They cover three things:
 * music moving to the next song, settings being saved and read back on a second launch, and
 * progress reset. The reset test blocks the save file's write path, checks that the old store and
 * a retry dialog remain, then unblocks it and retries.
 */
package com.norvilia.pocketpond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test public void theMusicMovesToTheNextSongWhenOneEnds() {
        Pond.hostDecodesEachRecordingAs(2400);
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Settings");
        assertTrue(Pond.texts(activity.content).contains("Now playing · Little Leaps"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        Pond.tap(activity, "Back home");
        Pond.tap(activity, "Settings");
        assertTrue(Pond.texts(activity.content).contains("Now playing · Willow Waltz"));
    }

    @Test public void changesAreSavedAndTakeEffect() {
        MainActivity activity = Pond.launch();
        Pond.tap(activity, "Settings");
        Pond.find(activity.content, Switch.class, "Music").setChecked(false);
        ArrayList<View> bars = new ArrayList<>();
        // The seek bar is labelled by content description, so it is matched with this flag; get(0)
        // takes the first match.
        activity.content.findViewsWithText(bars, "Effects volume", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        ((SeekBar) bars.get(0)).setProgress(20);
        Pond.find(activity.content, Switch.class, "Narration").setChecked(false);
        Pond.find(activity.content, Switch.class, "Send crash reports").setChecked(false);
        // The crash-report switch must take effect at once, before any relaunch.
        assertFalse(HopwispApplication.reportingEnabled(activity));

        // A second launch builds its state from what was saved, so these asserts check persistence
        // rather than the old activity.
        MainActivity restarted = Pond.launch();
        assertFalse(restarted.save.music);
        assertEquals(20, restarted.save.effectsVolume);
        assertTrue(Pond.texts(restarted.content).contains("Narration is off in Settings"));
        assertFalse(Pond.find(restarted.content, Button.class, "Listen").isEnabled());
    }

    @Test public void resetKeepsTheSoundSettingsAndRebuildsOnTheFreshStore() {
        MainActivity activity = Pond.launch();
        activity.save.totalFlies = 120;
        activity.save.musicVolume = 10;
        activity.persist();
        SaveStore old = activity.save;
        // A directory where the save's temporary file goes makes every write fail.
        File blocker = new File(activity.getFilesDir(), "progress-v1.json.new");
        // Creating a child of the blocker makes the blocker itself a directory; the assert
        // confirms the directory now exists.
        assertTrue(new File(blocker, "x").mkdirs());
        Pond.tap(activity, "Settings");
        Pond.tap(activity, "Reset progress");
        Pond.tapInDialog("Reset progress");
        // The failed write must leave the same store and its 120 flies, with the dialog still
        // open.
        assertSame(old, activity.save);
        assertEquals(120, activity.save.totalFlies);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        new File(blocker, "x").delete();
        blocker.delete();
        Pond.tapInDialog("Try again");
        assertNotSame(old, activity.save);
        assertEquals("home", activity.screen);
        // A separately built store reads disk: flies are reset to 0 while musicVolume keeps 10.
        SaveStore reloaded = new SaveStore(activity);
        assertEquals(0, reloaded.totalFlies);
        assertEquals(10, reloaded.musicVolume);
        // Narration now reads the fresh store: with narration off there it does not even try.
        activity.save.narration = false;
        activity.narration.play("welcome");
        assertEquals("idle", activity.narration.state);
    }
}

/*
 * Robolectric tests that start the app through its launcher intent with Pond and check that the
 * home screen offers every main entry. They also check that switching diagnostics reporting off is
 * written to the "diagnostics" preferences and stops Sentry.
 */
package com.norvilia.pocketpond;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import io.sentry.Sentry;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    @Test public void launcherOpensHomeWithEveryEntry() {
        MainActivity activity = Pond.launch();
        assertEquals("home", activity.screen);
        // Only shown TextViews with non-empty text are collected, so an entry that is hidden or
        // blank fails the contains check.
        List<String> texts = Pond.texts(activity.content);
        for (String entry : Arrays.asList("Adventures", "Your frogs", "Your next discoveries", "My pond",
                "Discovery journal", "Pond tales", "Pond post", "Pond echoes", "Frog puzzles", "Settings", "Listen"))
            assertTrue(entry + " in " + texts, texts.contains(entry));
    }

    @Test public void turningReportsOffIsStoredAndStopsSentry() {
        Context context = RuntimeEnvironment.getApplication();
        // Sentry must already be running at startup, so the last assertion proves that
        // setReporting stopped it rather than finding it off.
        assertTrue(Sentry.isEnabled());
        HopwispApplication.setReporting(context, false);
        assertFalse(HopwispApplication.reportingEnabled(context));
        // The raw preference is read with a default of true, so the check fails unless false was
        // actually written.
        assertFalse(context.getSharedPreferences("diagnostics", Context.MODE_PRIVATE).getBoolean("enabled", true));
        assertFalse(Sentry.isEnabled());
    }
}

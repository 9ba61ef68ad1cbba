package com.norvilia.pocketpond;

import static org.junit.Assert.assertNotNull;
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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
}

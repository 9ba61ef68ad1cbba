/*
 * Sets up crash reporting through Sentry at app start, following a stored diagnostics preference,
 * and lets settings switch it at runtime. configure() closes Sentry when reporting is off or the
 * DSN is empty. Otherwise it initialises the SDK once, with tracing, profiling, screenshots,
 * session tracking and breadcrumbs off.
 */
package com.norvilia.pocketpond;

import android.app.Application;
import android.content.Context;

import io.sentry.Sentry;
import io.sentry.android.core.SentryAndroid;

public final class HopwispApplication extends Application {
    private static final String SENTRY_DSN = BuildConfig.SENTRY_DSN;
    /**
     * Read by the beforeSend callback on whichever thread sends events, so it is volatile.
     */
    private static volatile boolean reporting;
    final NarrationSession narrationSession = new NarrationSession();
    @Override public void onCreate() { super.onCreate(); configure(this, reportingEnabled(this)); }
    public static boolean reportingEnabled(Context c) {
        return c.getSharedPreferences("diagnostics", MODE_PRIVATE).getBoolean("enabled", true);
    } // on unless the user turned it off
    public static void setReporting(Context c, boolean enabled) {
        // apply() writes asynchronously, but the new value also goes straight to configure(), so
        // the change takes effect at once.
        c.getSharedPreferences("diagnostics", MODE_PRIVATE).edit().putBoolean("enabled", enabled).apply();
        configure(c.getApplicationContext(), enabled);
    }
    private static synchronized void configure(Context app, boolean enabled) {
        reporting = enabled;
        if (!enabled || SENTRY_DSN.isEmpty()) { Sentry.close(); return; }
        // A second init is skipped, so the options are set only the first time.
        if (Sentry.isEnabled()) return;
        SentryAndroid.init(app, o -> {
            o.setDsn(SENTRY_DSN); o.setEnvironment("production"); o.setRelease("hopwisp@1.29.0+38");
            o.setSendDefaultPii(false); o.setEnableAutoSessionTracking(false);
            o.setTracesSampleRate(0.0); o.setProfilesSampleRate(0.0); o.setAttachScreenshot(false);
            o.setAttachViewHierarchy(false); o.setEnableUserInteractionBreadcrumbs(false);
            o.setEnableActivityLifecycleBreadcrumbs(false); o.setEnableAppLifecycleBreadcrumbs(false);
            o.setEnableSystemEventBreadcrumbs(false); o.setEnableAppComponentBreadcrumbs(false);
            o.setEnableRootCheck(false); o.setMaxCacheItems(10);
            // Drops every event while reporting is off and strips user and request data from the
            // rest.
            o.setBeforeSend((event, hint) -> {
                if (!reporting) return null;
                event.setUser(null); event.setRequest(null);
                return event;
            });
        });
    }
}

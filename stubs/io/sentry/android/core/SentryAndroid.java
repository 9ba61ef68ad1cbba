/*
 * Stand-in for the Android part of the Sentry SDK (io.sentry:sentry-android-core), whose AAR needs
 * AndroidX libraries at run time that this Maven build does not load. It configures the options
 * and hands them to the real io.sentry.Sentry from Maven Central.
 */
package io.sentry.android.core;

import android.content.Context;

import io.sentry.Sentry;

public final class SentryAndroid {
    private SentryAndroid() {}

    public static void init(Context context, Sentry.OptionsConfiguration<SentryAndroidOptions> configuration) {
        SentryAndroidOptions options = new SentryAndroidOptions();
        configuration.configure(options);
        Sentry.init(options);
    }
}

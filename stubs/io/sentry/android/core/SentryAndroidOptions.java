/*
 * Stand-in for the Android options of the Sentry SDK (see SentryAndroid): the plain SentryOptions
 * plus the Android switches the app sets. With no Android integrations here, they are only kept.
 */
package io.sentry.android.core;

import io.sentry.SentryOptions;

public final class SentryAndroidOptions extends SentryOptions {
    private boolean attachScreenshot, attachViewHierarchy, activityLifecycleBreadcrumbs,
            appLifecycleBreadcrumbs, systemEventBreadcrumbs, appComponentBreadcrumbs, rootCheck;

    public void setAttachScreenshot(boolean value) { attachScreenshot = value; }
    public void setAttachViewHierarchy(boolean value) { attachViewHierarchy = value; }
    public void setEnableActivityLifecycleBreadcrumbs(boolean value) { activityLifecycleBreadcrumbs = value; }
    public void setEnableAppLifecycleBreadcrumbs(boolean value) { appLifecycleBreadcrumbs = value; }
    public void setEnableSystemEventBreadcrumbs(boolean value) { systemEventBreadcrumbs = value; }
    public void setEnableAppComponentBreadcrumbs(boolean value) { appComponentBreadcrumbs = value; }
    public void setEnableRootCheck(boolean value) { rootCheck = value; }
}

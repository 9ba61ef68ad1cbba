package com.norvilia.pocketpond;

public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.norvilia.pocketpond";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 38;
	public static final String VERSION_NAME = "1.29.0";
	public static final String SENTRY_DSN = "https://SENTRY_PUBLIC_KEY@o0000000.ingest.de.sentry.io/0000000";
}

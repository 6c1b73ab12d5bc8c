package de.brirolio.app;

public final class BuildConfig {
    /** Android application identifier. */
    public static final String APPLICATION_ID = "de.brirolio.app";
    public static final String VERSION_NAME = "1.0.82";
    public static final int VERSION_CODE = 83;
    /** Android build type. */
    public static final String BUILD_TYPE = "release";
    /** Debug-build state for this generated metadata. */
    public static final boolean DEBUG = false;
}

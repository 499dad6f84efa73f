package com.cydanex.modonoche.util;

import com.cydanex.modonoche.BuildConfig;

/**
 * Switches for features that a debuggable build may turn on while testing.
 */
public class TestingHelper {
    public static final String TESTING_FLURRY = "flurry";

    /**
     * A testing feature is on only in a debuggable build whose testing features name it.
     */
    public static boolean useTestingFeature(String feature) {
        // BuildConfig.DEBUG is fixed at build time, so a non-debuggable build never turns on a
        // testing feature.
        return isDebuggable() && BuildConfig.TESTING_FEATURES.contains(feature);
    }

    public static boolean isDebuggable() {
        return BuildConfig.DEBUG;
    }
}

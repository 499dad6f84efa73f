/*
 * Static, process-wide settings for VAST logging: an optional Logger implementation and a debug
 * flag. Both are set through static setters and kept in volatile fields, so a value set on one
 * thread is seen by others.
 */
package com.belbelix.sdk.vast.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The logging switch and injected {@link Logger} of the VAST (video ad) code.
 */
public final class VASTLog {
    @Nullable
    private static volatile Logger logger;
    private static volatile boolean debugMode;

    private VASTLog() {
    }

    public static void setLogger(@Nullable final Logger logger) {
        VASTLog.logger = logger;
    }

    public static void setDebugMode(final boolean debugMode) {
        VASTLog.debugMode = debugMode;
    }

    /**
     * The error method has a second form that carries a throwable, which may be null.
     */
    public interface Logger {
        void verbose(@NonNull String message);

        void debug(@NonNull String message);

        void info(@NonNull String message);

        void warn(@NonNull String message);

        void error(@NonNull String message);

        void error(@NonNull String message, @Nullable Throwable tr);
    }
}

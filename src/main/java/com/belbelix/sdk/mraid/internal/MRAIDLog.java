/*
 * Passes the MRAID code's messages to a logger the app sets, and drops them while none is set.
 * Debug messages also need debug mode; errors pass whatever the mode.
 */
package com.belbelix.sdk.mraid.internal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Logging of the MRAID code, handed to an injected {@link Logger}; debug and verbose messages
 * pass only in debug mode.
 */
public final class MRAIDLog {
    /**
     * Volatile and read once into a local in each method, so the null check and the call use the
     * same logger even while setLogger runs on another thread.
     */
    @Nullable
    private static volatile Logger logger;
    private static volatile boolean debugMode;

    private MRAIDLog() {
    }

    public static void setLogger(@Nullable final Logger logger) {
        MRAIDLog.logger = logger;
    }

    public static void setDebugMode(final boolean debugMode) {
        MRAIDLog.debugMode = debugMode;
    }

    public static void debug(@NonNull final String message) {
        final Logger current = logger;
        // Both debug mode and a logger are needed; when either is missing, the message is dropped.
        if (debugMode && current != null) {
            current.debug(message);
        }
    }

    public static void error(@NonNull final String message, @Nullable final Throwable tr) {
        final Logger current = logger;
        if (current != null) {
            current.error(message, tr);
        }
    }

    /**
     * Of its methods, only debug and the two-argument error are called from this class.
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

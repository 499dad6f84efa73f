/*
 * Writes the SDK's messages to the device log under one tag, dropping those below a level that can
 * be changed at any time. Errors are written at every level. Extra values are appended to the
 * message as key=value pairs.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

/**
 * Writes the SDK's messages to the device log, from the current level up.
 */
class LogStore {
    private static final String TAG = "Belbelix";

    @NonNull
    private volatile LogLevel level = LogLevel.ERROR;

    @NonNull
    LogLevel getLevel() {
        return level;
    }

    void setLevel(@NonNull final LogLevel level) {
        this.level = level;
    }

    void verbose(@NonNull final String message, @Nullable final String... extra) {
        // A message is written when the set level is no higher than the message's own: with level
        // INFO, info and warn are written and verbose and debug are not.
        if (level.compareTo(LogLevel.VERBOSE) <= 0) {
            Log.v(TAG, format(message, extra));
        }
    }

    void debug(@NonNull final String message, @Nullable final String... extra) {
        if (level.compareTo(LogLevel.DEBUG) <= 0) {
            Log.d(TAG, format(message, extra));
        }
    }

    void info(@NonNull final String message, @Nullable final String... extra) {
        if (level.compareTo(LogLevel.INFO) <= 0) {
            Log.i(TAG, format(message, extra));
        }
    }

    void warn(@NonNull final String message, @Nullable final String... extra) {
        if (level.compareTo(LogLevel.WARN) <= 0) {
            Log.w(TAG, format(message, extra));
        }
    }

    void error(@NonNull final String message, @Nullable final Throwable tr, @Nullable final String... extra) {
        // Takes no level check, so errors are written even with the level at PRIVATE.
        Log.e(TAG, format(message, extra), tr);
    }

    /**
     * Appends the extra values, read as key and value pairs.
     */
    @NonNull
    private static String format(@NonNull final String message, @Nullable final String... extra) {
        if (extra == null || extra.length == 0) {
            return message;
        }
        final StringBuilder builder = new StringBuilder(message);
        // Unlike LogEvent, a key with no value is still appended: "Loaded" with {"id", "7",
        // "slot"} gives "Loaded id=7 slot".
        for (int i = 0; i < extra.length; i += 2) {
            builder.append(' ').append(extra[i]);
            if (i + 1 < extra.length) {
                builder.append('=').append(extra[i + 1]);
            }
        }
        return builder.toString();
    }
}

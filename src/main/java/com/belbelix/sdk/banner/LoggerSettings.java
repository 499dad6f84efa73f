package com.belbelix.sdk.banner;

import android.support.annotation.NonNull;

import com.belbelix.sdk.logger.LogLevel;

/**
 * Where and how the logger sends its messages: the sink's URL, its level, how many messages it
 * gathers and how often (milliseconds) it sends what it has.
 */
public class LoggerSettings {
    /**
     * Plain values with no checks; a zero or negative size or interval is passed on unchanged.
     */
    public final int bufferSize;
    @NonNull
    public final String url;
    @NonNull
    public final LogLevel level;
    public final long flushInterval;

    public LoggerSettings(final int bufferSize, @NonNull final String url,
                          @NonNull final LogLevel level, final long flushInterval) {
        this.bufferSize = bufferSize;
        this.url = url;
        this.level = level;
        this.flushInterval = flushInterval;
    }
}

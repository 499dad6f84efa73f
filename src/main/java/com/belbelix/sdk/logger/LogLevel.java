package com.belbelix.sdk.logger;

/**
 * Log levels, from the most verbose. Private messages go only to the remote sink, whatever its
 * level.
 */
public enum LogLevel {
    /**
     * Order matters: the sink compares levels by declaration order.
     */
    VERBOSE,
    DEBUG,
    INFO,
    WARN,
    ERROR,
    PRIVATE
}

package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;

/**
 * Adds data to each event before the sink sends it.
 */
public interface LogEventDecorator {
    /**
     * Runs on the thread that logs, before the event is buffered.
     */
    void decorate(@NonNull LogEvent logEvent);
}

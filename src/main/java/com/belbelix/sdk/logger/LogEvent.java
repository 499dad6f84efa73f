/*
 * Collects one message's fields in a map, adds any fields a decorator supplies, and turns the map
 * into a JSON object when the sink flushes its batch.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One message for the remote sink, with the data its decorator added.
 */
public class LogEvent {
    @NonNull
    private final Map<String, Object> data = new LinkedHashMap<>();

    LogEvent(@NonNull final LogLevel level, @NonNull final String message,
             @Nullable final Throwable throwable, @Nullable final String... extra) {
        data.put("level", level.name());
        data.put("message", message);
        data.put("timestamp", System.currentTimeMillis());
        if (throwable != null) {
            data.put("exception", Log.getStackTraceString(throwable));
        }
        if (extra != null) {
            // Reads the extras as key and value pairs and drops a key with no value: {"id", "7",
            // "slot"} stores only id=7.
            for (int i = 0; i + 1 < extra.length; i += 2) {
                data.put(extra[i], extra[i + 1]);
            }
        }
    }

    /**
     * Copies the entries in, replacing any entries under the same keys.
     */
    public void addData(@NonNull final Map<String, Object> data) {
        this.data.putAll(data);
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        for (final Map.Entry<String, Object> entry : data.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }
}

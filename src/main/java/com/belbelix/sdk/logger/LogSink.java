/*
 * Buffers messages at or above its level, decorates each one, and posts the buffer as one JSON
 * array when it reaches bufferSize and, if flushInterval is positive, on a fixed-delay timer.
 * Every flush of every sink runs on one shared daemon thread, so sends run one at a time and off
 * the logging thread. A sink is immutable; its builder makes a replacement that takes over the old
 * sink's buffered messages and stops its timer. A batch whose HTTP call fails is logged to the
 * device log and not kept.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Gathers messages from its level up, decorates them, and posts them as a JSON array to its URL
 * when the buffer is full and at each flush interval. A batch that fails to send is dropped.
 */
class LogSink {
    private static final String TAG = "Belbelix";

    /**
     * Shared by all sinks; the thread is a daemon, so pending flushes don't keep the process
     * alive.
     */
    private static final ScheduledExecutorService executor =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull final Runnable runnable) {
                    final Thread thread = new Thread(runnable, "Belbelix_LogSink");
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private final int bufferSize;
    @NonNull
    private final String url;
    @NonNull
    private final LogLevel level;
    private final long flushInterval;
    @Nullable
    private final LogEventDecorator dataProvider;
    @NonNull
    private final HttpClient httpClient = new HttpClient();

    /**
     * Guarded by its own monitor. log, flush and Builder.build all lock it.
     */
    private final List<LogEvent> buffer = new ArrayList<>();
    @Nullable
    private final ScheduledFuture<?> flushTask;

    private LogSink(@NonNull final Builder builder) {
        bufferSize = builder.bufferSize;
        url = builder.url;
        level = builder.level;
        flushInterval = builder.flushInterval;
        dataProvider = builder.dataProvider;
        // With an interval of zero or less, no timer runs and only a full buffer causes a flush.
        flushTask = flushInterval > 0
                ? executor.scheduleWithFixedDelay(new Runnable() {
                    @Override
                    public void run() {
                        flush();
                    }
                }, flushInterval, flushInterval, TimeUnit.MILLISECONDS)
                : null;
    }

    @NonNull
    Builder newBuilder() {
        return new Builder(this);
    }

    void log(@NonNull final LogLevel logLevel, @NonNull final String message,
             @Nullable final Throwable e, @Nullable final String... extra) {
        // Compares enum order: with level WARN, WARN and ERROR pass and INFO is dropped; PRIVATE
        // comes last, so it passes at every level.
        if (logLevel.compareTo(level) < 0) {
            return;
        }
        final LogEvent event = new LogEvent(logLevel, message, e, extra);
        if (dataProvider != null) {
            dataProvider.decorate(event);
        }
        // The size is checked under the lock, but the flush is queued on the executor, so the
        // caller doesn't wait on the network.
        final boolean full;
        synchronized (buffer) {
            buffer.add(event);
            // With the default size of 1, each message queues its own flush; a later flush finding
            // the buffer empty returns.
            full = buffer.size() >= bufferSize;
        }
        if (full) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    flush();
                }
            });
        }
    }

    private void flush() {
        final JSONArray batch = new JSONArray();
        // Builds the batch and clears the buffer under the lock, then sends it outside the lock,
        // so logging is not blocked during the HTTP call.
        synchronized (buffer) {
            if (buffer.isEmpty()) {
                return;
            }
            // A JSONException stops the conversion: events already put stay in the batch, and the
            // rest are cleared with the buffer.
            try {
                for (final LogEvent event : buffer) {
                    batch.put(event.toJson());
                }
            } catch (final JSONException ex) {
                Log.w(TAG, "Log event not sent", ex);
            }
            buffer.clear();
        }
        try {
            // The response body is not read; its factory returns empty content whatever the status
            // code.
            httpClient.execute(new HttpRequest.Builder().setUrl(url).setBody(batch.toString()).build(),
                    new ResponseContentFactory<Void>() {
                        @NonNull
                        @Override
                        public ResponseContent<Void> create(final int statusCode, @NonNull final InputStream stream) {
                            return new ResponseContent<Void>() {
                                @Override
                                public Void getContent() {
                                    return null;
                                }
                            };
                        }
                    });
        } catch (final IOException ex) {
            Log.w(TAG, "Log batch not sent to " + url, ex);
        }
    }

    static class Builder {
        /**
         * Defaults: each message flushes at once, only ERROR and PRIVATE pass, and no timer runs.
         */
        private int bufferSize = 1;
        private String url;
        private LogLevel level = LogLevel.ERROR;
        private long flushInterval;
        private LogEventDecorator dataProvider;
        @Nullable
        private final LogSink previous;

        Builder() {
            previous = null;
        }

        private Builder(@NonNull final LogSink sink) {
            previous = sink;
            bufferSize = sink.bufferSize;
            url = sink.url;
            level = sink.level;
            flushInterval = sink.flushInterval;
            dataProvider = sink.dataProvider;
        }

        Builder setBufferSize(final int bufferSize) {
            this.bufferSize = bufferSize;
            return this;
        }

        Builder setUrl(@NonNull final String url) {
            this.url = url;
            return this;
        }

        Builder setLevel(@NonNull final LogLevel level) {
            this.level = level;
            return this;
        }

        Builder setFlushInterval(final long flushInterval) {
            this.flushInterval = flushInterval;
            return this;
        }

        Builder setDataProvider(@Nullable final LogEventDecorator dataProvider) {
            this.dataProvider = dataProvider;
            return this;
        }

        /**
         * The sink this builder was made from stops its timer, and its messages go to the new one.
         */
        LogSink build() {
            // Cancels without interrupting, so a flush already running on the old sink finishes
            // its send.
            final LogSink sink = new LogSink(this);
            if (previous != null) {
                if (previous.flushTask != null) {
                    previous.flushTask.cancel(false);
                }
                // Locks the old buffer, then the new one. The new sink is not yet visible to other
                // code, so no other thread can take these locks in the opposite order.
                synchronized (previous.buffer) {
                    synchronized (sink.buffer) {
                        sink.buffer.addAll(previous.buffer);
                    }
                    previous.buffer.clear();
                }
            }
            return sink;
        }
    }
}

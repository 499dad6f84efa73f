/*
 * Performs one blocking HTTP exchange per call and lets the caller's factory turn the status and
 * body into a result. The connection and its response stream live only for the call. The factory
 * must finish reading inside create, because the stream is closed and the connection disconnected
 * as soon as create returns or throws. This class judges no status; callers decide what counts as
 * a failure.
 */
package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

/**
 * Runs {@link HttpRequest}s over {@link HttpURLConnection}.
 */
public class HttpClient {
    /**
     * Applies to connecting and to each read wait separately, so a slow but steady response can
     * take longer than 15 seconds in all.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    /**
     * Sends the request and hands the status and the body (the error body for a failed status) to
     * the factory. A failure to connect or to transfer throws {@link IOException}.
     */
    @NonNull
    public <T> ResponseContent<T> execute(@NonNull final HttpRequest request,
                                          @NonNull final ResponseContentFactory<T> factory) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(request.url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Without a body, the connection keeps its default GET method.
            if (request.body != null) {
                final byte[] body = request.body.getBytes(Charset.forName("UTF-8"));
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // Fixed-length mode sends the exact byte count as Content-Length and streams the
                // body without buffering it; the count is of UTF-8 bytes, not characters.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            final int statusCode = connection.getResponseCode();
            // For 4xx and 5xx, getInputStream throws, so those statuses read the error stream,
            // which may be null when there is no body. The empty stream keeps the stream given to
            // the factory non-null.
            InputStream stream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (stream == null) {
                stream = new ByteArrayInputStream(new byte[0]);
            }
            try {
                return factory.create(statusCode, stream);
            } finally {
                stream.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}

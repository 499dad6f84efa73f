package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a response while its stream is open.
 */
public interface ResponseContentFactory<T> {
    /**
     * The stream is closed after this returns, so read all of it here.
     */
    @NonNull
    ResponseContent<T> create(int statusCode, @NonNull InputStream responseStream) throws IOException;
}

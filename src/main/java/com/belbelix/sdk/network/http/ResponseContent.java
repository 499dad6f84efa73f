package com.belbelix.sdk.network.http;

import android.support.annotation.Nullable;

/**
 * What a {@link ResponseContentFactory} made of a response.
 */
public interface ResponseContent<T> {
    /**
     * May be null, like an image that did not decode.
     */
    @Nullable
    T getContent();
}

/*
 * Immutable request value made by its Builder and read by HttpClient through package-private
 * fields. Whether it has a body alone decides the HTTP method.
 */
package com.belbelix.sdk.network.http;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * An HTTP request: a GET, or a POST of a JSON body when it has one.
 */
public final class HttpRequest {
    @NonNull
    final String url;
    @Nullable
    final String body;

    private HttpRequest(@NonNull final String url, @Nullable final String body) {
        this.url = url;
        this.body = body;
    }

    public static final class Builder {
        private String url;
        private String body;

        @NonNull
        public Builder setUrl(@NonNull final String url) {
            this.url = url;
            return this;
        }

        @NonNull
        public Builder setBody(@Nullable final String body) {
            this.body = body;
            return this;
        }

        @NonNull
        public HttpRequest build() {
            // Only the url is required. A Builder can be reused, and each build takes the values
            // it holds at that moment.
            if (url == null) {
                throw new IllegalStateException("url is missing");
            }
            return new HttpRequest(url, body);
        }
    }
}

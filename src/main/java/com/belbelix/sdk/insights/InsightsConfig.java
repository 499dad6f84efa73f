/*
 * Holds the insights endpoint in an immutable object made by its builder; InsightsManager swaps in
 * a new object on each change, and a null endpoint makes events go to the server's insights path.
 */
package com.belbelix.sdk.insights;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Where insights are sent; without an endpoint they go to the SDK's own server.
 */
public final class InsightsConfig {
    @Nullable
    final String endpoint;

    private InsightsConfig(@NonNull final Builder builder) {
        endpoint = builder.endpoint;
    }

    /**
     * Starts a builder from this config's endpoint, so a modifier changes only what it sets and
     * keeps the rest.
     */
    @NonNull
    Builder newBuilder() {
        return new Builder().setEndpoint(endpoint);
    }

    public static final class Builder {
        @Nullable
        private String endpoint;

        @NonNull
        public Builder setEndpoint(@Nullable final String endpoint) {
            this.endpoint = endpoint;
            return this;
        }

        @NonNull
        public InsightsConfig build() {
            return new InsightsConfig(this);
        }
    }
}

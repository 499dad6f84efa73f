/*
 * Immutable set of three prefetch choices made with the Builder. The flags are copied into final
 * package-private fields that code in this package reads directly.
 */
package com.belbelix.sdk.nativeassets;

import android.support.annotation.NonNull;

/**
 * Which images of a native ad are downloaded before the ad is reported loaded.
 */
public final class NativeAssetsConfig {
    final boolean prefetchAdChoiceIcon;
    final boolean prefetchIcon;
    final boolean prefetchImage;

    private NativeAssetsConfig(@NonNull final Builder builder) {
        prefetchAdChoiceIcon = builder.prefetchAdChoiceIcon;
        prefetchIcon = builder.prefetchIcon;
        prefetchImage = builder.prefetchImage;
    }

    /**
     * Every flag starts false, so a Builder left untouched prefetches none of the images. Each
     * setter returns the builder, so calls can be chained.
     */
    public static final class Builder {
        private boolean prefetchAdChoiceIcon;
        private boolean prefetchIcon;
        private boolean prefetchImage;

        @NonNull
        public Builder prefetchAdChoiceIcon(final boolean prefetch) {
            prefetchAdChoiceIcon = prefetch;
            return this;
        }

        @NonNull
        public Builder prefetchIcon(final boolean prefetch) {
            prefetchIcon = prefetch;
            return this;
        }

        @NonNull
        public Builder prefetchImage(final boolean prefetch) {
            prefetchImage = prefetch;
            return this;
        }

        @NonNull
        public NativeAssetsConfig build() {
            // Copies the current flags, so later changes to the builder don't alter a config that
            // was already built.
            return new NativeAssetsConfig(this);
        }
    }
}

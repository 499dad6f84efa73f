package com.belbelix.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * NativeExpressAdSize class
 */
public class NativeExpressAdSize {

    /**
     * This field is used to provide the width of your
     * Native Express ad.
     */
    public final int width;


    /**
     * This field is used to provide the height of your
     * Native Express ad.
     */
    public final int height;


    /**
     * Constructor
     *
     * @param width  The ad view width
     * @param height The ad view height
     */
    public NativeExpressAdSize(int width,
                               int height) {

        // No range check: zero or negative sizes are stored as given.
        this.width = width;
        this.height = height;
    }


    /**
     * Builder to create a NativeExpressAdSize object
     */
    public static class Builder {

        @Nullable
        private Integer width;

        @Nullable
        private Integer height;


        /**
         * This field is used to provide the width of your
         * Native Express ad.
         *
         * @param width the width of the ad view
         */
        @NonNull
        public Builder setWidth(@Nullable Integer width) {
            this.width = width;
            return this;
        }


        /**
         * This field is used to provide the height of your
         * Native Express ad.
         *
         * @param height the height of the ad view
         */
        @NonNull
        public Builder setHeight(@Nullable Integer height) {
            this.height = height;
            return this;
        }


        /**
         * Builds NativeExpressAdSize object with the given arguments
         *
         * @return NativeExpressAdSize object, or null if width or height is missing
         */
        @Nullable
        public NativeExpressAdSize build() {
            // Both values are required; if either is missing the result is null rather than a size
            // with a default dimension.
            return (width == null || height == null) ? null : new NativeExpressAdSize(width, height);
        }

    }
}

package com.belbelix.sdk.nativead;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * NativeAdConfig class
 */
public class NativeAdConfig {

    /**
     * This optional field is used to provide the dimensions of your
     * Native Express ad.
     * <p>
     * By default it's set to null
     */
    @Nullable
    public final NativeExpressAdSize size;


    /**
     * Private Constructor
     *
     * @param size Optional ad view size
     */
    private NativeAdConfig(@Nullable NativeExpressAdSize size) {
        // Stored as given; null means no Native Express size was requested.
        this.size = size;
    }

    /**
     * Builder to create an NativeAdConfig object
     */
    public static class Builder {

        @Nullable
        private NativeExpressAdSize nativeExpressAdSize;


        /**
         * This optional field is used to provide the dimensions of your
         * Native Express ad.
         *
         * @param nativeExpressAdSize Ad view Size
         */
        @NonNull
        public Builder setNativeExpressAdSize(@Nullable NativeExpressAdSize nativeExpressAdSize) {
            this.nativeExpressAdSize = nativeExpressAdSize;
            return this;
        }


        /**
         * Builds the NativeAdConfig object
         *
         * @return NativeAdConfig object
         */
        @NonNull
        public NativeAdConfig build() {
            // The builder only holds one optional value, so build never fails and may be called
            // repeatedly, each call giving a new config.
            return new NativeAdConfig(nativeExpressAdSize);
        }
    }

}

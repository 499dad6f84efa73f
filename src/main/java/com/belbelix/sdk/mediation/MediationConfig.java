package com.belbelix.sdk.mediation;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * Describes one ad network that the SDK can mediate: the names the ad server uses for it, whether
 * it can run on this device, and the class names of the builders of its adapters per ad type
 * (null where the network has none for that type).
 */
public interface MediationConfig {
    /**
     * A network may list several server names here, besides its single name().
     */
    @NonNull
    List<String> names();

    @NonNull
    String name();

    /**
     * Called again on each getAvailableAdapters call, so the answer can change between requests.
     */
    boolean available();

    @Nullable
    String getBannerAdapterBuilder();

    @Nullable
    String getInterstitialAdapterBuilder();

    @Nullable
    String getNativeAdapterBuilder();

    @Nullable
    String getVideoAdapterBuilder();
}

/*
 * Configures the DoubleClick-ADX network by reusing AdMobMediation's request-argument building
 * (buildArgs with its local test-device settings) while answering to its own network names. name()
 * and names() identify it, and the adapter-builder getters return a non-null value for banner,
 * interstitial and native and null for video.
 */
package com.belbelix.sdk.mediation.admob;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link MediationConfig} interface implementation that describes the required configuration of
 * the DoubleClick-ADX mediation.
 */
public class DoubleClickAdxMediation extends AdMobMediation {

    @NonNull
    private static final String DOUBLE_CLICK_ADX = "doubleclick-adx";
    /**
     * Each native name is the network name plus a suffix, e.g. "doubleclick-adx_ntv_app_inst";
     * unlike AdMobMediation there are no _p1/_p2 variants.
     */
    @NonNull
    public static final String APP_INSTALL = DOUBLE_CLICK_ADX + "_ntv_app_inst";
    @NonNull
    public static final String CONTENT_ADS = DOUBLE_CLICK_ADX + "_ntv_cont_ads";

    /**
     * Simple Constructor.
     */
    public DoubleClickAdxMediation() {
    }

    /**
     * Internal constructor.
     *
     * @param localArgs The localArgs of this network name. Cannot be null.
     */
    public DoubleClickAdxMediation(@NonNull Args.LocalArgs localArgs) {
        // Keeps the given local args as they are; the no-arg constructor instead gets empty ones
        // from the parent's default constructor.
        super(localArgs);
    }

    @NonNull
    @Override
    public String name() {
        return DOUBLE_CLICK_ADX;
    }

    @NonNull
    @Override
    public List<String> names() {
        return Arrays.asList(DOUBLE_CLICK_ADX, APP_INSTALL, CONTENT_ADS);
    }

    @Override
    public boolean available() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Nullable
    @Override
    public String getBannerAdapterBuilder() {
        return "=";
    }

    @Nullable
    @Override
    public String getInterstitialAdapterBuilder() {
        return "=";
    }

    @Nullable
    @Override
    public String getNativeAdapterBuilder() {
        return "=";
    }

    @Nullable
    @Override
    public String getVideoAdapterBuilder() {
        return null;
    }

}

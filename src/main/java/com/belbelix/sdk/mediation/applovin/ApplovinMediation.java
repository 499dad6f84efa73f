/*
 * Describes the AppLovin network for mediation: it answers to the single name "applovin" and is
 * available from API level 14 (ICE_CREAM_SANDWICH) on. It offers adapter builders only for
 * interstitial and native ads, returning null for banner and video.
 */
package com.belbelix.sdk.mediation.applovin;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.MediationConfig;

import java.util.Collections;
import java.util.List;

/**
 * A {@link MediationConfig} interface implementation that describes the required configuration
 * of the AppLovin mediation.
 */
public class ApplovinMediation implements MediationConfig {

    @NonNull
    @Override
    public List<String> names() {
        return Collections.singletonList("applovin");
    }

    @NonNull
    @Override
    public String name() {
        return "applovin";
    }

    @Override
    public boolean available() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns null, unlike the interstitial and native getters, so banners get no builder string.
     */
    @Nullable
    @Override
    public String getBannerAdapterBuilder() {
        return null;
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

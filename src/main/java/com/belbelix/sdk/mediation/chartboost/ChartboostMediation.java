/*
 * Describes the Chartboost network to the mediation layer: its single name, the API level it
 * needs, and which ad formats have an adapter builder. Only the interstitial getter returns a
 * non-null value. The static buildArgs passes the request's server parameters to Args.Builder, so
 * a missing app_id, location or signature shows up there as InvalidConfigurationException.
 */
package com.belbelix.sdk.mediation.chartboost;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;

import java.util.Collections;
import java.util.List;

public class ChartboostMediation implements MediationConfig {

    public static
    @NonNull
    Args buildArgs(@NonNull final AdRequestData adRequestData) throws InvalidConfigurationException {

        return new Args.Builder(adRequestData.serverParameters).build();
    }

    @NonNull
    @Override
    public List<String> names() {
        return Collections.singletonList("chartboost");
    }

    @NonNull
    @Override
    public String name() {
        return "chartboost";
    }

    @Override
    public boolean available() {
        // Available only from API 14 (Ice Cream Sandwich) upward. On older devices the network
        // reports itself unavailable.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @UiThread
    @Nullable
    @Override
    public String getBannerAdapterBuilder() {
        // Banner, native and video all return null here; interstitial is the only format with a
        // builder value.
        return null;
    }

    @UiThread
    @Nullable
    @Override
    public String getInterstitialAdapterBuilder() {
        return "=";
    }

    @UiThread
    @Nullable
    @Override
    public String getNativeAdapterBuilder() {
        return null;
    }

    @UiThread
    @Nullable
    @Override
    public String getVideoAdapterBuilder() {
        return null;
    }
}

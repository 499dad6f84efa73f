/*
 * Builds a banner mediation adapter for DoubleClick Ad Exchange configs. It narrows the generic
 * config to its DoubleClick form, builds request arguments from it with the request data and
 * activity, and reuses the AdMob banner adapter to serve the ad.
 */
package com.belbelix.sdk.banner.mediation.admob;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.ViewGroup;

import com.belbelix.sdk.banner.mediation.BannerMediationAdapter;
import com.belbelix.sdk.banner.mediation.BannerMediationAdapterBuilder;
import com.belbelix.sdk.banner.mediation.BannerMediationListener;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.admob.Args;
import com.belbelix.sdk.mediation.admob.DoubleClickAdxMediation;

/**
 * A mediation adapter builder for DoubleClickAdx.
 */
public class DoubleClickAdxBannerMediationAdapterBuilder implements BannerMediationAdapterBuilder {

    /**
     * Nothing here catches exceptions, so a ClassCastException from the cast or any
     * InvalidConfigurationException reaches the caller and no adapter is returned.
     */
    @NonNull
    @UiThread
    @Override
    public BannerMediationAdapter build(@NonNull Activity activity,
                                        @NonNull ViewGroup containerView,
                                        @NonNull MediationConfig mediationConfig,
                                        @NonNull AdRequestData adRequestData, @NonNull BannerMediationListener listener,
                                        @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // The config must be a DoubleClickAdxMediation. An AdMob config passed here throws even
        // though both paths end in the same adapter class.
        final DoubleClickAdxMediation doubleClickAdxMediation = (DoubleClickAdxMediation) mediationConfig;
        final Args args = doubleClickAdxMediation.buildArgs(adRequestData, activity);
        // Only the args differ from the AdMob builder, so changes to AdMobBannerMediationAdapter
        // affect both networks.
        return new AdMobBannerMediationAdapter(args, adRequestData.bannerSize, containerView, listener, logger);
    }
}

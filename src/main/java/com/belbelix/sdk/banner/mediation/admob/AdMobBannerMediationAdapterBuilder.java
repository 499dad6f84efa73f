/*
 * Builds the AdMob banner mediation adapter from a generic mediation config. The config is
 * narrowed to its AdMob form and turned into request arguments using the ad request data and the
 * activity. Those arguments, the container and the callbacks then go to a new adapter.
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
import com.belbelix.sdk.mediation.admob.AdMobMediation;
import com.belbelix.sdk.mediation.admob.Args;

/**
 * A mediation adapter builder for AdMob.
 */
public class AdMobBannerMediationAdapterBuilder implements BannerMediationAdapterBuilder {

    /**
     * Each call creates a new, independent adapter bound to the given container view, and nothing
     * is cached between builds.
     */
    @NonNull
    @UiThread
    @Override
    public BannerMediationAdapter build(@NonNull Activity activity,
                                        @NonNull ViewGroup containerView,
                                        @NonNull MediationConfig mediationConfig,
                                        @NonNull AdRequestData adRequestData,
                                        @NonNull BannerMediationListener listener,
                                        @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // A config of any other type throws ClassCastException here, so this builder must be
        // paired only with AdMob configs.
        final AdMobMediation admobMediationConfig = (AdMobMediation) mediationConfig;
        final Args args = admobMediationConfig.buildArgs(adRequestData, activity);
        // The banner size comes from the request data, not from the config, and the activity is
        // used only for building the args.
        return new AdMobBannerMediationAdapter(args, adRequestData.bannerSize, containerView, listener, logger);

    }
}

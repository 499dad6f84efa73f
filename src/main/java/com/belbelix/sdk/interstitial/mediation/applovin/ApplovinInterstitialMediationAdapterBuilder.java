/*
 * Makes an AppLovin interstitial adapter straight from the raw server parameters in the request
 * data, together with the activity, listener and logger. No config-derived arguments object sits
 * between the request and the adapter.
 */
package com.belbelix.sdk.interstitial.mediation.applovin;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.belbelix.sdk.interstitial.mediation.InterstitialMediationAdapter;
import com.belbelix.sdk.interstitial.mediation.InterstitialMediationAdapterBuilder;
import com.belbelix.sdk.interstitial.mediation.InterstitialMediationListener;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;

/**
 * This class builds {@link ApplovinInterstitialMediationAdapter} instances
 *
 */
public class ApplovinInterstitialMediationAdapterBuilder implements InterstitialMediationAdapterBuilder {

    /**
     * Any InvalidConfigurationException can only come from the adapter constructor, since nothing
     * else in this method throws.
     */
    @NonNull
    @Override
    public InterstitialMediationAdapter build(@NonNull Activity activity,
                                              @NonNull MediationConfig config,
                                              @NonNull AdRequestData adRequestData,
                                              @NonNull InterstitialMediationListener interstitialMediationListener,
                                              @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {
        // This builder does no check of its own on serverParameters and passes them through as
        // they are. Config is not consulted, so any MediationConfig type is accepted without a
        // cast.
        return new ApplovinInterstitialMediationAdapter(activity,
                adRequestData.serverParameters,
                interstitialMediationListener,
                mediationLogger);
    }

}

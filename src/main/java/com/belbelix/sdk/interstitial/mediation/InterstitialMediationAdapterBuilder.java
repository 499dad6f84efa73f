package com.belbelix.sdk.interstitial.mediation;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;

/**
 * Builder for Interstitial mediation adapters
 */
public interface InterstitialMediationAdapterBuilder {

    /**
     * Builds an InterstitialMediationAdapter instance
     *
     * @param activity            the current activity
     * @param config              an implementation of {@link MediationConfig}
     * @param adRequestData       {@link AdRequestData} instance
     * @param interstitialMediationListener an implementation of {@link InterstitialMediationListener}
     * @param mediationLogger     the {@link MediationLogger} instance
     * @return an InterstitialMediationAdapter instance
     * @throws InvalidConfigurationException when the configuration is not valid/recognized
     */
    @NonNull
    @UiThread
    InterstitialMediationAdapter build(@NonNull Activity activity,
                                       @NonNull MediationConfig config,
                                       @NonNull AdRequestData adRequestData,
                                       @NonNull InterstitialMediationListener interstitialMediationListener,
                                       @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException;

}

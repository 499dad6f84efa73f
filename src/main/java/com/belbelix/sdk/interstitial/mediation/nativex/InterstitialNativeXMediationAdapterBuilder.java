/*
 * Builds a NativeX interstitial adapter straight from the raw server parameters in the request
 * data, together with the activity, listener and logger. No config type is cast and no arguments
 * object is built in between.
 */
package com.belbelix.sdk.interstitial.mediation.nativex;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.belbelix.sdk.interstitial.mediation.InterstitialMediationAdapter;
import com.belbelix.sdk.interstitial.mediation.InterstitialMediationAdapterBuilder;
import com.belbelix.sdk.interstitial.mediation.InterstitialMediationListener;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;

/**
 * This class builds {@link InterstitialNativeXMediationAdapter} instances
 *
 */
public class InterstitialNativeXMediationAdapterBuilder implements InterstitialMediationAdapterBuilder {

    /**
     * Each call returns a new adapter. An InvalidConfigurationException can only come from the
     * adapter constructor.
     */
    @NonNull
    @UiThread
    @Override
    public InterstitialMediationAdapter build(@NonNull Activity activity,
                                              @NonNull MediationConfig config,
                                              @NonNull AdRequestData adRequestData,
                                              @NonNull InterstitialMediationListener interstitialMediationListener,
                                              @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {

        // Config plays no part, so any MediationConfig is accepted. This builder does no check on
        // serverParameters and passes them through as they are.
        return new InterstitialNativeXMediationAdapter(activity, adRequestData.serverParameters, interstitialMediationListener, mediationLogger);
    }
}

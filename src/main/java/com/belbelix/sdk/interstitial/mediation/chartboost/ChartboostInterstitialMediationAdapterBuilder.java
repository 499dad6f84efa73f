/*
 * Builds a Chartboost interstitial adapter from arguments produced by the static
 * ChartboostMediation.buildArgs, which sees only the request data. The activity, those arguments,
 * the listener and the logger go to the new adapter in that order.
 */
package com.belbelix.sdk.interstitial.mediation.chartboost;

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
import com.belbelix.sdk.mediation.chartboost.ChartboostMediation;

/**
 * This class builds {@link ChartboostInterstitialMediationAdapter} instances
 *
 */
public class ChartboostInterstitialMediationAdapterBuilder implements InterstitialMediationAdapterBuilder {

    /**
     * Any InvalidConfigurationException comes from buildArgs or the adapter constructor, since
     * this method throws nothing directly.
     */
    @NonNull
    @UiThread
    @Override
    public InterstitialMediationAdapter build(@NonNull Activity activity,
                                              @NonNull MediationConfig config,
                                              @NonNull AdRequestData adRequestData,
                                              @NonNull InterstitialMediationListener interstitialMediationListener,
                                              @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {

        // Because buildArgs is static and config is never cast, any MediationConfig is accepted
        // here. The arguments depend only on adRequestData, not on the activity.
        return new ChartboostInterstitialMediationAdapter(activity, ChartboostMediation.buildArgs(adRequestData), interstitialMediationListener, mediationLogger);
    }

}

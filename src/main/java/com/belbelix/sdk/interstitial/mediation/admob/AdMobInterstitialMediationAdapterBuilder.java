/*
 * Turns one interstitial request into an AdMob adapter. The generic config is narrowed to
 * AdMobMediation, which derives the adapter's arguments from the request data and the activity.
 * Those arguments then go, with the activity, listener and logger, into a new adapter.
 */
package com.belbelix.sdk.interstitial.mediation.admob;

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
import com.belbelix.sdk.mediation.admob.AdMobMediation;

/**
 * This class builds {@link AdMobInterstitialMediationAdapter} instances
 */
public class AdMobInterstitialMediationAdapterBuilder implements InterstitialMediationAdapterBuilder {

    /**
     * Returns a new adapter on every call. Any InvalidConfigurationException comes from the
     * argument building or the adapter constructor called here, because this method throws nothing
     * directly.
     */
    @NonNull
    @UiThread
    @Override
    public InterstitialMediationAdapter build(@NonNull Activity activity,
                                              @NonNull MediationConfig config,
                                              @NonNull AdRequestData adRequestData,
                                              @NonNull InterstitialMediationListener interstitialMediationListener,
                                              @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {

        // The cast requires config to be an AdMobMediation; any other MediationConfig fails with a
        // ClassCastException before an adapter exists.
        return new AdMobInterstitialMediationAdapter(((AdMobMediation) config).buildArgs(adRequestData, activity), activity, interstitialMediationListener, mediationLogger);
    }
}

/*
 * Produces a DoubleClick Adx interstitial adapter. The config is narrowed to
 * DoubleClickAdxMediation, which builds the adapter arguments from the request data and the
 * activity. Those arguments are handed, with the activity, listener and logger, to the new
 * adapter.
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
import com.belbelix.sdk.mediation.admob.DoubleClickAdxMediation;

/**
 * This class builds {@link DoubleClickAdxInterstitialMediationAdapter} instances
 */
public class DoubleClickAdxInterstitialMediationAdapterBuilder implements InterstitialMediationAdapterBuilder {

    /**
     * Every call makes a fresh adapter. Any InvalidConfigurationException reaches the caller from
     * buildArgs or the constructor, as the method throws nothing of its own.
     */
    @NonNull
    @UiThread
    @Override
    public InterstitialMediationAdapter build(@NonNull Activity activity,
                                              @NonNull MediationConfig config,
                                              @NonNull AdRequestData adRequestData,
                                              @NonNull InterstitialMediationListener interstitialMediationListener,
                                              @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {

        // The config must be a DoubleClickAdxMediation or the cast throws ClassCastException. In
        // this constructor the arguments come first and the activity second, the same order as the
        // AdMob adapter.
        return new DoubleClickAdxInterstitialMediationAdapter(((DoubleClickAdxMediation) config).buildArgs(adRequestData, activity), activity, interstitialMediationListener, mediationLogger);
    }
}

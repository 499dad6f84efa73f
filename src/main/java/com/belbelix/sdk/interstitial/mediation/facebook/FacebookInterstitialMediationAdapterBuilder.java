/*
 * Creates a Facebook interstitial adapter. The config is narrowed to FacebookMediation, whose
 * buildArgs combines the request data with the activity. The result is passed, with the activity,
 * listener and logger, into the adapter.
 */
package com.belbelix.sdk.interstitial.mediation.facebook;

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
import com.belbelix.sdk.mediation.facebook.FacebookMediation;

/**
 * This class builds {@link FacebookInterstitialMediationAdapter} instances
 */
public class FacebookInterstitialMediationAdapterBuilder implements InterstitialMediationAdapterBuilder {

    /**
     * A new adapter is returned on each call. InvalidConfigurationException can only arise from
     * buildArgs or the constructor invoked below.
     */
    @NonNull
    @UiThread
    @Override
    public InterstitialMediationAdapter build(@NonNull Activity activity,
                                              @NonNull MediationConfig config,
                                              @NonNull AdRequestData adRequestData,
                                              @NonNull InterstitialMediationListener interstitialMediationListener,
                                              @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {

        // The cast requires config to be a FacebookMediation, otherwise ClassCastException is
        // thrown. This constructor takes the activity first and the arguments second, the reverse
        // of the AdMob adapter's order.
        return new FacebookInterstitialMediationAdapter(activity, ((FacebookMediation) config).buildArgs(adRequestData, activity), interstitialMediationListener, mediationLogger);
    }
}

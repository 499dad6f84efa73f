/*
 * Makes a MoPub interstitial adapter from the raw server parameters, wrapped by an Args builder,
 * plus the activity and listener. The logger is consulted only to raise the MoPub SDK log level in
 * debug mode and is not handed to the adapter.
 */
package com.belbelix.sdk.interstitial.mediation.mopub;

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
import com.belbelix.sdk.mediation.mopub.Args;
import com.mopub.common.logging.MoPubLog;

import java.util.logging.Level;

/**
 * This class builds {@link MopubInterstitialMediationAdapter} instances
 */
public class MopubInterstitialMediationAdapterBuilder implements InterstitialMediationAdapterBuilder {

    /**
     * Any InvalidConfigurationException comes from building the Args or from the adapter
     * constructor, as this method throws nothing itself.
     */
    @NonNull
    @UiThread
    @Override
    public InterstitialMediationAdapter build(@NonNull Activity activity,
                                              @NonNull MediationConfig config,
                                              @NonNull AdRequestData adRequestData,
                                              @NonNull InterstitialMediationListener interstitialMediationListener,
                                              @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {

        // Only debug mode changes the log level. With debug mode off, the level stays at whatever
        // it was, including Level.ALL set by an earlier debug build, since nothing here lowers it.
        if (mediationLogger.isDebugMode()) {
            // setSdkHandlerLevel is a static call, so the level applies to all MoPub logging, not
            // to this adapter alone.
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }

        // The server parameters go into an Args.Builder, and build() yields the Args the adapter
        // is constructed with.
        Args args = new Args.Builder(adRequestData.serverParameters).build();

        // Unlike the other adapters built here, this constructor takes no logger.
        return new MopubInterstitialMediationAdapter(args, activity, interstitialMediationListener);
    }
}

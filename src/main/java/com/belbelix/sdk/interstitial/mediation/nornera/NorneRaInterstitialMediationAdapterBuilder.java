package com.belbelix.sdk.interstitial.mediation.nornera;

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
import com.belbelix.sdk.mediation.nornera.Args;
import com.belbelix.sdk.mediation.nornera.NorneRaMediation;

/**
 * This class builds {@link NorneRaInterstitialMediationAdapter} instances
 */
public class NorneRaInterstitialMediationAdapterBuilder implements InterstitialMediationAdapterBuilder {

    /**
     * Builds the NorneRa adapter. The NorneRa SDK is initialised on every build, before
     * the adapter is constructed, using the same arguments.
     */
    @NonNull
    @UiThread
    @Override
    public InterstitialMediationAdapter build(@NonNull Activity activity,
                                              @NonNull MediationConfig config,
                                              @NonNull AdRequestData adRequestData,
                                              @NonNull InterstitialMediationListener interstitialMediationListener,
                                              @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {

        // The arguments are built once and shared by the initialisation and the adapter, so both
        // see the same configuration. The config must be an NorneRaMediation.
        Args args = ((NorneRaMediation) config).buildArgs(adRequestData);

        // NorneRa sdk initialisation
        NorneRaMediation.inLocoInitialisation(activity, args, mediationLogger);
        // This constructor runs only after initialisation returns. If buildArgs throws, neither
        // initialisation nor construction happens.
        return new NorneRaInterstitialMediationAdapter(activity, args, interstitialMediationListener, mediationLogger);
    }
}

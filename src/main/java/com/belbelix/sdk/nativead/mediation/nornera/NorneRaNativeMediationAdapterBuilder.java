/*
 * Casts the config to NorneRaMediation and builds Args from the request data alone, without the
 * context the AdMob and Facebook configs take. It then runs the network's static initialisation
 * with those args and finally creates the adapter. The same Args instance is passed to both the
 * initialisation call and the adapter, and the network id is never read.
 */
package com.belbelix.sdk.nativead.mediation.nornera;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.nornera.Args;
import com.belbelix.sdk.mediation.nornera.NorneRaMediation;
import com.belbelix.sdk.nativead.NativeAdConfig;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterBuilder;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;

/**
 * Builds the NorneRa adapter for any id, initialising the network before the adapter exists.
 */
public class NorneRaNativeMediationAdapterBuilder implements NativeMediationAdapterBuilder {

    @NonNull
    @UiThread
    @Override
    public NativeMediationAdapter build(@NonNull Context context,
                                        @NonNull String adNetworkId,
                                        @NonNull MediationConfig mediationConfig,
                                        @NonNull AdRequestData adRequestData,
                                        boolean videoAllowed,
                                        @NonNull NativeMediationListener mediationListener,
                                        @NonNull final MediationLogger mediationLogger,
                                        @Nullable NativeAdConfig nativeAdConfig)
            throws InvalidConfigurationException {

        // A config of another type throws ClassCastException before initialisation is attempted.
        NorneRaMediation mediation = (NorneRaMediation) mediationConfig;
        Args args = mediation.buildArgs(adRequestData);

        // Called on every build with no check here, so each build reaches inLocoInitialisation
        // again with the current request's args.
        NorneRaMediation.inLocoInitialisation(context, args, mediationLogger);

        // The adapter takes context first and Args second, the reverse of the AdMob adapters'
        // order.
        return new NorneRaNativeMediationAdapter(context, args, mediationListener,
                mediationLogger);
    }
}

/*
 * Creates the native adapter for this network on every call, whatever the id or config. No cast,
 * no Args object and no id check happen here, so nothing in this method throws
 * InvalidConfigurationException directly.
 */
package com.belbelix.sdk.nativead.mediation.applovin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.nativead.NativeAdConfig;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterBuilder;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;

public class ApplovinNativeMediationAdapterBuilder implements NativeMediationAdapterBuilder {

    @NonNull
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

        // The raw server parameters from the request go straight to the adapter with no Args step
        // in between. Context is the first argument here, while the AdMob adapters take Args
        // first.
        return new ApplovinNativeMediationAdapter(context, adRequestData.serverParameters,
                mediationListener, mediationLogger);
    }
}

/*
 * Builds the express-style native adapter for two ids, and both get the same adapter class. Unlike
 * the other builders in this package, it checks the id before it casts the config or builds Args,
 * so an unsupported id fails without touching the config. The adapter receives context first, then
 * Args, listener, logger and an optional size taken from the native ad config.
 */
package com.belbelix.sdk.nativead.mediation.admob;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.admob.NativeExpressMediation;
import com.belbelix.sdk.nativead.NativeAdConfig;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterBuilder;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;

public class NativeExpressMediationAdapterBuilder implements NativeMediationAdapterBuilder {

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
        switch (adNetworkId) {
            // Content and install ids are not told apart; both reach one adapter.
            case "xadmob_ntv_content":
            case "xadmob_ntv_install":
                return new AdMobNativeExpressMediationAdapter(
                        context,
                        ((NativeExpressMediation) mediationConfig).buildArgs(adRequestData, context),
                        mediationListener,
                        mediationLogger,
                        nativeAdConfig != null ? nativeAdConfig.size : null);
            default:
                throw new InvalidConfigurationException("["
                        + adNetworkId
                        + "] not supported on ["
                        + "admob"
                        + "]");
        }
    }
}

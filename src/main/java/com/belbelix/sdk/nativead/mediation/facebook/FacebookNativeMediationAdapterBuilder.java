/*
 * Builds the native adapter for this network whatever the id. The config is cast to
 * FacebookMediation, which turns the request data and context into this network's own Args type.
 * The adapter then gets those args together with the videoAllowed flag.
 */
package com.belbelix.sdk.nativead.mediation.facebook;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.facebook.FacebookMediation;
import com.belbelix.sdk.nativead.NativeAdConfig;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterBuilder;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;

public class FacebookNativeMediationAdapterBuilder implements NativeMediationAdapterBuilder {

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

        // A config of another type throws ClassCastException before any Args exist.
        FacebookMediation mediation = (FacebookMediation) mediationConfig;
        // This Args type comes from the facebook mediation package and is a different class from
        // the AdMob and MoPub classes with the same simple name.
        com.belbelix.sdk.mediation.facebook.Args args = mediation.buildArgs(adRequestData, context);

        // Among these builders, only this one forwards videoAllowed, so only this adapter learns
        // whether the caller allows video.
        return new FacebookNativeMediationAdapter(args, context, videoAllowed, mediationListener,
                mediationLogger);
    }
}

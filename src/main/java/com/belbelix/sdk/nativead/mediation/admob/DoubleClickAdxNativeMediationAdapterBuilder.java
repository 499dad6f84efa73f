/*
 * Routes a native ad request for the ad-exchange config to one of the two AdMob adapter classes.
 * The config is cast to DoubleClickAdxMediation, which builds the Args, and then the network id
 * picks the content or the app-install adapter. Only one id per format is accepted, with no
 * suffixed variants; anything else raises InvalidConfigurationException.
 */
package com.belbelix.sdk.nativead.mediation.admob;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.admob.Args;
import com.belbelix.sdk.mediation.admob.DoubleClickAdxMediation;
import com.belbelix.sdk.nativead.NativeAdConfig;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterBuilder;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;

public class DoubleClickAdxNativeMediationAdapterBuilder implements NativeMediationAdapterBuilder {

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

        // A config of any other type throws ClassCastException here, before any id is looked at.
        DoubleClickAdxMediation mediation = (DoubleClickAdxMediation) mediationConfig;
        // Args are built before the switch, so an unsupported id still runs buildArgs.
        Args args = mediation.buildArgs(adRequestData, context);

        switch (adNetworkId) {
            // Both cases hand these Args to the same adapter classes the AdMob builder uses, so
            // the only differences from AdMob are how the config builds Args and which ids are
            // accepted.
            case "doubleclick-adx_ntv_cont_ads":
                return new AdMobContentAdsNativeMediationAdapter(args, context,
                        mediationListener, mediationLogger);
            case "doubleclick-adx_ntv_app_inst":
                return new AdMobAppInstallNativeMediationAdapter(args, context,
                        mediationListener, mediationLogger);
            default:
                // The id "foo" would give "[foo] not supported on [admob]".
                throw new InvalidConfigurationException("["
                        + adNetworkId
                        + "] not supported on ["
                        + "admob"
                        + "]");
        }
    }
}

/*
 * Turns one native ad slot into an adapter: the generic config is cast to AdMobMediation, that
 * config builds an Args object from the request data and context, and the exact network id string
 * then picks the adapter class. Content ids and app-install ids each map to their own adapter, and
 * both adapters receive the same args, context, listener and logger. Any other id ends in
 * InvalidConfigurationException.
 */
package com.belbelix.sdk.nativead.mediation.admob;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.admob.AdMobMediation;
import com.belbelix.sdk.mediation.admob.Args;
import com.belbelix.sdk.nativead.NativeAdConfig;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterBuilder;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;

public class AdMobNativeMediationAdapterBuilder implements NativeMediationAdapterBuilder {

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

        // The cast throws ClassCastException when this builder is paired with a config of another
        // type, so the caller must match builder and config.
        AdMobMediation mediation = (AdMobMediation) mediationConfig;
        // Args are built before the id is checked, so even an unsupported id runs buildArgs first,
        // and any failure there comes before the id error.
        Args args = mediation.buildArgs(adRequestData, context);

        // String matching is exact and case-sensitive; the _p1 and _p2 variants share the adapter
        // of their base id.
        switch (adNetworkId) {
            case "admob_ntv_cont_ads":
            case "admob_ntv_cont_ads_p1":
            case "admob_ntv_cont_ads_p2":
                return new AdMobContentAdsNativeMediationAdapter(args, context,
                        mediationListener, mediationLogger);
            case "admob_ntv_app_inst":
            case "admob_ntv_app_inst_p1":
            case "admob_ntv_app_inst_p2":
                return new AdMobAppInstallNativeMediationAdapter(args, context, mediationListener,
                        mediationLogger);
            default:
                // For example the id "foo" gives the message "[foo] not supported on [admob]".
                throw new InvalidConfigurationException("["
                        + adNetworkId
                        + "] not supported on ["
                        + "admob"
                        + "]");
        }
    }
}

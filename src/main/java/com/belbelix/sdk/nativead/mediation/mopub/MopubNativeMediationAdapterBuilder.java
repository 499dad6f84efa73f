/*
 * Builds the MoPub native adapter for any id and any config. Its Args come straight from the
 * request's server parameters through Args.Builder, not from the config. Before building, it
 * raises MoPub SDK logging to the most verbose level when the mediation logger is in debug mode.
 */
package com.belbelix.sdk.nativead.mediation.mopub;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.mopub.Args;
import com.belbelix.sdk.nativead.NativeAdConfig;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapter;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterBuilder;
import com.belbelix.sdk.nativead.mediation.NativeMediationListener;
import com.mopub.common.logging.MoPubLog;

import java.util.logging.Level;

public class MopubNativeMediationAdapterBuilder implements NativeMediationAdapterBuilder {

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

        // setSdkHandlerLevel is a static call, so the level applies SDK-wide. With debug off
        // nothing is reset, and a level raised by an earlier build stays.
        if (mediationLogger.isDebugMode()) {
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }

        // The config argument is never cast or read, so any MediationConfig works. The Builder is
        // built at once with no extra settings.
        return new MopubNativeMediationAdapter(new Args.Builder(adRequestData.serverParameters)
                .build(), context, mediationListener, mediationLogger);
    }
}

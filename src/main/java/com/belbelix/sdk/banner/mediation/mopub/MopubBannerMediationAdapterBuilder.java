/*
 * Builds the MoPub banner adapter directly from the request's server parameters and ignores both
 * the activity and the mediation config. The logger is consulted only to decide whether to raise
 * MoPub's own logging before the adapter is created.
 */
package com.belbelix.sdk.banner.mediation.mopub;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.ViewGroup;

import com.belbelix.sdk.banner.mediation.BannerMediationAdapter;
import com.belbelix.sdk.banner.mediation.BannerMediationAdapterBuilder;
import com.belbelix.sdk.banner.mediation.BannerMediationListener;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.mopub.Args;
import com.mopub.common.logging.MoPubLog;

import java.util.logging.Level;

/**
 * A mediation adapter builder for Mopub.
 */
public class MopubBannerMediationAdapterBuilder implements BannerMediationAdapterBuilder {


    @NonNull
    @UiThread
    @Override
    public BannerMediationAdapter build(@NonNull Activity activity,
                                        @NonNull ViewGroup containerView,
                                        @NonNull MediationConfig mediationConfig,
                                        @NonNull AdRequestData adRequestData,
                                        @NonNull BannerMediationListener listener,
                                        @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // In debug mode, the MoPub SDK handler is set to log every level. The setting is static,
        // and this code never lowers it when debug mode is off, so it stays until changed
        // elsewhere.
        if(logger.isDebugMode()) {
            Level logLevel = Level.ALL;
            MoPubLog.setSdkHandlerLevel(logLevel);
        }

        // The args come from serverParameters through a builder rather than from a cast of
        // mediationConfig. As a result, a config of any type passes through this builder without a
        // ClassCastException.
        final Args args = new Args.Builder(adRequestData.serverParameters).build();
        // The adapter receives only the args, the container and the listener; it gets no banner
        // size and no logger.
        return new MopubBannerMediationAdapter(args, containerView, listener);
    }
}

/*
 * Builds the NorneRa banner mediation adapter in three ordered steps. The generic config is
 * narrowed to its NorneRa form and arguments are built from the request data alone. The NorneRa
 * SDK initialisation then runs with the activity, those arguments and the logger. A new adapter is
 * created last, holding the container, size, args, listener and logger.
 */
package com.belbelix.sdk.banner.mediation.nornera;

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
import com.belbelix.sdk.mediation.nornera.Args;
import com.belbelix.sdk.mediation.nornera.NorneRaMediation;

/**
 * A mediation adapter builder for {@link NorneRaMediation}
 */
public class NorneRaBannerMediationAdapterBuilder implements BannerMediationAdapterBuilder {

    /**
     * Every call runs the initialisation step, not just the first. Each call also returns a new
     * adapter, and exceptions from the cast or from argument building propagate uncaught.
     */
    @NonNull
    @UiThread
    @Override
    public BannerMediationAdapter build(@NonNull Activity activity,
                                        @NonNull ViewGroup containerView,
                                        @NonNull MediationConfig mediationConfig,
                                        @NonNull AdRequestData adRequestData,
                                        @NonNull BannerMediationListener listener,
                                        @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // Casts to NorneRaMediation; a config of any other type throws ClassCastException.
        final NorneRaMediation norneRaMediation = (NorneRaMediation) mediationConfig;
        // Unlike the AdMob and Facebook builders, buildArgs here takes no activity. The activity
        // is used only for the initialisation call that follows.
        final Args args = norneRaMediation.buildArgs(adRequestData);
        //Initialise the NorneRa SDK before creating the adapter
        NorneRaMediation.inLocoInitialisation(activity, args, logger);
        // The same args object passed to initialisation is handed to the adapter. The banner size
        // is read from the request data.
        return new NorneRaBannerMediationAdapter(containerView, adRequestData.bannerSize, args, listener, logger);

    }
}

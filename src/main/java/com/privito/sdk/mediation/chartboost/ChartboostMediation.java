/*
 * Registers the Chartboost network under a single name and builds its ad adapters. Only the
 * interstitial builder returns an adapter. It first turns the request's server parameters into
 * Args, then constructs ChartboostInterstitialMediationAdapter, which starts the SDK. The banner,
 * video and native builders always throw InvalidConfigurationException, so callers must treat that
 * exception as "format unsupported".
 */
package com.privito.sdk.mediation.chartboost;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;

import java.util.Collections;
import java.util.List;

/**
 * {@link MediationConfig mediation configuration} for chartboost.
 * <p>Only interstitial ads are supported; banner, video and native ads are rejected.</p>
 */
public class ChartboostMediation implements MediationConfig {

    /**
     * Used both as the only entry of names() and as name(), so the two always agree.
     */
    @NonNull
    private static final String CHARTBOOST = "chartboost";


    /**
     * Parsing is delegated to Args.Builder; a missing or invalid parameter surfaces as
     * InvalidConfigurationException before any adapter or SDK work happens.
     */
    @NonNull
    private static Args buildArgs(@NonNull final AdRequestData adRequestData) throws InvalidConfigurationException {
        return new Args.Builder(adRequestData.serverParameters).build();
    }

    @Override
    @NonNull
    public List<String> names() {
        // An immutable one-element list; callers cannot add aliases through it.
        return Collections.singletonList(CHARTBOOST);
    }

    @NonNull
    @Override
    public String name() {
        return CHARTBOOST;
    }

    @WorkerThread
    @Override
    public boolean available(@NonNull final Context context) {
        // Depends only on the device API level (14 or newer); the context is not consulted, so the
        // result is the same for any context on a given device.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @UiThread
    @NonNull
    @Override
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull final Activity activity,
                                                       @NonNull final ViewGroup container,
                                                       @NonNull final AdRequestData adRequestData,
                                                       @NonNull final BannerMediationListener mediationListener,
                                                       @NonNull final MediationLogger mediationLogger) throws InvalidConfigurationException {
        // Throwing instead of returning is how this config rejects the format; no adapter is
        // created and the arguments are not used.
        throw new InvalidConfigurationException("[BannerAd] not supported on [chartboost]");
    }

    @UiThread
    @NonNull
    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull final Activity activity,
                                                                   @NonNull final AdRequestData adRequestData,
                                                                   @NonNull final InterstitialMediationListener mediationListener,
                                                                   @NonNull final MediationLogger mediationLogger) throws InvalidConfigurationException {
        // Args are built before the adapter constructor runs, so a bad configuration fails without
        // starting Chartboost.
        return new ChartboostInterstitialMediationAdapter(activity, buildArgs(adRequestData), mediationListener, mediationLogger);
    }

    @UiThread
    @NonNull
    @Override
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull final Activity activity,
                                                     @NonNull final AdRequestData adRequestData,
                                                     final boolean closeButtonEnabled,
                                                     @NonNull final VideoMediationListener mediationListener,
                                                     @NonNull final MediationLogger mediationLogger) throws InvalidConfigurationException {
        // Rejected regardless of closeButtonEnabled or the request contents.
        throw new InvalidConfigurationException("[VideoAd] not supported on [chartboost]");
    }

    @UiThread
    @NonNull
    @Override
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context, String adNetworkId, @NonNull AdRequestData adRequestData, boolean videoAllowed, @NonNull NativeMediationListener mediationListener, @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {
        // Rejected for any adNetworkId or videoAllowed value.
        throw new InvalidConfigurationException("[NativeAd] not supported on [chartboost]");
    }

}

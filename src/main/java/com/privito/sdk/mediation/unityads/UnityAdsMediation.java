/*
 * Registers a mediation network under the single key "applifier" and builds its adapters, but only
 * for video. The banner, interstitial and native builders always throw
 * InvalidConfigurationException, so callers learn that those formats are unsupported. The video
 * builder passes the request's server parameters to UnityAdsVideoMediationAdapter, whose
 * constructor validates them and can itself throw.
 */
package com.privito.sdk.mediation.unityads;

import android.app.Activity;
import android.content.Context;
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

public class UnityAdsMediation implements MediationConfig {

    /**
     * The one key used by both names() and name(), so the list and the single name always agree.
     */
    @NonNull
    private static final String UNITY_ADS = "applifier";

    @NonNull
    @Override
    public List<String> names() {
        // Returns an immutable one-element list, so callers cannot add aliases to it.
        return Collections.singletonList(UNITY_ADS);
    }

    @NonNull
    @Override
    public String name() {
        return UNITY_ADS;
    }

    @WorkerThread
    @Override
    public boolean available(@NonNull Context context) {
        // Reports the network as usable on every device without looking at the context.
        return true;
    }

    @NonNull
    @Override
    @UiThread
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull Activity activity, @NonNull ViewGroup content, @NonNull AdRequestData data, @NonNull BannerMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // Unsupported formats fail by exception instead of returning an adapter, which keeps the
        // declared non-null return.
        throw new InvalidConfigurationException("[BannerAd] not supported on [UnityAds]");
    }

    @NonNull
    @Override
    @UiThread
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull Activity activity, @NonNull AdRequestData data, @NonNull InterstitialMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[FullscreenAd] not supported on [UnityAds]");
    }

    @NonNull
    @Override
    @UiThread
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull Activity activity, @NonNull AdRequestData data, boolean closeButtonEnabled, @NonNull VideoMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // closeButtonEnabled is not used here. Parameters are parsed in the adapter constructor,
        // so a missing gameid or zoneid surfaces here as InvalidConfigurationException.
        return new UnityAdsVideoMediationAdapter(activity,data.serverParameters, listener, logger);
    }

    @NonNull
    @Override
    @UiThread
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context, String configId, @NonNull AdRequestData data, boolean video, @NonNull NativeMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[NativeAd] not supported on [UnityAds]");
    }

}

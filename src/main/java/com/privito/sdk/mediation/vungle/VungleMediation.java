/*
 * Registers the Vungle network under the single key "vungle" and supplies adapters for video only.
 * The banner, interstitial and native builders always throw InvalidConfigurationException.
 * Availability depends only on the device's API level. The video builder forwards the server
 * parameters and the close-button flag to VungleVideoMediationAdapter, which validates the
 * parameters in its constructor.
 */
package com.privito.sdk.mediation.vungle;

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

public class VungleMediation implements MediationConfig {

    /**
     * Shared by names() and name(), so both report the same key.
     */
    @NonNull
    private static final String VUNGLE = "vungle";

    @NonNull
    @Override
    public List<String> names() {
        // An immutable list holding exactly one name.
        return Collections.singletonList(VUNGLE);
    }

    @NonNull
    @Override
    public String name() {
        return VUNGLE;
    }

    @WorkerThread
    @Override
    public boolean available(@NonNull Context context) {
        // ICE_CREAM_SANDWICH is API level 14, so devices below it are reported as unavailable; the
        // context is never consulted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @NonNull
    @Override
    @UiThread
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull Activity activity, @NonNull ViewGroup content, @NonNull AdRequestData data, @NonNull BannerMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // Unsupported formats are signalled by exception rather than by returning null, which
        // keeps the non-null contract.
        throw new InvalidConfigurationException("[BannerAd] not supported on [vungle]");
    }

    @NonNull
    @Override
    @UiThread
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull Activity activity, @NonNull AdRequestData data, @NonNull InterstitialMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[FullscreenAd] not supported on [vungle]");
    }

    @NonNull
    @Override
    @UiThread
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull Activity activity, @NonNull AdRequestData data, boolean closeButtonEnabled, @NonNull VideoMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // closeButtonEnabled is passed through; the adapter applies it to the global ad config on
        // each load. A missing or empty app_id throws here.
        return new VungleVideoMediationAdapter(activity, data.serverParameters, closeButtonEnabled, listener, logger);
    }

    @NonNull
    @Override
    @UiThread
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context, String configId, @NonNull AdRequestData data, boolean video, @NonNull NativeMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        throw new InvalidConfigurationException("[NativeAd] not supported on [vungle]");
    }

}

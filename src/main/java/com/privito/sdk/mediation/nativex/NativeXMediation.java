/*
 * Registers NativeX under the single name "nativex" and builds adapters for interstitial and video
 * ads only. available() accepts API level 11 (HONEYCOMB) or higher. The interstitial and video
 * builders repeat that check, so a caller that skips available() still gets an exception rather
 * than an adapter. Both builders pass data.serverParameters to adapters whose constructors
 * validate app_id and placement and start a NativeX session. Banner and native requests always
 * throw InvalidConfigurationException.
 */
package com.privito.sdk.mediation.nativex;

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

public class NativeXMediation implements MediationConfig {

    @NonNull
    private static final String NATIVEX = "nativex";

    @NonNull
    @Override
    public List<String> names() {
        // The list is immutable and holds one element, the same value name() returns.
        return Collections.singletonList(NATIVEX);
    }

    @NonNull
    @Override
    public String name() {
        return NATIVEX;
    }

    @WorkerThread
    @Override
    public boolean available(@NonNull Context appContext) {
        // appContext is not inspected; only the device API level decides.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @NonNull
    @UiThread
    @Override
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull Activity activity,
                                                       @NonNull ViewGroup container,
                                                       @NonNull AdRequestData data,
                                                       @NonNull BannerMediationListener listener,
                                                       @NonNull MediationLogger logger)
            throws InvalidConfigurationException {
        // Always throws, since NativeX banners are not built by this config.
        throw new InvalidConfigurationException("[BannerAd] not supported on [" + NATIVEX + "]");
    }

    @NonNull
    @UiThread
    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull Activity activity,
                                                                   @NonNull AdRequestData data,
                                                                   @NonNull InterstitialMediationListener listener,
                                                                   @NonNull MediationLogger logger)
            throws InvalidConfigurationException {
        // For example, a device at API level 10 gets the message "Build.VERSION[10] not supported
        // on [nativex]".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            throw new InvalidConfigurationException("Build.VERSION["
                    + Build.VERSION.SDK_INT + "] not supported on [" + NATIVEX + "]");
        }
        // The constructor throws InvalidConfigurationException when app_id or placement is missing
        // or empty, and otherwise starts a NativeX session.
        return new InterstitialNativeXMediationAdapter(activity, data.serverParameters,
                listener, logger);
    }

    @NonNull
    @UiThread
    @Override
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull Activity activity,
                                                     @NonNull AdRequestData data,
                                                     boolean closeButtonEnabled,
                                                     @NonNull VideoMediationListener listener,
                                                     @NonNull MediationLogger logger)
            throws InvalidConfigurationException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            throw new InvalidConfigurationException("Build.VERSION["
                    + Build.VERSION.SDK_INT + "] not supported on [" + NATIVEX + "]");
        }
        // Same parsing and session start as the interstitial path; only the listener type and the
        // video-completion forwarding differ.
        return new VideoNativeXMediationAdapter(activity, data.serverParameters, listener, logger);
    }

    @NonNull
    @UiThread
    @Override
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context,
                                                       String adNetworkId,
                                                       @NonNull AdRequestData data,
                                                       boolean videoAllowed,
                                                       @NonNull NativeMediationListener listener,
                                                       @NonNull MediationLogger logger)
            throws InvalidConfigurationException {
        // Always throws, since NativeX native ads are not built by this config.
        throw new InvalidConfigurationException("[NativeAd] not supported on [" + NATIVEX + "]");
    }
}

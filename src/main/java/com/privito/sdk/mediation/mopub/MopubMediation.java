/*
 * Registers MoPub as a mediation network under the single name "mopub" and builds an adapter for
 * each ad format the network serves. available() accepts only devices at API level 16 (JELLY_BEAN)
 * or higher. The banner, interstitial and native builders each parse data.serverParameters with
 * Args.Builder, which can throw InvalidConfigurationException. When the logger is in debug mode,
 * these builders also raise MoPub's SDK log level to ALL before constructing the adapter. Video
 * requests always throw.
 */
package com.privito.sdk.mediation.mopub;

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
import com.mopub.common.logging.MoPubLog;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

public class MopubMediation implements MediationConfig {

    @NonNull
    private static final String MOPUB = "mopub";

    @NonNull
    @Override
    public List<String> names() {
        // The list is immutable and holds one element, the same value name() returns.
        return Collections.singletonList(MOPUB);
    }

    @NonNull
    @Override
    public String name() {
        return MOPUB;
    }

    @WorkerThread
    @Override
    public boolean available(@NonNull Context appContext) {
        // appContext is not inspected, so the answer depends only on the device's API level.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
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
        // MoPub's log level is a process-wide setting. Once raised here, it applies to all later
        // MoPub use, and this class never lowers it again.
        if (logger.isDebugMode()) {
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }
        // The banner adapter receives the container view rather than the activity. Missing or
        // invalid server parameters surface as InvalidConfigurationException from build().
        return new MoPubBannerMediationAdapter(new Args.Builder(data.serverParameters).build(),
                container, listener);
    }

    @NonNull
    @UiThread
    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull Activity activity,
                                                                   @NonNull AdRequestData data,
                                                                   @NonNull InterstitialMediationListener listener,
                                                                   @NonNull MediationLogger logger)
            throws InvalidConfigurationException {
        if (logger.isDebugMode()) {
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }
        // The interstitial adapter needs the activity because its MoPubInterstitial is created
        // with it.
        return new MopubInterstitialMediationAdapter(new Args.Builder(data.serverParameters).build(),
                activity, listener);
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
        // Always throws, so callers asking MoPub for video must handle
        // InvalidConfigurationException instead of receiving an adapter.
        throw new InvalidConfigurationException("[VideoAd] not supported on [" + MOPUB + "]");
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
        if (logger.isDebugMode()) {
            MoPubLog.setSdkHandlerLevel(Level.ALL);
        }
        // Native requests are served by the static-ad adapter, which supports only StaticNativeAd
        // objects. The given context becomes that adapter's app context.
        return new MoPubNativeStaticMediationAdapter(
                new Args.Builder(data.serverParameters).build(), context,
                listener, logger);
    }
}

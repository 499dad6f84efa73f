/*
 * Registers AppLovin with the mediation layer under the single name "applovin" and builds its ad
 * adapters. Interstitial and native requests get AppLovin adapters. Banner and video requests
 * always throw InvalidConfigurationException. Both supported builders pass on only the request's
 * serverParameters, and the adapter constructors throw the same exception when a required key
 * there is missing or empty.
 */
package com.privito.sdk.mediation.applovin;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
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

public class ApplovinMediation implements MediationConfig {

    /**
     * The one name that names() and name() both return, also used in the error messages for
     * unsupported formats.
     */
    @NonNull
    private static final String APPLOVIN = "applovin";

    @NonNull
    @Override
    public List<String> names() {
        return Collections.singletonList(APPLOVIN);
    }

    @NonNull
    @Override
    public String name() {
        return APPLOVIN;
    }

    @Override
    public boolean available(@NonNull Context context) {
        // The context is not used, and availability depends only on running at Android API level 9
        // or higher.
        return Build.VERSION.SDK_INT >= 9;
    }

    @NonNull
    @Override
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull Activity activity,
                                                       @NonNull ViewGroup bannerContainer,
                                                       @NonNull AdRequestData adRequestData,
                                                       @NonNull BannerMediationListener mediationListener,
                                                       @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // Always throws, with the message "[BannerAd] not supported on [applovin]".
        throw new InvalidConfigurationException("[BannerAd] not supported on [" + name() + "]");
    }

    @NonNull
    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(@NonNull Activity activity,
                                                                   @NonNull AdRequestData adRequestData,
                                                                   @NonNull InterstitialMediationListener mediationListener,
                                                                   @NonNull MediationLogger logger)
            throws InvalidConfigurationException {
        // Needs both sdkKey and placement in serverParameters, and a validation failure reaches
        // the caller unchanged.
        return new ApplovinInterstitialMediationAdapter(activity, adRequestData.serverParameters, mediationListener, logger);
    }

    @NonNull
    @Override
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context,
                                                       @NonNull String template_id,
                                                       @NonNull AdRequestData adRequestData,
                                                       boolean videoAllowed,
                                                       @NonNull NativeMediationListener mediationListener,
                                                       @NonNull MediationLogger logger)
            throws InvalidConfigurationException {
        // template_id and videoAllowed are ignored, and the native adapter needs only sdkKey, with
        // no placement.
        return new ApplovinNativeMediationAdapter(context, adRequestData.serverParameters, mediationListener, logger);
    }

    @NonNull
    @Override
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull Activity activity,
                                                     @NonNull AdRequestData adRequestData,
                                                     boolean closeButtonEnabled,
                                                     @NonNull VideoMediationListener mediationListener,
                                                     @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // Always throws, with the message "[VideoAd] not supported on [applovin]".
        throw new InvalidConfigurationException("[VideoAd] not supported on [" + name() + "]");
    }

}

package com.belbelix.sdk.mediation.admob;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

/**
 * A {@link MediationConfig} interface implementation that describes the required configuration of the AdMob's Native
 * Express ads.
 */
public class NativeExpressMediation extends AdMobMediation {

    /**
     * name() returns this prefix. names() lists only the two native names built from it,
     * "xadmob_ntv_install" and "xadmob_ntv_content".
     */
    @NonNull
    public static final String NATIVE_EXPRESS = "xadmob";
    @NonNull
    public static final String APP_INSTALL = NATIVE_EXPRESS + "_ntv_install";
    @NonNull
    public static final String CONTENT_ADS = NATIVE_EXPRESS + "_ntv_content";

    /**
     * Simple Constructor.
     */
    public NativeExpressMediation() {
    }

    /**
     * Internal constructor.
     *
     * @param localArgs The localArgs of this network name. Cannot be null.
     */
    public NativeExpressMediation(@NonNull Args.LocalArgs localArgs) {
        super(localArgs);
    }

    @NonNull
    @Override
    public List<String> names() {
        return Arrays.asList(APP_INSTALL, CONTENT_ADS);
    }

    @NonNull
    @Override
    public String name() {
        return NATIVE_EXPRESS;
    }

    @Nullable
    @Override
    public String getNativeAdapterBuilder() {
        return "=";
    }

    @Nullable
    @Override
    public String getBannerAdapterBuilder() {
        // Only the native format returns a value here; banner, interstitial and video return null.
        return null;
    }

    @Nullable
    @Override
    public String getInterstitialAdapterBuilder() {
        return null;
    }

    @Nullable
    @Override
    public String getVideoAdapterBuilder() {
        return null;
    }
}

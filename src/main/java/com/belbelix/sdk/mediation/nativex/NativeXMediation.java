/*
 * Describes the "nativex" mediation network to the SDK: its single name, an availability check
 * based on the Android API level, and one adapter builder string per ad format. Video and
 * interstitial return the same non-null string, while banner and native return null.
 */
package com.belbelix.sdk.mediation.nativex;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.MediationConfig;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class NativeXMediation implements MediationConfig {

    @Override
    @NonNull
    public List<String> names() {
        // An immutable one-element list whose entry matches name().
        return Collections.singletonList("nativex");
    }

    @Override
    @NonNull
    public String name() {
        return "nativex";
    }

    @Override
    public boolean available() {
        // True only on API 14 (Ice Cream Sandwich) or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Override
    @Nullable
    @UiThread
    public String getVideoAdapterBuilder() {
        return "=";
    }

    @Override
    @Nullable
    @UiThread
    public String getInterstitialAdapterBuilder() {
        return "=";
    }

    @Override
    @Nullable
    @UiThread
    public String getBannerAdapterBuilder() {
        return null;
    }

    @Override
    @Nullable
    @UiThread
    public String getNativeAdapterBuilder() {
        return null;
    }

}

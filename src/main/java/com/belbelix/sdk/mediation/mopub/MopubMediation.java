/*
 * Describes the "mopub" mediation network to the SDK: its single name, an availability check based
 * on the Android API level, and one adapter builder string per ad format. Banner, interstitial and
 * native return the same non-null string, while video returns null.
 */
package com.belbelix.sdk.mediation.mopub;

import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.MediationConfig;

import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public class MopubMediation implements MediationConfig {

    @Override
    @NonNull
    public List<String> names() {
        // An immutable one-element list whose entry matches name().
        return Collections.singletonList("mopub");
    }

    @Override
    @NonNull
    public String name() {
        return "mopub";
    }

    @Override
    public boolean available() {
        // True only on API 16 (Jelly Bean) or newer, so older devices report this network as
        // unavailable.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    @Override
    @Nullable
    @UiThread
    public String getBannerAdapterBuilder() {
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
    public String getNativeAdapterBuilder() {
        return "=";
    }

    @Override
    @Nullable
    @UiThread
    public String getVideoAdapterBuilder() {
        // Unlike the other three formats, video gets null here, which the @Nullable contract
        // allows.
        return null;
    }

}

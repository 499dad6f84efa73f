/*
 * Adapts MoPub static native ads to the SDK's native mediation flow, building on
 * MoPubNativeMediationAdapter for loading, listener callbacks and the adData field. supports()
 * accepts only StaticNativeAd instances, and buildWrapper turns such an ad into a StaticWrapperAd
 * that exposes its text, image URLs, rating and privacy-icon URLs through the WrapperAd interface.
 * renderAdView then hands adData to a NativeAdView for display.
 */
package com.privito.sdk.mediation.mopub;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.nativead.NativeAdView;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.StaticNativeAd;

class MoPubNativeStaticMediationAdapter extends MoPubNativeMediationAdapter {

    MoPubNativeStaticMediationAdapter(@NonNull Args args, @NonNull Context appContext,
                                      @NonNull NativeMediationListener mediationListener,
                                      @NonNull MediationLogger mediationLogger) {
        super(args, appContext, mediationListener, mediationLogger);
    }

    @VisibleForTesting
    MoPubNativeStaticMediationAdapter(@NonNull MoPubNative nativeAd,
                                      @NonNull NativeMediationListener mediationListener,
                                      @NonNull MediationLogger mediationLogger, @NonNull Latency.Builder latency,
                                      @NonNull NativeAdResourceLoader resourceLoader, @NonNull Drawable privacyIcon) {
        super(nativeAd, mediationListener, mediationLogger, latency, resourceLoader, privacyIcon);
    }

    @NonNull
    @Override
    protected WrapperAd buildWrapper(@NonNull BaseNativeAd nativeAd) {
        // The cast throws ClassCastException for any other BaseNativeAd subtype; supports()
        // accepts exactly the type this cast needs.
        final StaticNativeAd staticNativeAd = (StaticNativeAd) nativeAd;
        return new StaticWrapperAd(staticNativeAd);
    }

    @Override
    public boolean supports(@NonNull BaseNativeAd nativeAd) {
        return nativeAd instanceof StaticNativeAd;
    }

    @Override
    public void renderAdView(@NonNull View view, @NonNull BaseNativeAd nativeAd) {
        // Rendering needs both a NativeAdView and non-null adData. With any other view, or before
        // adData exists, the method only logs an error and leaves the view untouched.
        if (view instanceof NativeAdView && adData != null) {
            final NativeAdView adView = (NativeAdView) view;
            adView.renderAdData(adData);
        } else mediationLogger.error("[MoPub] nativeAd does not available for showing");
    }

    @Override
    public int getUniqueId() {
        // Fixed identifier returned on every call for this adapter type.
        return 7;
    }

    /**
     * Holds a reference to the MoPub ad and forwards each getter straight to it, so every value is
     * read from the StaticNativeAd at call time. Any getter may return null when MoPub has no
     * value for that field.
     */
    private static final class StaticWrapperAd implements WrapperAd {

        @NonNull
        private final StaticNativeAd ad;

        private StaticWrapperAd(@NonNull StaticNativeAd ad) {
            this.ad = ad;
        }

        @Override
        @Nullable
        public String getTitle() {
            return ad.getTitle();
        }

        @Nullable
        @Override
        public String getText() {
            return ad.getText();
        }

        @Nullable
        @Override
        public String getCallToAction() {
            return ad.getCallToAction();
        }

        @Nullable
        @Override
        public String getIconImageUrl() {
            return ad.getIconImageUrl();
        }

        @Nullable
        @Override
        public String getMainImageUrl() {
            return ad.getMainImageUrl();
        }

        @Nullable
        @Override
        public Double getStarRating() {
            return ad.getStarRating();
        }

        @Nullable
        @Override
        public String getPrivacyInformationIconImageUrl() {
            return ad.getPrivacyInformationIconImageUrl();
        }

        @Nullable
        @Override
        public String getPrivacyInformationIconClickThroughUrl() {
            return ad.getPrivacyInformationIconClickThroughUrl();
        }
    }
}

/*
 * Holds at most one app callback and passes each banner event on to it; while none is set, events
 * are dropped. The cache gives every rebuilt BannerAdImpl a new adapter, and the wrapper's setImpl
 * hands it the wrapper's callback again.
 */
package com.belbelix.sdk.banner;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.banner.listeners.BannerAdCallback;
import com.belbelix.sdk.mediation.ResponseStatus;

/**
 * Passes a banner's events to the app's callback, when it set one.
 */
class BannerAdCallbackAdapter implements BannerAdCallback {
    @Nullable
    private BannerAdCallback callback;

    /**
     * Null clears the callback, so later events go nowhere.
     */
    void setCallback(@Nullable final BannerAdCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onAdLoaded(@NonNull final BannerAd bannerAd) {
        if (callback != null) {
            callback.onAdLoaded(bannerAd);
        }
    }

    @Override
    public void onAdFailed(@NonNull final BannerAd bannerAd, @NonNull final ResponseStatus responseStatus) {
        if (callback != null) {
            callback.onAdFailed(bannerAd, responseStatus);
        }
    }

    @Override
    public void onAdClicked(@NonNull final BannerAd bannerAd) {
        if (callback != null) {
            callback.onAdClicked(bannerAd);
        }
    }
}

package com.belbelix.sdk.interstitial;

import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.base.Ad;
import com.belbelix.sdk.base.LifecycleCallback;
import com.belbelix.sdk.interstitial.listeners.InterstitialAdCallback;

/**
 * The class that represents an Interstitial ad.
 */
public interface InterstitialAd extends Ad, LifecycleCallback {

    /**
     * @return The callback delegate object if available, null otherwise.
     */
    @Nullable
    InterstitialAdCallback getCallback();

    /**
     * Changes the callback delegate object.
     *
     * @param callback The callback delegate object or null.
     */
    void setCallback(@Nullable InterstitialAdCallback callback);

    /**
     * Show the interstitial ad.
     * This method must be called from the main thread.
     */
    @UiThread
    void showAd();

    /**
     * Fetch will be performed to get the latest ad even if one is already cached.
     * Show will be performed as soon as an ad is ready (even if it was already cached).
     * This method must be called from the main thread.
     */
    @UiThread
    void reloadAndShowAd();

    /**
     * Fetch will be performed to get the latest ad even if one is already cached.
     * Show will be performed after a delay once an ad is ready.
     * This method must be called from the main thread.
     */
    @UiThread
    void reloadAndShowAdWithDelay();

}

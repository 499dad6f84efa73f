/*
 * Each event names the banner it came from; a failure also carries a status, such as NO_FILL or
 * one derived from an I/O error.
 */
package com.belbelix.sdk.banner.listeners;

import android.support.annotation.NonNull;

import com.belbelix.sdk.banner.BannerAd;
import com.belbelix.sdk.mediation.ResponseStatus;

/**
 * Hears what happens to a banner.
 */
public interface BannerAdCallback {
    void onAdLoaded(@NonNull BannerAd bannerAd);

    void onAdFailed(@NonNull BannerAd bannerAd, @NonNull ResponseStatus responseStatus);

    void onAdClicked(@NonNull BannerAd bannerAd);
}

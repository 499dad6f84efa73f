/*
 * Receives the events of native ads. Each method gets the ad it concerns, so one callback can
 * serve several ads, and onAdLoaded also passes the assets for the app to lay out.
 */
package com.belbelix.sdk.nativeassets.listeners;

import android.support.annotation.NonNull;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.NativeAssetsAd;
import com.belbelix.sdk.nativeassets.model.NativeAssets;

/**
 * Hears what happens to a native ad.
 */
public interface NativeAssetsAdCallback {
    void onAdLoaded(@NonNull NativeAssetsAd nativeAssetsAd, @NonNull NativeAssets nativeAssets);

    void onAdFailed(@NonNull NativeAssetsAd nativeAssetsAd, @NonNull ResponseStatus responseStatus);

    void onAdClicked(@NonNull NativeAssetsAd nativeAssetsAd);

    void onAdOpened(@NonNull NativeAssetsAd nativeAssetsAd);
}

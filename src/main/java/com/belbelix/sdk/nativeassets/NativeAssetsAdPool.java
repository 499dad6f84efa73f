package com.belbelix.sdk.nativeassets;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;

/**
 * Static entry point for native ads whose assets the app lays out itself.
 */
public final class NativeAssetsAdPool {
    private NativeAssetsAdPool() {
    }

    /**
     * Starts loading a native ad for the ad unit; the callback hears of the load or the failure.
     */
    @NonNull
    @UiThread
    public static NativeAssetsAd load(@NonNull final Activity activity, @NonNull final String adUnitId,
                                      @NonNull final NativeAssetsConfig.Builder config,
                                      @NonNull final NativeAssetsAdCallback callback) {
        // Rejects a null or empty id before any network work.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }
        // The builder is read once here; later changes to it do not reach this ad.
        final NativeAssetsAd ad = new NativeAssetsAd(activity, adUnitId, config.build(), callback);
        // Returns at once, while the load runs on the ad's loader thread.
        ad.load();
        return ad;
    }
}

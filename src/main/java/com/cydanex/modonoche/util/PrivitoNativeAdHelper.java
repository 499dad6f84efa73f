/*
 * Loads a native ad into a NativeAd view each time the activity resumes, and destroys the current
 * ad when the activity is destroyed. Subclasses supply the ad unit id. On resume the view is
 * hidden and a config that prefetches the ad-choice icon, icon and image is built. The load result
 * comes back through one shared callback, which makes the view visible and hands it the ad and its
 * assets. Failures, clicks and opens are ignored, so after a failed load the view stays invisible.
 */
package com.cydanex.modonoche.util;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.NativeAssetsAd;
import com.belbelix.sdk.nativeassets.NativeAssetsAdPool;
import com.belbelix.sdk.nativeassets.NativeAssetsConfig;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.belbelix.sdk.nativeassets.model.NativeAssets;
import com.cydanex.modonoche.widget.NativeAd;

public abstract class PrivitoNativeAdHelper implements IPrivitoAdHelper {

    private final Activity activity;
    private final NativeAd nativeAd;
    private NativeAssetsAd nativeAssetsAd;

    /**
     * Every load made by this helper reports to this single callback instance.
     */
    private final NativeAssetsAdCallback nativeAssetsAdCallback = new NativeAssetsAdCallback() {

        @Override
        public void onAdLoaded(@NonNull NativeAssetsAd nativeAssetsAd, @NonNull NativeAssets nativeAssets) {
            if (nativeAd != null) {
                nativeAd.setVisibility(View.VISIBLE);
                nativeAd.setData(nativeAssetsAd, nativeAssets);
            }
        }

        @Override
        public void onAdFailed(@NonNull NativeAssetsAd nativeAssetsAd, @NonNull ResponseStatus responseStatus) {
            /* the ad request failed */
        }

        @Override
        public void onAdClicked(@NonNull NativeAssetsAd nativeAssetsAd) {
            /* the ad was clicked */
        }

        @Override
        public void onAdOpened(@NonNull NativeAssetsAd nativeAssetsAd) {
            /* the ad was opened */
        }
    };

    public PrivitoNativeAdHelper(Activity activity, View nativeAd) {
        this.activity = activity;
        // The cast throws ClassCastException unless the given view is a NativeAd. A null view
        // passes the cast and turns off loading in onActivityResumed.
        this.nativeAd = (NativeAd) nativeAd;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected abstract String getAdUnitId();

    @Override
    public void onActivityDestroyed() {
        if (this.nativeAssetsAd != null)
            this.nativeAssetsAd.destroy();
    }

    @Override
    public void onActivityPaused() {

    }

    @Override
    public void onActivityResumed() {
        if (this.nativeAd != null) {
            NativeAssetsConfig.Builder nativeAssetsConfig = new NativeAssetsConfig.Builder()
                    .prefetchAdChoiceIcon(true)
                    .prefetchIcon(true)
                    .prefetchImage(true);

            // The view stays hidden until onAdLoaded fills it, so no stale or empty content shows
            // while the new ad loads.
            nativeAd.setVisibility(View.INVISIBLE);
            // Each resume starts a new load; the ad it replaces is destroyed first.
            if (nativeAssetsAd != null)
                nativeAssetsAd.destroy();
            nativeAssetsAd = NativeAssetsAdPool.load(getActivity(), getAdUnitId(), nativeAssetsConfig, nativeAssetsAdCallback);
        }
    }
}

package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.pool.NativeAdFactory;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;

/**
 * Static entry point that hands out one native ad per ad unit id, reusing cached ads across calls
 * through a single process-wide cache.
 */
public class NativeAdPool {

    /**
     * Shared by every load call in the process, so an ad added here is found again by later loads
     * with the same ad unit id.
     */
    @NonNull
    private static final NativeAdCache cache = new NativeAdCache();


    /**
     * We don't want this class to ever be instantiated directly
     */
    private NativeAdPool() {
    }


    /**
     * Loads a native ad
     *
     * @param context  the context to load the ad with
     * @param adUnitId the ad unit id to be used
     */
    @NonNull
    @UiThread
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId) {

        // All overloads funnel into the six-argument load, filling unused options with null.
        return load(context, adUnitId, null, null, null);
    }


    /**
     * Loads a native ad
     *
     * @param context  the context to load the ad with
     * @param adUnitId the ad unit id to be used
     * @param callback a callback to receive events based on ad loading and presenting
     */
    @NonNull
    @UiThread
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final NativeAdCallback callback) {

        return load(context, adUnitId, null, null, callback);
    }


    /**
     * Loads a native ad
     *
     * @param context       the context to load the ad with
     * @param adUnitId      the ad unit id to be used
     * @param adViewBuilder the builder to use for creating and rendering its adView
     */
    @NonNull
    @UiThread
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final NativeAdView.Builder adViewBuilder) {

        return load(context, adUnitId, adViewBuilder, null, null);
    }


    /**
     * Loads a native ad
     *
     * @param context       the context to load the ad with
     * @param adUnitId      the ad unit id to be used
     * @param adViewBuilder the builder to use for creating and rendering its adView
     * @param callback      a callback to receive events based on ad loading and presenting
     */
    @NonNull
    @UiThread
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final NativeAdView.Builder adViewBuilder,
                                @Nullable final NativeAdCallback callback) {

        return load(context, adUnitId, adViewBuilder, null, callback);
    }


    /**
     * Loads a native ad
     *
     * @param context          the context to load the ad with
     * @param adUnitId         the ad unit id to be used
     * @param adViewBuilder    the builder to use for creating and rendering its adView
     * @param adViewAttributes the attributes to apply to the adView
     */
    @NonNull
    @UiThread
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final NativeAdView.Builder adViewBuilder,
                                @Nullable final NativeAdView.Attributes adViewAttributes) {

        return load(context, adUnitId, adViewBuilder, adViewAttributes, null);
    }


    /**
     * Loads a native ad
     *
     * @param context          the context to load the ad with
     * @param adUnitId         the ad unit id to be used
     * @param adViewAttributes the attributes to apply to the adView
     * @param callback         a callback to receive events based on ad loading and presenting
     */
    @NonNull
    @UiThread
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final NativeAdView.Attributes adViewAttributes,
                                @Nullable final NativeAdCallback callback) {

        return load(context, adUnitId, null, adViewAttributes, callback);
    }


    /**
     * Loads a native ad
     *
     * @param context          the context to load the ad with
     * @param adUnitId         the ad unit id to be used
     * @param adViewBuilder    the builder to use for creating and rendering its adView
     * @param adViewAttributes the attributes to apply to the adView
     * @param callback         a callback to receive events based on ad loading and presenting
     */
    @NonNull
    @UiThread
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final NativeAdView.Builder adViewBuilder,
                                @Nullable final NativeAdView.Attributes adViewAttributes,
                                @Nullable final NativeAdCallback callback) {

        // A null config here means no Native Express size reaches the ad implementation.
        return load(context, adUnitId, adViewBuilder, adViewAttributes, callback, null);
    }

    /**
     * Loads a native ad, reusing a cached one for the ad unit when available
     *
     * @param context          the context to load the ad with
     * @param adUnitId         the ad unit id to be used
     * @param adViewBuilder    the builder to use for creating and rendering its adView
     * @param adViewAttributes the attributes to apply to the adView
     * @param callback         a callback to receive events based on ad loading and presenting
     * @param nativeAdConfig   the config to use for creating and rendering its adView
     */
    @NonNull
    @UiThread
    public static NativeAd load(@NonNull final Context context,
                                @NonNull final String adUnitId,
                                @Nullable final NativeAdView.Builder adViewBuilder,
                                @Nullable final NativeAdView.Attributes adViewAttributes,
                                @Nullable final NativeAdCallback callback,
                                @Nullable final NativeAdConfig nativeAdConfig) {

        // Rejects both null and empty ids before the cache is touched, so no empty key is ever
        // looked up or stored.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }

        // The factory carries the context, view builder and attributes so the cache can build an
        // ad for this unit if it needs to; a null result means no ad was available and one is
        // created below.
        NativeAdWrapper nativeAd = (NativeAdWrapper) cache.get(adUnitId, new NativeAdFactory(context, adViewBuilder, adViewAttributes));

        if (nativeAd == null) {

            // The final flag is true only when the dynamic view builder is passed by identity, so
            // an equal but different builder instance does not count.
            NativeAdImpl impl = new NativeAdImpl(context, adUnitId, adViewBuilder, adViewAttributes,
                    new StandaloneVisibilityChecker(), null, nativeAdConfig, adViewBuilder == DynamicNativeAdView.BUILDER);

            // The wrapper gets the cache so it can report back to it later.
            final NativeAdWrapper newNativeAd = new NativeAdWrapper(impl, cache);
            // Added before reloading, so a second load for the same id can get this ad back from
            // the cache instead of creating another.
            cache.add(newNativeAd);

            nativeAd = newNativeAd;
        }

        // Replaces any callback from an earlier load; passing null clears it, so a reused ad
        // reports only to the latest caller.
        nativeAd.setCallback(callback);

        // Runs on every call, cached or new, so each load starts a fresh request.
        nativeAd.reloadAd();

        return nativeAd;
    }
}

package com.belbelix.sdk.interstitial;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.interstitial.listeners.InterstitialAdCallback;

/**
 * Static entry point that hands out one interstitial per ad unit id, backed by a single
 * process-wide cache shared by every caller.
 */
public class InterstitialAdPool {

    @NonNull
    private final static AdCache cache = new AdCache();

    private InterstitialAdPool() {
    }

    /**
     * Factory method which returns a {@link InterstitialAd} instance for the given <em>adUnitId</em>.
     * It will either return a new instance or a cached one depending on whether or not it has been
     * previously created.
     *
     * @param activity Your current activity instance.
     * @param adUnitId Identifier for this interstitial placement.
     * @return The interstitial that was loaded for this placement. Null is never returned.
     */
    public static InterstitialAd load(@NonNull Activity activity,
                                      @NonNull String adUnitId) {
        // Forwards with a null callback, which clears any callback set by an earlier caller for
        // this id.
        return load(activity, adUnitId, null);
    }

    /**
     * Factory method which returns a {@link InterstitialAd} instance for the given <em>adUnitId</em>.
     * It will either return a new instance or a cached one depending on whether or not it has been
     * previously created.
     *
     * @param activity Your current activity
     * @param adUnitId Identifier for this interstitial placement.
     * @param callback The callback delegate object.
     * @return The interstitial that was loaded for this placement. Null is never returned.
     */
    @NonNull
    @UiThread
    public static InterstitialAd load(@NonNull Activity activity,
                                      @NonNull String adUnitId,
                                      @Nullable InterstitialAdCallback callback) {
        // Whatever the cache returns, the callback is replaced first and then a reload is started.
        final InterstitialAd interstitialAd = getOrCreate(activity, adUnitId, callback);
        interstitialAd.reloadAd();
        return interstitialAd;
    }

    /**
     * Fetches and shows the interstitial ad.
     *
     * @param activity Your current activity
     * @param adUnitId Identifier for this interstitial placement.
     * @return The interstitial that was loaded for this placement. Null is never returned.
     */
    @NonNull
    @UiThread
    public static InterstitialAd loadAndShow(@NonNull Activity activity,
                                             @NonNull String adUnitId) {
        return loadAndShow(activity, adUnitId, null);
    }

    /**
     * Fetches and shows the interstitial ad.
     *
     * @param activity Your current activity
     * @param adUnitId Identifier for this interstitial placement.
     * @param callback The callback delegate object.
     * @return The interstitial that was loaded for this placement. Null is never returned.
     */
    @NonNull
    @UiThread
    public static InterstitialAd loadAndShow(@NonNull Activity activity,
                                             @NonNull String adUnitId,
                                             @Nullable InterstitialAdCallback callback) {
        // Reloads and shows even when an ad is already cached for this id.
        final InterstitialAd interstitialAd = getOrCreate(activity, adUnitId, callback);
        interstitialAd.reloadAndShowAd();
        return interstitialAd;
    }

    /**
     * Fetches and shows the interstitial ad after a delay.
     *
     * @param activity Your current activity
     * @param adUnitId Identifier for this interstitial placement.
     * @return The interstitial that was loaded for this placement. Null is never returned.
     */
    @NonNull
    @UiThread
    public static InterstitialAd loadAndShowWithDelay(@NonNull Activity activity,
                                                      @NonNull String adUnitId) {
        return loadAndShowWithDelay(activity, adUnitId, null);
    }

    /**
     * Fetches and shows the interstitial ad after a delay.
     *
     * @param activity Your current activity
     * @param adUnitId Identifier for this interstitial placement.
     * @param callback The callback delegate object.
     * @return The interstitial that was loaded for this placement. Null is never returned.
     */
    @NonNull
    @UiThread
    public static InterstitialAd loadAndShowWithDelay(@NonNull Activity activity,
                                                      @NonNull String adUnitId,
                                                      @Nullable InterstitialAdCallback callback) {
        // Same as loadAndShow except that the show waits for a delay after the ad is ready.
        final InterstitialAd interstitialAd = getOrCreate(activity, adUnitId, callback);
        interstitialAd.reloadAndShowAdWithDelay();
        return interstitialAd;
    }

    /**
     * Shared by all load variants: checks the id, returns the cached instance or creates and
     * caches one, then sets the callback. It does not load or show.
     */
    @NonNull
    private static InterstitialAd getOrCreate(@NonNull Activity activity,
                                              @NonNull String adUnitId,
                                              @Nullable InterstitialAdCallback callback) {
        // Null and "" are both rejected before the cache is touched.
        if (TextUtils.isEmpty(adUnitId)) {
            throw new IllegalArgumentException("adUnitId is missing");
        }

        // On a hit the existing instance is returned, so the activity passed now is used only if a
        // new instance has to be built.
        InterstitialAd interstitialAd = cache.get(adUnitId, new InterstitialAdFactory(activity));

        if (interstitialAd == null) {

            final InterstitialAdImpl interstitialAdImpl = new InterstitialAdImpl(activity, adUnitId,
                    new InterstitialAdCallbackAdapter());

            final InterstitialAdWrapper interstitialAdWrapper = new InterstitialAdWrapper(interstitialAdImpl, cache);

            // The instance is cached before any load starts, so later calls with the same id get
            // this same object.
            cache.add(interstitialAdWrapper);

            interstitialAd = interstitialAdWrapper;

        }

        // Overwrites the callback on every call, including with null.
        interstitialAd.setCallback(callback);

        return interstitialAd;
    }
}

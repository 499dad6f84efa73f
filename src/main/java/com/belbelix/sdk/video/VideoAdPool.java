package com.belbelix.sdk.video;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.belbelix.sdk.video.listeners.VideoAdCallback;

/**
 * Central point to load {@link VideoAd} instances.
 */
public class VideoAdPool
{
    /**
     * Shared across all callers, so ads created for one activity are looked up again by later
     * loads with the same ad unit id.
     */
    private static final AdPool pool = new AdPool();

    /**
     * Only static entry points; not meant to be instantiated.
     */
    private VideoAdPool()
    {
    }

    /**
     * Loads a {@link VideoAd}.
     *
     * @param activity {@link Activity} to be used to create the ad.
     * @param adUnitId The ad unit id
     * @param closeButtonEnabled boolean to enable or disable close button
     * @param callback {@link VideoAdCallback} to configure your delegate
     */
    @NonNull
    @UiThread
    public static VideoAd load(
            @NonNull Activity activity,
            @NonNull String adUnitId,
            boolean closeButtonEnabled,
            @Nullable VideoAdCallback callback)
    {
        // A pooled ad may be returned here, so repeated loads for the same ad unit id reuse one
        // instance instead of creating another.
        final VideoAd videoAd = getOrCreateAd(
                activity,
                adUnitId,
                closeButtonEnabled,
                callback
        );

        // Always reloads, even when an existing pooled ad was returned.
        videoAd.reloadAd();

        return videoAd;
    }

    /**
     * Loads and shows a {@link VideoAd}.
     *
     * @param activity {@link Activity} to be used to create the ad.
     * @param adUnitId The ad unit id
     * @param callback {@link VideoAdCallback} to configure your delegate
     */
    @NonNull
    @UiThread
    public static VideoAd loadAndShow(
            @NonNull Activity activity,
            @NonNull String adUnitId,
            boolean closeButtonEnabled,
            @Nullable VideoAdCallback callback)
    {
        final VideoAd videoAd = getOrCreateAd(
                activity,
                adUnitId,
                closeButtonEnabled,
                callback);

        videoAd.reloadAndShowAd();

        return videoAd;
    }

    @NonNull
    private static VideoAd getOrCreateAd(@NonNull Activity activity,
                                         @NonNull String adUnitId,
                                         boolean closeButtonEnabled,
                                         @Nullable VideoAdCallback callback)
    {
        // Rejects both null and "" before touching the pool, so no entry is ever keyed by an empty
        // id.
        if (TextUtils.isEmpty(adUnitId))
        {
            throw new IllegalArgumentException("adUnitId is missing");
        }

        // A pooled ad is reused only if the matcher accepts it for this activity and close button
        // setting; otherwise a new one is created.
        VideoAd videoAd = (VideoAd) pool.get(adUnitId, new VideoAdMatcher(activity, closeButtonEnabled));

        if (videoAd == null)/* no ad found for given {@code adUnitId} */
        {
            final VideoAdImpl videoAdImpl = new VideoAdImpl(
                    activity, adUnitId, closeButtonEnabled, callback
            );

            // The pooled wrapper, not the raw implementation, is stored and returned, so callers
            // always get the pool-aware instance.
            final PooledVideoAd videoAdDecorator = new PooledVideoAd(videoAdImpl, pool);
            pool.add(videoAdDecorator);

            videoAd = videoAdDecorator;
        }

        // Runs for reused ads too, so the latest caller's callback replaces the previous one;
        // passing null clears it.
        videoAd.setCallback(callback);

        return videoAd;
    }
}

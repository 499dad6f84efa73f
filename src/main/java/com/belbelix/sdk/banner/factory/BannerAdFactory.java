package com.belbelix.sdk.banner.factory;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.belbelix.sdk.mediation.BannerSize;

/**
 * What the cache needs to build a banner again in the caller's activity and container.
 */
public class BannerAdFactory {
    /**
     * The activity and container are held strongly, so an instance kept past the activity's
     * destruction keeps both in memory.
     */
    @NonNull
    public final Activity activity;
    @NonNull
    public final ViewGroup containerView;
    @NonNull
    public final BannerSize bannerSize;

    public BannerAdFactory(@NonNull final Activity activity, @NonNull final ViewGroup containerView,
                           @NonNull final BannerSize bannerSize) {
        this.activity = activity;
        this.containerView = containerView;
        this.bannerSize = bannerSize;
    }
}

/*
 * Builds the Facebook banner mediation adapter. The generic config is narrowed to its Facebook
 * form, and request arguments are built from it using the request data and the activity. A new
 * adapter then receives the container, the size, those args and the callbacks.
 */
package com.belbelix.sdk.banner.mediation.facebook;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.view.ViewGroup;

import com.belbelix.sdk.banner.mediation.BannerMediationAdapter;
import com.belbelix.sdk.banner.mediation.BannerMediationAdapterBuilder;
import com.belbelix.sdk.banner.mediation.BannerMediationListener;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.mediation.facebook.Args;
import com.belbelix.sdk.mediation.facebook.FacebookMediation;

/**
 * A mediation adapter builder for Facebook.
 */
public class FacebookBannerMediationAdapterBuilder implements BannerMediationAdapterBuilder {

    /**
     * Each call returns a new adapter. A ClassCastException or InvalidConfigurationException
     * raised here propagates to the caller uncaught.
     */
    @NonNull
    @UiThread
    @Override
    public BannerMediationAdapter build(@NonNull Activity activity,
                                        @NonNull ViewGroup containerView,
                                        @NonNull MediationConfig mediationConfig,
                                        @NonNull AdRequestData adRequestData,
                                        @NonNull BannerMediationListener listener,
                                        @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // Any config that is not a FacebookMediation throws ClassCastException.
        final FacebookMediation facebookMediation = (FacebookMediation) mediationConfig;
        final Args args = facebookMediation.buildArgs(adRequestData, activity);
        // This constructor takes the container and size before the args, which is a different
        // order from the AdMob adapter. The size is read from the request data.
        return new FacebookBannerMediationAdapter(containerView, adRequestData.bannerSize, args, listener,logger);
    }
}

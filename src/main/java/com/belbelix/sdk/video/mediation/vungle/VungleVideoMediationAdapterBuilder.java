/*
 * Builds the Vungle video mediation adapter from the activity, the request's server parameters,
 * the close-button flag, the listener and the logger.
 */
package com.belbelix.sdk.video.mediation.vungle;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.video.mediation.VideoMediationAdapter;
import com.belbelix.sdk.video.mediation.VideoMediationAdapterBuilder;
import com.belbelix.sdk.video.mediation.VideoMediationListener;

public class VungleVideoMediationAdapterBuilder implements VideoMediationAdapterBuilder
{
    /**
     * Unlike some other builders, this one forwards closeButton to the adapter; only
     * mediationConfig goes unread.
     */
    @NonNull
    @UiThread
    @Override
    public VideoMediationAdapter build(@NonNull Activity activity,
                                       @NonNull MediationConfig mediationConfig,
                                       @NonNull AdRequestData requestData,
                                       boolean closeButton,
                                       @NonNull VideoMediationListener listener,
                                       @NonNull MediationLogger logger)
            throws InvalidConfigurationException
    {
        // Nothing is cached: each call returns a new adapter, and no exception is caught here.
        return new VungleVideoMediationAdapter(activity,
                requestData.serverParameters,
                closeButton,
                listener,
                logger
        );
    }
}

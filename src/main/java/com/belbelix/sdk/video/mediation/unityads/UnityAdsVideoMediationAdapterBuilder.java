/*
 * Builds the Unity Ads video mediation adapter by handing the activity, the request's server
 * parameters, the listener and the logger to its constructor.
 */
package com.belbelix.sdk.video.mediation.unityads;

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

public class UnityAdsVideoMediationAdapterBuilder implements VideoMediationAdapterBuilder
{
    /**
     * The mediationConfig and closeButton arguments exist only to match the shared builder
     * signature and are not read, so the close-button setting has no effect for this network.
     */
    @NonNull
    @Override
    @UiThread
    public VideoMediationAdapter build(@NonNull Activity activity,
                                       @NonNull MediationConfig mediationConfig,
                                       @NonNull AdRequestData requestData,
                                       boolean closeButton,
                                       @NonNull VideoMediationListener listener,
                                       @NonNull MediationLogger logger)
            throws InvalidConfigurationException
    {
        // Nothing is cached: each call returns a new adapter, and no exception is caught here.
        return new UnityAdsVideoMediationAdapter(
                activity,
                requestData.serverParameters,
                listener,
                logger
        );
    }
}

/*
 * Declares the factory that turns an activity, mediation configuration, request data, close-button
 * flag, listener and logger into a video mediation adapter.
 */
package com.belbelix.sdk.video.mediation;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;

/** Base (common) interface for all video mediation adapter builders. */
public interface VideoMediationAdapterBuilder
{
    /**
     * Runs on the UI thread and may throw InvalidConfigurationException; implementations can
     * ignore arguments they do not need, but callers still pass every non-null value.
     */
    @NonNull
    @UiThread
    VideoMediationAdapter build(@NonNull Activity activity,
                                @NonNull MediationConfig mediationConfig,
                                @NonNull AdRequestData requestData,
                                boolean closeButtonEnabled,
                                @NonNull VideoMediationListener listener,
                                @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException;
}

/*
 * Video form of the NativeX adapter. Session handling, loading, showing and event mapping are
 * inherited, and the VIDEO_COMPLETED event is forwarded to the VideoMediationListener's
 * onVideoComplete.
 */
package com.privito.sdk.mediation.nativex;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.VideoMediationListener;

import java.util.Map;

class VideoNativeXMediationAdapter extends NativeXMediationAdapter<VideoMediationListener> {

    VideoNativeXMediationAdapter(@NonNull Activity activity, @NonNull Map<String, String> settings,
                                 @NonNull VideoMediationListener mediationListener,
                                 @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {
        // Parses app_id and placement, throwing InvalidConfigurationException when either is
        // empty, and starts a NativeX session.
        super(activity, settings, mediationListener, mediationLogger);
    }

    VideoNativeXMediationAdapter(@NonNull Activity activity,
                                 @NonNull VideoMediationListener mediationListener,
                                 @NonNull MediationLogger mediationLogger,
                                 @NonNull String appId, @NonNull String placement) {
        // Uses the given values directly and requests no session until onActivityResumed.
        super(activity, mediationListener, mediationLogger, appId, placement);
    }

    @Override
    void notifyOnVideoComplete() {
        // Reached only from onEvent on VIDEO_COMPLETED, and only while the adapter has not been
        // invalidated.
        mediationListener.onVideoComplete();
    }
}

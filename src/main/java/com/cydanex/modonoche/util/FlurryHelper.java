/*
 * Wraps Flurry analytics so that each call does nothing unless initialize has enabled it.
 * initialize sets the shared static flag, starting the agent only for non-debuggable builds or
 * when the Flurry testing feature is on; the session calls and event logging then check that flag.
 * Each dim event carries the command source and the current persistent-notification setting.
 */
package com.cydanex.modonoche.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.cydanex.modonoche.DimScreenApplication;
import com.cydanex.modonoche.preference.PreferenceHelper;

import java.util.HashMap;
import java.util.Map;

public class FlurryHelper {
    private static final String FLURRY_ID = "YOUR_FLURRY_API_KEY";

    private static final String FLURRY_EVENT_DIM_CHANGE = "DIM_CHANGE";
    private static final String FLURRY_EVENT_DIM_START = "DIM_START";
    private static final String FLURRY_EVENT_DIM_STOP = "DIM_STOP";

    private static final String FLURRY_EVENT_PARAM_COMMAND_SOURCE = "COMMAND_SOURCE";
    private static final String FLURRY_EVENT_PARAM_PERSISTENT_NOTIFICATION = "PERSISTENT_NOTIFICATION";

    /**
     * Stays false until initialize runs, so calls made before it are dropped.
     */
    private static boolean isEnabled;

    public static void initialize(Context context) {

        boolean isTesting = TestingHelper.useTestingFeature(TestingHelper.TESTING_FLURRY);

        // E.g. a debuggable build without the testing feature gives false; a non-debuggable build
        // gives true either way.
        isEnabled = isTesting || !TestingHelper.isDebuggable();

        if (isEnabled) {
            FlurryAgent.init(context, FLURRY_ID);
            FlurryAgent.setVersionName(DimScreenApplication.getVersionName());
            // Agent logging is turned on only while testing, not in ordinary non-debuggable runs.
            FlurryAgent.setLogEnabled(isTesting);
        }
    }

    public static void onStartSession(Context context) {
        if (isEnabled) {
            FlurryAgent.onStartSession(context, FLURRY_ID);
        }
    }

    public static void onEndSession(Context context) {
        if (isEnabled) {
            FlurryAgent.onEndSession(context);
        }
    }

    public static void logDimChangeEvent(String commandSource) {
        if (isEnabled) {
            // Capacity 2 fits the two parameters; the notification flag is sent as the string true
            // or false.
            Map<String, String> params = new HashMap<>(2);

            params.put(FLURRY_EVENT_PARAM_COMMAND_SOURCE, commandSource);
            params.put(FLURRY_EVENT_PARAM_PERSISTENT_NOTIFICATION,
                    String.valueOf(PreferenceHelper.getInstance().isPersistentNotification()));

            FlurryAgent.logEvent(FLURRY_EVENT_DIM_CHANGE, params);
        }
    }

    public static void logDimStartEvent(String commandSource) {
        if (isEnabled) {
            Map<String, String> params = new HashMap<>(2);

            params.put(FLURRY_EVENT_PARAM_COMMAND_SOURCE, commandSource);
            params.put(FLURRY_EVENT_PARAM_PERSISTENT_NOTIFICATION,
                    String.valueOf(PreferenceHelper.getInstance().isPersistentNotification()));

            FlurryAgent.logEvent(FLURRY_EVENT_DIM_START, params);
        }
    }

    public static void logDimStopEvent(String commandSource) {
        if (isEnabled) {
            Map<String, String> params = new HashMap<>(2);

            params.put(FLURRY_EVENT_PARAM_COMMAND_SOURCE, commandSource);
            params.put(FLURRY_EVENT_PARAM_PERSISTENT_NOTIFICATION,
                    String.valueOf(PreferenceHelper.getInstance().isPersistentNotification()));

            FlurryAgent.logEvent(FLURRY_EVENT_DIM_STOP, params);
        }
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        if (isEnabled) {
            // Forwards the error report only when enabled, passing errorId, message and throwable
            // through as given.
            FlurryAgent.onError(errorId, message, throwable);
        }
    }
}

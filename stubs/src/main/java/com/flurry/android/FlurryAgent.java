/*
 * Calls only set static fields and write log lines, whereas the Flurry SDK records events and
 * uploads them to its servers; an event logged before init is dropped with a warning.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, which no registry serves. It keeps the session count
 * and writes every call to the log under the tag "FlurryAgent" instead of sending it anywhere.
 */
public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static String apiKey;
    private static String versionName;
    private static boolean logEnabled;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static void init(Context context, String apiKey) {
        FlurryAgent.apiKey = apiKey;
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void setVersionName(String versionName) {
        FlurryAgent.versionName = versionName;
    }

    public static void setLogEnabled(boolean logEnabled) {
        FlurryAgent.logEnabled = logEnabled;
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        openSessions++;
        Log.i(TAG, "session start (" + openSessions + " open) " + apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
        Log.i(TAG, "session end (" + openSessions + " open)");
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        if (apiKey == null) {
            Log.w(TAG, "event before init: " + eventId);
            return;
        }
        Log.i(TAG, "event " + eventId + " " + parameters + " version " + versionName);
        if (logEnabled) {
            Log.d(TAG, "logged " + eventId);
        }
    }

    public static void onError(String errorId, String message, Throwable throwable) {
        Log.i(TAG, "error " + errorId + ": " + message, throwable);
    }
}

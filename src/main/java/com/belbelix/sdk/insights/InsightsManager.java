/*
 * Sends each resume and pause of a root activity to the insights endpoint as a JSON event, started
 * as a request intent for CallbackService. init must succeed first: until it stores the context
 * and device ID, send drops every event. A pause event carries the time since the last resume. The
 * endpoint comes from the injected config, or from the handshake server URL plus /insights, which
 * is read again on each send. The config is replaced as a whole object, so readers see either the
 * old one or the new one, never a mix.
 */
package com.belbelix.sdk.insights;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.CallbackService;
import com.belbelix.sdk.device.DeviceId;
import com.belbelix.sdk.device.DeviceInfo;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.NetworkRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Tracks the app's state from its root activities and sends each change, as a JSON event, to the
 * insights endpoint through {@link CallbackService}, which retries failed sends. Without an
 * injected endpoint, events go to {@code /insights} on the SDK's server.
 */
public final class InsightsManager {
    private static final InsightsManager INSTANCE = new InsightsManager();

    /**
     * Starts with a null endpoint, so the server-URL fallback in send applies until modifyConfig
     * sets one.
     */
    @NonNull
    private volatile InsightsConfig config = new InsightsConfig.Builder().build();
    /**
     * Set only after the service check in init passes; while it is null, send returns at once.
     */
    @Nullable
    private volatile Context context;
    @Nullable
    private volatile String deviceId;
    /**
     * Time of the last resume, in epoch milliseconds; onActivityPaused subtracts it from the
     * current time.
     */
    private volatile long resumedAt;
    /**
     * Makes the failure to get the server URL log only once, though send then gives up on every
     * later event.
     */
    private volatile boolean serverUrlMissingLogged;

    private InsightsManager() {
    }

    @NonNull
    public static InsightsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Without {@link CallbackService} in the manifest no insights are sent.
     */
    public void init(@NonNull final Application application) {
        // Returns before storing anything, so a missing service leaves context null and every
        // later event is dropped.
        try {
            CallbackService.checkIfServiceAvailable(application);
        } catch (final InvalidConfigurationException e) {
            Logger.error(e.getMessage());
            return;
        }
        deviceId = DeviceId.from(application).id;
        context = application;
    }

    public void onActivityResumed(@NonNull final Activity rootActivity) {
        // Stored before the event is sent so that the next pause measures from this moment.
        resumedAt = System.currentTimeMillis();
        send("resumed", rootActivity, null);
    }

    public void onActivityPaused(@NonNull final Activity rootActivity) {
        // The foreground time is the current time minus the last resume: resumed at 10,000 ms and
        // paused at 13,500 ms gives 3,500.
        send("paused", rootActivity, System.currentTimeMillis() - resumedAt);
    }

    /**
     * Synchronized so that two modifiers running at once each start from the other's result, and
     * no change is lost.
     */
    public synchronized void modifyConfig(@NonNull final ConfigModifier<InsightsConfig.Builder> modifier) {
        config = modifier.modify(config.newBuilder()).build();
    }

    private void send(@NonNull final String state, @NonNull final Activity activity, @Nullable final Long foregroundMillis) {
        // Reads the volatile fields once, so the null check and the later uses see the same
        // values.
        final Context appContext = context;
        String endpoint = config.endpoint;
        if (appContext == null) {
            return;
        }
        // With no injected endpoint, the server URL is fetched on each send; an IOException drops
        // this event only.
        if (endpoint == null) {
            try {
                endpoint = HandshakeCall.serverUrl(appContext) + "/insights";
            } catch (final IOException e) {
                if (!serverUrlMissingLogged) {
                    serverUrlMissingLogged = true;
                    Logger.error("Insights not sent", e);
                }
                return;
            }
        }
        try {
            final JSONObject event = new JSONObject()
                    .put("state", state)
                    .put("activity", activity.getClass().getName())
                    .put("timestamp", System.currentTimeMillis())
                    .put("bundle", appContext.getPackageName())
                    .put("appVersion", DeviceInfo.getAppVersion(appContext))
                    .put("sdkVersion", Belbelix.sdkVersion())
                    .put("uuid", deviceId)
                    .put("testMode", Belbelix.isTestMode());
            // Only pause events pass a foreground time; resume events leave the key out.
            if (foregroundMillis != null) {
                event.put("foregroundMillis", foregroundMillis.longValue());
            }
            // The request goes to CallbackService instead of being sent here, so this call does no
            // network work on the caller's thread.
            appContext.startService(CallbackService.buildIntent(appContext, new NetworkRequest(endpoint, event.toString())));
        } catch (final JSONException e) {
            Logger.error("Insights event not built", e);
        }
    }

    /**
     * Changes the config: gets a builder holding the current one, returns the builder to build.
     */
    public interface ConfigModifier<T> {
        @NonNull
        T modify(@NonNull T builder);
    }
}

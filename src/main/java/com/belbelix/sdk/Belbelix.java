package com.belbelix.sdk;

import android.app.Activity;
import android.app.Application;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.insights.InsightsConfig;
import com.belbelix.sdk.insights.InsightsManager;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.Gender;
import com.belbelix.sdk.mediation.MediationAdapterRegistry;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mraid.internal.MRAIDLog;
import com.belbelix.sdk.user.UserDataStorage;
import com.belbelix.sdk.vast.util.VASTLog;

import java.util.Collection;
import java.util.Date;

/**
 * Use {@link Belbelix} to configure global SDK settings.
 * <p/>
 * <br/>{@link android.Manifest.permission#INTERNET} should be declared - otherwise library will not work properly.
 * <br/>{@link android.Manifest.permission#ACCESS_NETWORK_STATE} is useful to provide an increased fill rate.
 */
@SuppressWarnings("unused")
public final class Belbelix {

    /**
     * Prefix for the names of threads started by the SDK.
     */
    public static final @NonNull String THREAD_PREFIX = "Privito";

    /**
     * Test mode flag. If is true - serve test ads.
     * Switch to false before public release!
     * <p/>
     * Default value is {@code false}
     */
    private static boolean testMode;

    /**
     * Prevents instantiation.
     */
    private Belbelix() {
    }

    /**
     * @return SDK version
     */
    public static @NonNull String sdkVersion() {
        // Single source of the version string; the logger sink also reports it under the
        // "sdkVersion" key.
        return "4.2.2";
    }

    /**
     * Enable or disable internal logging to {@code standard output}.
     *
     * @param debugMode debug mode on / off
     */
    @SuppressWarnings("WeakerAccess")
    public static void setDebugMode(final boolean debugMode) {
        // Applies global flags.
        Logger.setDebugMode(debugMode);
        // The MRAID and VAST loggers keep their own flags, so each must be switched here along
        // with the main logger.
        MRAIDLog.setDebugMode(debugMode);
        VASTLog.setDebugMode(debugMode);
    }

    /**
     * Enable or disable test mode.
     *
     * @param testMode enabled testmode
     */
    @SuppressWarnings("WeakerAccess")
    public static void setTestMode(final boolean testMode) {
        // Stored in a plain static field with no synchronization, so a value set on one thread is
        // not guaranteed to be seen at once by another.
        Belbelix.testMode = testMode;

    }

    /**
     * Get current test mode.
     *
     * @return current test mode state.
     */
    public static boolean isTestMode() {
        return Belbelix.testMode;
    }

    /**
     * Provide user's birthday to improve ad response.
     *
     * @param birthday user's birthday
     */
    @SuppressWarnings("WeakerAccess")
    public static void setUserBirthday(final @Nullable Date birthday) {
        // Null is passed through unchanged, so the storage decides whether null clears an earlier
        // value.
        UserDataStorage.getInstance().setUserBirthday(birthday);
    }

    /**
     * Provide user's gender to improve ad response.
     *
     * @param gender user's gender
     */
    @SuppressWarnings("WeakerAccess")
    public static void setUserGender(final @Nullable Gender gender) {
        // As with the birthday, null is passed to the storage unchanged.
        UserDataStorage.getInstance().setUserGender(gender);
    }

    /**
     * Provide user's interests to improve ad response.
     *
     * @param interests user's interests list
     */
    @SuppressWarnings("WeakerAccess")
    public static void setUserInterests(final @Nullable Collection<String> interests) {
        // Null is passed to the storage unchanged.
        UserDataStorage.getInstance().setUserInterests(interests);
    }

    /**
     * Provide mediation config to add mediation adapter.
     *
     * @param config mediation adapter config
     */
    @SuppressWarnings("WeakerAccess")
    public static void addMediationAdapter(final @NonNull MediationConfig config) {
        // Every call registers one adapter config with the shared registry that all ad loads read
        // from.
        MediationAdapterRegistry.add(config);
    }

    /**
     * Used to initialize Insights.
     *
     * @param application Application instance
     */
    @SuppressWarnings("WeakerAccess")
    public static void onApplicationCreated(final @NonNull Application application) {
        // Call this once from Application.onCreate so Insights is ready before any activity
        // callback arrives.
        InsightsManager.getInstance().init(application);
    }

    /**
     * Used to track application state.
     * <p/>
     * Add this call to the {@link Activity#onResume()} method of every root activity.
     *
     * @param rootActivity root Activity instance
     */
    @SuppressWarnings("WeakerAccess")
    public static void onActivityResumed(final @NonNull Activity rootActivity) {
        // Must be paired with onActivityPaused for the same activity, or the tracked foreground
        // state drifts.
        InsightsManager.getInstance().onActivityResumed(rootActivity);
    }

    /**
     * Used to track application state.
     * <p/>
     * Add this call to the {@link Activity#onPause()} method of every root activity.
     *
     * @param rootActivity root Activity instance
     */
    @SuppressWarnings("WeakerAccess")
    public static void onActivityPaused(final @NonNull Activity rootActivity) {
        // Call this from onPause of each activity that calls onActivityResumed, so that every
        // resume has a matching pause.
        InsightsManager.getInstance().onActivityPaused(rootActivity);
    }

    /**
     * Inject custom insights endpoint.
     *
     * @param endpoint inject new endpoint value
     */
    // Used by reflection.
    @Keep
    @SuppressWarnings("unused")
    private static void setInsightsEndpoint(final @Nullable String endpoint) {
        // Found by reflection through its name and signature, which @Keep preserves under
        // shrinking; renaming or changing the parameter breaks callers without a compile error.
        InsightsManager.getInstance().modifyConfig(new InsightsManager.ConfigModifier<InsightsConfig.Builder>() {
            @Override
            public InsightsConfig.Builder modify(final @NonNull InsightsConfig.Builder builder) {
                // A null endpoint is forwarded as is, so the builder decides what null means.
                return builder.setEndpoint(endpoint);
            }
        });
    }
}

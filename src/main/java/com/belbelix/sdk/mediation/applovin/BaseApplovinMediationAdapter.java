package com.belbelix.sdk.mediation.applovin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.mediation.AdapterStatus;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationListener;
import com.belbelix.sdk.mediation.MediationLogger;

import java.util.Map;

/**
 * Parent of all Applovin classes
 */
public abstract class BaseApplovinMediationAdapter<Listener extends MediationListener> {

    /**
     * Server parameter key that holds the AppLovin SDK key.
     */
    @NonNull
    @VisibleForTesting
    private static final String SDK_KEY = "sdkKey";

    @NonNull
    public final AppLovinSdk sdk;
    @NonNull
    protected final Listener mediationListener;
    @NonNull
    protected final MediationLogger mediationLogger;

    /**
     * Simple constructor.
     *
     * @param context           A {@link Context}.
     * @param adRequestData     The server parameters of the ad request.
     * @param mediationListener A instance of {@link MediationListener}.
     * @param mediationLogger   A instance of {@link MediationLogger}.
     *
     * @throws InvalidConfigurationException when the provided configuration could not be parsed.
     */
    protected BaseApplovinMediationAdapter(@NonNull Context context, @NonNull Map<String, String> adRequestData,
                                         @NonNull Listener mediationListener, @NonNull MediationLogger mediationLogger)
            throws InvalidConfigurationException {

        // Verify that all parameters are available
        final String sdkKey = adRequestData.get(SDK_KEY);
        // Checked before any field is set or the SDK is fetched. Both null and "" are rejected,
        // e.g. a missing key gives "Illegal parameter value sdkKey=[null]!".
        if (TextUtils.isEmpty(sdkKey)) {
            throw new InvalidConfigurationException(
                    String.format("Illegal parameter value %s=[%s]!", SDK_KEY, sdkKey));
        }

        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;

        AppLovinSdkSettings settings = new AppLovinSdkSettings();
        // Reached only with a non-empty key.
        sdk = AppLovinSdk.getInstance(sdkKey, settings, context);
        sdk.getSettings().setTestAdsEnabled(Belbelix.isTestMode());
    }

    /**
     * Injected constructor. To be used only for testing.
     */
    @VisibleForTesting
    protected BaseApplovinMediationAdapter(@NonNull Listener mediationListener,
                                            @NonNull MediationLogger mediationLogger, @NonNull AppLovinSdk sdk) {
        // Skips the key check and the SDK lookup; the caller supplies the SDK directly.
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.sdk = sdk;
    }

    @NonNull
    protected static AdapterStatus getResponseStatus(int responseCode) {
        // -300 and 204 both map to EMPTY. Every other code, including unknown ones, is reported as
        // ERROR.
        switch (responseCode) {
            case -300:
            case 204: {
                return AdapterStatus.EMPTY;
            }
            default: {
                return AdapterStatus.ERROR;
            }
        }
    }
}

/*
 * Holds what both AppLovin adapters share: the listener, the logger, the AppLovin SDK instance and
 * a destroyed flag that the subclasses read and set. The main constructor requires a non-empty
 * sdkKey, gets the SDK instance for that key and copies the current test mode into it. The static
 * mapper turns AppLovin load error codes into adapter statuses.
 */
package com.privito.sdk.mediation.applovin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;

import com.privito.sdk.Privito;
import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationListener;
import com.privito.sdk.mediation.MediationLogger;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;

import java.util.Map;

abstract class BaseApplovinMediationAdapter<Listener extends MediationListener> {

    @NonNull
    final MediationLogger mediationLogger;
    @NonNull
    final Listener mediationListener;
    @NonNull
    protected final AppLovinSdk sdk;
    /**
     * False until a subclass's invalidateAd sets it, and every callback checks it before
     * reporting.
     */
    boolean isDestroyed;
    @NonNull
    @VisibleForTesting
    private static final String SDK_KEY = "sdkKey";

    BaseApplovinMediationAdapter(@NonNull Context context,
                                 @NonNull Map<String, String> adRequestData,
                                 @NonNull Listener mediationListener,
                                 @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {
        // Read before any field is set, so a missing or empty key throws before any SDK instance
        // is obtained.
        final String sdkKey = adRequestData.get(SDK_KEY);
        if (TextUtils.isEmpty(sdkKey)) {
            throw new InvalidConfigurationException(String.format("Illegal parameter value %s=[%s]!", SDK_KEY, sdkKey));
        }

        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;

        final AppLovinSdkSettings appLovinSdkSettings = new AppLovinSdkSettings();
        // Gets the SDK for this key with a new default settings object on each construction.
        this.sdk = AppLovinSdk.getInstance(sdkKey, appLovinSdkSettings, context);
        // Test ads follow Privito's test mode as it is when the adapter is constructed.
        sdk.getSettings().setTestAdsEnabled(Privito.isTestMode());
    }

    /**
     * Test constructor that checks no key and does not touch test mode.
     */
    @VisibleForTesting
    BaseApplovinMediationAdapter(@NonNull Listener mediationListener,
                                 @NonNull MediationLogger mediationLogger,
                                 @NonNull AppLovinSdk sdk) {
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.sdk = sdk;
    }

    // Error codes 204 and -300 are reported as an empty response, all others as an error
    @NonNull
    static AdapterStatus getResponseStatus(int errorCode) {
        // Both adapters' load-failure callbacks call this, so -300 gives EMPTY and a code such as
        // -1 gives ERROR.
        switch (errorCode) {
            case 204:
            case -300:
                return AdapterStatus.EMPTY;
            default:
                return AdapterStatus.ERROR;
        }
    }
}

/*
 * Configures the Facebook network for mediation. It holds a fixed set of app-supplied test device
 * ids and merges them with server parameters when each request is made. Instances are immutable:
 * newBuilder() copies the current ids into a Builder, and that Builder produces a new instance.
 * buildArgs works on a copy, and in Belbelix test mode it adds the emulator id and this device's
 * hashed id before validating placement_id. Banner, interstitial and native have adapter builder
 * values; video returns null.
 */
package com.belbelix.sdk.mediation.facebook;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.device.DeviceId;
import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationConfig;
import com.facebook.ads.internal.util.AdInternalSettings;
import com.google.android.gms.ads.AdRequest;

import java.util.Collections;
import java.util.List;

public class FacebookMediation implements MediationConfig {

    @NonNull
    private static final String FACEBOOK = "facebook";
    /**
     * Never changed after construction. Each buildArgs call copies it before adding anything.
     */
    @NonNull
    private final Args.LocalArgs localArgs;

    public FacebookMediation() {
        this(new Args.LocalArgs.Builder().build());
    }

    private FacebookMediation(@NonNull final Args.LocalArgs localArgs) {
        // Sets Facebook's internal test mode from the current Belbelix test flag. This runs every
        // time an instance is created, including through Builder.build().
        AdInternalSettings.setTestMode(Belbelix.isTestMode());
        this.localArgs = localArgs;
    }


    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public List<String> names() {
        return Collections.singletonList(FACEBOOK);
    }

    @NonNull
    @Override
    public String name() {
        return FACEBOOK;
    }

    @Override
    public boolean available() {
        // Requires API 15 (Ice Cream Sandwich MR1), one level above the Chartboost check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }


    @UiThread
    @Nullable
    @Override
    public String getBannerAdapterBuilder() {
        return "=";
    }

    @UiThread
    @Nullable
    @Override
    public String getInterstitialAdapterBuilder() {
        return "=";
    }

    @UiThread
    @Nullable
    @Override
    public String getNativeAdapterBuilder() {
        return "=";
    }

    @UiThread
    @Nullable
    @Override
    public String getVideoAdapterBuilder() {
        return null;
    }

    public
    @NonNull
    Args buildArgs(@NonNull final AdRequestData adRequestData, @NonNull Context context)
            throws InvalidConfigurationException {

        // Copying keeps the test-mode ids added below out of the stored localArgs, so they do not
        // pile up across requests.
        final Args.LocalArgs.Builder localArgsBuilder =
                localArgs.newBuilder();

        if (Belbelix.isTestMode()) {
            // AdRequest.DEVICE_ID_EMULATOR is the test device ID for emulators.
            localArgsBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);

            // This id goes into the same set as the emulator id, so repeating it across calls adds
            // no duplicates.
            localArgsBuilder.addTestDevice(DeviceId.getHashDeviceId(context));
        }

        // Parsing of the server parameters is deferred to build(), so a missing or empty
        // placement_id throws InvalidConfigurationException out of this method.
        return new Args.Builder()
                .setServerArgs(new Args.ServerArgs.Builder(adRequestData.serverParameters))
                .setLocalArgs(localArgsBuilder)
                .build();
    }

    static public class Builder {

        @Nullable
        private Args.LocalArgs.Builder localArgs;

        public Builder() {
            // No op
        }

        public Builder(@NonNull final FacebookMediation origin) {
            // Starts from a copy of the origin's test device ids. The origin keeps its own set
            // unchanged.
            localArgs = new Args.LocalArgs.Builder(origin.localArgs);
        }

        @NonNull
        public Builder addTestDevice(@NonNull final String deviceId) {
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            localArgs.addTestDevice(deviceId);
            return this;
        }

        @NonNull
        public FacebookMediation build() {
            // Building without adding any device produces an instance with an empty test device
            // set, the same as the public no-argument constructor.
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            return new FacebookMediation(localArgs.build());
        }
    }
}

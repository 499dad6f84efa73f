package com.belbelix.sdk.mediation.admob;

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

import java.util.Arrays;
import java.util.List;

/**
 * A {@link MediationConfig} interface implementation that describes the required configuration of
 * the Google AdMob mediation (that is mainly AdMob/DoubleClick-ADX's classes).
 */
public class AdMobMediation implements MediationConfig {

    /**
     * Holds the configured test devices. buildArgs works on a copy and adds the request's profile
     * data there, so a request never changes this instance.
     */
    @NonNull
    private final Args.LocalArgs localArgs;

    /**
     * Simple Constructor.
     */
    public AdMobMediation() {
        // Starts with no test devices and no location, birthday or gender.
        this(new Args.LocalArgs.Builder().build());
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    /**
     * Prefix for every name in names(); name() returns it alone.
     */
    @NonNull
    private static final String ADMOB = "admob";
    @NonNull
    @Override
    public List<String> names() {
        // Each of the three base names comes plain and with _p1 and _p2 suffixes, e.g.
        // "admob_ntv_cont_ads_p2", nine names in total.
        return Arrays.asList( ADMOB, ADMOB + "_p1", ADMOB + "_p2",
                ADMOB + "_ntv_app_inst", ADMOB + "_ntv_app_inst_p1", ADMOB + "_ntv_app_inst_p2",
                ADMOB + "_ntv_cont_ads", ADMOB + "_ntv_cont_ads_p1", ADMOB + "_ntv_cont_ads_p2");
    }

    @NonNull
    @Override
    public String name() {
        return ADMOB;
    }

    @Override
    public boolean available() {
        // Requires API level 14 (Ice Cream Sandwich) or newer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    @Nullable
    @UiThread
    @Override
    public String getBannerAdapterBuilder() {
        return "=";
    }

    @Nullable
    @UiThread
    @Override
    public String getInterstitialAdapterBuilder() {
        return "=";
    }

    @Nullable
    @UiThread
    @Override
    public String getNativeAdapterBuilder() {
        return "=";
    }

    @Nullable
    @UiThread
    @Override
    public String getVideoAdapterBuilder() {
        return null;
    }

    @NonNull
    public Args buildArgs(@NonNull AdRequestData adRequestData,
                          @NonNull Context context) throws InvalidConfigurationException {

        // Only the test devices come from the configured local args; location, birthday and gender
        // come from this request alone.
        Args.LocalArgs.Builder localArgsBuilder = localArgs.newBuilder()
                .setBirthday(adRequestData.userProfile.birthday)
                .setGender(adRequestData.userProfile.gender)
                .setLocation(adRequestData.location);

        // In test mode this device's hashed id and a fixed id are both added; the set drops
        // duplicates.
        if (Belbelix.isTestMode()) {
            localArgsBuilder.addTestDevice(DeviceId.getHashDeviceId(context))
                    .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB"); // default consts test device id for admob
        }

        // Throws InvalidConfigurationException when the server parameters have no non-empty
        // "adunitid".
        return new Args.Builder()
                .setServerArgs(new Args.ServerArgs.Builder(adRequestData.serverParameters))
                .setLocalArgs(localArgsBuilder)
                .build();
    }

    /**
     * A fluent builder for {@link AdMobMediation}.
     */
    public static class Builder {

        @Nullable
        private Args.LocalArgs.Builder localArgs;

        /**
         * Simple constructor.
         *
         * @param origin An AdMobMediation instance to build from. Cannot be null.
         */
        public Builder(@NonNull AdMobMediation origin) {
            // Copies only the origin's test devices, into a new set, so adding devices here leaves
            // the origin unchanged.
            localArgs = new Args.LocalArgs.Builder(origin.localArgs);
        }

        public Builder() {
        }

        /**
         * Adds a new test device to AdMobMediation
         *
         * @param deviceId The test device id
         *
         * @return The builder itself
         */
        @NonNull
        public Builder addTestDevice(@NonNull String deviceId) {
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            localArgs.addTestDevice(deviceId);
            return this;
        }

        /**
         * @return The new AdMobMediation.
         */
        @NonNull
        public AdMobMediation build() {
            // A builder that never added a device yields an instance with an empty test device
            // set.
            if (localArgs == null) {
                localArgs = new Args.LocalArgs.Builder();
            }
            return new AdMobMediation(localArgs.build());
        }
    }

    /**
     * Internal constructor.
     *
     * @param localArgs The localArgs of this network adapter. Cannot be null.
     */
    AdMobMediation(@NonNull Args.LocalArgs localArgs) {
        this.localArgs = localArgs;
    }
}

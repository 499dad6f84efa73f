/*
 * Registers the network SDK with the mediation layer under a single name and builds its banner,
 * interstitial and native adapters, while video requests are rejected with
 * InvalidConfigurationException. Test devices and keywords set through the public Builder are kept
 * as an immutable LocalArgs, and buildArgs combines them per request with server parameters and
 * user profile data. Before the banner, interstitial or native adapter is created, the SDK options
 * are set and the SDK initialised from those same arguments, so configuration errors surface from
 * the build call rather than during loading. Builder can start empty or from an existing instance,
 * whose local settings it copies.
 */
package com.privito.sdk.mediation.nornera;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.view.ViewGroup;

import com.privito.sdk.Privito;
import com.privito.sdk.device.DeviceId;
import com.privito.sdk.mediation.AdRequestData;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.privito.sdk.mediation.InterstitialMediationAdapter;
import com.privito.sdk.mediation.InterstitialMediationListener;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.VideoMediationAdapter;
import com.privito.sdk.mediation.VideoMediationListener;
import com.nornera.android.ads.NorneRa;
import com.nornera.android.ads.NorneRaOptions;

import java.util.Collections;
import java.util.List;

public class NorneRaMediation implements MediationConfig {
    /**
     * names() and name() both return this one value, so the mediation layer identifies this
     * network by it.
     */
    @NonNull private static final String NORNERA = "inloco";
    @NonNull private final Args.LocalArgs localArgs;

    public NorneRaMediation() {
        // The public no-argument constructor yields empty test device and keyword sets.
        this(new Args.LocalArgs.Builder().build());
    }

    private NorneRaMediation(@NonNull Args.LocalArgs localArgs) {
        this.localArgs = localArgs;
    }

    @NonNull
    public Builder newBuilder() {
        return new Builder(this);
    }

    @NonNull
    @Override
    public List<String> names() {
        return Collections.singletonList(NORNERA);
    }

    @NonNull
    @Override
    public String name() {
        return NORNERA;
    }

    @WorkerThread
    @Override
    public boolean available(@NonNull Context context) {
        // Requires API level 14 or higher; the context is not consulted.
        return Build.VERSION.SDK_INT >= 14;
    }

    @UiThread
    @NonNull
    @Override
    public BannerMediationAdapter buildBannerAdAdapter(@NonNull Activity activity,
                                                       @NonNull ViewGroup viewGroup, @NonNull AdRequestData adRequestData,
                                                       @NonNull BannerMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // Initialisation runs before the adapter is built, so invalid server parameters throw here
        // and no AdView is created.
        inLocoInitialisation(activity, adRequestData, logger);
        return new InLocoBannerMediationAdapter(viewGroup, adRequestData.bannerSize, buildArgs(adRequestData), listener, logger);
    }

    @UiThread
    @NonNull
    @Override
    public InterstitialMediationAdapter buildInterstitialAdAdapter(
            @NonNull Activity activity, @NonNull AdRequestData adRequestData,
            @NonNull InterstitialMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        inLocoInitialisation(activity, adRequestData, logger);
        return new InLocoInterstitialMediationAdapter(activity, buildArgs(adRequestData), listener, logger);
    }

    @UiThread
    @NonNull
    @Override
    public VideoMediationAdapter buildVideoAdAdapter(@NonNull Activity activity, @NonNull AdRequestData adRequestData,
                                                     boolean closeButtonEnabled, @NonNull VideoMediationListener listener, @NonNull MediationLogger logger)
            throws InvalidConfigurationException {
        // Throws on every call, before any SDK initialisation.
        throw new InvalidConfigurationException("[VideoAd] not supported on [" + NORNERA + "]");
    }

    @UiThread
    @NonNull
    @Override
    public NativeMediationAdapter buildNativeAdAdapter(@NonNull Context context, String adNetworkId, @NonNull AdRequestData adRequestData,
                                                       boolean videoAllowed, @NonNull NativeMediationListener listener, @NonNull MediationLogger logger) throws InvalidConfigurationException {
        inLocoInitialisation(context, adRequestData, logger);
        return new NorneRaNativeMediationAdapter(context, buildArgs(adRequestData), listener, logger);
    }

    @NonNull
    private Args buildArgs(@NonNull AdRequestData adRequestData) throws InvalidConfigurationException {
        // Local args are rebuilt for each request: a copy of the stored settings receives this
        // request's birthday and gender, is built, then goes through asSettings into a fresh
        // builder, which carries only the device and keyword sets. The stored LocalArgs itself is
        // never changed.
        return new Args.Builder()
                .setServerArgs(new Args.ServerArgs.Builder(adRequestData.serverParameters))
                .setLocalArgs(new Args.LocalArgs.Builder(localArgs.newBuilder()
                        .setBirthday(adRequestData.userProfile.birthday)
                        .setGender(adRequestData.userProfile.gender)
                        .build()
                        .asSettings()))
                .build();
    }

    private void inLocoInitialisation(@NonNull Context context, @NonNull AdRequestData adRequestData, @NonNull MediationLogger logger)
            throws InvalidConfigurationException {
        NorneRaOptions options = NorneRaOptions.getInstance(context);
        // SDK logging follows the mediation logger's debug mode.
        options.setLogEnabled(logger.isDebugMode());
        // In test mode the hashed device id is set here, but toOptions below overwrites
        // development devices with the configured test devices.
        if (Privito.isTestMode()) {
            String hashDeviceId = DeviceId.getHashDeviceId(context);
            options.setDevelopmentDevices(hashDeviceId);
        }
        // buildArgs can throw here, so NorneRa.init is skipped when server ids are missing; each
        // adapter build therefore calls buildArgs twice, once here and once for the adapter.
        buildArgs(adRequestData).toOptions(options);
        NorneRa.init(context, options);
    }

    public static class Builder {
        @Nullable private Args.LocalArgs.Builder localArgs;

        public Builder(@NonNull NorneRaMediation origin) {
            // Copies the origin's local settings through LocalArgs.Builder, so edits here never
            // change the origin instance.
            this.localArgs = new Args.LocalArgs.Builder(origin.localArgs);
        }

        public Builder() {
        }

        @NonNull
        public Builder addTestDevice(@NonNull String deviceId) {
            // The local builder is created on first use by whichever method needs it first.
            if (this.localArgs == null) {
                this.localArgs = new Args.LocalArgs.Builder();
            }
            this.localArgs.addTestDevice(deviceId);
            return this;
        }

        @NonNull
        public Builder addKeyword(@NonNull String keyword) {
            if (this.localArgs == null) {
                this.localArgs = new Args.LocalArgs.Builder();
            }
            this.localArgs.addKeyword(keyword);
            return this;
        }

        @NonNull
        public NorneRaMediation build() {
            // With nothing added, build gives the same empty sets as the public no-argument
            // constructor.
            if (this.localArgs == null) {
                this.localArgs = new Args.LocalArgs.Builder();
            }
            return new NorneRaMediation(this.localArgs.build());
        }
    }
}

/*
 * Abstract base that loads one MoPub native ad through MoPubNative and registers itself as that
 * object's renderer, network listener and ad event listener. When an ad arrives, a subclass maps
 * its BaseNativeAd to a WrapperAd through buildWrapper. The wrapper's fields fill an AdData
 * builder, and NativeAdResourceLoader downloads the images while the latency builder times that
 * download. When every resource has loaded, the AdData is stored and onBannerLoaded fires.
 * renderAdView then lets the NativeAd prepare and render into a NativeAdView and attaches this
 * adapter as its event listener, so impressions and clicks are forwarded. The isDestroyed flag,
 * set only by invalidateAd, stops forwarding after teardown.
 */
package com.privito.sdk.mediation.mopub;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdData.AdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.mopub.common.util.Drawables;
import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;

import java.io.IOException;

abstract class MoPubNativeMediationAdapter
        implements Dumpable, Latent, NativeAdResourceLoader.Listener,
        NativeMediationAdapter, MoPubAdRenderer<BaseNativeAd>, MoPubNative.MoPubNativeNetworkListener,
        NativeAd.MoPubNativeEventListener {

    /**
     * Built from args.adUnitId in the main constructor; invalidateAd destroys it.
     */
    @NonNull
    private final MoPubNative moPubNative;
    @NonNull
    final MediationLogger mediationLogger;
    @NonNull
    private final NativeAdResourceLoader resourceLoader;
    @NonNull
    private final NativeMediationListener mediationListener;
    /**
     * Created once from MoPub's bundled privacy drawable and used as the AdChoice icon when the ad
     * gives no privacy icon URL.
     */
    @NonNull
    private final Drawable privacyIcon;
    /**
     * Started in onNativeLoad and stopped in either resource-loader callback; getLatency builds
     * from it.
     */
    @NonNull
    private final Latency.Builder latency;

    /**
     * Set in onNativeLoad before any image is downloaded, so it can be non-null while adData is
     * still null.
     */
    private NativeAd nativeAd;
    /**
     * Assigned only in onAllResourceLoaded; renderAdView needs both this field and nativeAd to
     * draw anything.
     */
    @Nullable
    AdData adData;
    private boolean isDestroyed;

    MoPubNativeMediationAdapter(
            @NonNull Args args,
            @NonNull Context context,
            @NonNull NativeMediationListener mediationListener,
            @NonNull MediationLogger mediationLogger
    ) {
        this.moPubNative = new MoPubNative(context, args.adUnitId, this);
        // Registers this adapter as the renderer for the ads this MoPubNative returns.
        this.moPubNative.registerAdRenderer(this);
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.resourceLoader = new NativeAdResourceLoader(context);
        this.privacyIcon = Drawables.NATIVE_PRIVACY_INFORMATION_ICON.createDrawable(context);
        this.latency = new Latency.Builder();
    }

    @VisibleForTesting
    MoPubNativeMediationAdapter(
            @NonNull MoPubNative moPubNative,
            @NonNull NativeMediationListener mediationListener,
            @NonNull MediationLogger mediationLogger,
            @NonNull Latency.Builder latency,
            @NonNull NativeAdResourceLoader resourceLoader,
            @NonNull Drawable privacyIcon
    ) {
        this.moPubNative = moPubNative;
        this.mediationListener = mediationListener;
        this.mediationLogger = mediationLogger;
        this.resourceLoader = resourceLoader;
        this.privacyIcon = privacyIcon;
        this.latency = latency;
    }

    @Override
    @UiThread
    public void onActivityResumed() {

    }

    @Override
    @UiThread
    public void onActivityPaused() {

    }

    @Override
    @UiThread
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    @UiThread
    public void loadAd() {
        if (!isDestroyed) {
            moPubNative.makeRequest();
            mediationListener.onStartLoad();
        }
    }

    @Override
    @UiThread
    public void clear() {
        // Detaches only the event listener, so impressions and clicks from an earlier rendered
        // view stop arriving while the ad stays loaded; renderAdView attaches it again.
        if (nativeAd != null) {
            nativeAd.setMoPubNativeEventListener(null);
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    @UiThread
    public void renderAdView(
            @NonNull NativeAdView nativeAdView,
            @NonNull VisibilityChecker visibilityChecker,
            @NonNull ImpressionOptions impressionOptions
    ) {
        // Both fields must be set: nativeAd after the network load and adData after the images.
        // Until then the call logs an error and draws nothing.
        if (nativeAd == null || adData == null) {
            mediationLogger.error("[MoPub] nativeAd does not available for showing");
        } else {
            // The listener is attached before prepare and render, so onImpression and onClick from
            // this view reach the adapter.
            nativeAd.setMoPubNativeEventListener(MoPubNativeMediationAdapter.this);
            nativeAd.prepare(nativeAdView);
            nativeAd.renderAdView(nativeAdView);
        }
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        // MoPubNative is destroyed unconditionally; nativeAd is null when no ad has arrived yet,
        // hence the check below.
        moPubNative.destroy();

        if (nativeAd != null) {
            nativeAd.setMoPubNativeEventListener(null);
            nativeAd.destroy();
        }
    }

    @Override
    public void onNativeLoad(@NonNull NativeAd nativeAd) {
        this.nativeAd = nativeAd;
        // Subclass hook: the concrete ad type is hidden behind WrapperAd, so the copying below
        // works for every format.
        final WrapperAd ad = buildWrapper(nativeAd.getBaseNativeAd());
        final AdData.Builder adDataBuilder = new AdData.Builder()
                .setTitle(ad.getTitle())
                .setText(ad.getText())
                .setCallToAction(ad.getCallToAction())
                .setIcon(new NativeAdData.Setter<AdData.Image.Builder>() {
                    @Override
                    public AdData.Image.Builder set(@NonNull AdData.Image.Builder builder) {
                        return builder.setUrl(ad.getIconImageUrl());
                    }
                })
                .setImage(new NativeAdData.Setter<AdData.Image.Builder>() {
                    @Override
                    public AdData.Image.Builder set(@NonNull AdData.Image.Builder builder) {
                        return builder.setUrl(ad.getMainImageUrl());
                    }
                })
                .setStarRating(new NativeAdData.Setter<AdData.Rating.Builder>() {
                    @Override
                    public AdData.Rating.Builder set(@NonNull AdData.Rating.Builder builder) {
                        return builder.setValue(ad.getStarRating());
                    }
                })
                .setAdChoice(new NativeAdData.Setter<AdData.AdChoice.Builder>() {
                    @Override
                    public AdData.AdChoice.Builder set(@NonNull AdData.AdChoice.Builder builder) {
                        return builder
                                .setIcon(new NativeAdData.Setter<AdData.Image.Builder>() {
                                    @Override
                                    public AdData.Image.Builder set(@NonNull AdData.Image.Builder builder) {
                                        // A null or empty URL falls back to the bundled privacy
                                        // drawable; otherwise the URL is used.
                                        final String imageUrl = ad.getPrivacyInformationIconImageUrl();
                                        if (TextUtils.isEmpty(imageUrl)) {
                                            builder.setDrawable(privacyIcon);
                                        } else {
                                            builder.setUrl(imageUrl);
                                        }

                                        return builder.setUrl(imageUrl);
                                    }
                                })
                                .setClickUrl(ad.getPrivacyInformationIconClickThroughUrl());
                    }
                });
        // The CDN timer runs from here until onAllResourceLoaded or onFailedToLoad stops it.
        latency.startCdnMeasure();
        resourceLoader.load(adDataBuilder.build(), this);
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        if (!isDestroyed) {
            // The adapter is torn down before reporting. EMPTY_AD_RESPONSE and NETWORK_NO_FILL
            // give EMPTY; any other code, such as a network error, gives ERROR.
            invalidateAd();

            switch (errorCode) {
                case EMPTY_AD_RESPONSE:
                case NETWORK_NO_FILL:
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                default:
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                    break;
            }
        }
    }

    @NonNull
    @Override
    public View createAdView(
            @NonNull Context context,
            @Nullable ViewGroup parent
    ) {
        // Views are not created through this renderer; rendering uses the NativeAdView given to
        // renderAdView instead.
        throw new UnsupportedOperationException();
    }

    @Override
    public void onImpression(View view) {
        // Impressions and clicks pass on only while the adapter is alive; invalidateAd also
        // detaches the listener that delivers them.
        if (!isDestroyed) {
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void onClick(View view) {
        if (!isDestroyed) {
            mediationListener.onBannerClicked();
        }
    }

    @Override
    public void onAllResourceLoaded(@NonNull AdData newAdData) {
        // The result is stored only while the adapter is alive, so a late download cannot mark a
        // destroyed adapter as loaded.
        if (!isDestroyed) {
            latency.stopCdnMeasure();
            adData = newAdData;
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onFailedToLoad(@NonNull IOException e) {
        // An image failure reports ERROR but does not call invalidateAd; isDestroyed stays false.
        if (!isDestroyed) {
            latency.stopCdnMeasure();

            mediationLogger.error("[MoPub] failed to load images", e);
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Nullable
    @Override
    public Latency getLatency() {
        // Builds a fresh Latency from the builder's current timings on each call.
        return latency.build();
    }

    @Override
    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        // Prints one line: prefix, class name, toString() in parentheses, and the identity hash in
        // hex, e.g. "  MoPubNativeMediationAdapter (...) {1b6d3586}".
        pw.println(prefix + "MoPubNativeMediationAdapter ("
                + toString()
                + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
    }

    /**
     * Must return a non-null wrapper for any BaseNativeAd that MoPubNative hands to onNativeLoad.
     */
    @NonNull
    protected abstract WrapperAd buildWrapper(@NonNull BaseNativeAd baseNativeAd);

    /**
     * Wrapper which map different ad types to same interface
     */
    interface WrapperAd {

        /**
         * Any getter may return null; onNativeLoad passes the values to the AdData builders
         * without checking them, apart from the privacy icon URL's drawable fallback.
         */
        @Nullable
        String getTitle();

        @Nullable
        String getText();

        @Nullable
        Double getStarRating();

        @Nullable
        String getIconImageUrl();

        @Nullable
        String getMainImageUrl();

        @Nullable
        String getCallToAction();

        @Nullable
        String getPrivacyInformationIconImageUrl();

        @Nullable
        String getPrivacyInformationIconClickThroughUrl();
    }

}

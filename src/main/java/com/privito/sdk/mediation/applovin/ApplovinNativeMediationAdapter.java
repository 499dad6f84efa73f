/*
 * Connects AppLovin native ads to the mediation native interfaces. loadAd asks the native ad
 * service for one ad. onNativeAdsLoaded then moves to the main thread, copies the first ad's
 * texts, image URLs and nonzero star rating into ad data, and hands that data to
 * NativeAdResourceLoader while latency times the fetch. When all resources arrive, the data is
 * stored and reported loaded, and renderAdView can then fill a view, register it for impression
 * tracking and wire its clickable views. The impression tracker calls recordImpression, which
 * sends AppLovin's impression postback and reports a show. Clicks report to the listener and then
 * open the ad's click target.
 */
package com.privito.sdk.mediation.applovin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.Dumpable;
import com.privito.sdk.mediation.ImpressionOptions;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.Latency;
import com.privito.sdk.mediation.Latent;
import com.privito.sdk.mediation.MediationLogger;
import com.privito.sdk.mediation.NativeAdData;
import com.privito.sdk.mediation.NativeAdResourceLoader;
import com.privito.sdk.mediation.NativeMediationAdapter;
import com.privito.sdk.mediation.NativeMediationListener;
import com.privito.sdk.mediation.ViewImpressionTracker;
import com.privito.sdk.mediation.ViewImpressionTrackerManager;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.applovin.nativeAds.AppLovinNativeAd;
import com.applovin.nativeAds.AppLovinNativeAdLoadListener;
import com.applovin.sdk.AppLovinSdk;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

class ApplovinNativeMediationAdapter extends BaseApplovinMediationAdapter<NativeMediationListener>
        implements Dumpable, Latent, NativeAdResourceLoader.Listener, NativeMediationAdapter,
        ViewImpressionTracker.Listener, AppLovinNativeAdLoadListener {

    /**
     * Holds the impression trackers for rendered views, which both clear and invalidateAd empty.
     */
    @NonNull
    private final ViewImpressionTrackerManager impressionTrackerManager;
    /**
     * Fetches the resources for built ad data and answers through onAllResourceLoaded or
     * onFailedToLoad.
     */
    @NonNull
    private final NativeAdResourceLoader resourceLoader;
    /**
     * Times the resource fetch from startCdnMeasure in onNativeAdsLoaded to stopCdnMeasure in
     * either loader callback.
     */
    @NonNull
    private final Latency.Builder latency;
    @NonNull
    private final Handler uiHandler;
    /**
     * First ad of the loaded batch, which supplies the impression URL and the click target.
     */
    @Nullable
    private AppLovinNativeAd nativeAd;
    /**
     * Set only after every resource has loaded, and renderAdView needs it to be non-null.
     */
    @Nullable
    private NativeAdData.AdData adData;

    ApplovinNativeMediationAdapter(@NonNull Context context,
                                   @NonNull Map<String, String> adRequestData,
                                   @NonNull NativeMediationListener mediationListener,
                                   @NonNull MediationLogger mediationLogger) throws InvalidConfigurationException {
        super(context, adRequestData, mediationListener, mediationLogger);

        resourceLoader = new NativeAdResourceLoader(context);
        latency = new Latency.Builder();
        impressionTrackerManager = new ViewImpressionTrackerManager();
        // Bound to the main looper whatever thread builds the adapter.
        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Test constructor that injects the SDK, latency builder and handler and skips the sdkKey
     * check.
     */
    @VisibleForTesting
    ApplovinNativeMediationAdapter(@NonNull Context context,
                                   @NonNull NativeMediationListener mediationListener,
                                   @NonNull MediationLogger mediationLogger,
                                   @NonNull AppLovinSdk sdk,
                                   @NonNull Latency.Builder latency,
                                   @NonNull Handler uiHandler) {
        super(mediationListener, mediationLogger, sdk);
        this.uiHandler = uiHandler;
        this.resourceLoader = new NativeAdResourceLoader(context);
        this.latency = latency;
        impressionTrackerManager = new ViewImpressionTrackerManager();
    }

    @Override
    public void onActivityResumed() {
    }

    @Override
    public void onActivityPaused() {
    }

    @Override
    public void onActivityDestroyed() {
        invalidateAd();
    }

    @Override
    public void loadAd() {
        if (!isDestroyed) {
            // Asks for exactly one ad, and the result arrives in onNativeAdsLoaded or
            // onNativeAdsFailedToLoad.
            sdk.getNativeAdService().loadNativeAds(1, this);
            mediationListener.onStartLoad();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // The adapter is marked destroyed before the failure is reported, so the loader
            // callbacks that follow are ignored.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void renderAdView(@NonNull NativeAdView nativeAdView,
                             @NonNull VisibilityChecker visibilityChecker,
                             @NonNull ImpressionOptions impressionOptions) {
        // A render request that arrives before the resources finish loading is logged and leaves
        // the view untouched.
        if (adData == null) {
            mediationLogger.error("[AppLovin] nativeAd does not available for showing");
            return;
        }
        nativeAdView.renderAdData(adData);
        // If tracking cannot be added, an error is logged, but the view stays rendered and clicks
        // are still wired.
        if (!impressionTrackerManager.add(nativeAdView, this, impressionOptions, visibilityChecker)) {
            mediationLogger.error("[AppLovin] nativeAd was unable to track impression");
        }
        // Each render sets a new listener on every clickable view, which replaces any listener set
        // before.
        setClickEvent(nativeAdView.getClickableViews());
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        // Unlike clear(), this also sets the destroyed flag and releases the resource loader.
        resourceLoader.release();
        impressionTrackerManager.clear();
    }

    @Override
    public void clear() {
        // Drops the impression trackers but keeps the adapter live, so it can render again.
        impressionTrackerManager.clear();
    }

    /**
     * The raw List type is why the element is cast at the point it is taken.
     */
    @Override
    public void onNativeAdsLoaded(final List nativeAds) {
        // Build the ad data on the main thread
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The flag is checked when the posted task runs, so an invalidation that happens
                // between the callback and the task is honored. A null or empty list reports
                // nothing.
                if (!isDestroyed && nativeAds != null && !nativeAds.isEmpty()) {
                    // Only the first ad is used, even if the list holds more.
                    nativeAd = (AppLovinNativeAd) nativeAds.get(0);
                    if (nativeAd != null) {
                        final NativeAdData.AdData.Builder builder =
                                new NativeAdData.AdData.Builder()
                                        .setTitle(nativeAd.getTitle())
                                        .setText(nativeAd.getDescriptionText())
                                        .setCallToAction(nativeAd.getCtaText());
                        final String iconUrl = nativeAd.getIconUrl();
                        // The icon is added only for a non-empty URL, and the setter captures the
                        // final local value.
                        if (!TextUtils.isEmpty(iconUrl)) {
                            builder.setIcon(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                                @NonNull
                                @Override
                                public NativeAdData.AdData.Image.Builder set(@NonNull NativeAdData.AdData.Image.Builder builder) {
                                    return builder.setUrl(iconUrl);
                                }
                            });
                        }

                        final String imageUrl = nativeAd.getImageUrl();
                        // The main image is added only for a non-empty URL, in the same way as the
                        // icon.
                        if (!TextUtils.isEmpty(imageUrl)) {
                            builder.setImage(new NativeAdData.Setter<NativeAdData.AdData.Image.Builder>() {
                                @NonNull
                                @Override
                                public NativeAdData.AdData.Image.Builder set(@NonNull NativeAdData.AdData.Image.Builder builder) {
                                    return builder.setUrl(imageUrl);
                                }
                            });
                        }

                        final double adStarRating = nativeAd.getStarRating();
                        // A zero rating is treated as absent, so 4.5 is set and 0.0 is left out.
                        if (adStarRating != 0) {
                            builder.setStarRating(new NativeAdData.Setter<NativeAdData.AdData.Rating.Builder>() {
                                @NonNull
                                @Override
                                public NativeAdData.AdData.Rating.Builder set(@NonNull NativeAdData.AdData.Rating.Builder builder) {
                                    return builder.setValue(adStarRating);
                                }
                            });
                        }
                        // The measure starts just before the fetch and stops in whichever loader
                        // callback fires.
                        latency.startCdnMeasure();
                        resourceLoader.load(builder.build(), ApplovinNativeMediationAdapter.this);
                    }
                }
            }
        });
    }

    @Override
    public void onNativeAdsFailedToLoad(int errorCode) {
        if (!isDestroyed) {
            // The error code is mapped through getResponseStatus, so 204 or -300 reports EMPTY and
            // any other code reports ERROR.
            mediationListener.onFailedToLoad(getResponseStatus(errorCode));
        }
    }

    @Override
    public void recordImpression(@NonNull View view) {
        if (!isDestroyed) {
            if (nativeAd != null) {
                // The impression postback goes out through AppLovin's postback service, with a
                // null listener, before onBannerShow is reported.
                String impressionUrl = nativeAd.getImpressionTrackingUrl();
                sdk.getPostbackService().dispatchPostbackAsync(impressionUrl, null);
            }
            mediationListener.onBannerShow();
        }
    }

    @VisibleForTesting
    void onClick(@NonNull View view) {
        if (!isDestroyed) {
            // The listener hears of the click before the click target is opened with the clicked
            // view's context.
            mediationListener.onBannerClicked();
            if (nativeAd != null) {
                nativeAd.launchClickTarget(view.getContext());
            }
        }
    }

    private void setClickEvent(@NonNull Collection<View> clickableViews) {
        // Each view gets its own anonymous listener that hands off to onClick.
        for (View clickableView : clickableViews) {
            clickableView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApplovinNativeMediationAdapter.this.onClick(v);
                }
            });
        }
    }

    @Override
    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        // Prints a line such as "  ApplovinNativeMediationAdapter (isDestroyed:false) {1a2b3c}",
        // where the value in braces is the identity hash in hex.
        pw.println(prefix + "ApplovinNativeMediationAdapter" + " " + "(" + toString() + ") " + "{" + Integer.toHexString(System
                .identityHashCode(this)) + "}");
        // The tracker dump is indented two more spaces than this line.
        impressionTrackerManager.dump(pw, prefix + "  ");
    }

    @NonNull
    @Override
    public String toString() {
        return "isDestroyed:" + isDestroyed;
    }

    @Nullable
    @Override
    public Latency getLatency() {
        // Builds a new Latency from the builder on each call.
        return latency.build();
    }

    @Override
    public void onAllResourceLoaded(@NonNull NativeAdData.AdData newAdData) {
        // Results that arrive after invalidation are dropped without stopping the measure.
        if (!isDestroyed) {
            latency.stopCdnMeasure();
            adData = newAdData;
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onFailedToLoad(@NonNull IOException e) {
        if (!isDestroyed) {
            latency.stopCdnMeasure();
            // An image failure is logged with its exception and reported to the listener as ERROR.
            mediationLogger.error("[AppLovin] failed to load images", e);
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public int getUniqueId() {
        return 4;
    }
}

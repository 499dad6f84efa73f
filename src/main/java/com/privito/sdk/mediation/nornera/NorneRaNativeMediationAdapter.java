/*
 * Loads one native ad through NorneRa's NativeAdManager.requestAd, using an AdRequest built from
 * Args, and turns the response into AdData. Title, description and call-to-action are always
 * copied; the icon and main image only when their URLs are non-empty, and the rating only when it
 * is non-null. NativeAdResourceLoader then downloads the images while the latency builder times
 * that step. When the download finishes, renderAdView draws the AdData into a NativeAdView,
 * registers the view for impression tracking and wires click listeners. Tracked impressions and
 * clicks are reported to the NativeAdResponse and forwarded to the listener. The isDestroyed flag,
 * set by invalidateAd, blocks every callback afterwards.
 */
package com.privito.sdk.mediation.nornera;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Printer;
import android.view.View;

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
import com.privito.sdk.mediation.ViewImpressionTracker;
import com.privito.sdk.mediation.ViewImpressionTrackerManager;
import com.privito.sdk.mediation.VisibilityChecker;
import com.privito.sdk.nativead.NativeAdView;
import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.nativeads.NativeAdManager;
import com.nornera.android.ads.nativeads.NativeAdResponse;

import java.io.IOException;

class NorneRaNativeMediationAdapter extends NorneRaMediationAdapter
        implements Dumpable, Latent, NativeAdResourceLoader.Listener, NativeMediationAdapter,
        ViewImpressionTracker.Listener, NativeAdManager.RequestListener {

    @NonNull
    private final NativeAdResourceLoader resourceLoader;
    /**
     * Watches rendered views and calls recordImpression; clear and invalidateAd both empty it.
     */
    @NonNull
    private final ViewImpressionTrackerManager impressionTrackerManager;
    @NonNull
    private final NativeMediationListener mediationListener;
    @NonNull
    private final AdRequest adRequest;
    @NonNull
    private final Latency.Builder latency;

    /**
     * Kept so that impressions and clicks can be reported back to the SDK object that served the
     * ad.
     */
    @Nullable
    private NativeAdResponse nativeAdResponse;
    @Nullable
    private AdData adData;
    /**
     * Set only by invalidateAd and never reset; toString and dump show its value.
     */
    @VisibleForTesting
    boolean isDestroyed;

    NorneRaNativeMediationAdapter(
            @NonNull Context context,
            @NonNull Args args,
            @NonNull NativeMediationListener mediationListener,
            @NonNull MediationLogger mediationLogger
    ) {
        // Creates real collaborators; the test constructor accepts them directly so they can be
        // replaced.
        this(
                context, args,
                mediationListener, mediationLogger,
                new NativeAdResourceLoader(context),
                new ViewImpressionTrackerManager(),
                new Latency.Builder(),
                args.buildAdRequest()
        );
    }

    @VisibleForTesting
    NorneRaNativeMediationAdapter(
            @NonNull Context context,
            @NonNull Args args,
            @NonNull NativeMediationListener mediationListener,
            @NonNull MediationLogger mediationLogger,
            @NonNull NativeAdResourceLoader resourceLoader,
            @NonNull ViewImpressionTrackerManager impressionTrackerManager,
            @NonNull Latency.Builder latency,
            @NonNull AdRequest adRequest
    ) {
        // The superclass receives the context and logger; loadAd and the logging calls use them as
        // context and mediationLogger.
        super(context, mediationLogger);

        this.mediationListener = mediationListener;
        this.adRequest = adRequest;
        this.resourceLoader = resourceLoader;
        this.impressionTrackerManager = impressionTrackerManager;
        this.latency = latency;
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
            NativeAdManager.requestAd(context, adRequest, this);
            mediationListener.onStartLoad();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // isDestroyed is set first, so a response still in flight is ignored and ERROR is
            // reported only once.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void renderAdView(
            @NonNull NativeAdView nativeAdView,
            @NonNull VisibilityChecker visibilityChecker,
            @NonNull ImpressionOptions impressionOptions
    ) {
        if (adData == null) {
            mediationLogger.error("[NorneRa] nativeAd does not available for showing");
        } else {
            // The view is drawn first and tracking starts second. If the tracker refuses the view,
            // only an error is logged and clicks are still wired.
            nativeAdView.renderAdData(adData);

            if (!impressionTrackerManager.add(
                    nativeAdView,
                    this,
                    impressionOptions,
                    visibilityChecker
            )) {
                mediationLogger.error("[NorneRa] nativeAd was unable to track impression");
            }

            for (final View view : nativeAdView.getClickableViews()) {
                // setOnClickListener replaces any earlier listener on each clickable view and
                // routes taps to performClick.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performClick(v);
                    }
                });
            }
        }
    }

    @Override
    public void invalidateAd() {
        isDestroyed = true;
        // Releases the loader and drops all impression tracking; the flag also blocks any later
        // SDK or loader callback.
        resourceLoader.release();
        impressionTrackerManager.clear();
    }

    @Override
    public void clear() {
        // Stops impression tracking only; the adapter stays alive and the click listeners remain
        // on the views.
        impressionTrackerManager.clear();
    }

    @Override
    public void onAdReceived(@Nullable NativeAdResponse nativeAdResponse) {
        if (!isDestroyed) {
            if (nativeAdResponse == null) {
                // A null response counts as no fill: it reports EMPTY but, unlike interruptLoadAd,
                // leaves the adapter alive.
                mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
            } else {
                this.nativeAdResponse = nativeAdResponse;
                final AdData.Builder builder = new AdData.Builder()
                        .setTitle(nativeAdResponse.getTitle())
                        .setText(nativeAdResponse.getDescription())
                        .setCallToAction(nativeAdResponse.getCallToAction());
                // Empty URLs are skipped so the loader gets no setter for them; for example, an
                // iconUrl of "" adds no icon, while a rating of 4.5 adds a RatingSetter.
                final String iconUrl = nativeAdResponse.getIconUrl();
                if (!TextUtils.isEmpty(iconUrl)) {
                    builder.setIcon(new IconSetter(iconUrl));
                }
                final String imageUrl = nativeAdResponse.getMainImageUrl();
                if (!TextUtils.isEmpty(imageUrl)) {
                    builder.setImage(new ImageSetter(imageUrl));
                }
                final Double adStarRating = nativeAdResponse.getRating();
                if (adStarRating != null) {
                    builder.setStarRating(new RatingSetter(adStarRating));
                }

                latency.startCdnMeasure();
                resourceLoader.load(builder.build(), this);
            }
        }
    }

    @Override
    public void onAdError(@Nullable AdError adError) {
        if (!isDestroyed) {
            if (adError != null) {
                // NO_FILL maps to EMPTY and any other AdError to ERROR; a null error is also
                // reported as EMPTY.
                switch (adError) {
                    case NO_FILL:
                        mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                        break;
                    default:
                        mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                        break;
                }
            } else {
                mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
            }
        }
    }

    @Override
    public void onAllResourceLoaded(@NonNull AdData newAdData) {
        if (!isDestroyed) {
            // Stored before onBannerLoaded so that a renderAdView call made from that callback
            // finds the data.
            this.adData = newAdData;

            latency.stopCdnMeasure();
            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onFailedToLoad(@NonNull IOException e) {
        if (!isDestroyed) {
            mediationLogger.error("[NorneRa] failed to load images", e);

            latency.stopCdnMeasure();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    public void recordImpression(@NonNull View view) {
        if (!isDestroyed) {
            // The SDK is told of the impression only when a response is held, but the listener is
            // notified either way.
            if (nativeAdResponse != null) {
                nativeAdResponse.registerImpression(view.getContext());
            }

            mediationListener.onBannerShow();
        }
    }

    @Nullable
    @Override
    public Latency getLatency() {
        return latency.build();
    }

    @Override
    public void dump(@NonNull Printer pw, @NonNull String prefix) {
        pw.println(prefix + "NorneRaNativeMediationAdapter ("
                + toString()
                + ") {" + Integer.toHexString(System.identityHashCode(this)) + "}");
        // Tracker state is printed under this adapter's line with two more spaces of indent.
        impressionTrackerManager.dump(pw, prefix + "  ");
    }

    @NonNull
    @Override
    public String toString() {
        // Gives, e.g., "isDestroyed:false"; dump embeds this text.
        return "isDestroyed:" + isDestroyed;
    }

    @VisibleForTesting
    void performClick(@NonNull View view) {
        // Short-circuits in order, so the listener hears of a click only when the adapter is
        // alive, a response is held and the SDK's performClick returns true.
        if (!isDestroyed && nativeAdResponse != null && nativeAdResponse.performClick(view.getContext())) {
            mediationListener.onBannerClicked();
        }
    }

    @Override
    public int getUniqueId() {
        return 8;
    }

    /**
     * The setters hold a value fixed at construction and write it into the builder when the
     * builder applies them; the rating is unboxed because onAdReceived has already excluded null.
     */
    private static final class RatingSetter implements NativeAdData.Setter<AdData.Rating.Builder> {

        private final double adStarRating;

        private RatingSetter(double adStarRating) {
            this.adStarRating = adStarRating;
        }

        @Override
        public AdData.Rating.Builder set(@NonNull AdData.Rating.Builder builder) {
            return builder.setValue(adStarRating);
        }
    }

    /**
     * Created only for a non-empty main image URL, which becomes the image URL of the ad data.
     */
    private static final class ImageSetter implements NativeAdData.Setter<AdData.Image.Builder> {

        @NonNull
        private final String imageUrl;

        private ImageSetter(@NonNull String imageUrl) {
            this.imageUrl = imageUrl;
        }

        @Override
        public AdData.Image.Builder set(@NonNull AdData.Image.Builder builder) {
            return builder.setUrl(imageUrl);
        }
    }

    /**
     * Created only for a non-empty icon URL, which becomes the icon URL of the ad data.
     */
    private static final class IconSetter implements NativeAdData.Setter<AdData.Image.Builder> {

        @NonNull
        private final String iconUrl;

        private IconSetter(@NonNull String iconUrl) {
            this.iconUrl = iconUrl;
        }

        @Override
        public AdData.Image.Builder set(@NonNull AdData.Image.Builder builder) {
            return builder.setUrl(iconUrl);
        }
    }
}

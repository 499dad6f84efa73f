package com.belbelix.sdk.nativead;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.mediation.VisibilityOptions;
import com.belbelix.sdk.mediation.VisibilityTracker;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.StreamNativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.StreamAdSettingsLoadable;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.List;
import java.util.WeakHashMap;

/**
 * {@code StreamAdBaseAdapter} class dynamically injects Native Ads to the ListView or GridView
 * according to the stream ad settings loaded from the server.
 */
public class StreamAdBaseAdapter extends PlacedAdapter implements Loader.Callback {

    /**
     * Shared by all adapters, so every bound ad view is checked with the same options and checker.
     */
    @NonNull
    private static final VisibilityOptions visibilityOptions = new VisibilityOptions(1);
    @NonNull
    private static final StandaloneVisibilityChecker visibilityChecker = new StandaloneVisibilityChecker();
    @NonNull
    private final Context context;
    @NonNull
    private final NativeAdView.Builder adViewBuilder;
    @Nullable
    private final NativeAdView.Attributes adViewAttributes;
    @NonNull
    private final DataSetObservable dataSetObservable = new DataSetObservable();
    @NonNull
    private final VisibilityTracker visibilityTracker;
    @NonNull
    private final PlacementAd placementAd;
    /**
     * Weak keys let recycled or detached views be collected without being removed by hand; values
     * are the adjusted list positions from the last bind.
     */
    @NonNull
    private final WeakHashMap<View, Integer> positions;
    @NonNull
    private final Loader.Loadable loadable;
    @Nullable
    private StreamNativeAdCallback callback;
    @Nullable
    private Loader loader;

    @VisibleForTesting
    StreamAdBaseAdapter(@NonNull final Context context,
                        @NonNull final BaseAdapter adapter,
                        @NonNull final String adUnitId,
                        @NonNull final NativeAdView.Builder adViewBuilder,
                        @Nullable final NativeAdView.Attributes adViewAttributes,
                        @NonNull final VisibilityTracker visibilityTracker,
                        @NonNull final PlacementAd placementAd,
                        @Nullable final StreamNativeAdCallback callback) {

        super(adapter);

        this.context = context;
        this.adViewBuilder = adViewBuilder;
        this.adViewAttributes = adViewAttributes;
        this.visibilityTracker = visibilityTracker;
        this.placementAd = placementAd;
        this.callback = callback;

        // Filled in onBindView and read when visibility changes to turn visible views back into
        // positions.
        this.positions = new WeakHashMap<>();

        final AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);

        final HandshakeCall handshakeCall =
                new HandshakeCall(adUnitId, NativeMediationAdapterRegistry.getAvailableAdapters(),
                        AdType.NATIVE, adUnitStorage, new HttpClient());

        this.loadable = new StreamAdSettingsLoadable(context, adUnitStorage, handshakeCall);

        // Only visible views are used; invisible ones are ignored, and the range is rebuilt from
        // scratch on each change.
        visibilityTracker.setListener(new VisibilityTracker.Listener() {
            @Override
            public void onVisibilityChanged(@NonNull final List<View> visibleViews,
                                            @NonNull final List<View> invisibleViews) {

                notifyVisibleRange(visibleViews);
            }
        });

        // Changes in the placed ads reach only observers registered through
        // registerPlacedDataSetObserver, not the wrapped adapter's observers.
        placementAd.setListener(new PlacementAd.Listener() {
            @Override
            public void onChanged() {
                dataSetObservable.notifyChanged();
            }
        });

        // Called last, after the fields and listeners above are set.
        init();
    }

    /**
     * Convenient Constructor. Builds and configures an Adapter to dynamically inject ads into the
     * wrapped {@code adapter} based on the settings that the server provides for the
     * associated {@code adUnitId}
     * <p>
     * To initiate the loading of the ad you should call the {@link #loadAd()} method.
     *
     * @param context      the context to be used for building and presenting the ads
     * @param adapter      the adapter for the listview or gridview we are placing into
     * @param adUnitId     the ad unit id to be used
     * @param adViewBuilder the builder to use for creating and rendering its adViews
     * @param adViewAttributes the object to use to apply {@link NativeAdView.Attributes} to the
     *                       adView
     * @param adCallback   callback to receive events based on ad loading and presenting
     * @param nativeAdConfig the config to use for creating and rendering the adViews
     */
    protected StreamAdBaseAdapter(@NonNull final Context context,
                                  @NonNull final BaseAdapter adapter,
                                  @NonNull final String adUnitId,
                                  @NonNull final NativeAdView.Builder adViewBuilder,
                                  @Nullable final NativeAdView.Attributes adViewAttributes,
                                  @Nullable final StreamNativeAdCallback adCallback,
                                  @Nullable final NativeAdConfig nativeAdConfig) {

        // The placement ad gets the same callback as the adapter, but setStreamNativeAdCallback
        // later replaces only the adapter's copy used for settings load failures.
        this(context, adapter, adUnitId, adViewBuilder, adViewAttributes,
                VisibilityTracker.build(context),
                new PlacementAd(StreamAdSource.getInstance(context, adUnitId), adCallback,
                        adViewBuilder == DynamicNativeAdView.BUILDER, nativeAdConfig), adCallback);
    }


    /**
     * Walks the whole tree because a recycled view may still carry click listeners from the ad it
     * showed before.
     */
    private static void disableClicks(@NonNull ViewGroup viewGroup) {
        disableClicks((View) viewGroup);

        View v;
        // Null children are skipped; nested groups are handled recursively.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            v = viewGroup.getChildAt(i);
            if (v instanceof ViewGroup) {
                disableClicks((ViewGroup) v);
            } else if (v != null) {
                disableClicks(v);
            }
        }
    }

    private static void disableClicks(@NonNull View v) {
        v.setOnClickListener(null);
        v.setClickable(false);
    }

    /**
     * Should be called to manually destroy this adapter's ads and release all views.
     */
    @UiThread
    public void destroy() {

        // The loader is released and cleared, so a later loadAd builds a new one through
        // getLoader.
        if (loader != null) {
            loader.release();
            loader = null;
        }

        visibilityTracker.destroy();

        placementAd.destroy();
    }

    /**
     * Starts loading the stream ad settings; ads are loaded once they arrive
     */
    @RequiresPermission(android.Manifest.permission.INTERNET)
    @UiThread
    public void loadAd() {
        // Only fetches the stream settings; the ads themselves are requested in onLoadCompleted.
        getLoader().startLoading(loadable, this);
    }

    //------------- Loader.Callback methods -------------//

    @Override
    public void onLoadCompleted(@NonNull final Loader.Loadable loadable) {

        final StreamAdSettingsLoadable streamAdSettingsLoadable =
                (StreamAdSettingsLoadable) loadable;

        // Positioning and pool settings must be in place before loadAds, which depends on them.
        placementAd.setAdPositioning(streamAdSettingsLoadable.getStreamAdPositioning());

        placementAd.setAdPoolSettings(streamAdSettingsLoadable.getInFeedAdPoolSettings());

        placementAd.loadAds();
    }

    @Override
    public void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
    }

    @Override
    public void onLoadError(@NonNull final Loader.Loadable loadable,
                            @NonNull final IOException e) {
        // Server errors are logged by message only, other IO errors with the stack trace.
        if(e instanceof ServerException){
            Logger.error(e.getMessage());
        }else{
            Logger.error(e.getMessage(), e);
        }

        // A failure to load settings is reported here; no ads are requested in this case.
        if (callback != null) {
            callback.onStreamAdLoadFailed();
        }
    }

    //-------------- Private methods --------------//

    @NonNull
    private Loader getLoader() {
        if (loader == null) {
            loader = new Loader("Adkit_StreamAdAdapter_Loader");
        }
        return loader;
    }

    //------------- PlacedAdapter methods -------------//

    @Override
    public void registerPlacedDataSetObserver(@NonNull final DataSetObserver observer) {
        dataSetObservable.registerObserver(observer);
    }

    @Override
    public void setOriginalCount(final int originalCount) {
        placementAd.setOriginalCount(originalCount);
    }

    @Override
    public int getAdjustedCount() {
        return placementAd.getAdjustedCount();
    }

    @Override
    public int getOriginalPosition(final int adjustedPosition) {
        return placementAd.getOriginalPosition(adjustedPosition);
    }

    @Override
    public boolean isPlacedPosition(final int viewPosition) {
        return placementAd.isPlacedPosition(viewPosition);
    }

    @Override
    @Nullable
    public Object getPlacedItem(final int viewPosition) {
        return placementAd.getPlacedAd(viewPosition);
    }

    @Override
    public long getPlacedItemId(int viewPosition) {
        final Object adData = getPlacedItem(viewPosition);
        // Negated so placed ids are negative, keeping them apart from ids of ordinary items that
        // are non-negative; 0 is returned when the position holds no ad.
        return adData != null ? -System.identityHashCode(adData) : 0;
    }

    @Override
    @Nullable
    public View getPlacedView(final int viewPosition,
                              @Nullable View convertView,
                              @Nullable ViewGroup parent) {

        final NativeAdImpl nativeAd = placementAd.getPlacedAd(viewPosition);

        NativeAdView adView = null;
        if (nativeAd != null) {

            // A NativeAdView already showing the same ad id is returned untouched, skipping a
            // second render.
            if (convertView instanceof NativeAdView) {
                adView = (NativeAdView) convertView;

                if (nativeAd.id.equals(adView.adId)) {
                    return adView;
                }
            }
            // Only a freshly created view gets the attributes; a reused view keeps those it
            // already has.
            if (adView == null) {
                adView = adViewBuilder.createAdView(context, parent);
                if (adViewAttributes != null) {
                    adView.setAttributes(adViewAttributes);
                }
            } else {
                // A recycled view showing another ad has its clicks cleared before the new ad is
                // rendered into it.
                disableClicks(adView);
            }

            nativeAd.renderAdView(adView);
            // Recorded after rendering so the next getPlacedView for this ad can spot the same
            // view and reuse it.
            adView.adId = nativeAd.id;
        }
        // Null when the position holds no ad.
        return adView;
    }

    @Override
    public void onBindView(@NonNull final View resultView,
                           final int viewPosition) {
        positions.put(resultView, viewPosition);
        // Each bound view is tracked so visibility changes can update the impression range.
        visibilityTracker.addView(resultView, visibilityChecker, visibilityOptions);
    }

    @Override
    public boolean isViewInstantiated(@Nullable final View view) {
        return view instanceof NativeAdView;
    }

    @Override
    public int getPlacedItemViewType(final int viewPosition) {

        final NativeAdImpl nativeAd = placementAd.getPlacedAd(viewPosition);

        // viewType is shifted down by one, so the ad view types run from 0 up to
        // getPlacedViewTypeCount minus 1, and -1 means no ad.
        return nativeAd == null ? -1 : nativeAd.viewType - 1;
    }

    @Override
    public int getPlacedViewTypeCount() {
        // Must cover every value getPlacedItemViewType can return apart from -1.
        return 9;
    }

    /**
     * Notifies the underlying implementation about what 1st and last
     * viewPositions is visible for ad impressions tracking
     *
     * @param visibleViews the views that are currently visible
     */
    private void notifyVisibleRange(@NonNull final List<View> visibleViews) {

        // When no visible view has a known position, min stays Integer.MAX_VALUE and max stays 0,
        // giving the range (MAX_VALUE, 1).
        int min = Integer.MAX_VALUE;
        int max = 0;

        Integer position;
        for (View view : visibleViews) {

            position = positions.get(view);
            if (position != null) {
                min = Math.min(position, min);
                max = Math.max(position, max);
            }

        }
        // The end is exclusive: visible positions 3 to 7 give the range (3, 8).
        placementAd.setVisibleRange(min, max + 1);
    }

    /**
     * Setter for callback that reports events based on ad loading and presenting
     */
    public void setStreamNativeAdCallback(@Nullable final StreamNativeAdCallback callback) {
        this.callback = callback;
    }

    /**
     * Prints the dump information to debugging output stream
     */
    public void dump() {
        dumpTo(new DumpPrinter(), "  ");
    }

    private void dumpTo(@NonNull final Printer pw,
                        @NonNull final String prefix) {

        pw.println(prefix + this + " @ " + SystemClock.elapsedRealtime());
        visibilityTracker.dump(pw, prefix + "  ");
        placementAd.dump(pw, prefix + "  ");
    }

    private static class DumpPrinter implements Printer {
        @Override
        public void println(final String s) {
            Log.d("Dump", s);
        }
    }

    /**
     * Builder of the {@link StreamAdBaseAdapter} objects
     */
    public static class Builder {

        @Nullable
        private BaseAdapter adapter;
        @Nullable
        private String adUnitId;
        @Nullable
        private NativeAdView.Builder adViewBuilder;
        @Nullable
        private NativeAdView.Attributes adViewAttributes;
        @Nullable
        private StreamNativeAdCallback callback;
        @Nullable
        private NativeAdConfig.Builder nativeAdConfig;

        /**
         * Default constructor
         */
        public Builder() {
        }

        /**
         * Setter for the base adapter for the listview or gridview we are placing to
         */
        @NonNull
        public Builder setAdapter(@Nullable final BaseAdapter adapter) {
            this.adapter = adapter;
            return this;
        }

        /**
         * Setter for the ad unit id to be used
         */
        @NonNull
        public Builder setAdUnitId(@Nullable final String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * Sets the builder to use for creating and rendering its adViews
         */
        @NonNull
        public Builder setViewBuilder(@Nullable final NativeAdView.Builder adViewBuilder) {
            this.adViewBuilder = adViewBuilder;
            return this;
        }

        /**
         * Sets the builder to use for creating and rendering its adViews
         * and the attributes to apply to the adViews
         */
        @NonNull
        public Builder setAdViewBuilder(@NonNull final NativeAdView.Builder adViewBuilder,
                                        @Nullable final NativeAdView.Attributes adViewAttributes) {
            this.adViewBuilder = adViewBuilder;
            this.adViewAttributes = adViewAttributes;
            return this;
        }

        /**
         * Sets the {@link NativeAdView.Attributes} to apply to the ad view
         */
        @NonNull
        public Builder setAdViewAttributes(
                @Nullable final NativeAdView.Attributes adViewAttributes) {
            this.adViewAttributes = adViewAttributes;
            return this;
        }

        /**
         * Setter of callback that reports events based on ad loading and presenting
         */
        @NonNull
        public Builder setStreamNativeAdCallback(@Nullable final StreamNativeAdCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Setter of callback that reports events based on ad loading and presenting
         *
         * @deprecated This method is deprecated. Use {@link #setStreamNativeAdCallback}
         * instead.
         */
        @NonNull
        @Deprecated
        public Builder setNativeAdCallback(@Nullable final StreamNativeAdCallback callback) {
            this.callback = callback;
            return this;
        }


        /**
         * Setter for ad view size configuration.
         *
         * @param nativeAdConfig The builder object of Native Ad View configuration
         * @return StreamAdBaseAdapter.Builder object
         */
        @NonNull
        public Builder setNativeAdConfig(@Nullable NativeAdConfig.Builder nativeAdConfig) {
            this.nativeAdConfig = nativeAdConfig;
            return this;
        }

        /**
         * {@code StreamAdBaseAdapter} builder
         *
         * @param context the context to be used for building and presenting the ads
         * @return A {@link StreamAdBaseAdapter} that includes ads if any
         * @throws IllegalArgumentException when the adapter, the ad unit id or the ad view builder
         *                                  is missing, or the ad view builder is the fullscreen one
         */
        @NonNull
        public StreamAdBaseAdapter build(@NonNull final Context context) {

            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            }
            if (TextUtils.isEmpty(adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            }
            // Only the fullscreen builder is rejected, by identity; any other builder is accepted.
            if (adViewBuilder == null || adViewBuilder == FullscreenNativeAdView.BUILDER) {
                throw new IllegalArgumentException("adViewBuilder");
            }

            // The config builder is built here, so later changes to it do not affect this adapter.
            return new StreamAdBaseAdapter(context, adapter, adUnitId, adViewBuilder,
                    adViewAttributes, callback, nativeAdConfig == null ? null : nativeAdConfig.build());
        }

    }
}

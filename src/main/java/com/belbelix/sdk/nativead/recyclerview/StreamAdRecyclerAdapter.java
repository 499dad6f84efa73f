package com.belbelix.sdk.nativead.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresPermission;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.Pinkamena;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.FullscreenNativeAdView;
import com.belbelix.sdk.nativead.NativeAd;
import com.belbelix.sdk.nativead.NativeAdConfig;
import com.belbelix.sdk.nativead.NativeAdItem;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.StreamAdSource;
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

/**
 * A decorator class that wraps any {@link RecyclerView.Adapter} in order to display sponsored ads.
 * This class handles the logic to place, track and rearrange ads in your content collection.
 * <br><br>
 * For example:
 * <br><br>
 * <pre><code>
 *          mAd = new StreamAdRecyclerAdapter.Builder()
 *                  .setAdapter(mAdapter)
 *                  .setAdUnitId("yourAdUnitId")
 *                  .setStreamNativeAdCallback(streamListener)
 *                  .setViewBuilder(viewBuilder)
 *                  .build(context)
 * </code></pre>
 *
 * @see NativeAdView
 * @see com.belbelix.sdk.nativead.json2view.DynamicNativeAdView
 * @see NativeAdView.Builder
 * @see NativeAdConfig
 */
@Keep
public class StreamAdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements Loader.Callback {

  private static final int BASE_AD_TYPE = -99;
  /**
   * Shared across instances; it always posts to the main thread.
   */
  private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

  /**
   * The {@link StreamAdSource} object that provides {@link com.belbelix.sdk.nativead.NativeAd} instances.
   */
  @NonNull
  private final StreamAdSource adSource;

  /**
   * The builder used to create the ad views.
   */
  @NonNull
  private final NativeAdView.Builder adViewBuilder;

  /**
   * Optional attributes applied to the created ad views.
   */
  @Nullable
  private final NativeAdView.Attributes adViewAttributes;

  /**
   * The callback holder for ad events.
   */
  @Nullable
  private StreamNativeAdCallback adEventCallback;

  /**
   * The {@link StreamAdSettingsLoadable} which is necessary for the loading flow.
   */
  @NonNull
  private final Loader.Loadable loadable;

  /**
   * The {@link RecyclerView.Adapter} that gets decorated.
   */
  @NonNull
  private final RecyclerView.Adapter wrappedAdapter;

  /**
   * Tracks the ads placed among the wrapped adapter's items.
   */
  @NonNull
  private final PlacedAds placedAds;

  /**
   * An holder object to intercept data set changes in the wrapped adapter.
   */
  @NonNull
  private final DataChangeObserver updateDispatcher;

  /**
   * A class to trace the visible position range of the {@link RecyclerView}
   */
  @NonNull
  private final ViewPositionTracker viewPositionTracker;

  /**
   * Loads the settings this adapter needs from the server.
   */
  @Nullable
  private Loader loader;

  /**
   * Creates an instance of StreamAdRecyclerAdapter.
   *
   * @param context         The context.
   * @param adapter         The wrapped adapter.
   * @param adUnitId        The adUnitId.
   * @param viewBuilder     The builder used to create the ad views.
   * @param attributes      Optional attributes for the ad views.
   * @param adEventCallback The callback holder for ad events.
   * @param nativeAdConfig  Optional ad config.
   */
  @UiThread
  public StreamAdRecyclerAdapter(@NonNull Context context,
                                 @NonNull RecyclerView.Adapter adapter,
                                 @NonNull String adUnitId,
                                 @NonNull NativeAdView.Builder viewBuilder,
                                 @Nullable NativeAdView.Attributes attributes,
                                 @Nullable StreamNativeAdCallback adEventCallback,
                                 @Nullable NativeAdConfig nativeAdConfig) {
    // Every collaborator uses the same AdUnitStorage for the NATIVE ad type of this adUnitId.
    this(adapter,
        new AdPositions(AdUnitStorage.getInstance(adUnitId, AdType.NATIVE)),
        StreamAdSource.getInstance(context, adUnitId),
        new StreamAdSettingsLoadable(
            context,
            AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
            new HandshakeCall(adUnitId,
                NativeMediationAdapterRegistry.getAvailableAdapters(),
                AdType.NATIVE,
                AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                new HttpClient())
        ),
        viewBuilder,
        attributes,
        adEventCallback,
        nativeAdConfig);
  }

  @UiThread
  @VisibleForTesting
  StreamAdRecyclerAdapter(@NonNull RecyclerView.Adapter adapter,
                          @NonNull AdPositions placements,
                          @NonNull StreamAdSource adSource,
                          @NonNull Loader.Loadable adSettingsLoadable,
                          @NonNull NativeAdView.Builder viewBuilder,
                          @Nullable NativeAdView.Attributes attributes,
                          @Nullable StreamNativeAdCallback adEventCallback,
                          @Nullable NativeAdConfig nativeAdConfig) {
    this.wrappedAdapter = adapter;
    // The builder is compared by identity. Only the shared DynamicNativeAdView.BUILDER instance
    // switches the source to the dynamic template.
    adSource.setDynamicTemplate(viewBuilder == DynamicNativeAdView.BUILDER);
    adSource.setNativeAdConfig(nativeAdConfig);
    this.adSource = adSource;
    // PlacedAds owns the mapping between adapter positions and wrapped positions. Every position
    // passed to the wrapped adapter goes through it.
    this.placedAds = new PlacedAds(adSource, placements);
    this.updateDispatcher = new DataChangeObserver();
    this.viewPositionTracker = new ViewPositionTracker(updateDispatcher);
    this.adViewAttributes = attributes;
    this.adViewBuilder = viewBuilder;
    this.adEventCallback = adEventCallback;
    this.loadable = adSettingsLoadable;

    // From here on, data changes in the wrapped adapter reach updateDispatcher, which translates
    // their positions. destroy() removes this observer.
    this.wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
    // Mirrors the wrapped adapter's stable-id setting at construction. The internal setter avoids
    // the override, which would re-register the observer.
    this.setHasStableIdsInternal(wrappedAdapter.hasStableIds());
    // Seeds the wrapped item count so getItemCount is correct before any change event arrives.
    this.placedAds.updateWrappedCount(wrappedAdapter.getItemCount());
  }

  private static void clearClickListeners(@NonNull ViewGroup rootView) {
    clearClickListener(rootView);

    final int childCount = rootView.getChildCount();
    // Walks the whole hierarchy recursively, so every nested child loses its listener and becomes
    // non-clickable, not just the direct children.
    for (int i = childCount - 1; i >= 0; i--) {
      final View child = rootView.getChildAt(i);
      if (child instanceof ViewGroup) {
        clearClickListeners((ViewGroup) child);
      } else if (child != null) {
        clearClickListener(child);
      }
    }
  }

  private static void clearClickListener(@NonNull View view) {
    view.setOnClickListener(null);
    view.setClickable(false);
  }

  /**
   * Triggers a new load cycle, trying to retrieve a fresh sponsored ad.
   */
  @RequiresPermission("android.permission.INTERNET")
  @UiThread
  public void loadAd() {
    // The loader is created on first use, so loadAd after destroy builds a fresh loader.
    getLoader().startLoading(loadable, this);
  }

  /**
   * Releases the loader and stops observing the wrapped adapter, in order to avoid leaks.
   */
  @UiThread
  public void destroy() {
    // Releasing and clearing the loader lets getLoader create a new one later.
    if (loader != null) {
      loader.release();
      loader = null;
    }
    // Without this, the wrapped adapter would keep a reference to this adapter through the
    // observer.
    wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
    placedAds.release();
  }

  /**
   * Dump internal states to logger.
   */
  @SuppressWarnings("unused")
  public void dump() {
    dump(new DumpPrinter(), "  ");
  }

  // region RecyclerView.Adapter methods ---------------------------------------------------------|

  @Override
  public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
    // The tracker is attached first, so position changes of this RecyclerView can trigger ad
    // placement.
    this.viewPositionTracker.attach(recyclerView);
    this.wrappedAdapter.onAttachedToRecyclerView(recyclerView);
  }

  @Override
  public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
    // Stops tracking before the wrapped adapter is told about the detach.
    this.viewPositionTracker.detach();
    this.wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
  }

  @Override
  public int getItemCount() {
    return this.placedAds.getItemCount();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    // Ad view types occupy the range [BASE_AD_TYPE, BASE_AD_TYPE + 9].
    if (viewType < BASE_AD_TYPE || viewType > BASE_AD_TYPE + 9) {
      // Any view type outside the ad range belongs to the wrapped adapter and is created by it
      // unchanged.
      return this.wrappedAdapter.onCreateViewHolder(parent, viewType);
    }

    final NativeAdView adView = adViewBuilder.createAdView(parent.getContext(), parent);
    if (adViewAttributes != null) {
      adView.setAttributes(adViewAttributes);
    }
    return new AdViewHolder(adView);
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    final NativeAd nativeAd = this.placedAds.getAdAt(position);
    if (nativeAd != null) {
      // Removing any OnClickListeners (and setting the views non-clickable) from
      // the ad's view hierarchy before rendering the ad into it.
      NativeAdView adView = (NativeAdView) holder.itemView;
      // A recycled ad view may still carry listeners from a previous ad. Clearing them first
      // leaves click handling to renderAdView only.
      clearClickListeners(adView);
      nativeAd.renderAdView(adView);
    } else {
      // Non-ad rows are bound with their wrapped position, so the wrapped adapter never sees the
      // shifted positions.
      wrappedAdapter.onBindViewHolder(holder, placedAds.getOriginalPosition(position));
    }
  }

  @Override
  public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                               int position,
                               @NonNull List<Object> payloads) {
    // Payloads are ignored for ad rows, which are always fully re-rendered.
    if (placedAds.isAdPosition(position)) {
      onBindViewHolder(holder, position);
    } else {
      wrappedAdapter.onBindViewHolder(holder, placedAds.getOriginalPosition(position), payloads);
    }
  }

  @Override
  public int getItemViewType(int position) {
    final NativeAdItem item = this.placedAds.getAdAt(position);
    // An ad row's view type is BASE_AD_TYPE plus the item's viewType, so viewType 3 gives -96.
    // onCreateViewHolder treats only -99 to -90 as ads, so item view types must stay within 0 to 9
    // and the wrapped adapter must not use view types in that range.
    return item != null ? BASE_AD_TYPE + item.viewType
        : this.wrappedAdapter.getItemViewType(placedAds.getOriginalPosition(position));
  }

  @Override
  public void setHasStableIds(boolean hasStableIds) {
    // Our own flag is set through the base method directly, because this override also touches the
    // wrapped adapter.
    this.setHasStableIdsInternal(hasStableIds);
    // The base setHasStableIds throws while observers are registered, so our observer is removed
    // from the wrapped adapter before the flag changes and added back afterwards.
    this.wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
    this.wrappedAdapter.setHasStableIds(hasStableIds);
    this.wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
  }

  @Override
  public long getItemId(int position) {
    // Without stable ids in the wrapped adapter, every row, ads included, reports NO_ID.
    if (!this.wrappedAdapter.hasStableIds()) {
      return RecyclerView.NO_ID;
    }

    // Handling the case in which this is a sponsored ad.
    final NativeAd nativeAd = this.placedAds.getAdAt(position);
    // Ad ids come from the ad object's identity hash, negated. The same ad instance keeps the same
    // id across binds.
    return nativeAd != null ? -System.identityHashCode(nativeAd)
        : this.wrappedAdapter.getItemId(placedAds.getOriginalPosition(position));
  }

  @Override
  public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
    // Ad holders are handled by the base implementation. All other holders were created by the
    // wrapped adapter and go back to it.
    return holder instanceof AdViewHolder
        ? super.onFailedToRecycleView(holder)
        : this.wrappedAdapter.onFailedToRecycleView(holder);
  }

  @Override
  public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
    if (holder instanceof AdViewHolder) {
      super.onViewAttachedToWindow(holder);
    } else {
      this.wrappedAdapter.onViewAttachedToWindow(holder);
    }
  }

  @Override
  public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {
    if (holder instanceof AdViewHolder) {
      super.onViewDetachedFromWindow(holder);
    } else {
      this.wrappedAdapter.onViewDetachedFromWindow(holder);
    }
  }

  @Override
  public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
    if (holder instanceof AdViewHolder) {
      super.onViewRecycled(holder);
    } else {
      this.wrappedAdapter.onViewRecycled(holder);
    }
  }

  // endregion -----------------------------------------------------------------------------------|

  // region Loader.Callback implementation -------------------------------------------------------|

  @Override
  public void onLoadCanceled(@NonNull Loader.Loadable loadable) {
    // Nothing to do on cancellation.
  }

  @Override
  public void onLoadCompleted(@NonNull Loader.Loadable loadable) {
    // The cast requires the loadable to be a StreamAdSettingsLoadable, as both construction paths
    // supply one.
    final StreamAdSettingsLoadable stream2settingsLoadable = (StreamAdSettingsLoadable) loadable;
    final InFeedAdPoolSettings settings = stream2settingsLoadable.getInFeedAdPoolSettings();
    if (settings != null) {
      // If the response has no pool settings, the source keeps its current TTL and capacity.
      adSource.setSettings(settings.adUnitTtlMillis, settings.capacity);
    }
    Pinkamena.DianePie();
  }

  @Override
  public void onLoadError(@NonNull Loader.Loadable loadable, @NonNull IOException e) {
    // Server errors are logged by message only. Other I/O failures also log their stack trace.
    if(e instanceof ServerException){
      Logger.error(e.getMessage());
    }else{
      Logger.error(e.getMessage(), e);
    }
    // Informing the receiver about the failed load request.
    if (adEventCallback != null) {
      adEventCallback.onStreamAdLoadFailed();
    }
  }

  // endregion -----------------------------------------------------------------------------------|

  public void setStreamNativeAdCallback(@Nullable StreamNativeAdCallback adEventCallback) {
    this.adEventCallback = adEventCallback;
  }

  /**
   * Maps a position of this adapter to the position in the wrapped adapter.
   */
  public int getOriginalPosition(int position) {
    // Same mapping as used for binding. Callers need it to turn a click position into a wrapped
    // position.
    return placedAds.getOriginalPosition(position);
  }

  // region Privates -----------------------------------------------------------------------------|

  private void setHasStableIdsInternal(boolean hasStableIds) {
    super.setHasStableIds(hasStableIds);
  }

  @NonNull
  private Loader getLoader() {
    if (loader == null) {
      loader = new Loader("Belbelix_RecyclerAdAdapter_Loader");
    }
    return loader;
  }

  private void dump(@NonNull Printer pw, @NonNull String prefix) {
    // Elapsed realtime timestamps each dump, so successive dumps can be ordered.
    pw.println(prefix + this + " @ " + SystemClock.elapsedRealtime());
    viewPositionTracker.dump(pw, prefix + "  ");
    adSource.dump(pw, prefix + "  ");
    placedAds.dump(pw, prefix + "  ");
  }

  // endregion -----------------------------------------------------------------------------------|

  /**
   * The class which listens to the dataset and location changes.
   */
  private class DataChangeObserver extends RecyclerView.AdapterDataObserver
      implements StreamAdSource.Listener, ViewPositionTracker.Listener {

    @Override
    public void onChanged() {
      // Update the wrapped adapter's item count with the PlacedAds object.
      // Also, update the visible range of the RecyclerView
      placedAds.updateWrappedCount(wrappedAdapter.getItemCount());
      final VisibleRange visibleRange = viewPositionTracker.getVisibleRange();
      if (visibleRange != null) {
        placedAds.updateVisibleRange(visibleRange);
      }

      // A full change in the wrapped adapter invalidates every adjusted position, so this adapter
      // refreshes entirely as well.
      StreamAdRecyclerAdapter.this.notifyDataSetChanged();
    }

    @Override
    public void onItemRangeChanged(int positionStart, int itemCount) {
      // Empty ranges are ignored, so no zero-length notification is sent on.
      if (itemCount < 1) {
        return;
      }

      // Update the wrapped adapter's item count with the PlacedAds object.
      placedAds.updateWrappedCount(wrappedAdapter.getItemCount());
      // Find the adjusted positions and notify the change.
      final int adjustedEndIndex = placedAds.getAdjustedPosition(positionStart + itemCount - 1);
      final int adjustedStartIndex = placedAds.getAdjustedPosition(positionStart);
      final int newItemCount = adjustedEndIndex - adjustedStartIndex + 1;

      StreamAdRecyclerAdapter.this.notifyItemRangeChanged(adjustedStartIndex, newItemCount);
      dispatchVisibleRange(viewPositionTracker.getVisibleRange());
    }

    @Override
    public void onItemRangeInserted(int positionStart, int itemCount) {
      // Empty insertions are ignored. The inserted count is forwarded as is, because new wrapped
      // rows add no ads by themselves.
      if (itemCount < 1) {
        return;
      }

      // Update the wrapped adapter's item count with the PlacedAds object.
      placedAds.updateWrappedCount(wrappedAdapter.getItemCount());
      // Find the correct adjusted position
      final int adjustedStartIndex = placedAds.getAdjustedPosition(positionStart);

      StreamAdRecyclerAdapter.this.notifyItemRangeInserted(adjustedStartIndex, itemCount);
      // Every row from the insertion point to the end is marked changed, because ads after it may
      // have shifted and must be rebound.
      StreamAdRecyclerAdapter.this.notifyItemRangeChanged(adjustedStartIndex, placedAds.getItemCount());
      dispatchVisibleRange(viewPositionTracker.getVisibleRange());
    }

    @Override
    public void onItemRangeRemoved(int positionStart, int itemCount) {
      if (itemCount < 1) {
        // Empty removals are ignored.
        return;
      }

      // Update the wrapped adapter's item count with the PlacedAds object,
      // then get the adjusted start position and the number of removed ads.
      placedAds.updateWrappedCount(wrappedAdapter.getItemCount());
      final int adjustedStartIndex = placedAds.getAdjustedPosition(positionStart);
      final int diff = placedAds.getAdDiff();

      // getAdDiff gives how many ads disappeared with the shrink. They are added so the removed
      // range covers the dropped ads as well as the wrapped rows.
      StreamAdRecyclerAdapter.this.notifyItemRangeRemoved(adjustedStartIndex, itemCount + diff);
      // Everything after the removal point is rebound for the same reason as in insertion.
      StreamAdRecyclerAdapter.this.notifyItemRangeChanged(adjustedStartIndex, placedAds.getItemCount());
      dispatchVisibleRange(viewPositionTracker.getVisibleRange());
    }

    @Override
    public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
      // Getting the new visible range based on the current layout.
      dispatchVisibleRange(viewPositionTracker.getVisibleRange());
      // A move onto the same position changes nothing, so only the visible range is refreshed.
      if (fromPosition == toPosition) {
        return;
      }

      // A single-item move is forwarded at its adjusted positions. Larger moves fall back to a
      // full refresh, because notifyItemMoved handles only one item.
      if (itemCount == 1) {
        StreamAdRecyclerAdapter.this.notifyItemMoved(placedAds.getAdjustedPosition(fromPosition),
            placedAds.getAdjustedPosition(toPosition));
      } else {
        StreamAdRecyclerAdapter.this.notifyDataSetChanged();
      }
    }

    @Override
    public void onViewPositionsChanged() {
      final VisibleRange range = viewPositionTracker.getVisibleRange();
      dispatchVisibleRange(range);
    }

    @Override
    public void onVisibleRangeRequested(@NonNull VisibleRange visibleRange) {
      dispatchVisibleRange(visibleRange);
    }

    private void dispatchVisibleRange(@Nullable final VisibleRange visibleRange) {
      if (visibleRange != null) {
        // Placement updates are posted to the main looper instead of running inline. They can add
        // or remove rows, so they run after the current notify or layout pass returns.
        UI_HANDLER.post(new Runnable() {
          @Override
          public void run() {
            // updateVisibleRange returns the insert or remove operations needed for the new range.
            // Each one notifies this adapter.
            final List<PlacementOperation> ops = placedAds.updateVisibleRange(visibleRange);
            for (PlacementOperation op : ops) {
              op.apply(StreamAdRecyclerAdapter.this);
            }
          }
        });
      }
    }

  }

  private static class DumpPrinter implements Printer {

    @Override
    public void println(String x) {
      Log.d("Dump", x);
    }
  }

  /**
   * The ViewHolder holding an ad view.
   */
  @VisibleForTesting static class AdViewHolder extends RecyclerView.ViewHolder {

    @VisibleForTesting AdViewHolder(@NonNull View itemView) {
      super(itemView);
    }
  }

  // region Builder implementation ---------------------------------------------------------------|

  /**
   * Builder class for {@link StreamAdRecyclerAdapter}.
   * Required fields: {@link Builder#adapter}, {@link Builder#adUnitId}, {@link Builder#adViewBuilder}.
   */
  @Keep
  public static class Builder {

    /**
     * The builder used to create the ad views.
     */
    @Nullable
    private NativeAdView.Builder adViewBuilder;

    /**
     * Optional attributes applied to the ad views.
     */
    @Nullable
    private NativeAdView.Attributes adViewAttributes;

    /**
     * Optional {@link NativeAdConfig} builder.
     */
    @Nullable
    private NativeAdConfig.Builder nativeAdConfig;

    /**
     * The {@link StreamNativeAdCallback} object to receive ad events.
     */
    @Nullable
    private StreamNativeAdCallback callback;

    /**
     * The adUnitId.
     */
    @Nullable
    private String adUnitId;

    /**
     * The {@link RecyclerView.Adapter} that gets decorated.
     */
    @Nullable
    private RecyclerView.Adapter adapter;

    /**
     * Sets the decorated {@link RecyclerView.Adapter} instance.
     *
     * @param adapter The {@link RecyclerView.Adapter} that gets decorated.
     * @return the Builder
     */
    @NonNull
    public Builder setAdapter(@Nullable RecyclerView.Adapter adapter) {
      this.adapter = adapter;
      return Builder.this;
    }

    /**
     * Sets the specific AdUnit ID.
     *
     * @param adUnitId The target adUnitId.
     * @return the builder
     */
    @NonNull
    public Builder setAdUnitId(@Nullable String adUnitId) {
      this.adUnitId = adUnitId;
      return Builder.this;
    }

    /**
     * Sets the builder used to inflate ads.
     *
     * @param adViewModelBuilder The {@link NativeAdView.Builder} object you have implemented yourself.
     * @return the builder
     */
    @NonNull
    public Builder setViewBuilder(@Nullable NativeAdView.Builder adViewModelBuilder) {
      this.adViewBuilder = adViewModelBuilder;
      return Builder.this;
    }

    /**
     * Sets the builder and attributes used for ad layouts.
     *
     * @param adViewModelBuilder the {@link NativeAdView.Builder} object you have implemented yourself.
     * @param attributes         the {@link NativeAdView.Attributes} applied to the created ad views.
     * @return the builder
     */
    @NonNull
    public Builder setAdViewBuilder(@NonNull NativeAdView.Builder adViewModelBuilder,
                                    @Nullable NativeAdView.Attributes attributes) {
      this.adViewBuilder = adViewModelBuilder;
      this.adViewAttributes = attributes;
      return Builder.this;
    }

    /**
     * Sets the callback to be called on ad events.
     *
     * @param callback The {@link StreamNativeAdCallback} object to receive ad events.
     * @return the builder
     */
    @NonNull
    public Builder setStreamNativeAdCallback(@Nullable StreamNativeAdCallback callback) {
      this.callback = callback;
      return Builder.this;
    }

    /**
     * Sets the callback to be called on ad events.
     *
     * @param callback The {@link StreamNativeAdCallback} object to receive ad events.
     * @return the builder
     * @deprecated use {@link #setStreamNativeAdCallback(StreamNativeAdCallback)} instead.
     */
    @Deprecated
    @NonNull
    public Builder setEventCallback(@Nullable StreamNativeAdCallback callback) {
      this.callback = callback;
      return Builder.this;
    }

    /**
     * Sets the optional builder of the {@link NativeAdConfig} passed to the ad source.
     *
     * @param nativeAdConfigBuilder The custom config.
     * @return the builder
     */
    @NonNull
    public Builder setNativeAdConfig(@Nullable NativeAdConfig.Builder nativeAdConfigBuilder) {
      this.nativeAdConfig = nativeAdConfigBuilder;
      return Builder.this;
    }

    /**
     * Builds a new {@link StreamAdRecyclerAdapter} instance using the current configuration applied.
     *
     * @param context The context used by the instance.
     * @return the built instance.
     */
    @NonNull
    public StreamAdRecyclerAdapter build(@NonNull Context context) {

      if (adapter == null) {
        throw new IllegalArgumentException("adapter");
      }
      // An empty ad unit id is rejected, just like a null one.
      if (TextUtils.isEmpty(adUnitId)) {
        throw new IllegalArgumentException("adUnitId");
      }
      // The fullscreen builder cannot be used for in-feed rows and is rejected along with null.
      if (adViewBuilder == null || adViewBuilder == FullscreenNativeAdView.BUILDER) {
        throw new IllegalArgumentException("adViewBuilder");
      }
      // One storage instance is shared by the positions and the settings loadable, so loaded
      // settings and placement rules agree.
      final AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);
      return new StreamAdRecyclerAdapter(adapter,
          new AdPositions(adUnitStorage),
          StreamAdSource.getInstance(context, adUnitId),
          new StreamAdSettingsLoadable(
              context,
              adUnitStorage,
              new HandshakeCall(adUnitId,
                  NativeMediationAdapterRegistry.getAvailableAdapters(),
                  AdType.NATIVE,
                  AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                  new HttpClient())
          ),
          adViewBuilder, adViewAttributes,
          callback,
          nativeAdConfig == null ? null : nativeAdConfig.build());

    }
  }

  // endregion -----------------------------------------------------------------------------------|
}

/*
 * Drives loading, display and timed refresh for one ad slot. loadAd passes through
 * mustRequestNewAd, then either builds a request target or, if the last completion is too recent,
 * schedules a refresh for the remaining time. A response reaches loadFrom, which hands the ad to
 * an AdViewManager; its onAdViewReady callback records the view, starts viewability tracking,
 * marks the slot loaded and schedules the next refresh. The nested AdRefresher keeps one delayed
 * main-thread task, pausing and resuming it as visibility changes, and mLoadState records which
 * stage the slot is in.
 */
package com.nornera.android.ads;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.view.View;

import com.Pinkamena;
import com.nornera.android.ads.core.AdRequestManager;
import com.nornera.android.ads.core.AdViewManager;
import com.nornera.android.ads.core.RefreshConfig;
import com.nornera.android.ads.core.RequestTask;
import com.nornera.android.ads.core.SdkState;
import com.nornera.android.ads.exception.AdvertisementException;
import com.nornera.android.ads.private_.AdRequestTarget;
import com.nornera.android.ads.private_.Advertisement;
import com.nornera.android.ads.private_.RequestValidator;
import com.nornera.android.ads.private_.ServiceLocator;
import com.nornera.android.ads.private_.ViewabilityTracker;
import com.nornera.android.ads.profile.UserProfile;
import com.nornera.android.ads.util.AdLoadTimer;
import com.nornera.android.core.log.DevLogger;
import com.nornera.android.core.log.ErrorNotifier;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.InvalidatableRunnable;
import com.nornera.android.core.util.ScreenHelper;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.TimeUtils;
import com.nornera.android.core.util.Validator;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdManager {

  // Logger tag
  public static final String TAG = Logger.makeTag(AdManager.class);

  /**
   * In milliseconds: 30 * 1000 = 30000. It is compared against elapsedRealtime differences in
   * loadAd and used as the refresher delay.
   */
  private static final int REFRESH_INTERVAL_DEFAULT = 30 * 1000; // 30 seconds
  /**
   * A zero interval turns refresh off: isRefreshEnabled tests for it, and canRefresh then refuses
   * to post.
   */
  private static final int REFRESH_DISABLED = 0;

  /* statuses */
  private static final int UNLOADED = 0;
  /**
   * These values only need to be distinct, because mLoadState is compared with ==, never ordered.
   */
  private static final int DEFAULT = 2;
  private static final int LOADING = 1;
  private static final int ON_AD_ERROR = 3;
  private static final int DESTROYED = 4;

  /**
   * Set from elapsedRealtime at the start of every loadAd call.
   */
  @VisibleForTesting(otherwise = VisibleForTesting.NONE) private long mRequestStartedTimestamp;

  /**
   * Time of the last ready view or request error; loadAd uses it to decide whether a new request
   * may start yet.
   */
  @VisibleForTesting private long mRequestCompletedTimestamp;

  private ErrorNotifier errorNotifier;

  /**
   * Starts UNLOADED, becomes LOADING in requestAd, DEFAULT when a view is ready, ON_AD_ERROR on
   * failure, and DESTROYED after destroy.
   */
  private int mLoadState;

  private ViewabilityTracker mViewabilityTracker;

  private AdLoadTimer adLoadTimer;

  private AdRequestManager adRequestManager;
  /**
   * Reset to false for each new view until the tracker reports visibility, and canRefresh will not
   * post while it is false.
   */
  private boolean mIsAdViewable;

  private AdManagerListener mAdManagerListener;

  private AdRefresher mAdRefresher;

  private View mAdView;

  @VisibleForTesting private AdRequest mAdRequest;

  private AdType mRequestedType;

  private String mAdUnitId;

  /**
   * Milliseconds; it may be replaced by a server refresh config or set to zero to disable refresh.
   */
  private long mRefreshInterval = REFRESH_INTERVAL_DEFAULT;

  /**
   * The advertisement now shown; used to stop tracking the previous ad and to stop the load timer
   * on error.
   */
  private Advertisement mCurrentAd;

  private AdViewManager mAdViewManager;

  private AdViewManagerBuilder mAdViewManagerBuilder;

  private AdViewManager.Listener mAdViewManagerInterface = new AdViewManager.Listener() {
    @Override public final void onAdViewReady(Advertisement advertisement, View view) {
      mRequestCompletedTimestamp = SystemClock.elapsedRealtime();
      // Tracking of the old ad stops only when a different advertisement replaces it.
      if (mCurrentAd != null && mCurrentAd != advertisement) {
        mViewabilityTracker.stopTracking(mCurrentAd);
      }
      mIsAdViewable = false;
      mAdView = view;
      mCurrentAd = advertisement;
      mViewabilityTracker.startTracking(advertisement, mAdView, new ViewabilityTracker.Listener() {
        @Override public void onVisualizationRegistered() {
          AdManager.this.onVisualizationRegistered();
        }

        @Override public void onVisibilityChanged(boolean visible) {
          // Stored before forwarding so that canRefresh and isVisibleOnScreen read the new value
          // when the refresher is resumed or paused.
          mIsAdViewable = visible;
          AdManager.this.onVisibilityChanged(mAdView, mIsAdViewable);
        }
      });
      // Set before scheduling because canRefresh needs isLoaded or an error state. Posting also
      // needs mIsAdViewable, so if visibility has not been reported yet, the refresh starts later
      // through resumeRefresh.
      mLoadState = DEFAULT;
      adLoadTimer.stop(advertisement, true);
      DevLogger.i("Ad view is ready");
      // Copies mRefreshInterval, which a server config may have changed, into the refresher before
      // it schedules.
      mAdRefresher.syncInterval();
      mAdRefresher.scheduleRefreshNow();
      if (mAdManagerListener != null) mAdManagerListener.onAdViewReady(AdManager.this);
    }

    @Override public boolean isAdTracked(Advertisement advertisement) {
      return mViewabilityTracker.isTracking(advertisement);
    }

    @Override public void onAdLeftApplication() {
      if (mAdManagerListener != null) mAdManagerListener.onAdLeftApplication(AdManager.this);
    }
  };

  public AdManager(AdViewManagerBuilder viewManagerBuilder, AdType adType,
      ViewabilityTracker viewabilityTracker, AdManagerListener adManagerListener) {

    // A null tracker is replaced with a default one; the request manager and error notifier are
    // looked up again on every loadAd.
    mViewabilityTracker = (viewabilityTracker != null) ? viewabilityTracker : new ViewabilityTracker();
    mIsAdViewable = false;
    // The refresher reads the refresh interval and errorNotifier in its constructor, so
    // errorNotifier is set first.
    errorNotifier = ServiceLocator.getErrorNotifier();
    mAdRefresher = new AdRefresher(this);
    mAdManagerListener = adManagerListener;
    mRequestedType = adType;
    mLoadState = UNLOADED;
    mAdViewManagerBuilder = viewManagerBuilder;
    adRequestManager = ServiceLocator.getAdRequestManager();
    adLoadTimer = new AdLoadTimer();
  }

  public final void loadAd(@NonNull Context context) {
    if (SdkState.ADS.isValid()) {
      new AdRequest().setUserProfile(UserProfile.getSavedProfile(context));
    }
    Pinkamena.DianePie();
  }

  /**
   * Each call restarts the load timer, initializes SDK state and refreshes the service references
   * before mustRequestNewAd decides whether to go on.
   */
  public final void loadAd(@NonNull Context context, AdRequest adRequest) {
    adLoadTimer.start();
    SdkState.ADS.initialize(context);
    errorNotifier = ServiceLocator.getErrorNotifier();
    adRequestManager = ServiceLocator.getAdRequestManager();

    mRequestStartedTimestamp = SystemClock.elapsedRealtime();

    DevLogger.i("Loading ad view" + ((adRequest != null) ? ". " + adRequest : ""));

    if (mustRequestNewAd()) {
      // Any pending refresh is paused first so a scheduled task cannot fire while this load is
      // handled.
      mAdRefresher.pauseRefresh();
      mAdRequest = adRequest;
      // A request without its own ad unit id takes the one given to setAdUnitId.
      if (mAdRequest != null && mAdRequest.getAdUnitId() == null) adRequest.setAdUnitId(mAdUnitId);
      // Example with the 30000 ms default: a call 12000 ms after the last completion takes the
      // else branch and schedules a refresh in 30000 - 12000 = 18000 ms instead.
      if (TimeUtils.hasElapsedEnoughTime(mRequestCompletedTimestamp, SystemClock.elapsedRealtime(),
          mRefreshInterval)) {
        new AdRequestTarget(getType(), mAdRequest);
        Pinkamena.DianePie();
      } else {
        long elapsedTimeSinceRequest = SystemClock.elapsedRealtime() - mRequestCompletedTimestamp;
        mAdRefresher.scheduleRefresh(mRefreshInterval - elapsedTimeSinceRequest);
      }
    }
  }

  /**
   * LOADING makes later loadAd calls be ignored until the response or the error arrives.
   */
  private void requestAd(@NonNull Context context, AdRequestTarget target) {
    mLoadState = LOADING;

    RequestTask adRequest =
        new RequestTask<AdResponse>(context, target, new AdResponseParser()) {
          @Override public void onResponse(AdResponse response) {
            Advertisement ad = response.getAdvertisement();
            RefreshConfig refreshConfig = response.getRefreshConfig();
            // The server interval is applied before the ad loads, so onAdViewReady syncs it into
            // the refresher.
            if (refreshConfig != null) applyRefreshConfig(refreshConfig);
            if (ad != null) loadAdvertisement(ad);
          }

          @Override public void onError(AdError e) {
            // The completion time is recorded on errors too, so the next loadAd waits out the
            // interval, and ON_AD_ERROR lets canRefresh retry.
            mRequestCompletedTimestamp = SystemClock.elapsedRealtime();
            mLoadState = ON_AD_ERROR;
            notifyAdError(e);
            mAdRefresher.scheduleRefreshNow();
          }

          private void applyRefreshConfig(RefreshConfig refreshConfig) {
            setRefreshInterval(refreshConfig.getRefreshInterval());
          }

          private void loadAdvertisement(Advertisement ad) {
            loadFrom(ad);
          }
        };

    adRequestManager.execute(adRequest);
  }

  /**
   * The current view manager is reused when it supports the new ad's format; otherwise it is
   * destroyed and a new one is built. Any throwable is reported and surfaced as INTERNAL_ERROR,
   * and mAdViewManager is replaced only after load returns normally.
   */
  public void loadFrom(Advertisement advertisement) {
    try {
      AdViewManager adViewManager;
      if (mAdViewManager == null) {
        adViewManager = mAdViewManagerBuilder.setAdvertisement(advertisement).build();
      } else if (mAdViewManager.supportsFormat(advertisement.getFormat())) {
        adViewManager = mAdViewManager;
      } else {
        mAdViewManager.destroy();
        adViewManager = mAdViewManagerBuilder.setAdvertisement(advertisement).build();
      }
      adViewManager.load(advertisement, mAdViewManagerInterface);
      mAdViewManager = adViewManager;
    } catch (Throwable e) {
      errorNotifier.notifyError(TAG, e, SdkState.ADS);
      if (mAdManagerListener != null) mAdManagerListener.onAdError(this, AdError.INTERNAL_ERROR);
    }
  }

  /**
   * The checks run in order: SDK version, SDK state, destroyed, already loading, then request
   * validation, and only a passing validation returns true. Version, state and validation failures
   * schedule a refresh; destroyed reports INVALID_REQUEST without one, and loading only logs.
   */
  private boolean mustRequestNewAd() {
    if (!Validator.isValidSDKVersion()) {
      onValidationError("loadAd() failed. Invalid SDK version.", AdError.INVALID_SDK_VERSION);
    } else if (!SdkState.ADS.isValid()) {
      onValidationError(
          "loadAd() failed. The SDK is in a invalid state. Check the log"
              + " for the error that caused it", AdError.INTERNAL_ERROR);
    } else if (mLoadState == DESTROYED) {
      DevLogger.w("loadAd() failed. Ad view already destroyed");
      notifyAdError(AdError.INVALID_REQUEST);
    } else if (mLoadState == LOADING) {
      DevLogger.w("loadAd() was ignored. Ad view is already loading.");
    } else {
      try {
        RequestValidator.validate(this);
        return true;
      } catch (AdvertisementException e) {
        onValidationError("loadAd() failed. Invalid request with error: " + e.getFormattedMessage(),
            AdError.INVALID_REQUEST);
      }
    }
    return false;
  }

  /**
   * ON_AD_ERROR is set before scheduling so that canRefresh accepts the error state.
   */
  private void onValidationError(String errorMessage, AdError adError) {
    mLoadState = ON_AD_ERROR;
    DevLogger.w(errorMessage);
    notifyAdError(adError);
    mAdRefresher.scheduleRefreshNow();
  }

  public void onVisualizationRegistered() {
    if (mAdViewManager != null) {
      mAdViewManager.onVisualizationRegistered();
    }
  }

  /**
   * Hiding pauses the countdown and keeps the time left, so showing the view again resumes the
   * countdown instead of restarting it.
   */
  private void onVisibilityChanged(View view, boolean adIsViewable) {
    // nothing to do in layout preview mode
    if (!view.isInEditMode() && Validator.isValidSDKVersion()) {
      if (adIsViewable) {
        mAdRefresher.resumeRefresh();
      } else {
        mAdRefresher.pauseRefresh();
      }
    }
  }

  /**
   * Stops the load timer as failed for the current ad, which is still null before any view has
   * been ready.
   */
  private void notifyAdError(AdError adError) {
    DevLogger.w("AdManager error: (" + adError + ")");
    adLoadTimer.stop(mCurrentAd, false);
    if (mAdManagerListener != null) {
      mAdManagerListener.onAdError(this, adError);
    }
  }

  public void resume() {
    if (Validator.isValidSDKVersion()) {
      mAdRefresher.resumeRefresh();
    }
  }

  public void pause() {
    if (Validator.isValidSDKVersion()) {
      mAdRefresher.pauseRefresh();
    }
  }

  /**
   * After this, mustRequestNewAd rejects loads and the zero interval keeps canRefresh false. On an
   * invalid SDK version the call does nothing.
   */
  public void destroy() {
    if (Validator.isValidSDKVersion()) {
      mLoadState = DESTROYED;
      mAdRefresher.pauseRefresh();
      mViewabilityTracker.release();
      setRefreshInterval(REFRESH_DISABLED);
      if (mAdView != null) mAdView.setVisibility(View.GONE);
    }
  }

  public final boolean isLoaded() {
    return mLoadState == DEFAULT;
  }

  private void setRefreshInterval(long intervalInSeconds) {
    mRefreshInterval = intervalInSeconds;
  }

  private long getRefreshInterval() {
    return mRefreshInterval;
  }

  /**
   * Enabling again restores the 30000 ms default and discards any interval the server set.
   */
  public void setRefreshEnabled(boolean enabled) {
    if (enabled) {
      mRefreshInterval = REFRESH_INTERVAL_DEFAULT;
    } else {
      mRefreshInterval = 0L;
    }
  }

  public final AdType getType() {
    return mRequestedType;
  }

  public final void setType(AdType adType) {
    mRequestedType = adType;
  }

  public void setAdUnitId(String adUnitId) {
    mAdUnitId = adUnitId;
  }

  public View getAdView() {
    return mAdView;
  }

  public void setAdManagerListener(AdManagerListener mAdManagerListener) {
    this.mAdManagerListener = mAdManagerListener;
  }

  public boolean isRefreshEnabled() {
    return mRefreshInterval != 0L;
  }

  /**
   * Holds at most one pending refresh task. refreshScheduled guards posting and cancelling, and
   * refreshIntervalMs carries the remaining delay across pause and resume.
   */
  private static class AdRefresher {
    private AtomicBoolean refreshScheduled = new AtomicBoolean(false);
    private long refreshIntervalMs;
    private long scheduledAtMs;
    private AdManager manager;
    private InvalidatableRunnable refreshTask;
    private ErrorNotifier errorNotifier;
    private ScreenHelper screenHelper;

    AdRefresher(AdManager manager) {
      this.refreshIntervalMs = manager.getRefreshInterval();
      this.manager = manager;
      this.errorNotifier = manager.errorNotifier;
      this.screenHelper = ServiceLocator.getScreenHelper();
    }

    /**
     * Checked when posting: the view exists, refresh is enabled, the view is visible, and the slot
     * is loaded or in error.
     */
    private boolean canRefresh(@Nullable AdManager manager) {
      return (manager != null
          && manager.mAdView != null
          && manager.isRefreshEnabled()
          && manager.mIsAdViewable
          && (manager.isLoaded() || manager.mLoadState == ON_AD_ERROR));
    }

    /**
     * Checked when the task fires: the screen must be on, and the error state passes even when the
     * view is not visible.
     */
    private boolean isVisibleOnScreen(@Nullable AdManager manager) {
      return (manager != null
          && manager.mAdView != null
          && screenHelper.isScreenOn()
          && (manager.mIsAdViewable || manager.mLoadState == ON_AD_ERROR));
    }

    public boolean scheduleRefreshNow() {
      return manager != null && scheduleRefresh(manager.getRefreshInterval());
    }

    public boolean scheduleRefresh(long intervalMs) {
      boolean refreshed = postRefresh(intervalMs);
      if (refreshed) {
        refreshIntervalMs = intervalMs;
        DevLogger.i("Ad view refresh was started. Will refresh in " + intervalMs + "ms.");
      }
      return refreshed;
    }

    public boolean resumeRefresh() {
      boolean refreshed = postRefresh(this.refreshIntervalMs);
      if (refreshed) {
        DevLogger.i("Ad view refresh was resumed. Will refresh in " + this.refreshIntervalMs
            + "ms.");
      }
      return refreshed;
    }

    /**
     * Example: a 30000 ms refresh paused 10000 ms after posting leaves 20000 ms; Math.max keeps
     * the value at 0 if the task was already overdue.
     */
    public boolean pauseRefresh() {
      boolean paused = cancelRefresh();
      if (paused) {
        long timeSinceScheduledMs = SystemClock.elapsedRealtime() - scheduledAtMs;
        refreshIntervalMs = Math.max(0, refreshIntervalMs - timeSinceScheduledMs);
        DevLogger.i("Ad view refresh was paused " + refreshIntervalMs + "ms before refreshing.");
      }
      return paused;
    }

    public void syncInterval() {
      this.refreshIntervalMs = manager.getRefreshInterval();
    }

    /**
     * compareAndSet refuses a second post while one is pending, so repeated resume calls do not
     * stack tasks.
     */
    private boolean postRefresh(long intervalMs) {
      boolean posted = false;
      if (canRefresh(manager) && refreshScheduled.compareAndSet(false, true)) {
        refreshTask = new InvalidatableRunnable() {
          @Override public void invalidatableRun() {
            // The flag is cleared as soon as the task runs, so a new refresh can be posted during
            // or after it.
            refreshScheduled.set(false);
            try {
              if (isVisibleOnScreen(manager)) {
                AdManager adManager = manager;
                manager.getAdView().getContext();
                AdRequest request = manager.mAdRequest;
                Pinkamena.DianePie();
              } else {
                DevLogger.i("Ad view refresh was canceled. Ad view is not visible.");
              }
            } catch (Throwable e) {
              errorNotifier.notifyError(TAG, e, SdkState.ADS);
            }
            refreshTask = null;
          }
        };
        ThreadPool.executeInMainAt(refreshTask, intervalMs, TimeUnit.MILLISECONDS);
        posted = true;
        // Recorded so that pauseRefresh can subtract the time already waited.
        scheduledAtMs = SystemClock.elapsedRealtime();
      }
      return posted;
    }

    /**
     * Invalidating the runnable keeps a queued task from doing its work. It returns false when
     * nothing was pending, so pauseRefresh leaves the interval unchanged.
     */
    private boolean cancelRefresh() {
      boolean canceled = false;
      if (refreshScheduled.compareAndSet(true, false)) {
        if (refreshTask != null) {
          refreshTask.invalidate();
          refreshTask = null;
        }
        canceled = true;
      }
      return canceled;
    }
  }
}

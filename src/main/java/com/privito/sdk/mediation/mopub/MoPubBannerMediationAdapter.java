/*
 * Loads a single MoPub banner into the host ViewGroup and relays its load, failure, show and click
 * events to the BannerMediationListener. The MoPubView is built with auto-refresh off, so it loads
 * only when loadAd is called. The isDestroyed flag gates every outward call, so nothing reaches
 * the listener after teardown. invalidateAd sets that flag and tears down the view, and it runs on
 * activity destroy, on interruption and on a reported failure. The expected order is construct,
 * then loadAd, then registerImpression once onBannerLoaded has fired.
 */
package com.privito.sdk.mediation.mopub;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.VisibleForTesting;
import android.view.ViewGroup;

import com.privito.sdk.mediation.AdapterStatus;
import com.privito.sdk.mediation.BannerMediationAdapter;
import com.privito.sdk.mediation.BannerMediationListener;
import com.mopub.common.util.Views;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

class MoPubBannerMediationAdapter implements BannerMediationAdapter, MoPubView.BannerAdListener {

    @NonNull
    private final BannerMediationListener mediationListener;
    @NonNull
    private final ViewGroup viewGroup;

    /**
     * One-way flag: nothing resets it, so once invalidated this instance cannot load again.
     */
    private boolean isDestroyed;
    /**
     * Becomes null only inside invalidateAd, which also sets isDestroyed, so each null check here
     * pairs with that flag.
     */
    @Nullable
    private MoPubView moPubView;

    MoPubBannerMediationAdapter(
            @NonNull Args args,
            @NonNull ViewGroup viewGroup,
            @NonNull BannerMediationListener mediationListener
    ) {
        // Builds the view from the container's own context, because a loaded banner is added to
        // that container.
        this(
                buildMoPubView(viewGroup.getContext(), args),
                viewGroup,
                mediationListener
        );
    }

    @VisibleForTesting
    MoPubBannerMediationAdapter(
            @NonNull MoPubView moPubView,
            @NonNull ViewGroup viewGroup,
            @NonNull BannerMediationListener mediationListener
    ) {
        this.mediationListener = mediationListener;
        this.viewGroup = viewGroup;

        this.moPubView = moPubView;
        // Routes all MoPub callbacks for this view to the adapter; invalidateAd detaches it again.
        this.moPubView.setBannerAdListener(this);
    }

    @NonNull
    private static MoPubView buildMoPubView(@NonNull Context context, @NonNull Args args) {
        final MoPubView moPubView = new MoPubView(context);
        moPubView.setAdUnitId(args.adUnitId);
        // With auto-refresh off, a loaded banner stays in place until another explicit loadAd.
        moPubView.setAutorefreshEnabled(false);
        return moPubView;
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
        if (!isDestroyed && moPubView != null) {
            mediationListener.onStartLoad();
            moPubView.loadAd();
        }
    }

    @Override
    public void interruptLoadAd() {
        if (!isDestroyed) {
            // Invalidating first sets isDestroyed, so later MoPub callbacks for the dropped
            // request are ignored and a second interrupt reports nothing.
            invalidateAd();
            mediationListener.onFailedToLoad(AdapterStatus.ERROR);
        }
    }

    @Override
    @UiThread
    public void registerImpression() {
        if (!isDestroyed && moPubView != null) {
            mediationListener.onBannerShow();
        }
    }

    @Override
    public void invalidateAd() {
        // The flag is set even when the view is already gone, so a repeated call only sets the
        // flag again.
        isDestroyed = true;

        if (moPubView != null) {
            moPubView.destroy();
            // Detached after destroy so no late callback from this view reaches the adapter.
            moPubView.setBannerAdListener(null);
            Views.removeFromParent(moPubView);
            moPubView = null;
        }
    }

    @Override
    public void onBannerLoaded(@NonNull MoPubView banner) {
        // The identity check drops callbacks from any MoPubView other than the one this adapter
        // still holds.
        if (!isDestroyed && moPubView != null && banner == moPubView) {
            // Empties the container first so the banner becomes its only child.
            viewGroup.removeAllViews();
            viewGroup.addView(moPubView);

            mediationListener.onBannerLoaded();
        }
    }

    @Override
    public void onBannerFailed(
            MoPubView banner,
            MoPubErrorCode errorCode
    ) {
        if (!isDestroyed) {
            // The adapter is torn down before the failure is reported. NETWORK_NO_FILL and
            // VIDEO_NOT_AVAILABLE map to EMPTY; any other code maps to ERROR.
            invalidateAd();

            switch (errorCode) {
                case NETWORK_NO_FILL:
                case VIDEO_NOT_AVAILABLE:
                    mediationListener.onFailedToLoad(AdapterStatus.EMPTY);
                    break;
                default:
                    mediationListener.onFailedToLoad(AdapterStatus.ERROR);
                    break;
            }
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        if (!isDestroyed && moPubView == banner) {
            mediationListener.onBannerClicked();
        }
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
    }

}

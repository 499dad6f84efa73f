/*
 * Loads one fixed-size 320x50 banner into a given container when premium is off, and passes the
 * activity's pause, resume and destroy events on to that banner. The constructor makes the only
 * load attempt. Each resume shows or hides the container according to the current premium setting
 * and, if a banner exists, resumes and reloads it.
 */
package com.cydanex.modonoche.util;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.banner.BannerAd;
import com.belbelix.sdk.banner.BannerAdPool;
import com.belbelix.sdk.mediation.BannerSize;
import com.cydanex.modonoche.managers.ConfigurationManager;

public class PrivitoBannerAdHelper {

    private final Activity activity;
    private final ViewGroup bannerContainer;
    private BannerAd banner;
    public PrivitoBannerAdHelper(Activity activity, ViewGroup bannerContainer) {
        this.activity = activity;
        this.bannerContainer = bannerContainer;

        loadBanner();
    }

    private boolean isPremiumEnabled() {
        return ConfigurationManager.instance().getPremiumConfiguration().isPremiumEnabled();
    }

    private void loadBanner() {
        // No banner is created when the container is null or premium is already enabled at
        // construction. Because the field then stays null, the later lifecycle callbacks skip the
        // banner.
        if (this.bannerContainer != null && !isPremiumEnabled()) {
            this.banner = BannerAdPool.load(getActivity(), "YOUR_PRIVITO_BANNER_AD_UNIT_ID", this.bannerContainer, BannerSize.BANNER_SIZE_320x50, null);
        }
    }

    protected Activity getActivity() {
        return activity;
    }

    public void onActivityDestroyed() {
        if (this.banner != null)
            this.banner.onActivityDestroyed();
    }

    public void onActivityPaused() {
        if (this.banner != null)
            this.banner.onActivityPaused();
    }

    public void onActivityResumed() {
        // Premium is re-read on every resume, so turning it on or off after construction changes
        // only the container's visibility. It neither creates nor drops the banner.
        if (this.bannerContainer != null) {
            if (isPremiumEnabled())
                this.bannerContainer.setVisibility(View.GONE);
            else
                this.bannerContainer.setVisibility(View.VISIBLE);
        }

        if (this.banner != null) {
            this.banner.onActivityResumed();
            this.banner.reloadAd();
        }

    }
}

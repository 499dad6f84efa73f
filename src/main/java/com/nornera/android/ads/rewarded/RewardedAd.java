/*
 * Exposes a rewarded ad by handing loading, showing, timeout and orientation to a
 * FullscreenAdManager built with the "rewarded" tag and a RewardedAdParser. The manager's
 * lifecycle callbacks are relayed to a RewardedAdListener, with this RewardedAd as the source.
 * When ad data arrives, its RewardInfo is kept in mRewardInfo. When the manager reports an earned
 * reward, that info becomes a Reward, which is recorded in the reward registry and reported to the
 * reward URL before the listener is told.
 */
package com.nornera.android.ads.rewarded;

import android.content.Context;
import android.support.annotation.VisibleForTesting;

import com.nornera.android.ads.AdError;
import com.nornera.android.ads.AdRequest;
import com.nornera.android.ads.core.AdsRequestApi;
import com.nornera.android.ads.private_.AdModel;
import com.nornera.android.ads.private_.AdsServiceLocator;
import com.nornera.android.core.util.UrlUtils;

import java.util.HashMap;

public class RewardedAd
{

    // ******************************************************
    // Fields
    // ******************************************************

    @VisibleForTesting public RewardedAdListener mListener;
    /**
     * Set by onAdDataReceived and read by onRewardEarned, so the reward callback depends on ad
     * data having been received first.
     */
    @VisibleForTesting public RewardInfo mRewardInfo;

    @VisibleForTesting
    com.nornera.android.ads.fullscreen.FullscreenAdManager mFullscreenAdManager;

    private AdsRequestApi adsRequestApi;

    // ******************************************************
    // Constructors
    // ******************************************************

    public RewardedAd(final Context context)
    {
        // A default listener gives the manager's callbacks a target before setRewardedAdListener
        // is called. The callbacks read mListener when they fire, so a later replacement applies
        // to every event after it.
        mListener = new RewardedAdListener();
        adsRequestApi = AdsServiceLocator.getAdsRequestApi();

        mFullscreenAdManager = new com.nornera.android.ads.fullscreen.FullscreenAdManager<RewardedAdData>(
                context,
                "rewarded",
                new RewardedAdParser())
        {
            @Override
            public void onAdDataReceived(RewardedAdData adData)
            {
                mRewardInfo = adData.getRewardInfo();
            }

            @Override
            public void onAdOpened()
            {
                mListener.onAdOpened(RewardedAd.this);
            }

            @Override
            public void onAdReady()
            {
                mListener.onAdReady(RewardedAd.this);
            }

            @Override
            public void onAdError(AdError adError)
            {
                mListener.onAdError(RewardedAd.this, adError);
            }

            @Override
            public void onAdLeftApplication()
            {
                mListener.onAdLeftApplication(RewardedAd.this);
            }

            @Override
            public void onAdClosed()
            {
                mListener.onAdClosed(RewardedAd.this);
            }

            @Override
            public void onRewardEarned()
            {
                // Item and amount come from the RewardInfo of the most recently received ad data.
                Reward reward = new Reward(mRewardInfo.getItem(), mRewardInfo.getAmount());
                // The reward is recorded and the URL is requested before onRewarded runs, so
                // listener code sees a reward that is already registered.
                registerRewardEvent(context, reward, mRewardInfo.getRewardUrl());
                mListener.onRewarded(RewardedAd.this, reward);
            }
        };
    }

    // ******************************************************
    // Public Methods
    // ******************************************************

    public void setRewardedAdListener(RewardedAdListener listener)
    {
        this.mListener = listener;
    }

    public void loadAd(String adUnitId)
    {
        this.mFullscreenAdManager.loadAd(adUnitId);
    }

    public void loadAd(String adUnitId, AdRequest request)
    {
        this.mFullscreenAdManager.loadAd(adUnitId, request);
    }

    public void show()
    {
        this.mFullscreenAdManager.show();
    }

    public void setRequestTimeout(int timeoutInSeconds)
    {
        this.mFullscreenAdManager.setRequestTimeout(timeoutInSeconds);
    }

    public boolean isLoaded()
    {
        return this.mFullscreenAdManager.isLoaded();
    }

    public AdModel getAd()
    {
        return this.mFullscreenAdManager.getAd();
    }

    public void setScreenOrientation(int screenOrientation)
    {
        this.mFullscreenAdManager.setScreenOrientation(screenOrientation);
    }

    public int getScreenOrientation()
    {
        return this.mFullscreenAdManager.getScreenOrientation();
    }

    // ******************************************************
    // Private Methods
    // ******************************************************

    private void registerRewardEvent(Context context, Reward reward, String url)
    {
        // Records the reward against the ad the manager currently holds.
        AdsServiceLocator.getRewardRegistry().registerReward(this.mFullscreenAdManager.getAd(), reward);

        HashMap<String, Object> values = new HashMap<>();
        values.put("item", reward.getItem());
        values.put("amount", reward.getAmount());
        // Placeholders named item and amount in the reward URL are filled with this reward's
        // values.
        String completeUrl = UrlUtils.replaceMacros(url, values);

        // No listener is passed, so the outcome of this request is never reported back here.
        adsRequestApi.request(completeUrl, null);
    }

}

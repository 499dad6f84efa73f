/*
 * Robolectric tests that run the main screen and the ad SDK against an ad server the host starts
 * before each test. Each test registers ads under a unit id, builds the activity or loads a banner
 * directly, then waits with settleUntil for the asynchronous result. One test checks the rendered
 * banner, the native ad and its click-through. Another checks that premium requests no banner,
 * another that unavailable adapters are left out of the request while user data is sent, and the
 * last that each failure reports its status. Teardown stops the server and turns premium off
 * again.
 */
package com.cydanex.modonoche;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.banner.BannerAd;
import com.belbelix.sdk.banner.BannerAdPool;
import com.belbelix.sdk.banner.listeners.BannerAdCallback;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.Gender;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.mraid.MRAIDView;
import com.belbelix.standin.BelbelixServer;
import com.cydanex.modonoche.managers.ConfigurationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AdsTest extends AppTestCase {
    /**
     * The first test passes only if these equal the unit ids the screen's ad helpers request; the
     * native one is the string MainActivity returns.
     */
    private static final String BANNER_UNIT = "YOUR_PRIVITO_BANNER_AD_UNIT_ID";
    private static final String NATIVE_UNIT = "YOUR_PRIVITO_NATIVE_AD_UNIT_ID";

    private BelbelixServer server;

    @Before
    public void startServer() throws Exception {
        server = host.startAdServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // Premium lives in a static singleton that the next test would otherwise inherit.
        ConfigurationManager.instance().getPremiumConfiguration().setPremiumEnabled(false);
    }

    @Test
    public void mainScreenShowsBannerAndNativeAdFromTheServer() throws Exception {
        server.addAd(BANNER_UNIT, "BANNER", new JSONObject().put("network", "direct").put("html", "<b>Banner</b>"));
        server.addAd(NATIVE_UNIT, "NATIVE", new JSONObject().put("network", "direct").put("assets", new JSONObject()
                .put("title", "Sleep better").put("text", "A calmer night").put("callToAction", "Open")
                .put("clickUrl", "https://example.com/night").put("iconUrl", server.url() + "/assets/icon.png")));
        // The icon is a 4 by 4 image, so the width of 4 checked below proves the served asset
        // reached the view.
        server.addAsset("icon.png", png());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup banner = activity.findViewById(R.id.bannerContainer);
        View nativeAd = activity.findViewById(R.id.nativeAd);

        // Both ads load asynchronously; this waits up to 10 s for a banner child and a visible
        // native view.
        assertTrue(host.settleUntil(() -> banner.getChildCount() > 0 && nativeAd.getVisibility() == View.VISIBLE, 10000));

        // The creative is the WebView inside the MRAID view; endsWith lets any markup the SDK puts
        // before the served html still pass.
        WebView creative = (WebView) ((MRAIDView) banner.getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(creative).getLastLoadDataWithBaseURL().data.endsWith("<b>Banner</b>"));
        assertEquals("Sleep better", ((TextView) activity.findViewById(R.id.nativeAdTitle)).getText().toString());
        ImageView icon = activity.findViewById(R.id.nativeAdIcon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertEquals(4, ((android.graphics.drawable.BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

        // The call-to-action click should start an ACTION_VIEW intent for the ad's click URL.
        activity.findViewById(R.id.nativeAdCallToAction).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/night", opened.getDataString());
    }

    @Test
    public void premiumLoadsNoBanner() throws Exception {
        ConfigurationManager.instance().getPremiumConfiguration().setPremiumEnabled(true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits up to 5 s for a handshake; every handshake seen must be a native request, so no
        // banner was requested.
        host.settleUntil(() -> server.handshakes().size() >= 1, 5000);
        for (String handshake : server.handshakes()) {
            assertEquals("NATIVE", new JSONObject(handshake).getString("adType"));
        }
        assertEquals(View.GONE, controller.get().findViewById(R.id.bannerContainer).getVisibility());
    }

    @Test
    public void unbuildableNetworksAreSkippedAndTheRequestCarriesUserData() throws Exception {
        // Two adapters, one available and one not: only the available one may appear in the
        // request's adapter list.
        Belbelix.addMediationAdapter(config("nightnet", true));
        Belbelix.addMediationAdapter(config("daynet", false));
        Belbelix.setUserGender(Gender.FEMALE);
        Belbelix.setUserInterests(Collections.singletonList("sleep"));
        // The mediated ad is registered first and the direct house ad second, so a result of
        // loaded means the load went past the mediated ad to the direct one.
        server.addAd("unit", "BANNER", new JSONObject().put("network", "nightnet"));
        server.addAd("unit", "BANNER", new JSONObject().put("network", "direct").put("html", "<i>House</i>"));
        try {
            Recorder recorder = load("unit");
            assertEquals("loaded", recorder.result);
            JSONObject request = new JSONObject(server.handshakes().get(0));
            assertTrue(request.getJSONArray("adapters").toString().contains("nightnet"));
            assertFalse(request.getJSONArray("adapters").toString().contains("daynet"));
            assertEquals("FEMALE", request.getJSONObject("user").getString("gender"));
            assertEquals("sleep", request.getJSONObject("user").getJSONArray("interests").getString(0));
        } finally {
            // User data is static in the SDK, so it is cleared even when an assertion fails.
            Belbelix.setUserGender(null);
            Belbelix.setUserInterests(null);
        }
    }

    @Test
    public void failedLoadsTellWhy() throws Exception {
        server.addAd("mediated", "BANNER", new JSONObject().put("network", "nightnet"));
        Belbelix.addMediationAdapter(config("nightnet", true));
        // No ad was registered for this unit, which counts as no fill.
        assertEquals(ResponseStatus.NO_FILL.name(), load("empty").result);
        // Only a network that can't be built: no ad.
        assertEquals(ResponseStatus.NO_FILL.name(), load("mediated").result);

        // The cases run in this order because the network case stops the server, which the others
        // need.
        host.setAdServerUrl(server.url() + "/missing");
        assertEquals(ResponseStatus.SERVER_ERROR.name(), load("server").result);

        server.stop();
        assertEquals(ResponseStatus.NETWORK_ERROR.name(), load("network").result);
    }

    /**
     * Each load builds a new activity and attaches a container to its content view, so the banner
     * has a parent inside a window.
     */
    private Recorder load(String adUnitId) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup container = new android.widget.FrameLayout(activity);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(container);
        Recorder recorder = new Recorder();
        BannerAdPool.load(activity, adUnitId, container, BannerSize.BANNER_SIZE_320x50, recorder);
        assertTrue(host.settleUntil(() -> recorder.result != null, 10000));
        return recorder;
    }

    /**
     * The tests expect an adapter from this config to fail to build even when available;
     * interstitial and video return no builder.
     */
    private static MediationConfig config(final String name, final boolean available) {
        return new MediationConfig() {
            @Override
            public List<String> names() {
                return Arrays.asList(name);
            }

            @Override
            public String name() {
                return name;
            }

            @Override
            public boolean available() {
                return available;
            }

            @Override
            public String getBannerAdapterBuilder() {
                return "=";
            }

            @Override
            public String getInterstitialAdapterBuilder() {
                return null;
            }

            @Override
            public String getNativeAdapterBuilder() {
                return "=";
            }

            @Override
            public String getVideoAdapterBuilder() {
                return null;
            }
        };
    }

    private static byte[] png() {
        // A small opaque bitmap compressed to PNG gives real image bytes for the server to serve
        // as an asset.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFFB300);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static final class Recorder implements BannerAdCallback {
        /**
         * Volatile because the callback thread and the thread polling in load may differ.
         */
        volatile String result;

        @Override
        public void onAdLoaded(BannerAd bannerAd) {
            result = "loaded";
        }

        @Override
        public void onAdFailed(BannerAd bannerAd, ResponseStatus responseStatus) {
            result = responseStatus.name();
        }

        @Override
        public void onAdClicked(BannerAd bannerAd) {
        }
    }
}

package com.cydanex.modonoche;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.belbelix.sdk.mraid.MRAIDBroadcastReceiver;
import com.belbelix.sdk.mraid.MRAIDView;
import com.belbelix.sdk.mraid.MraidActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MraidTest extends AppTestCase {
    private MRAIDBroadcastReceiver receiver;
    /**
     * Show, hide and click all add to this one count, so assertions check how many broadcasts
     * came, not which kinds.
     */
    private int broadcasts;

    @Before
    public void listen() {
        receiver = new MRAIDBroadcastReceiver(host.application(), new MRAIDBroadcastReceiver.Listener() {
            @Override
            public void mraidInterstitialShow() {
                broadcasts++;
            }

            @Override
            public void mraidInterstitialHide() {
                broadcasts++;
            }

            @Override
            public void mraidInterstitialClick() {
                broadcasts++;
            }
        });
    }

    @After
    public void unregister() {
        // Unregistering after each test keeps one test's receiver from counting the next test's
        // broadcasts.
        receiver.unregister();
    }

    @Test
    public void showsTheCreativeAndClosesWhenItAsks() {
        Activity activity = start("<p>Creative</p>");
        WebView webView = webView(activity);
        // The creative is loaded as data, with the mraid script placed ahead of it and the
        // creative HTML at the very end.
        String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("window.mraid="));
        assertTrue(page.endsWith("<p>Creative</p>"));

        // Expand sends one broadcast; close sends a second and finishes the activity.
        mraid(webView, "mraid://expand");
        assertEquals(1, broadcasts);
        mraid(webView, "mraid://close");
        assertEquals(2, broadcasts);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backClosesAndBroadcasts() {
        Activity activity = start("<p>Creative</p>");
        activity.onBackPressed();
        host.settle();
        assertTrue(activity.isFinishing());
        // Back both finishes the activity and sends exactly one broadcast.
        assertEquals(1, broadcasts);
    }

    @Test
    public void startWithoutHtmlClosesAtOnce() {
        // The intent has no HTML, so the activity finishes during create and still sends one
        // broadcast.
        Activity activity = Robolectric.buildActivity(MraidActivity.class).create().get();
        host.settle();
        assertTrue(activity.isFinishing());
        assertEquals(1, broadcasts);
    }

    @Test
    public void browserFeatureOpensThePopupAndItsDismissalFinishes() {
        Activity activity = start("<a href=\"https://example.com/\">Ad</a>");
        // The target URL is encoded into the open command's query; the popup must load it decoded.
        mraid(webView(activity), "mraid://open?url=" + android.net.Uri.encode("https://example.com/offer"));
        assertEquals(1, broadcasts);
        PopupWindow popup = shadowOf(host.application()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertEquals("https://example.com/offer", shadowOf((WebView) popup.getContentView()).getLastLoadedUrl());
        // While the popup shows, the activity stays open; it finishes only once the popup is
        // dismissed.
        assertFalse(activity.isFinishing());

        popup.dismiss();
        host.settle();
        assertTrue(activity.isFinishing());
    }

    private Activity start(String html) {
        // The HTML travels in the intent built by the SDK's own buildIntent.
        Activity activity = Robolectric.buildActivity(MraidActivity.class,
                MraidActivity.buildIntent(host.application(), html)).setup().get();
        host.settle();
        return activity;
    }

    private static WebView webView(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This expects the MRAIDView as the first child of the content frame and its WebView as
        // that view's first child.
        MRAIDView view = (MRAIDView) content.getChildAt(0);
        return (WebView) view.getChildAt(0);
    }

    /**
     * What the page's bridge does for a call on the mraid object: it loads the command's URL.
     */
    private void mraid(WebView webView, String url) {
        // The client must claim the mraid URL by returning true, so the WebView never loads it as
        // a page.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        host.settle();
    }
}

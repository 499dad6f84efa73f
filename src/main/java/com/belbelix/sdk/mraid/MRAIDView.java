package com.belbelix.sdk.mraid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.belbelix.sdk.mraid.internal.MRAIDLog;

/**
 * Shows an HTML creative in a {@link WebView} with the MRAID bridge: the creative's calls on the
 * global {@code mraid} object load {@code mraid://COMMAND?PARAMETERS} URLs, which this view hands
 * to its listeners. A link the creative follows opens in the browser.
 */
@SuppressLint("ViewConstructor")
public class MRAIDView extends FrameLayout {

    /**
     * The bridge put before the creative; {@code ready} listeners run once the page has loaded.
     */
    private static final String MRAID_JS = "<script>(function(){"
            + "var listeners={},state='loading';"
            + "function call(c,p){var q=[];for(var k in (p||{}))q.push(k+'='+encodeURIComponent(p[k]));"
            + "window.location='mraid://'+c+(q.length?'?'+q.join('&'):'');}"
            + "window.mraid={getVersion:function(){return '2.0';},getState:function(){return state;},"
            + "isViewable:function(){return state!=='hidden';},"
            + "addEventListener:function(e,f){(listeners[e]=listeners[e]||[]).push(f);},"
            + "removeEventListener:function(e,f){var l=listeners[e]||[];if(l.indexOf(f)>=0)l.splice(l.indexOf(f),1);},"
            + "fire:function(e){state=e==='ready'?'default':state;(listeners[e]||[]).forEach(function(f){f();});},"
            + "close:function(){call('close');},expand:function(){state='expanded';call('expand');},"
            + "resize:function(p){call('resize',p);},open:function(u){call('open',{url:u});},"
            + "playVideo:function(u){call('playVideo',{url:u});},storePicture:function(u){call('storePicture',{url:u});},"
            + "createCalendarEvent:function(e){call('createCalendarEvent',{event:JSON.stringify(e)});}};"
            + "})();</script>";

    @NonNull
    private final WebView webView;
    @NonNull
    private final MRAIDNativeFeatureListener nativeFeatureListener;
    @NonNull
    private final MRAIDViewListener listener;
    /**
     * onPageFinished can run more than once, for example for frames, so ready is fired and the
     * load reported only the first time.
     */
    private boolean loaded;

    @SuppressLint("SetJavaScriptEnabled")
    public MRAIDView(@NonNull final Context context, @Nullable final String baseUrl, @NonNull final String html,
                     @NonNull final MRAIDNativeFeatureListener nativeFeatureListener,
                     @NonNull final MRAIDViewListener listener, final boolean isInterstitial) {
        super(context);
        this.nativeFeatureListener = nativeFeatureListener;
        this.listener = listener;

        webView = new WebView(context);
        // Needed for the bridge script and for the creative's calls on it; with scripts off, no
        // mraid URL is ever loaded.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returns true for every URL, so the WebView never leaves the creative.
                if (url.startsWith("mraid://")) {
                    handleCommand(Uri.parse(url));
                } else {
                    MRAIDView.this.nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                if (!loaded) {
                    loaded = true;
                    // Fires ready only after the page has loaded; the bridge then switches its
                    // state from loading to default and runs the creative's ready listeners.
                    webView.loadUrl("javascript:mraid.fire('ready')");
                    MRAIDView.this.listener.mraidViewLoaded(MRAIDView.this);
                }
            }
        });
        // An interstitial fills its parent's height; a banner takes the height of its content.
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                isInterstitial ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT));
        // The bridge comes before the creative's markup, so window.mraid exists before any
        // creative script runs; baseUrl resolves the creative's relative URLs.
        webView.loadDataWithBaseURL(baseUrl, MRAID_JS + html, "text/html", "UTF-8", null);
    }

    public void onPause() {
        webView.onPause();
    }

    public void onResume() {
        webView.onResume();
    }

    /**
     * Detaches the WebView before destroying it, so the destroyed view is not left in this layout.
     */
    public void destroy() {
        removeView(webView);
        webView.destroy();
    }

    private void handleCommand(@NonNull final Uri command) {
        MRAIDLog.debug("MRAID command: " + command);
        // Read once for the open, playVideo and storePicture commands; it is null when the URL has
        // no url parameter, and playVideo and storePicture pass that null on.
        final String url = command.getQueryParameter("url");
        // A URL with no host gives the string "null", which falls to the unknown-command branch.
        switch (String.valueOf(command.getHost())) {
            case "close":
                listener.mraidViewClose(this);
                break;
            case "expand":
                listener.mraidViewExpand(this);
                break;
            case "resize":
                // The listener's answer is not passed back to the creative; a missing or
                // non-numeric value arrives as 0.
                listener.mraidViewResize(this, intParameter(command, "width"), intParameter(command, "height"),
                        intParameter(command, "offsetX"), intParameter(command, "offsetY"));
                break;
            case "open":
                // An open without a URL is ignored; tel and sms links go to their own features,
                // and any other link goes to the browser.
                if (url == null) {
                    break;
                } else if (url.startsWith("tel:")) {
                    nativeFeatureListener.mraidNativeFeatureCallTel(url);
                } else if (url.startsWith("sms:")) {
                    nativeFeatureListener.mraidNativeFeatureSendSms(url);
                } else {
                    nativeFeatureListener.mraidNativeFeatureOpenBrowser(url);
                }
                break;
            case "playVideo":
                nativeFeatureListener.mraidNativeFeaturePlayVideo(url);
                break;
            case "storePicture":
                nativeFeatureListener.mraidNativeFeatureStorePicture(url);
                break;
            case "createCalendarEvent":
                // The bridge sends the calendar event as a JSON string in the event parameter.
                nativeFeatureListener.mraidNativeFeatureCreateCalendarEvent(command.getQueryParameter("event"));
                break;
            default:
                MRAIDLog.error("Unknown MRAID command: " + command, null);
        }
    }

    /**
     * Integer.parseInt throws NumberFormatException for a null string too, so a missing parameter
     * gives 0, as does "width=abc".
     */
    private static int intParameter(@NonNull final Uri command, @NonNull final String name) {
        try {
            return Integer.parseInt(command.getQueryParameter(name));
        } catch (final NumberFormatException e) {
            return 0;
        }
    }
}

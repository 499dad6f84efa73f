package com.belbelix.sdk.mraid;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

/**
 * Opens a URL in a full-window popup over an activity; one popup is open at a time.
 */
public final class WebViewPopup {
    @Nullable
    private static PopupWindow current;

    private WebViewPopup() {
    }

    /**
     * Replaces any open popup. The listener hears when the popup is dismissed, by the user or by
     * {@link #close()}.
     */
    public static void show(@NonNull final Activity activity, @NonNull final String url,
                            @Nullable final PopupWindow.OnDismissListener onDismissListener) {
        // Any earlier popup is dismissed first, so its listener runs and its WebView is destroyed
        // before this popup exists.
        close();
        final WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        // The last argument makes the popup focusable, so it takes key input such as back.
        final PopupWindow popup = new PopupWindow(webView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // A popup dismissed after being replaced must not clear the newer popup held in
                // current.
                if (current == popup) {
                    current = null;
                }
                // The WebView belongs to this popup alone and is destroyed once the popup is gone.
                webView.destroy();
                if (onDismissListener != null) {
                    onDismissListener.onDismiss();
                }
            }
        });
        // Set before showing, so a close() from here on finds this popup.
        current = popup;
        popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
    }

    /**
     * Dismisses the open popup, if there is one.
     */
    public static void close() {
        final PopupWindow popup = current;
        // Cleared before dismiss, so the dismiss listener finds no match and leaves current alone.
        current = null;
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }
}

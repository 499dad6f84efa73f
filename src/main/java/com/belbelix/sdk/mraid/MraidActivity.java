/*
 * Full-screen activity that shows an HTML creative passed in its intent inside an MRAIDView,
 * acting as both the view's native-feature and view listener. Pause, resume and destroy are passed
 * on to the view, and expand, close and browser-open are announced through
 * MRAIDBroadcastReceiver's local broadcasts. The activity finishes when its view closes, when the
 * html extra is missing, or when a browser popup opened from the creative is dismissed.
 */
package com.belbelix.sdk.mraid;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class MraidActivity extends Activity implements MRAIDNativeFeatureListener, MRAIDViewListener {

    /**
     * Stays null when onCreate finishes early for lack of html, which is why every lifecycle
     * method checks it.
     */
    @Nullable
    private MRAIDView view;

    @NonNull
    public static Intent buildIntent(@NonNull Context context,
                                     @NonNull String html) {
        // FLAG_ACTIVITY_NEW_TASK lets callers start this activity from a non-activity context such
        // as the application context.
        return new Intent(context, MraidActivity.class)
                .putExtra("html", html)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, otherwise Android throws, so
        // this comes before the view is built.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final String html = getIntent().getStringExtra("html");
        // Without html there is nothing to show, so listeners get a close broadcast before the
        // activity finishes.
        if (html == null) {
            MRAIDBroadcastReceiver.sendClose(this);
            finish();
            return;
        }

        view = new MRAIDView(this, null, html, this, this, true);
        setContentView(view);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (view != null) {
            view.destroy();
        }
        // Called even when no browser popup was opened from this activity.
        WebViewPopup.close();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (view != null) {
            view.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (view != null) {
            view.onResume();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling finishes the activity; the close broadcast then lets listeners
        // react as if the creative had closed.
        super.onBackPressed();
        MRAIDBroadcastReceiver.sendClose(this);
    }

    @Override
    public void mraidNativeFeatureCallTel(String url) {
        // ignore
    }

    @Override
    public void mraidNativeFeatureCreateCalendarEvent(String parameters) {
        // ignore
    }

    @Override
    public void mraidNativeFeaturePlayVideo(String url) {
        // ignore
    }

    @Override
    public void mraidNativeFeatureOpenBrowser(String url) {
        // Dismissing the browser popup finishes this activity, so closing the browser also ends
        // the ad; the open-browser broadcast is sent after the popup is shown.
        WebViewPopup.show(this, url, new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
        MRAIDBroadcastReceiver.sendOpenBrowser(this);
    }

    @Override
    public void mraidNativeFeatureStorePicture(String url) {
        // ignore
    }

    @Override
    public void mraidNativeFeatureSendSms(String url) {
        // ignore
    }

    @Override
    public boolean mraidViewResize(MRAIDView mraidView, int width, int height, int offsetX, int offsetY) {
        // Every resize request is accepted without any layout change here.
        return true;
    }

    @Override
    public void mraidViewExpand(MRAIDView mraidView) {
        // Callbacks from any MRAIDView other than the one this activity created are ignored.
        if (mraidView == view) {
            MRAIDBroadcastReceiver.sendExpand(this);
        }
    }

    @Override
    public void mraidViewLoaded(MRAIDView mraidView) {
        // ignore
    }

    @Override
    public void mraidViewClose(MRAIDView mraidView) {
        // Only this activity's own view can close it; the close broadcast goes out before finish.
        if (mraidView == view) {
            MRAIDBroadcastReceiver.sendClose(this);
            finish();
        }
    }

}

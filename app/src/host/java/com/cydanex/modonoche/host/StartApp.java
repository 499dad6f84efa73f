package com.cydanex.modonoche.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydanex.modonoche.MainActivity;
import com.belbelix.standin.BelbelixServer;
import com.cydanex.modonoche.R;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;



/**
 * Starts the app on Robolectric as Android would: the Application named in the manifest, then the
 * launcher activity, with the ad SDK's stand-in server on this machine serving one banner and one
 * native ad for the app's ad units. It prints what the main screen shows, taps its dim button,
 * prints it again, writes a picture of the dimmed screen to target/main-screen.png and prints the
 * insights events that the stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        // This first settle runs the Application's start and the services it starts, before any ad
        // server address is set.
        host.settle();
        // The address is written after the Application has started, so only reads made after this
        // point see it.
        BelbelixServer server = host.startAdServer();
        // The ad unit ids must match the ids the app requests exactly, or no ad is served.
        server.addAd("YOUR_PRIVITO_BANNER_AD_UNIT_ID", "BANNER", new JSONObject()
                .put("network", "direct").put("html", "<p>Banner</p>"));
        server.addAd("YOUR_PRIVITO_NATIVE_AD_UNIT_ID", "NATIVE", new JSONObject()
                .put("network", "direct").put("assets", new JSONObject()
                        .put("title", "Native ad").put("text", "Served by the stand-in ad server")
                        .put("callToAction", "Open").put("clickUrl", server.url() + "/assets/none")));

        Intent launcher = host.application().getPackageManager()
                .getLaunchIntentForPackage(host.application().getPackageName());
        // setup runs create, start and resume, so the app's ad requests begin here.
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        View nativeAd = activity.findViewById(R.id.nativeAd);
        ViewGroup banner = activity.findViewById(R.id.bannerContainer);
        // The ads arrive on other threads. This waits up to 10 s for the native ad to show and the
        // banner to get a child. The result is not checked, so the printout shows whatever state
        // was reached.
        host.settleUntil(() -> nativeAd.getVisibility() == View.VISIBLE && banner.getChildCount() > 0, 10000);
        System.out.println("Application: " + host.application().getClass().getName());
        System.out.println("Main screen:");
        print(activity.findViewById(android.R.id.content), "  ");

        System.out.println("Tapping the dim button");
        activity.findViewById(R.id.dimButton).performClick();
        // Lets the work posted by the click, and any services it starts, run before the second
        // print.
        host.settle();
        print(activity.findViewById(android.R.id.content), "  ");

        System.out.println("Picture: " + host.picture(activity, "main-screen").getAbsolutePath());
        // Waits up to 10 s for at least one insights event.
        System.out.println("Insights events at the stand-in: " + server.awaitInsights(1, 10000));
        server.stop();
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            System.out.println(indent + "SeekBar " + seekBar.getProgress() + "/" + seekBar.getMax());
        } else if (view instanceof WebView) {
            System.out.println(indent + "WebView (an ad's HTML creative)");
        } else if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        // A group prints no line of its own; its children are printed one step further in.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}

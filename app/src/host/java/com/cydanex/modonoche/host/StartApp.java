package com.cydanex.modonoche.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydanex.modonoche.MainActivity;
import com.cydanex.modonoche.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.IOException;


/**
 * Starts the app on Robolectric as Android would: the Application named in the manifest, then the
 * launcher activity. It prints what the main screen shows, taps its dim button, prints it again
 * and writes a picture of the dimmed screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        AndroidHost host = new AndroidHost();
        host.settle();

        Intent launcher = host.application().getPackageManager()
                .getLaunchIntentForPackage(host.application().getPackageName());
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        host.settle();
        System.out.println("Application: " + host.application().getClass().getName());
        System.out.println("Main screen:");
        print(activity.findViewById(android.R.id.content), "  ");

        System.out.println("Tapping the dim button");
        activity.findViewById(R.id.dimButton).performClick();
        host.settle();
        print(activity.findViewById(android.R.id.content), "  ");

        System.out.println("Picture: " + host.picture(activity, "main-screen").getAbsolutePath());
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof SeekBar) {
            SeekBar seekBar = (SeekBar) view;
            System.out.println(indent + "SeekBar " + seekBar.getProgress() + "/" + seekBar.getMax());
        } else if (view instanceof TextView) {
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}

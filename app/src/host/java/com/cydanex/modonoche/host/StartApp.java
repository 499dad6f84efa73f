package com.cydanex.modonoche.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cydanex.modonoche.MainActivity;
import com.cydanex.modonoche.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileOutputStream;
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

        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            draw(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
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

    /**
     * Draws the activity's window, then every overlay window that the app added on top of it.
     */
    private static Bitmap draw(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        WindowManager windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        for (View overlay : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (overlay != decor && overlay.getRootView() != decor) {
                overlay.measure(View.MeasureSpec.makeMeasureSpec(bitmap.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.EXACTLY));
                overlay.layout(0, 0, bitmap.getWidth(), bitmap.getHeight());
                overlay.draw(canvas);
            }
        }
        return bitmap;
    }
}

/*
 * Main screen that shows and drives screen dimming through a service controller, which it binds in
 * onStart and unbinds in onStop. It registers itself with the controller as the change listener,
 * so onDimScreenChanged redraws the seek bar, status text and button from the stored dim value and
 * the controller's dimming flag. User input goes through toggleDim and setDimValue, which use the
 * service binder when one is present and otherwise start the service or write the preference
 * directly. The banner and native ad helpers, like the ad SDK, are told about each resume, pause
 * and destroy.
 */
package com.cydanex.modonoche;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belbelix.sdk.Belbelix;
import com.cydanex.modonoche.preference.PreferenceHelper;
import com.cydanex.modonoche.preference.SettingsActivity;
import com.cydanex.modonoche.util.PrivitoBannerAdHelper;
import com.cydanex.modonoche.util.PrivitoNativeAdHelper;

/**
 * The launcher screen: starts and stops dimming, sets its level and opens the settings.
 */
public class MainActivity extends BaseActivity implements DimScreenService.DimScreenChangedListener {

    private DimScreenServiceController serviceController;
    private TextView statusTextView;
    private SeekBar dimSeekBar;
    private Button dimButton;
    private PrivitoBannerAdHelper bannerAdHelper;
    private PrivitoNativeAdHelper nativeAdHelper;

    /**
     * Colours the status bar with the theme's dark primary colour, where the system allows it.
     */
    public static void tintSystemBarCompat(Activity activity) {
        // setStatusBarColor exists only from API 21 (Lollipop), so older releases keep the default
        // bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            TypedValue value = new TypedValue();
            // Passing true resolves theme references, so value.data holds the final colour rather
            // than a resource reference.
            activity.getTheme().resolveAttribute(R.attr.colorPrimaryDark, value, true);
            activity.getWindow().setStatusBarColor(value.data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tintSystemBarCompat(this);
        setContentView(R.layout.activity_main);

        statusTextView = (TextView) findViewById(R.id.statusTextView);
        dimSeekBar = (SeekBar) findViewById(R.id.dimSeekBar);
        dimButton = (Button) findViewById(R.id.dimButton);

        // The listener is registered before onStart binds the service, so no change reported after
        // binding is missed.
        serviceController = new DimScreenServiceController(this);
        serviceController.setDimScreenChangedListener(this);

        dimButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDim();
            }
        });
        dimSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // onDimScreenChanged calls setProgress, which also fires this callback with
                // fromUser false; without this check each redraw would write the value back to the
                // service. Progress 0 to 100 maps to 0.0 to 1.0, so 80 gives 0.8.
                if (fromUser) {
                    setDimValue(progress / 100.0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.settingsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });

        bannerAdHelper = new PrivitoBannerAdHelper(this, (ViewGroup) findViewById(R.id.bannerContainer));
        // The anonymous subclass supplies the native ad unit id; the ad tests serve their native
        // ad under this same string.
        nativeAdHelper = new PrivitoNativeAdHelper(this, findViewById(R.id.nativeAd)) {
            @Override
            protected String getAdUnitId() {
                return "YOUR_PRIVITO_NATIVE_AD_UNIT_ID";
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        serviceController.bindService();
        // Redraws at once rather than waiting for a change callback, so the views match the stored
        // value as soon as the screen is shown.
        onDimScreenChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Belbelix.onActivityResumed(this);
        bannerAdHelper.onActivityResumed();
        nativeAdHelper.onActivityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Belbelix.onActivityPaused(this);
        bannerAdHelper.onActivityPaused();
        nativeAdHelper.onActivityPaused();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with bindService in onStart; while stopped, getServiceBinder may return null and
        // the methods below fall back accordingly.
        serviceController.unbindService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bannerAdHelper.onActivityDestroyed();
        nativeAdHelper.onActivityDestroyed();
    }

    @Override
    public void onDimScreenChanged() {
        // The dim value is stored as a fraction, so 0.8 becomes 80 here; Math.round of a float
        // returns an int.
        int percentage = Math.round(PreferenceHelper.getInstance().getDimValue() * 100);
        boolean dimming = serviceController.isDimming();

        dimSeekBar.setProgress(percentage);
        statusTextView.setText(dimming
                ? getString(R.string.status_dimming, percentage)
                : getString(R.string.status_not_dimming));
        dimButton.setText(dimming ? R.string.stop_dimming : R.string.start_dimming);
    }

    /**
     * Through the binder once the service is bound; else the service starts and dims.
     */
    final void toggleDim() {
        DimScreenService.DimScreenBinder binder = serviceController.getServiceBinder();
        // With no binder yet, the service is started with the internal start action instead of
        // waiting for the binding.
        if (binder == null) {
            startService(new Intent(this, DimScreenService.class)
                    .setAction(DimScreenService.INTENT_ACTION_INTERNAL_START));
        } else if (binder.isDimming()) {
            binder.stopDim();
        } else {
            binder.startDim();
        }
    }

    /**
     * Saves the value whether or not the service is bound; without a binder only the preference
     * changes.
     */
    final void setDimValue(double value) {
        DimScreenService.DimScreenBinder binder = serviceController.getServiceBinder();
        if (binder != null) {
            // true asks the service to save the value as well as apply it.
            binder.setDimValue(value, true);
        } else {
            PreferenceHelper.getInstance().setDimValue((float) value, true);
        }
    }
}

/*
 * Loads one native ad: load runs the handshake for the ad unit inside the loader, reads the assets
 * object from the response, and downloads the icon, image and AdChoices icon that the config asks
 * for. The result goes to the callback through the loader's callbacks: loaded with the assets,
 * failed with NO_FILL when the response has no assets, or failed with a status built from the
 * IOException. Once destroy has run, the callback hears nothing more. handleClick works only after
 * a load has stored assets that have a click URL.
 */
package com.belbelix.sdk.nativeassets;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.MediationAdapterRegistry;
import com.belbelix.sdk.mediation.ResponseStatus;
import com.belbelix.sdk.nativeassets.listeners.NativeAssetsAdCallback;
import com.belbelix.sdk.nativeassets.model.NativeAssets;
import com.belbelix.sdk.network.AdLoadable;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * A native ad: its assets come from the ad server, with the images that the config asks for
 * downloaded before the callback hears of the load.
 */
public class NativeAssetsAd implements Loader.Callback {
    @NonNull
    private final Activity activity;
    @NonNull
    private final String adUnitId;
    @NonNull
    private final NativeAssetsConfig config;
    @NonNull
    private final NativeAssetsAdCallback callback;
    @NonNull
    private final Loader loader = new Loader("Belbelix_NativeAssetsAd_Loader");
    @NonNull
    private final HttpClient httpClient = new HttpClient();
    /**
     * Written by the loadable during load and read by the loader callbacks and handleClick; it
     * stays null when the response has no assets object, which counts as no fill.
     */
    @Nullable
    private NativeAssets assets;
    /**
     * Set by destroy; it stops the callbacks and clicks that would otherwise reach the app after
     * it let go of the ad.
     */
    private boolean destroyed;

    NativeAssetsAd(@NonNull final Activity activity, @NonNull final String adUnitId,
                   @NonNull final NativeAssetsConfig config, @NonNull final NativeAssetsAdCallback callback) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.config = config;
        this.callback = callback;
    }

    void load() {
        // Sends the ad unit, the adapters that can run on this device, the NATIVE ad type and that
        // unit's stored state.
        final HandshakeCall handshakeCall = new HandshakeCall(adUnitId, MediationAdapterRegistry.getAvailableAdapters(),
                AdType.NATIVE, AdUnitStorage.getInstance(adUnitId, AdType.NATIVE), httpClient);
        loader.startLoading(new AdLoadable(activity, handshakeCall) {
            @Override
            public void load() throws IOException, InterruptedException {
                // After the handshake in super.load, getAd() gives the response JSON, or null when
                // there is no ad.
                super.load();
                final JSONObject json = getAd() == null ? null : getAd().optJSONObject("assets");
                if (json != null) {
                    // Built without bitmaps only to read the image URLs from the JSON; the object
                    // kept is built next, with the downloads.
                    final NativeAssets urls = new NativeAssets(json, null, null, null);
                    // The downloads run one after another; an IOException from any of them ends
                    // the load through onLoadError, and assets is not set.
                    assets = new NativeAssets(json,
                            config.prefetchIcon ? download(urls.getIconUrl()) : null,
                            config.prefetchImage ? download(urls.getImageUrl()) : null,
                            config.prefetchAdChoiceIcon ? download(urls.getAdChoiceIconUrl()) : null);
                }
            }
        }, this);
    }

    /**
     * Opens the ad's link in the browser.
     */
    public void handleClick() {
        final String clickUrl = assets == null ? null : assets.getClickUrl();
        if (destroyed || clickUrl == null) {
            return;
        }
        // The click is reported before the browser intent starts and the open after it, so an
        // exception from startActivity leaves only the click reported.
        callback.onAdClicked(this);
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
        callback.onAdOpened(this);
    }

    public void destroy() {
        // Set before the loader is released, so a callback that still arrives sees it and returns.
        destroyed = true;
        loader.release();
    }

    @Override
    public void onLoadCompleted(@NonNull final Loader.Loadable loadable) {
        if (destroyed) {
            return;
        }
        // Load completion alone does not mean an ad: a missing assets object is reported as
        // NO_FILL.
        if (assets == null) {
            callback.onAdFailed(this, ResponseStatus.NO_FILL);
        } else {
            callback.onAdLoaded(this, assets);
        }
    }

    /**
     * A canceled load is not reported to the app.
     */
    @Override
    public void onLoadCanceled(@NonNull final Loader.Loadable loadable) {
    }

    @Override
    public void onLoadError(@NonNull final Loader.Loadable loadable, @NonNull final IOException e) {
        // The error is logged even after destroy; only the callback is skipped.
        Logger.error("Native ad " + adUnitId + " not loaded", e);
        if (!destroyed) {
            callback.onAdFailed(this, ResponseStatus.of(e));
        }
    }

    /**
     * @return the image, or null where the ad has none or it could not be read
     */
    @Nullable
    private Bitmap download(@Nullable final String url) throws IOException {
        if (url == null) {
            return null;
        }
        // An IOException from the request is not caught here and fails the whole load.
        return httpClient.execute(new HttpRequest.Builder().setUrl(url).build(), new ResponseContentFactory<Bitmap>() {
            @NonNull
            @Override
            public ResponseContent<Bitmap> create(final int statusCode, @NonNull final InputStream stream) {
                // A status other than 200 gives null without reading the stream, and decodeStream
                // also returns null for data it can't decode, so the ad loads without that image.
                final Bitmap bitmap = statusCode == 200 ? BitmapFactory.decodeStream(stream) : null;
                return new ResponseContent<Bitmap>() {
                    @Override
                    public Bitmap getContent() {
                        return bitmap;
                    }
                };
            }
        }).getContent();
    }
}

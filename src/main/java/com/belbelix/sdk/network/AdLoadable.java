/*
 * Adapts a HandshakeCall to the Loader: load runs the handshake on the loader thread and keeps its
 * result. The main thread reads that result back through getAd once the callback fires.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

import java.io.IOException;

/**
 * One ad request, for a {@link Loader}: the handshake's ad, or null when there was no fill.
 */
public class AdLoadable implements Loader.Loadable {
    @NonNull
    private final Context context;
    @NonNull
    private final HandshakeCall handshakeCall;
    /**
     * Volatile because it is written on the loader thread and read on the main thread.
     */
    @Nullable
    private volatile JSONObject ad;
    private volatile boolean canceled;

    public AdLoadable(@NonNull final Context context, @NonNull final HandshakeCall handshakeCall) {
        this.context = context;
        this.handshakeCall = handshakeCall;
    }

    @Nullable
    public JSONObject getAd() {
        return ad;
    }

    @Override
    public void cancelLoad() {
        // Only raises the flag and does not stop a handshake that is already running; the Loader
        // then reports the load as canceled when it finishes.
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        ad = handshakeCall.execute(context);
    }
}

/*
 * Relays MRAID interstitial lifecycle signals through the app-local LocalBroadcastManager. Static
 * helpers post intents that carry only an action, and MraidActivity calls them on expand, close
 * and browser open. Each receiver instance registers itself in its constructor, so creating one is
 * enough to start receiving, and forwards matching actions to its Listener until unregister
 * detaches it.
 */
package com.belbelix.sdk.mraid;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

@SuppressLint("Registered")
public class MRAIDBroadcastReceiver extends BroadcastReceiver {

    /**
     * Not final so unregister can clear it; a second unregister call then does nothing.
     */
    @Nullable
    private Context context;

    /**
     * May be null, in which case the receiver stays registered but onReceive ignores every intent.
     */
    @Nullable
    private final Listener listener;

    public MRAIDBroadcastReceiver(@NonNull Context context, @Nullable Listener listener) {
        this.context = context;
        this.listener = listener;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("=");
        intentFilter.addAction("=");
        intentFilter.addAction("=");
        LocalBroadcastManager.getInstance(context).registerReceiver(this, intentFilter);
    }

    /**
     * Package-private senders, reachable from MraidActivity in the same package.
     */
    static void sendExpand(@NonNull Context context) {
        sendLocalBroadcast(context, "=");
    }

    static void sendClose(@NonNull Context context) {
        sendLocalBroadcast(context, "=");
    }

    static void sendOpenBrowser(@NonNull Context context) {
        sendLocalBroadcast(context, "=");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener == null) {
            return;
        }

        // Actions are compared in order and the first match wins, so each intent triggers at most
        // one listener call.
        String action = intent.getAction();

        if ("=".equals(action)) {
            listener.mraidInterstitialShow();
        } else if ("=".equals(action)) {
            listener.mraidInterstitialHide();
        } else if ("=".equals(action)) {
            listener.mraidInterstitialClick();
        }
    }

    /**
     * Must run before the owner is discarded, or LocalBroadcastManager keeps a reference to this
     * receiver and its listener.
     */
    public void unregister() {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            context = null;
        }
    }

    private static void sendLocalBroadcast(@NonNull Context context, @NonNull String action) {
        // The intent carries no extras; receivers act on the action string alone.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(new Intent(action));
    }

    /**
     * MRAID Interface listener
     */
    public interface Listener {
        /**
         * Each callback runs from onReceive, which LocalBroadcastManager delivers on the main
         * thread.
         */
        void mraidInterstitialShow();

        void mraidInterstitialHide();

        void mraidInterstitialClick();
    }

}

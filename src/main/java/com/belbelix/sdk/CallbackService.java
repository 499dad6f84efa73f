package com.belbelix.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.text.format.DateUtils;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.network.NetworkRequest;
import com.belbelix.sdk.network.RequestException;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Intended to send callbacks.
 * Pending messages are removed if the process is killed.
 *
 * @see #checkIfServiceAvailable(Context)
 * @see #buildIntent(Context, Parcelable)
 */
@SuppressWarnings("WeakerAccess")
public class CallbackService extends Service {

    /**
     * Action used to remove all pending messages.
     *
     * @see #stopService(Intent)
     */
    private static final String ACTION_REMOVE_MESSAGES = "com.privito.sdk.action.REMOVE_MESSAGES";

    /**
     * Action used to send callbacks in background.
     */
    private static final String ACTION_CALLBACKS = "com.privito.sdk.action.CALLBACKS";

    /**
     * Request extra (parcelable)
     */
    private static final String ARG_REQUEST = "com.privito.sdk.extra.REQUEST";

    /**
     * Check if this service is declared in the manifest.
     *
     * @param context valid context
     * @return {@code true} if service is available
     * @throws InvalidConfigurationException if service is not available
     */
    public static boolean checkIfServiceAvailable(final @NonNull Context context)
            throws InvalidConfigurationException {
        final PackageManager pm = context.getPackageManager();
        // Flag 0 resolves the component even if it is disabled, which is why the enabled flag is
        // checked on the next line.
        final ResolveInfo resolveInfo = pm.resolveService(new Intent(context, CallbackService.class), 0);
        if (resolveInfo != null && resolveInfo.serviceInfo != null && resolveInfo.serviceInfo.enabled) {
            return true;
        } else {
            // Throws rather than returning false, so the boolean result is always true.
            throw new InvalidConfigurationException("You must add CallbackService in your manifest.");
        }
    }

    /**
     * Create an {@link Intent} to send a network request in background.
     *
     * @param context valid context
     * @param request valid instance
     * @return {@link Intent} ready to start
     */
    public static @NonNull Intent buildIntent(final @NonNull Context context, final @NonNull Parcelable request) {
        return new Intent(context, CallbackService.class)
                .setAction(ACTION_CALLBACKS)
                .putExtra(ARG_REQUEST, request);
    }

    /**
     * Highest start id seen so far; it is passed to stopSelf so that a start that arrives later
     * keeps the service alive.
     */
    private volatile int lastStartId;

    /**
     * Start ids whose messages are still pending; it is null before onCreate and after onDestroy.
     */
    @Nullable
    private volatile Set<Integer> startIds;

    @Nullable
    private volatile CallbackHandler handler;

    /**
     * Guards access to fields above.
     */
    private final @NonNull Object lock = new Object();

    /**
     * Present if the thread is running.
     */
    @Nullable
    @VisibleForTesting
    volatile Looper looper;

    @Override
    public void onCreate() {
        super.onCreate();
        startIds = new HashSet<>();
        // All requests run one at a time on this thread, so the retry counters are only touched
        // from it.
        final HandlerThread thread = new HandlerThread("Privito_CallbackService");
        thread.start();
        final Looper looper = thread.getLooper();
        // If the looper is null, the handler stays null and start commands are only recorded,
        // never processed.
        if (looper != null) {
            handler = new CallbackHandler(looper, new HttpClient());
            this.looper = looper;
        }
    }

    @Override
    public int onStartCommand(@Nullable final Intent intent, final int flags, final int startId) {
        // The id is recorded before the message is posted, so completeRequest cannot find an empty
        // set and stop the service too early.
        synchronized (lock) {
            final Set<Integer> tmp = startIds;
            if (tmp != null) {
                tmp.add(startId);
            }
            lastStartId = startId;
        }
        final CallbackHandler handler = this.handler;
        if (handler != null) {
            final Message msg = handler.obtainMessage();
            msg.arg1 = startId;
            if (intent != null && ACTION_CALLBACKS.equals(intent.getAction())) {
                msg.obj = intent.getParcelableExtra(ARG_REQUEST);
            } else {
                // A start with no request still sends a message, so its start id is completed and
                // the service can stop.
                msg.obj = null;
            }
            handler.sendMessage(msg);
        }
        // Not sticky: when the process is killed, pending callbacks are dropped rather than
        // redelivered.
        return START_NOT_STICKY;
    }

    @Override
    public final @Nullable IBinder onBind(final @Nullable Intent intent) {
        // Just a started service.
        return null;
    }

    @Override
    public boolean stopService(final Intent intent) {
        if (intent != null && ACTION_REMOVE_MESSAGES.equals(intent.getAction())) {
            final CallbackHandler handler = this.handler;
            if (handler != null) {
                // A null token clears every pending message, including delayed retries; their
                // start ids are then never completed.
                handler.removeCallbacksAndMessages(null);
            }
        }
        return super.stopService(intent);
    }

    @Override
    public void onDestroy() {
        final Looper looper = this.looper;
        if (looper != null) {
            // quit drops any queued retries; the thread ends once the current message finishes.
            looper.quit();
        }
        synchronized (lock) {
            // Clearing the set makes any later completeRequest a no-op, so stopSelf is never
            // called after destroy.
            startIds = null;
            lastStartId = 0;
        }
    }

    /**
     * Encapsulates retry behaviour and parameters.
     * <p/>
     * Sequence: <tt>1s., 2s., 4s., ...</tt> while not above <tt>60m.</tt>
     */
    private static final class RetryPolicy {

        /**
         * Retries are terminated after this time.
         */
        private static final long UPPER_BOUND = DateUtils.HOUR_IN_MILLIS;

        /**
         * The method helps to implement <b>Exponential Backoff</b> algorithm.
         * By default we try to send request in a 2^<b>failures</b> seconds.
         * If failure count == 5 then we will try to send request in a 32 seconds.
         * If failure count == 6 then we will try to send request in a 64 seconds.
         * and so on.
         *
         * @param numFailures number of failure attempts
         * @return backoff time in milliseconds
         */
        private static long backoffMillis(final int numFailures) {
            // Gives 2^n seconds: n=0 is 1s, n=5 is 32s, n=11 is 2,048,000ms, which is still within
            // one hour; n=12 is 4,096,000ms.
            return (long) (DateUtils.SECOND_IN_MILLIS * Math.pow(2.0, numFailures));
        }

        private static boolean isRetryable(final long backoffMillis) {
            // Inclusive bound of one hour; with the values above, retries stop once retryCount
            // reaches 12.
            return backoffMillis <= UPPER_BOUND;
        }
    }

    private final class CallbackHandler extends Handler {
        private final @NonNull HttpClient httpClient;

        private CallbackHandler(final @NonNull Looper looper, final @NonNull HttpClient httpClient) {
            super(looper);
            this.httpClient = httpClient;
        }

        @Override
        public void handleMessage(final @NonNull Message msg) {
            boolean messageResent =  false;
            NetworkRequest request = null;
            try {
                // The cast fails with a ClassCastException if obj is some other Parcelable; the
                // finally block still completes the start id.
                request = (NetworkRequest) msg.obj;
                if (request != null) {
                    if (request.retryCount > 0) {
                        Logger.debug(request.retryCount + " attempt to resend request");
                    }
                    request.send(CallbackService.this, httpClient);
                }
            } catch (final RequestException e) {
                Logger.error(e.getMessage());
            } catch (final IOException e) {
                Logger.error("Failed to send network request", e);
                // Do retry logic.
                final long backoffMillis = RetryPolicy.backoffMillis(request.retryCount);
                Logger.debug("Next attempt will be in " + (backoffMillis / DateUtils.SECOND_IN_MILLIS) + " seconds");
                // If the backoff is too long, the request is dropped and the finally block
                // completes its start id.
                if (RetryPolicy.isRetryable(backoffMillis)) {
                    request.retryCount++;
                    final Message message = obtainMessage();
                    // The retry carries the same start id, so the service stays alive until the
                    // final attempt finishes.
                    message.arg1 = msg.arg1;
                    message.obj = request;
                    sendMessageDelayed(message, backoffMillis);
                    messageResent = true;
                }
            } finally {
                if (!messageResent) {
                    completeRequest(msg.arg1);
                }
            }
        }

        private void completeRequest(final int startId) {
            synchronized (lock) {
                final Set<Integer> tmp = startIds;
                if (tmp != null) {
                    tmp.remove(startId);
                    if (tmp.isEmpty()) {
                        // Stopping with lastStartId rather than this startId means stopSelf does
                        // nothing if a newer start has arrived since.
                        stopSelf(lastStartId);
                    }
                }
            }
        }
    }
}

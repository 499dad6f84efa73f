/*
 * Runs blocking loads off the main thread and delivers each outcome back on it. startLoading
 * queues a Loadable on a single named thread, so loads run one after another in the order they
 * were queued. When a load ends, one Callback method is posted to the main thread's Handler. The
 * Loadable's cancel flag is shared by both threads and decides which outcome is reported.
 */
package com.belbelix.sdk.network;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs {@link Loadable}s one at a time on its own thread and reports each on the main thread.
 */
public final class Loader {
    @NonNull
    private final ExecutorService executor;
    /**
     * Bound to the main looper, so callbacks run on the main thread whichever thread built the
     * Loader.
     */
    @NonNull
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public Loader(@NonNull final String threadName) {
        executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(@NonNull final Runnable runnable) {
                return new Thread(runnable, threadName);
            }
        });
    }

    public void startLoading(@NonNull final Loadable loadable, @NonNull final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    loadable.load();
                } catch (final IOException e) {
                    error = e;
                } catch (final InterruptedException e) {
                    loadable.cancelLoad();
                }
                // Effectively final copy, so the posted Runnable can capture it.
                final IOException failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A canceled load is reported as canceled even if it also failed or
                        // completed; otherwise an error takes precedence over completion.
                        if (loadable.isLoadCanceled()) {
                            callback.onLoadCanceled(loadable);
                        } else if (failure != null) {
                            callback.onLoadError(loadable, failure);
                        } else {
                            callback.onLoadCompleted(loadable);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the thread; loads not yet run are dropped.
     */
    public void release() {
        // Also interrupts a running load, and the callbacks of dropped loads are never called.
        // After this call, the executor rejects startLoading with RejectedExecutionException.
        executor.shutdownNow();
    }

    public interface Loadable {
        void cancelLoad();

        boolean isLoadCanceled();

        void load() throws IOException, InterruptedException;
    }

    public interface Callback {
        void onLoadCompleted(@NonNull Loadable loadable);

        void onLoadCanceled(@NonNull Loadable loadable);

        void onLoadError(@NonNull Loadable loadable, @NonNull IOException e);
    }
}

package com.belbelix.sdk.logger;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.util.Log;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.banner.LoggerSettings;
import com.belbelix.sdk.device.AdvertisingIdInfoRetriever;
import com.belbelix.sdk.device.DeviceData;
import com.belbelix.sdk.device.DeviceInfo;
import com.belbelix.sdk.mraid.internal.MRAIDLog;
import com.belbelix.sdk.vast.util.VASTLog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Centralized class which provide logging for the application
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class Logger {

    /**
     * Lock for log provider
     */
    @NonNull
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    /**
     * Log sink
     */
    @Nullable private LogSink sink;

    /**
     * Local log writer holding the current log level
     */
    @NonNull private final LogStore dataProvider = new LogStore();

    static {
        // Setups log injectors
        MRAIDLog.setLogger(new MRAIDLog.Logger() {
            // These adapters send MRAID and VAST log calls through this Logger, so they honor its
            // level and sink.
            @Override
            public void verbose(@NonNull final String message) {
                Logger.verbose(message);
            }

            @Override
            public void debug(@NonNull final String message) {
                Logger.debug(message);
            }

            @Override
            public void info(@NonNull final String message) {
                Logger.info(message);
            }

            @Override
            public void warn(@NonNull final String message) {
                Logger.warn(message);
            }

            @Override
            public void error(@NonNull final String message) {
                // Passes a null throwable explicitly, so the call picks the (String, Throwable,
                // String...) overload.
                Logger.error(message, null);
            }

            @Override
            public void error(@NonNull final String message, @Nullable final Throwable tr) {
                Logger.error(message, tr);
            }
        });

        VASTLog.setLogger(new VASTLog.Logger() {
            @Override
            public void verbose(@NonNull final String message) {
                Logger.verbose(message);
            }

            @Override
            public void debug(@NonNull final String message) {
                Logger.debug(message);
            }

            @Override
            public void info(@NonNull final String message) {
                Logger.info(message);
            }

            @Override
            public void warn(@NonNull final String message) {
                Logger.warn(message);
            }

            @Override
            public void error(@NonNull final String message) {
                Logger.error(message, null);
            }

            @Override
            public void error(@NonNull final String message, @Nullable final Throwable tr) {
                Logger.error(message, tr);
            }
        });
    }

    private Logger() {
    }

    /**
     * Holder for instance of the object
     */
    private static final class LoggerHolder {
        /**
         * The holder idiom creates the singleton lazily and in a thread-safe way on first use of
         * getInstance.
         */
        @NonNull private static final Logger INSTANCE = new Logger();
    }

    /**
     * Writes private log
     * @param message message to write
     * @param extra extra information to write
     */
    public static void logPrivate(final @NonNull String message, @Nullable final String ... extra) {
        getInstance().writePrivate(message, extra);
    }

    /**
     * Writes verbose log
     * @param message message to write
     * @param extra extra information to write
     */
    @Keep
    public static void verbose(final @NonNull String message, @Nullable final String ... extra) {
        getInstance().writeVerbose(message, extra);
    }

    /**
     * Writes debug log
     * @param message message to write
     * @param extra extra information to write
     */
    @Keep
    public static void debug(final @NonNull String message, @Nullable final String ... extra) {
        getInstance().writeDebug(message, extra);
    }

    /**
     * Writes debug log
     * @param message message to write
     * @param tr throwable object
     */
    @Keep
    public static void debug(final @NonNull String message, @NonNull final Throwable tr) {
        getInstance().writeException(message, tr);
    }

    /**
     * Writes info log
     * @param message message to write
     * @param extra extra information to write
     */
    @Keep
    public static void info(final @NonNull String message, @Nullable final String ... extra) {
        getInstance().writeInfo(message, extra);
    }

    /**
     * Writes warning log
     * @param message message to write
     * @param extra extra information to write
     */
    @Keep
    public static void warn(final @NonNull String message, @Nullable final String ... extra) {
        getInstance().writeWarn(message, extra);
    }

    /**
     * Writes error log
     * @param message message to write
     */
    @Keep
    public static void error(final @NonNull String message) {
        error(message, null);
    }

    /**
     * Writes error log
     * @param message message to write
     * @param tr throwable object
     * @param extra extra information to write
     */
    @Keep
    public static void error(final @NonNull String message, @Nullable final Throwable tr, @Nullable final String ... extra) {
        getInstance().writeError(message, tr, extra);
    }

    /**
     * Returns the current debug mode
     * @return {@code true} if debug is enabled, otherwise return {@code false}
     */
    @Keep
    public static boolean isDebugMode() {
        return getInstance().isDebugEnabled();
    }

    /**
     * Enables/disables debug mode
     * @param mode the new debug mode
     */
    @Keep
    public static void setDebugMode(final boolean mode) {
        getInstance().applyDebugMode(mode);
    }

    /**
     * Sets log settings remote for the application.
     * @param context application context
     * @param settings log settings
     */
    public static void configure(@NonNull final Context context, @Nullable final LoggerSettings settings) {
        getInstance().applySettings(context, settings);
    }

    /**
     * Returns a default instance ot the object
     * @return default instance of the object
     */
    @NonNull
    private static Logger getInstance() {
        return LoggerHolder.INSTANCE;
    }

    /**
     * Writes private log
     * @param message message to write
     * @param extra extra information to write
     */
    private void writePrivate(@NonNull final String message, @Nullable final String ... extra) {
        // Private logs go to the remote sink only and skip the local LogStore.
        dispatch(LogLevel.PRIVATE, message, null, extra);
    }

    /**
     * Writes verbose log
     * @param message message to write
     * @param extra extra information to write
     */
    private void writeVerbose(@NonNull final String message, @Nullable final String ... extra) {
        dataProvider.verbose(message, extra);
        dispatch(LogLevel.VERBOSE, message, null, extra);
    }

    /**
     * Writes debug log
     * @param message message to write
     * @param extra extra information to write
     */
    private void writeDebug(@NonNull final String message, @Nullable final String ... extra) {
        dataProvider.debug(message, extra);
        dispatch(LogLevel.DEBUG, message, null, extra);
    }

    /**
     * Writes debug log
     * @param message message to write
     * @param tr throwable object
     */
    private void writeException(@NonNull final String message, @NonNull final Throwable tr) {
        dataProvider.debug(message, "exception", Log.getStackTraceString(tr));
        // Sends the stack trace as the extra pair ("exception", trace) rather than as a Throwable,
        // so the sink records it at DEBUG level.
        dispatch(LogLevel.DEBUG, message, null, "exception", Log.getStackTraceString(tr));
    }

    /**
     * Writes info log
     * @param message message to write
     * @param extra extra information to write
     */
    private void writeInfo(@NonNull final String message, @Nullable final String ... extra) {
        dataProvider.info(message, extra);
        dispatch(LogLevel.INFO, message, null, extra);
    }

    /**
     * Writes warning log
     * @param message message to write
     * @param extra extra information to write
     */
    private void writeWarn(@NonNull final String message, @Nullable final String ... extra) {
        dataProvider.warn(message, extra);
        dispatch(LogLevel.WARN, message, null, extra);
    }

    /**
     * Writes error log
     * @param message message to write
     * @param tr throwable object
     * @param extra extra information to write
     */
    private void writeError(@NonNull final String message, @Nullable final Throwable tr, @Nullable final String ... extra) {
        dataProvider.error(message, tr, extra);
        dispatch(LogLevel.ERROR, message, tr, extra);
    }

    /**
     * Dispatches log event
     * @param logLevel actual log level
     * @param message text message
     * @param e exception message
     * @param extra extra object list
     */
    private void dispatch(@NonNull final LogLevel logLevel, @NonNull final String message, @Nullable final Throwable e, @Nullable final String ... extra) {
        // A read lock lets many threads log at once, while applySettings holds the write lock to
        // swap the sink.
        lock.readLock().lock();
        try {
            if (sink != null) {
                sink.log(logLevel, message, e, extra);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns the current debug mode
     * @return {@code true} if debug is enabled, otherwise return {@code false}
     */
    private boolean isDebugEnabled() {
        // Only true at DEBUG level; any other level, including VERBOSE, counts as not debug.
        return dataProvider.getLevel() == LogLevel.DEBUG;
    }

    /**
     * Enables/disables debug mode
     * @param mode the new debug mode
     */
    private void applyDebugMode(final boolean mode) {
        // Turning debug off sets the level to ERROR, not to a silent level.
        dataProvider.setLevel( mode ? LogLevel.DEBUG : LogLevel.ERROR );
    }

    /**
     * Sets log settings remote for the application.
     * @param context application context
     * @param settings log settings
     */
    private void applySettings(@NonNull final Context context, @Nullable final LoggerSettings settings) {
        // Holding the fair write lock blocks every dispatch until the new sink is in place.
        lock.writeLock().lock();
        try {
            if (settings == null) {
                // Deactivates sink
                sink = null;
            } else {
                // Injects dependencies to the sink
                sink = (sink == null ? new LogSink.Builder() : sink.newBuilder())
                        .setBufferSize(settings.bufferSize)
                        .setUrl(settings.url)
                        .setLevel(settings.level)
                        .setFlushInterval(settings.flushInterval)
                        .setDataProvider(new LogDataProvider(context))
                        .build();
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    @VisibleForTesting
    static class LogDataProvider implements LogEventDecorator {

        @NonNull private final Context appContext;
        /**
         * Shared by every event; decorate changes it without synchronization, so concurrent
         * decorate calls race on it.
         */
        @NonNull private final Map<String, Object> data = new HashMap<>();

        private LogDataProvider(@NonNull final Context context) {

            appContext = context;

            // Collects static data that does not change during the application's lifetime.
            final DeviceData deviceData = DeviceData.from(context);
            final AdvertisingIdInfoRetriever retriever = new AdvertisingIdInfoRetriever(context);
            data.put("uuid", deviceData.getDeviceId().id);
            data.put("uuidType", deviceData.getDeviceId().type);
            data.put("vendor", Build.MANUFACTURER);
            data.put("deviceModel", Build.MODEL);
            data.put("osVersion", Build.VERSION.RELEASE);
            data.put("screenSizeWidth", deviceData.getScreenSize().x);
            data.put("screenSizeHeight", deviceData.getScreenSize().y);
            data.put("country", deviceData.getLocaleInfo().country);
            // This is read once when the provider is built, so a later change to the setting is
            // not reflected.
            data.put("limitTracking", retriever.isLimitAdTrackingEnabled());
            data.put("sdkVersion", Belbelix.sdkVersion());
            data.put("bundle", context.getPackageName());
            data.put("appVersion", DeviceInfo.getAppVersion(context));
        }

        @Override
        public void decorate(@NonNull final LogEvent logEvent) {

            // Connection type can change at runtime, so it is refreshed for every event instead of
            // being cached with the static fields.
            data.put("connectionType", DeviceInfo.getConnectionType(appContext).name());
            logEvent.addData(data);
        }
    }
}

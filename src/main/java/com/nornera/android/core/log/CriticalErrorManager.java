/*
 * Collects SDK errors as events and hands them to a DataController, which stores them in a
 * size-limited SQLite database and uploads them. The constructor wires storage, requestor and JSON
 * processor into that controller. start must be called to turn on periodic transmission; this
 * happens in a delayed task, and only while the error-upload module is valid. notifyError logs on
 * the caller's thread, then on a background thread checks the reporting module and the production
 * environment. A second pooled task then builds the event map and adds it to the controller.
 * Failures along the way are swallowed or reported to the optional listener, and are never thrown
 * to the caller.
 */
package com.nornera.android.core.log;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.nornera.android.core.AppContext;
import com.nornera.android.core.Environment;
import com.nornera.android.core.Module;
import com.nornera.android.core.annotations.AccessedByTests;
import com.nornera.android.core.communication.interfaces.RequestListener;
import com.nornera.android.core.config.DataControllerConfig;
import com.nornera.android.core.data.local.database.DatabaseStorage;
import com.nornera.android.core.data.local.database.LazyCloseSQLiteOpenHelper;
import com.nornera.android.core.data.remote.DataController;
import com.nornera.android.core.data.remote.DataRequestor;
import com.nornera.android.core.data.remote.JSONProcessor;
import com.nornera.android.core.exception.ErrorHandlerManager;
import com.nornera.android.core.exception.NorneRaException;
import com.nornera.android.core.profile.Device;
import com.nornera.android.core.util.SaltedDelayedTask;
import com.nornera.android.core.util.ThreadPool;
import com.nornera.android.core.util.time.TimeProvider;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class CriticalErrorManager implements ErrorNotifier, Thread.UncaughtExceptionHandler
{
    private static final String logTag = Logger.makeTag(CriticalErrorManager.class);

    /**
     * SimpleDateFormat is not thread-safe, and this single static instance is shared by every
     * event built on the thread pool, so it is used under its own lock.
     */
    private static final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
    static
    {
        timestampFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * One handler manager is shared by every instance and handed to each DataRequestor built in
     * the constructor.
     */
    @AccessedByTests
    private static final ErrorHandlerManager errorHandlerManager;
    static
    {
        errorHandlerManager = new ErrorHandlerManager();
    }

    private final Map<String, Serializable> extraParams;

    @AccessedByTests
    private SaltedDelayedTask delayedTask;

    private TimeProvider timeProvider;

    @AccessedByTests
    private DataController dataController;

    /**
     * This instance is passed to the open helper and also set as the controller's
     * uncaught-exception handler.
     */
    public CriticalErrorManager(@NonNull Context context, DataControllerConfig dataControllerConfig, TimeProvider timeProvider) {

        // AppContext is set first because event building later reads the package name and device
        // identifiers through AppContext.get().
        AppContext.set(context);

        this.timeProvider = timeProvider;
        extraParams = new HashMap<>();

        LazyCloseSQLiteOpenHelper openHelper = new LazyCloseSQLiteOpenHelper(context, dataControllerConfig.getDatabaseName(), null,
                dataControllerConfig.getDatabaseVersion(), this);
        // The row and file-size limits from the config bound how much the local store keeps.
        DatabaseStorage databaseStorage = new DatabaseStorage(openHelper, dataControllerConfig.getMaxDatabaseRows(), dataControllerConfig.getMaxFileSize(), timeProvider);
        DataRequestor dataRequestor = new DataRequestor(context, errorHandlerManager);
        JSONProcessor JSONProcessor = new JSONProcessor();

        dataController = new DataController.Builder()
                .setContext(context)
                .setDataControllerConfig(dataControllerConfig)
                .setStorage(databaseStorage)
                .setProcessor(JSONProcessor)
                .setRequestor(dataRequestor)
                .setUncaughtExceptionHandler(this).build();
    }

    /**
     * Synchronized so that concurrent calls cannot leave two live delayed tasks. Any previous task
     * is invalidated before the new one replaces it, so a repeated start restarts the delay rather
     * than stacking tasks.
     */
    @Override
    public synchronized void start() {
        try {

            if (delayedTask != null) {
                delayedTask.invalidate();
            }

            // Delayed task to start the DataController.
            delayedTask = new SaltedDelayedTask()
            {
                @Override
                protected void runDelayed() {
                    try {
                        // Transmission is turned on only if the upload module is still valid when
                        // the delay ends, and the old critical-error database is removed at that
                        // point too. Any throw is swallowed, so the task never fails outward.
                        if (Environment.CoreModulesManager.ERROR_UPLOAD.isValid()) {
                            dataController.enableTransmissionsInterval(true);
                            deleteCriticalErrorDatabase();
                        }
                    } catch (Throwable t) {
                        // Do Nothing
                    }
                }

                @Override
                protected void onError(Throwable t) {
                    // Do Nothing
                }
            };

            delayedTask.start(logTag);

        } catch (Throwable t) {
            // Do nothing
        }
    }

    /**
     * Deletes only when the database file exists, so calls after the first deletion do nothing.
     */
    @VisibleForTesting
    void deleteCriticalErrorDatabase() {
        // Delete the NorneRaCriticalError database if it exists
        if (AppContext.get().getDatabasePath("NorneRaCriticalError").exists())
            AppContext.get().deleteDatabase("NorneRaCriticalError");
    }

    /**
     * Does nothing before start has created a task. Otherwise it turns transmission off and
     * invalidates the task. delayedTask keeps its reference, so a later start invalidates it again
     * before replacing it.
     */
    @Override
    public void stop()
    {
        if (delayedTask != null)
        {
            dataController.enableTransmissionsInterval(false);
            delayedTask.invalidate();
        }
    }

    /**
     * Extra params are merged into every event last, so a key here overrides a built-in field of
     * the same name. The HashMap is used under its own lock.
     */
    public void addExtraParam(String key, Serializable value)
    {
        synchronized (extraParams)
        {
            extraParams.put(key, value);
        }
    }

    /**
     * Defaults to uploading immediately, with no listener.
     */
    @Override
    public void notifyError(final String tag, final Throwable throwable, final Module module)
    {
        notifyError(tag, throwable, module, true, null);
    }

    /**
     * Same as the five-argument form, but with no listener.
     */
    public void notifyError(final String tag, final Throwable throwable, final Module module, final boolean uploadNow)
    {
        notifyError(tag, throwable, module, uploadNow, null);
    }

    /**
     * Notifies the library errors.
     *
     * @param tag       The tag.
     * @param throwable Throwable to log.
     * @param module    The module that produces the error.
     * @param uploadNow {@code True} indicates that the information has to be uploaded immediately. {@code False} otherwise.
     * @param listener  Listener notified when the notification fails, may be null.
     */
    public void notifyError(final String tag, final Throwable throwable, final Module module, final boolean uploadNow, @Nullable RequestListener<byte[]> listener)
    {
        // Logging happens on the caller's thread, so the error is logged even if reporting is
        // later skipped.
        Logger.logError(tag, throwable);
        ThreadPool.executeInBackground(new Runnable()
        {
            @Override
            public void run()
            {
                // The module check runs on the background thread. If it fails, the listener is
                // told the module is invalid and nothing is uploaded.
                if (module.isValidAndInvalidate())
                {
                    try
                    {
                        module.setInvalid();

                        // Outside production nothing is uploaded; only the listener, if one is
                        // given, hears about it.
                        if (Environment.isProductionEnvironment())
                        {
                            uploadErrorEvent(tag, throwable, module, uploadNow, listener);
                        }
                        else if (listener != null)
                        {
                            listener.onRequestFailed(new NorneRaException("Environment state may be Production."));
                        }

                    }
                    catch (Throwable t)
                    {
                        // Any throw while marking the module or scheduling the upload becomes a
                        // listener failure instead of escaping the pool thread.
                        if (listener != null)
                        {
                            listener.onRequestFailed(new NorneRaException("Notify error has failed", t));
                        }
                    }
                }
                else if (listener != null)
                {
                    listener.onRequestFailed(new NorneRaException("Invalid module"));
                }
            }
        });
    }

    /**
     * Safely starts the upload of the error into the storage.
     *
     * @param tag       The tag.
     * @param throwable Cause of the error.
     * @param module    Description of the error.
     * @param uploadNow Flag to indicate it should be uploaded or not.
     */
    private void uploadErrorEvent(final String tag, final Throwable throwable, final Module module, final boolean uploadNow, @Nullable final RequestListener<byte[]> listener)
    {
        // A second pooled task builds the map and inserts it, so the ERROR_UPLOAD check reflects
        // the module's state at the moment this task runs.
        ThreadPool.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (Environment.CoreModulesManager.ERROR_UPLOAD.isValid())
                    {
                        Map<String, Serializable> eventData = buildErrorEvent(tag, module,
                            NorneRaException.getFormattedMessage(throwable),
                            getStackTraceString(throwable));

                        // The event code passed is 0; the kind of event is carried in the map's
                        // type field instead.
                        final int EMPTY_EVENT_CODE = 0;
                        dataController.addEvent(EMPTY_EVENT_CODE, eventData, uploadNow, listener);
                    }
                    else if (listener != null)
                    {
                        listener.onRequestFailed(new NorneRaException("Invalid ERROR_UPLOAD module"));
                    }
                } catch (Throwable t)
                {
                    if (listener != null)
                    {
                        listener.onRequestFailed(new NorneRaException("Critical Error insertion has failed", t));
                    }
                }
            }
        });
    }

    /**
     * Fields go in a fixed order: built-in fields, then device fields, then extra params, so on a
     * key clash the later put wins. For example, addExtraParam("module", x) replaces the module
     * name in every later event.
     */
    private Map<String, Serializable> buildErrorEvent(String tag, Module module, String errorMsg, String stacktrace)
    {
        Map<String, Serializable> params = new HashMap<>();

        params.put("type", "sdk_error_log");
        params.put("app_package_name", AppContext.get().getPackageName());
        params.put("sdk_code_version", 30302);
        synchronized (timestampFormat)
        {
            // The time comes from the injected TimeProvider and is formatted in UTC with
            // milliseconds and a trailing Z.
            params.put("sdt", timestampFormat.format(new Date(timeProvider.currentTimeMillis())));
        }

        // prevent tags with no-visible characters from messing up the reads
        params.put("tag", tag.replace(' ', '_').replace('\t', '_'));

        params.put("error_msg", errorMsg);
        params.put("stacktrace", stacktrace);
        params.put("module", String.valueOf(module));
        params.put("sender_name", "Android-API");

        addDeviceInfo(params);

        synchronized (extraParams)
        {
            params.putAll(extraParams);
        }

        return params;
    }

    /**
     * Adds the OS, model and manufacturer, plus three identifiers that Device reads using the
     * global AppContext.
     */
    private void   addDeviceInfo(Map<String, Serializable> params)
    {
        params.put("os", "android");
        params.put("os_version", String.valueOf(Device.ANDROID_VERSION_CODE));
        params.put("device_model", Device.MODEL);
        params.put("device_manufacturer", Device.MANUFACTURER);
        params.put("mad_id", Device.getAdOrDeviceId(AppContext.get()));
        params.put("google_aid", Device.getGoogleAdvertisingId(AppContext.get()));
        params.put("ilm_id", Device.getDeviceId(AppContext.get()));
    }

    /**
     * Captures the full printStackTrace output, including any chained causes, as one string.
     */
    private static String getStackTraceString(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (Environment.CoreModulesManager.ERROR_UPLOAD.isValidAndInvalidate()) {
        }
    }

    public Serializable getExtraParamValue(String key) {
        return extraParams.get(key);
    }

}

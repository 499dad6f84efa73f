/*
 * Runs a foreground service that dims the screen by laying a translucent, touch-through system
 * overlay over the whole display, colored from the saved dim value and filter color. Commands
 * arrive as start intents, as broadcasts from the notification's buttons and as calls through
 * DimScreenBinder, and each ends in startDim, stopDim or setDimValue. Those change the overlay,
 * then refresh the ongoing notification and tell the bound listener. An auto mode starts on
 * screen-on when the working mode is AUTO: it reads the light and proximity sensors and dims or
 * stops dimming until a 30 second timeout, a time-lapse countdown, an unlock or screen-off ends
 * it. Work runs on the main thread, on one shared Timer thread and on short-lived threads, with
 * small lock objects guarding the overlay's attach checks and the throttled analytics logging.
 */
package com.cydanex.modonoche;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.cydanex.modonoche.data.AutoModeType;
import com.cydanex.modonoche.data.NotificationPriority;
import com.cydanex.modonoche.data.Theme;
import com.cydanex.modonoche.data.WorkingMode;
import com.cydanex.modonoche.preference.PreferenceHelper;
import com.cydanex.modonoche.util.FlurryHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds all overlay, notification and sensor state. onCreate must have run before any receiver,
 * binder call or start command reaches the methods below, since they use the views, managers and
 * notification set up there.
 */
public class DimScreenService extends Service
{
	/**
	 * Action of the broadcast tied to the percentage label. No receiver is registered for it here,
	 * so a tap on the label changes nothing.
	 */
	public static final String INTENT_ACTION_IGNORE = "com.cydanex.modonoche.intent.action.IGNORE";

	/**
	 * Integer extra on INTENT_ACTION_SET_DIM carrying a percentage. mSetDimClickListener divides
	 * it by 100 and uses 80 when it is absent.
	 */
	public static final String INTENT_EXTRA_DIM_VALUE = "DIM_VALUE";

	/**
	 * These actions are sent as broadcasts by the notification's buttons and handled by the
	 * receivers registered in onCreate, not by onStartCommand.
	 */
	public static final String INTENT_ACTION_SET_DIM = "com.cydanex.modonoche.intent.action.SET_DIM";
	public static final String INTENT_ACTION_INCREASE = "com.cydanex.modonoche.intent.action.INCREASE_DIM";
	public static final String INTENT_ACTION_DECREASE = "com.cydanex.modonoche.intent.action.DECREASE_DIM";
	public static final String INTENT_ACTION_START = "com.cydanex.modonoche.intent.action.START_DIM";
	public static final String INTENT_ACTION_STOP = "com.cydanex.modonoche.intent.action.STOP_DIM";
	public static final String INTENT_ACTION_PAUSE = "com.cydanex.modonoche.intent.action.PAUSE_DIM";

	/**
	 * Handled in onStartCommand, where it starts dimming with the activity as the logged source.
	 */
	public static final String INTENT_ACTION_INTERNAL_START = "com.cydanex.modonoche.intent.action.internal.START";

	/**
	 * Start-command actions for timed starts and stops. The stop also ends the service unless the
	 * notification is persistent.
	 */
	public static final String INTENT_ACTION_SCHEDULED_START = "com.cydanex.modonoche.intent.action.SCHEDULED_START";
	public static final String INTENT_ACTION_SCHEDULED_STOP = "com.cydanex.modonoche.intent.action.SCHEDULED_STOP";

	/**
	 * Passed as commandSource down to FlurryHelper, so that logged start, stop and change events
	 * record what triggered them.
	 */
	private static final String FLURRY_EVENT_ARG_COMMAND_SOURCE_ACTIVITY = "activity";
	private static final String FLURRY_EVENT_ARG_COMMAND_SOURCE_NOTIFICATION = "notification";
	private static final String FLURRY_EVENT_ARG_COMMAND_SOURCE_SCHEDULE = "schedule";
	private static final String FLURRY_EVENT_ARG_COMMAND_SOURCE_AUTO = "auto";

	private static final String LOG_TAG = "Service";
	private static final int NOTIFICATION_ID = 1;

	public static final int MIN_PROXIMITY_VALUE = 3;

	private static final int LIGHT_SENSOR_WORKING_TIME = 5000;
	private static final int ONE_HOUR_MILLIS = 3600000;

	private SensorManager sensorManager;
	private Sensor lightSensor;
	private Sensor proximitySensor;

	private TimerTask autoModeForceTimeOutTimerTask;
	private TimerTask autoModeIndicatorTimeLapseTimerTask;
	private TimerTask autoModeIndicatorAnimationTimerTask;

	private WindowManager windowManager;
	private WindowManager.LayoutParams dimmerLayoutParams;
	private WindowManager.LayoutParams indicatorLayoutParams;

	/**
	 * Single background thread that runs every TimerTask here: the auto-mode timeout, the
	 * time-lapse countdown, the indicator animation and the unlock poll. onDestroy cancels it.
	 */
	final Timer mTimer = new Timer("DimScreenTimer");

	private DimScreenBinder serviceBinder;

	private NotificationManager notificationManager;
	/**
	 * Ongoing notification shown by startForeground. createNotificationContentViews attaches its
	 * RemoteViews, and updateNotification re-posts it under NOTIFICATION_ID.
	 */
	Notification notification;
	private RemoteViews notificationView;
	private RemoteViews notificationBigView;
	/**
	 * True only after an expanded view was built on Jelly Bean or later, so updates touch
	 * notificationBigView only when it exists.
	 */
	private boolean isUsingCustomBigNotification;

	Theme currentTheme;

	/**
	 * Full-screen overlay whose background color does the dimming. It counts as dimming exactly
	 * while it is attached to the window manager.
	 */
	private View dimmerView;
	/**
	 * Auto-mode indicator window: an icon that blinks, a countdown text for time-lapse, and a
	 * marker shown while the proximity sensor is covered.
	 */
	ViewGroup indicatorLayout;
	ImageView indicatorImageView;
	TextView indicatorTextView;
	View indicatorStoppedView;
	KeyguardManager keyguardManager;

	/**
	 * Set on screen-off when the keyguard is locked and the dynamic notification preference is on.
	 * While it is set, updateNotification forces maximum priority, and the next screen-on clears
	 * it.
	 */
	boolean shouldSetMaxDuringLockscreen;

	/**
	 * Guards the isDimming checks in startDim and stopDim and the removal of dimmerView in
	 * stopDim.
	 */
	private final Object dimmerViewMutex = new Object();
	private final Object indicatorLayoutMutex = new Object();
	/**
	 * Together with isWaitingFlurryNotification, this limits dim-change logging to one pending
	 * event per five seconds.
	 */
	final Object isWaitingFlurryNotificationMutex = new Object();
	Boolean isWaitingFlurryNotification = false;

	/**
	 * Last readings from the light sensor (lux) and the proximity sensor (cm). startAutoMode
	 * resets both to -1, meaning no reading yet, and autoDimWithSensorValues waits until both are
	 * non-negative.
	 */
	double lastLightSensorValue;
	double lastProximitySensorValue;
	private final Object lightSensorMutex = new Object();
	/**
	 * True between startAutoMode and stopAutoMode. Every notification command except set-dim
	 * checks it and ends auto mode first, so later sensor readings no longer change the level the
	 * user picked.
	 */
	boolean isAutoModeWorking;

	@Override
	public void onCreate()
	{
		super.onCreate();

		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

		// Either sensor may be null on a device that lacks it. isVeryClose treats a missing
		// proximity sensor as covered.
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		currentTheme = PreferenceHelper.getInstance().getNotificationTheme();

		// Flags for the dimmer window
		int flags = 0;

		// On KitKat and later, the translucent status and navigation flags let the overlay draw
		// behind the system bars instead of stopping at them.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
					| WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;

		// Not focusable and not touchable, so key and touch input pass through to the apps
		// beneath. The in-screen and no-limits flags let the window take the full raw display size
		// set by updateOverlaySize.
		flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

		// Register Receivers
		registerReceiver(mOrientationReceiver, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
		// Receivers for the notification buttons; each one is unregistered again in onDestroy.
		registerReceiver(mIncreaseBrightClickListener, new IntentFilter(INTENT_ACTION_INCREASE));
		registerReceiver(mDecreaseBrightClickListener, new IntentFilter(INTENT_ACTION_DECREASE));
		registerReceiver(mPauseClickListener, new IntentFilter(INTENT_ACTION_PAUSE));
		registerReceiver(mStartClickListener, new IntentFilter(INTENT_ACTION_START));
		registerReceiver(mStopClickListener, new IntentFilter(INTENT_ACTION_STOP));
		registerReceiver(mSetDimClickListener, new IntentFilter(INTENT_ACTION_SET_DIM));
		registerScreenReceiver();

		// Views are built once and reused. startDim and startAutoModeAnimation attach them;
		// stopDim and stopAutoMode detach them.
		dimmerView = new View(this);
		indicatorLayout = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.dynamic_notification_indicator, null);
		indicatorImageView = (ImageView) indicatorLayout.findViewById(R.id.indicatorImageView);
		indicatorTextView = (TextView) indicatorLayout.findViewById(R.id.indicatorTextView);
		indicatorStoppedView = indicatorLayout.findViewById(R.id.indicatorStoppedView);

		// TYPE_SYSTEM_OVERLAY puts the dimmer above other apps' windows. This constructor leaves
		// width and height at match-parent; updateOverlaySize replaces them with the raw display
		// size.
		dimmerLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, flags,
				PixelFormat.TRANSLUCENT);

		// The indicator window sits at the top center, sized to its own content.
		indicatorLayoutParams = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
						| WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);

		dimmerLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		dimmerLayoutParams.x = 0;
		dimmerLayoutParams.y = 0;

		indicatorLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		indicatorLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		indicatorLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

		// Hardware layers are requested only on Honeycomb and later, where setLayerType exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			dimmerView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			indicatorLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		}

		// createNotification must run first, because createNotificationContentViews writes into
		// notification and ends by posting it.
		notification = createNotification();
		createNotificationContentViews();

		// Has no effect here, since the overlay is not attached yet; startDim sizes it again after
		// attaching.
		updateOverlaySize();

		PreferenceHelper.getInstance().registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);

		// Show notification
		startForeground(NOTIFICATION_ID, notification);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The timer is cancelled first, so no further scheduled task (timeout, countdown, unlock
		// poll) runs during teardown.
		mTimer.cancel();
		mTimer.purge();
		// Auto mode is ended before dimming stops, so the sensor listeners and the indicator
		// window are released.
		if (isAutoModeWorking)
			stopAutoMode();
		stopDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_ACTIVITY);
		stopForeground(true);
		notificationManager.cancel(NOTIFICATION_ID);

		unregisterReceiver(mOrientationReceiver);
		unregisterReceiver(mIncreaseBrightClickListener);
		unregisterReceiver(mDecreaseBrightClickListener);
		unregisterReceiver(mPauseClickListener);
		unregisterReceiver(mStartClickListener);
		unregisterReceiver(mStopClickListener);
		unregisterReceiver(mSetDimClickListener);
		unregisterScreenReceiver();

		PreferenceHelper.getInstance().unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A sticky restart delivers a null intent. In that case, and for any action not listed
		// below, only the notification is refreshed.
		super.onStartCommand(intent, flags, startId);

		// Start the dimmer
		if (intent != null)
		{
			final String action = intent.getAction();

			Log.d(LOG_TAG, String.format("Service invoked with action: %s", action));

			if (action != null)
			{
				switch (action)
				{
					case INTENT_ACTION_SCHEDULED_START:
						startDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_SCHEDULE);
						break;
					case INTENT_ACTION_SCHEDULED_STOP:
						stopDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_SCHEDULE);
						// If notification is not persistent and service should stop, stop
						// it
						if (!PreferenceHelper.getInstance().isPersistentNotification())
							stopSelf();
						break;
					case INTENT_ACTION_INTERNAL_START:
						startDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_ACTIVITY);
						break;
				}
			}
		}

		updateNotification();

		// START_STICKY asks the system to recreate the service after it is killed, keeping the
		// notification controls available.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// The binder is created once and kept, so all clients share its one listener slot, and
		// onDimScreenChanged does nothing until the first bind.
		if (serviceBinder == null)
		{
			// Initialize the service binder if null
			serviceBinder = new DimScreenBinder(this);
		}

		return serviceBinder;
	}

	private final BroadcastReceiver mIncreaseBrightClickListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isAutoModeWorking)
				stopAutoMode();

			// A dim value of 1.0 means no darkening (see setDimValue), so raising the value
			// brightens the screen; a press at 1.0 does nothing.
			final double dimValue = PreferenceHelper.getInstance().getDimValue();
			if (dimValue != 1)
			{
				// Rounds to one decimal before stepping, so 0.53 becomes 0.5 + 0.1, about 0.6. The
				// result is capped at 1.0, and setDimValue then clamps and saves it.
				final double newValue = Math.min(
						Math.round(dimValue * 10) / 10.0f + (double) 0.1f, 1.0);
				setDimValue(newValue, FLURRY_EVENT_ARG_COMMAND_SOURCE_NOTIFICATION);
				Log.d(LOG_TAG, String.format("Increase bright click! [%f]", newValue));
			}
		}
	};

	private final BroadcastReceiver mDecreaseBrightClickListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isAutoModeWorking)
				stopAutoMode();

			final double dimValue = PreferenceHelper.getInstance().getDimValue();
			final double minValue = PreferenceHelper.getInstance().getMinDimValue();
			if (dimValue != minValue)
			{
				// Same one-decimal rounding, stepping down: 0.53 gives 0.5 - 0.1, about 0.4, and
				// never less than the minimum. At exactly the minimum nothing happens.
				final double newValue = Math.max(
						Math.round(dimValue * 10) / 10.0f - (double) 0.1f, minValue);
				setDimValue(newValue, FLURRY_EVENT_ARG_COMMAND_SOURCE_NOTIFICATION);
				Log.d(LOG_TAG, String.format("Decrease bright click! [%f]", newValue));
			}
		}
	};

	private final BroadcastReceiver mPauseClickListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isAutoModeWorking)
				stopAutoMode();

			// Pause only removes the overlay. The service and the notification stay, so the start
			// button can resume dimming.
			stopDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_NOTIFICATION);
			Log.d(LOG_TAG, "Screen dimming paused from notification");
		}
	};

	private final BroadcastReceiver mStartClickListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isAutoModeWorking)
				stopAutoMode();

			startDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_NOTIFICATION);
			Log.d(LOG_TAG, "Screen dimming started from notification");
		}
	};

	private final BroadcastReceiver mStopClickListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (isAutoModeWorking)
				stopAutoMode();

			stopDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_NOTIFICATION);
			// Unlike pause, this also ends the service, which leads to onDestroy tearing down the
			// receivers and the notification.
			stopSelf();

			Log.d(LOG_TAG, "Screen dimming stopped from notification");
		}
	};

	private final BroadcastReceiver mSetDimClickListener = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			double dimValue = PreferenceHelper.getInstance().getDimValue();
			double minDimValue = PreferenceHelper.getInstance().getMinDimValue();

			// Get dim value from intent
			int newDimPercentege = intent.getIntExtra(
					INTENT_EXTRA_DIM_VALUE, 80);

			// The extra is a percentage, so 50 becomes 0.5. Values below 0.2, which from the
			// expanded notification come only from the 10% button, get special handling.
			double newDimValue = newDimPercentege / 100.0f;

			if (newDimValue < 0.2)
			{
				// A minimum above 0.1 makes the lowest button jump straight to that minimum.
				// Otherwise the button toggles: with minimum 0.05 and current value 0.1 it gives
				// 0.05, and in every other case 0.1.
				if (minDimValue > 0.1)
				{
					// Set to Min
					newDimValue = minDimValue;
				}
				else
				{
					// Max level reached, toggle between min levels
					if (minDimValue == 0.1f || dimValue != 0.1f)
					{
						newDimValue = 0.1f;
					}
					else
					{
						newDimValue = 0.05f;
					}
				}
			}

			// Saved, so the notification percentage and any bound listener update; setDimValue
			// still clamps the result to the minimum.
			setDimValue(newDimValue, true, FLURRY_EVENT_ARG_COMMAND_SOURCE_NOTIFICATION);
			Log.d(LOG_TAG, String.format("Setting dim value from notification: %f", newDimValue));
		}
	};

	private final SensorEventListener mLightSensorListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// values[0] is the illuminance in lux; each reading re-runs the auto-dim decision.
			final double lux = event.values[0];
			Log.d(LOG_TAG, String.format("Light sensor value: [%f] lux", lux));
			lastLightSensorValue = lux;
			autoDimWithSensorValues();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	private final SensorEventListener mProximitySensorListener = new SensorEventListener()
	{
		@Override
		public void onSensorChanged(SensorEvent event)
		{
			// values[0] is the distance in cm. isVeryClose compares it against the sensor's
			// maximum range.
			final double value = event.values[0];
			Log.d(LOG_TAG, String.format("Proximity sensor value: [%f] cm", value));
			lastProximitySensorValue = value;
			autoDimWithSensorValues();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};

	private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only SCREEN_ON and SCREEN_OFF are in this receiver's filter, so one of the two
			// branches below applies.
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_SCREEN_ON))
			{
				// Screen turned on
				Log.v(LOG_TAG, "Screen turned on");

				// If auto mode works on the lock screen, or the notification was raised while locked
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					// Captured in a local, so the timer task below sees the auto-mode type as it
					// was at screen-on.
					boolean isAutoModeTypeLockScreen =
							PreferenceHelper.getInstance().getAutoModeType() == AutoModeType.LOCK_SCREEN;
					boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

					// Lock-screen auto mode, and a notification raised to maximum priority at
					// screen-off on Lollipop or later, both end once the device is unlocked.
					if (isAutoModeTypeLockScreen || (shouldSetMaxDuringLockscreen && isLollipop))
					{
						// Clearing the flag first lets updateNotification fall back to the user's
						// chosen priority.
						shouldSetMaxDuringLockscreen = false;
						updateNotification();
						// Wait until the device is unlocked
						TimerTask unlockTimerTask = new TimerTask()
						{
							@Override
							@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
							public void run()
							{
								// Polls on the shared timer every 500 ms until the keyguard is
								// gone, then cancels itself. If the screen turns off first, it
								// keeps polling until a later unlock.
								if (!keyguardManager.isKeyguardLocked())
								{
									updateNotification();
									// Posted to the main thread, so that it follows the start of
									// auto mode that this screen-on makes there.
									if (isAutoModeTypeLockScreen)
										new Handler(Looper.getMainLooper()).post(new Runnable()
										{
											@Override
											public void run()
											{
												stopAutoMode();
											}
										});
									cancel();
								}
							}
						};
						// A delay of 0 checks right away, so an already unlocked device refreshes
						// the notification on the first tick.
						mTimer.scheduleAtFixedRate(unlockTimerTask, 0, 500);
					}
				}

				// In AUTO working mode every screen-on begins a new auto-mode run lasting at most
				// 30 seconds; for the lock-screen type, the poll above ends it at unlock.
				if (PreferenceHelper.getInstance().getWorkingMode() == WorkingMode.AUTO)
					startAutoMode();

				// An analytics session is open only while the screen is on and dimming; screen-off
				// closes it below.
				if (isDimming())
					FlurryHelper.onStartSession(DimScreenService.this);
			}
			else if (action.equals(Intent.ACTION_SCREEN_OFF))
			{
				// Screen turned off
				Log.v(LOG_TAG, "Screen turned off");

				// In AUTO working mode, screen-off ends any running auto mode and releases the
				// sensors.
				if (PreferenceHelper.getInstance().getWorkingMode() == WorkingMode.AUTO)
					stopAutoMode();

				if (isDimming())
					FlurryHelper.onEndSession(DimScreenService.this);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					// The Lollipop check also covers the Jelly Bean requirement of
					// isKeyguardLocked.
					if (keyguardManager.isKeyguardLocked() &&
							PreferenceHelper.getInstance().isDynamicNotification())
					{
						shouldSetMaxDuringLockscreen = true;
						updateNotification();
					}
				}
			}
		}
	};

	private final BroadcastReceiver mOrientationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A configuration change can swap width and height, so the overlay is resized to the
			// new raw display size.
			updateOverlaySize();
		}
	};

	private final SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener()
	{
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
			Log.d(LOG_TAG, String.format("Preference changed [%s]:[%s]", key, sharedPreferences.getAll().get(key)));

			// Keys are compared by their literal preference names. Priority and working-mode
			// changes need only a notification refresh.
			if ("pref_notification_priority".equals(key) || "pref_working_mode".equals(key))
			{
				// Update notification
				updateNotification();
			}
			else if ("pref_theme_notification".equals(key))
			{
				// A theme change rebuilds the notification and its RemoteViews, since the layouts
				// and the empty-button icons depend on currentTheme.
				currentTheme = PreferenceHelper.getInstance().getNotificationTheme();
				notification = createNotification();
				createNotificationContentViews();
			}
			else if ("pref_override_screen_brightness".equals(key))
			{
				updateScreenBrightness();
			}
			else if ("pref_min_dim_value".equals(key)
					|| "pref_current_filter_color".equals(key))
			{
				// Re-applying the stored value recomputes the overlay color with the new filter
				// color and clamps it to the new minimum.
				double dimValue = PreferenceHelper.getInstance().getDimValue();
				setDimValue(dimValue, FLURRY_EVENT_ARG_COMMAND_SOURCE_ACTIVITY);
			}
		}
	};

	private final TimerTask mFlurryTask = new TimerTask()
	{
		@Override
		public void run()
		{
			FlurryHelper.onEndSession(DimScreenService.this);
			FlurryHelper.onStartSession(DimScreenService.this);
		}
	};


	final void startDim(String commandSource)
	{
		// The isDimming check and the color setup run under dimmerViewMutex. A second call while
		// already dimming returns here, without logging or a refresh.
		synchronized (dimmerViewMutex)
		{
			if (isDimming())
				return;

			// The color is set before the view is attached, with saving off, so the overlay
			// appears at the stored value without refreshing the notification twice.
			setDimValue(PreferenceHelper.getInstance().getDimValue(), false, commandSource);
		}
		// Brightness goes into the layout params before addView so it takes effect on attach.
		// updateOverlaySize must follow addView, because it acts only on an attached overlay.
		updateScreenBrightness();
		windowManager.addView(dimmerView, dimmerLayoutParams);
		updateOverlaySize();
		onDimScreenChanged();
		updateNotification();

		// Register session start for Flurry
		FlurryHelper.onStartSession(this);
		// Log dim start
		FlurryHelper.logDimStartEvent(commandSource);
	}

	final void stopDim(String commandSource)
	{
		synchronized (dimmerViewMutex)
		{
			if (!isDimming())
				return;

			// Removing the view is what makes isDimming false.
			windowManager.removeView(dimmerView);
		}

		onDimScreenChanged();
		updateNotification();

		// Log dim stop
		FlurryHelper.onStartSession(this);
		FlurryHelper.logDimStopEvent(commandSource);
		// Stop Flurry session
		FlurryHelper.onEndSession(this);
	}

	final boolean isDimming()
	{
		// Attachment to a window is the only dimming state; there is no separate flag to keep in
		// step.
		return dimmerView.getParent() != null;
	}

	/**
	 * Calls the change listener, if any
	 */
	private void onDimScreenChanged()
	{
		// Does nothing before the first bind, since serviceBinder is created in onBind.
		if (serviceBinder != null)
			serviceBinder.onDimScreenChanged();
	}

	private void registerScreenReceiver()
	{
		// SCREEN_ON and SCREEN_OFF are delivered only to receivers registered in code, which is
		// why this receiver is registered here at runtime.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.setPriority(999);
		registerReceiver(mScreenReceiver, filter);
	}

	private void unregisterScreenReceiver()
	{
		try
		{
			// Any exception, such as the receiver not being registered, is swallowed so that
			// onDestroy can finish.
			unregisterReceiver(mScreenReceiver);
		}
		catch (Exception e)
		{
		}
	}

	final void startAutoMode()
	{
		Log.d(LOG_TAG, "Registering light sensor");

		// -1 marks both readings as unknown, so autoDimWithSensorValues does nothing until each
		// sensor has reported at least once in this run.
		lastLightSensorValue = -1;
		lastProximitySensorValue = -1;

		// Both listeners feed autoDimWithSensorValues. stopAutoMode unregisters them only when
		// isAutoModeWorking was true.
		sensorManager.registerListener(mProximitySensorListener, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(mLightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);

		// The indicator starts with only the blinking icon. startAutoModeTimeLapse shows the
		// countdown, and the animation task shows the stopped marker.
		indicatorImageView.setVisibility(View.VISIBLE);
		indicatorTextView.setVisibility(View.INVISIBLE);
		indicatorStoppedView.setVisibility(View.INVISIBLE);

		if (PreferenceHelper.getInstance().getAutoModeType() == AutoModeType.TIME_LAPSE)
			startAutoModeTimeLapse();

		startAutoModeAnimation();

		// Each run ends after 30 seconds at the latest; the timeout fires on the timer thread.
		autoModeForceTimeOutTimerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				stopAutoMode();
			}
		};

		mTimer.schedule(autoModeForceTimeOutTimerTask, 30000L);

		// The animation task checks this flag on each tick and draws only while it is true.
		isAutoModeWorking = true;
		updateNotification();
	}

	private void startAutoModeTimeLapse()
	{
		// Only one countdown runs at a time. stopAutoMode nulls the field, so the next run creates
		// a new one.
		if (autoModeIndicatorTimeLapseTimerTask == null)
		{
			// The preference is in seconds, and the extra 500 ms adds one tick. For 10 s,
			// workingTime is 10500, and the run stops on the tick after 21 uncovered ticks have
			// counted 10500 ms.
			final int workingTime = PreferenceHelper.getInstance().getAutoModeTimeLapse() * 1000 + 500;

			autoModeIndicatorTimeLapseTimerTask = new TimerTask()
			{

				private int elapsedTime = 0;
				String remainingTimeText;
				private final Runnable updateIndicatorRunnable = new Runnable()
				{
					@Override
					public void run()
					{
						indicatorTextView.setText(remainingTimeText);
					}
				};
				private final Runnable unregisterLightSensorRunnable = new Runnable()
				{

					@Override
					public void run()
					{
						stopAutoMode();
					}
				};

				@Override
				public void run()
				{
					// Runs every 500 ms on the timer thread; stopAutoMode also cancels this task.
					if (elapsedTime >= workingTime)
					{
						Log.d(LOG_TAG, "Light sensor time expired!");
						stopAutoMode();
					}
					else
					{
						// With workingTime 10500, elapsed times of 0 and 500 both show 10, and an
						// elapsed time of 1000 shows 9.
						int remainingTime = (int) Math.ceil((workingTime - elapsedTime) / 1000);
						remainingTimeText = String.valueOf(remainingTime);

						// Only count time while nothing is close to the sensor
						if (!isVeryClose())
						{
							// Time during which something is near the proximity sensor does not
							// count, so covering the sensor holds the countdown.
							elapsedTime += 500;

							// Text changes are posted to the indicator view, since this task runs
							// on the timer thread.
							indicatorLayout.post(updateIndicatorRunnable);
						}
					}
				}
			};

			indicatorTextView.setVisibility(View.VISIBLE);
			// A delay of 0 runs the first tick immediately.
			mTimer.scheduleAtFixedRate(autoModeIndicatorTimeLapseTimerTask, 0, 500);
		}
	}

	private void startAutoModeAnimation()
	{
		synchronized (indicatorLayoutMutex)
		{
			// The indicator window is attached only if it is not already attached. A failed
			// addView is printed, and the animation task still starts.
			if (indicatorLayout.getParent() == null)
			{
				try
				{
					windowManager.addView(indicatorLayout, indicatorLayoutParams);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// Only one animation task exists at a time; stopAutoMode cancels and nulls it.
		if (autoModeIndicatorAnimationTimerTask == null)
		{
			autoModeIndicatorAnimationTimerTask = new TimerTask()
			{
				private boolean visible = false;

				private final Runnable updateStopIndicatorRunnable = new Runnable()
				{

					@Override
					public void run()
					{
						if (isVeryClose())
							indicatorStoppedView.setVisibility(View.VISIBLE);
						else
							indicatorStoppedView.setVisibility(View.INVISIBLE);
					}
				};

				@Override
				public void run()
				{
					// Ticks after isAutoModeWorking turns false do nothing, until stopAutoMode
					// cancels the task.
					if (isAutoModeWorking)
					{
						if (PreferenceHelper.getInstance().animateAutoModeIndicator())
						{
							Animation animation;
							// Alternates fade-in and fade-out on each 500 ms tick, starting with
							// fade-out because visible begins false.
							if (visible)
							{

								animation = AnimationUtils.loadAnimation(DimScreenService.this, R.anim.fade_in);
								indicatorImageView.setAnimation(animation);
							}
							else
							{
								animation = AnimationUtils.loadAnimation(DimScreenService.this, R.anim.fade_out);
								indicatorImageView.setAnimation(animation);
							}

							visible = !visible;
						}

						// The stopped marker is updated through the view's own queue and mirrors
						// isVeryClose, so it shows while the proximity sensor is covered.
						indicatorLayout.post(updateStopIndicatorRunnable);
					}
				}
			};

			mTimer.scheduleAtFixedRate(autoModeIndicatorAnimationTimerTask, 0, 500);
		}
	}

	final void stopAutoMode()
	{
		Log.v(LOG_TAG, "Unregister light sensor");

		// The old flag decides whether the sensors and the indicator window are released, so a
		// repeated call only cancels tasks and refreshes the notification.
		boolean autoModeWasWorking = isAutoModeWorking;
		isAutoModeWorking = false;

		if (autoModeForceTimeOutTimerTask != null)
		{
			autoModeForceTimeOutTimerTask.cancel();
			autoModeForceTimeOutTimerTask = null;
		}

		// Auto-mode updates pass shouldSave false. Here the current value is handed back to
		// PreferenceHelper with the save flag true, while the overlay is still shown.
		if (isDimming())
		{
			PreferenceHelper prefHelper = PreferenceHelper.getInstance();
			prefHelper.setDimValue(prefHelper.getDimValue(), true);
		}

		if (autoModeIndicatorTimeLapseTimerTask != null)
		{
			autoModeIndicatorTimeLapseTimerTask.cancel();
			autoModeIndicatorTimeLapseTimerTask = null;
		}

		if (autoModeIndicatorAnimationTimerTask != null)
		{
			autoModeIndicatorAnimationTimerTask.cancel();
			autoModeIndicatorAnimationTimerTask = null;
		}

		if (autoModeWasWorking)
		{
			sensorManager.unregisterListener(mProximitySensorListener);
			sensorManager.unregisterListener(mLightSensorListener);

			synchronized (indicatorLayoutMutex)
			{
				if (indicatorLayout.getParent() != null)
				{
					windowManager.removeView(indicatorLayout);
				}
			}

			// Wakes any thread waiting on lightSensorMutex once auto mode has ended.
			synchronized (lightSensorMutex)
			{
				lightSensorMutex.notifyAll();
			}
		}

		// Runs on every call, including the timeout on the timer thread and the call the unlock
		// poll posts to the main thread.
		updateNotification();
	}

	final boolean isVeryClose()
	{
		// A reading below the sensor's maximum range counts as close. Without a proximity sensor
		// the result is always true, so autoDimWithSensorValues never changes dimming.
		return proximitySensor != null
				? lastProximitySensorValue < proximitySensor.getMaximumRange() :
				true /* Assume is close */;
	}

	final void autoDimWithSensorValues()
	{
		if (lastLightSensorValue < 0 || lastProximitySensorValue < 0)
			// Return if one of the values is unknown
			return;

		if (isVeryClose())
		{
			// Ignore light sensor value if the proximity sensor is close
			return;
		}

		// At 5 lux or less the screen is dimmed with the value 0.4 + lux/10, so 0 lux gives about
		// 0.4, 3 lux 0.7 and 5 lux 0.9. Brighter light stops dimming.
		if (lastLightSensorValue <= 5)
		{
			final double autoValue = 0.4f + lastLightSensorValue / 10.0;
			// startDim does nothing if already dimming; otherwise it first applies the stored
			// value, which the next call replaces. Saving is off, so the notification and listener
			// are not refreshed for each reading.
			startDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_AUTO);
			setDimValue(autoValue, false, FLURRY_EVENT_ARG_COMMAND_SOURCE_AUTO);
		}
		else
			stopDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_AUTO);
	}

	final void setDimValue(double value, String commandSource)
	{
		// The two-argument form always saves, which refreshes the notification and the listener.
		setDimValue(value, true, commandSource);
	}

	final void setDimValue(double value, boolean shouldSave, String commandSource)
	{
		// Clamped to the range from the minimum up to 1.0: with a minimum of 0.2, a request of
		// 0.05 becomes 0.2 and one of 1.3 becomes 1.0.
		final double newDimValue = Math.min(Math.max(value, PreferenceHelper
				.getInstance().getMinDimValue()), 1.0);

		PreferenceHelper.getInstance().setDimValue((float) newDimValue, shouldSave);

		// alphaFactor is the opacity of the black layer and autoAlphaFactor that of the filter
		// color. At 1.0 they are 0 and 0.1, leaving a faint tint; at 0.5, 0.5 and about 0.058; at
		// 0, 1 and about 0.016, which gives an opaque, near-black overlay.
		double alphaFactor = (1 - newDimValue);
		double autoAlphaFactor = alphaFactor * -0.08421053f + 0.1f;

		// The filter color's own alpha is dropped; blendColors computes a new alpha from the two
		// factors.
		int finalColor = PreferenceHelper.getInstance().getFilterColor() & 0x00FFFFFF /*
		 * Remove alpha
		 */;
		// At a dim value of 1.0 the combined alpha is 1 - 0.9 × 1 = 0.1, the alpha byte is
		// round(25.5) = 26, and each color component stays essentially the filter color's own.
		finalColor = blendColors(autoAlphaFactor, finalColor, alphaFactor, 0x00000000);

		// dimmerView keeps this color while detached, so startDim can set it before attaching.
		dimmerView.setBackgroundColor(finalColor);

		// Log dim changes at most once every five seconds
		if (isDimming())
			synchronized (isWaitingFlurryNotificationMutex)
			{
				// If no dim log event is already pending
				if (!isWaitingFlurryNotification)
				{
					isWaitingFlurryNotification = true;

					// The first change in a five-second window starts a thread that sleeps, clears
					// the flag and logs using that first call's commandSource. Later changes in
					// the same window are not logged separately.
					Thread newThread = new Thread()
					{
						public void run()
						{
							try
							{
								Thread.sleep(5000L);
							}
							catch (InterruptedException ignored)
							{
							}

							synchronized (isWaitingFlurryNotificationMutex)
							{
								isWaitingFlurryNotification = false;
								// Update flurry log data
								FlurryHelper.onStartSession(DimScreenService.this);
								FlurryHelper.logDimChangeEvent(commandSource);
							}
						}
					};
					newThread.start();
				}
			}

		// Saving refreshes the notification text and buttons and tells the bound listener. Auto
		// mode and startDim pass false to skip both.
		if (shouldSave)
		{
			// Update notification
			updateNotificationContentViews();
			onDimScreenChanged();
		}
	}

	private int blendColors(double r1, int color1, double r2, int color2)
	{
		// Composites color1 at opacity r1 over color2 at opacity r2. The combined alpha is r = 1 -
		// (1 - r1)(1 - r2); for example, r1 = 0.1 and r2 = 0.5 give 0.55.
		double r = 1 - (1 - r1) * (1 - r2);

		final int componentMax = 0xFF;
		// Each channel is masked out, blended and shifted back. The alpha byte is 255 × r rounded
		// and placed in the top 8 bits.
		int r_color = blendColorComponent(r1, (componentMax << 16 & color1) >> 16, r2,
				(componentMax << 16 & color2) >> 16, r) << 16;
		int g_color = blendColorComponent(r1, (componentMax << 8 & color1) >> 8, r2,
				(componentMax << 8 & color2) >> 8, r) << 8;
		int b_color = blendColorComponent(r1, componentMax & color1, r2,
				componentMax & color2, r);

		return (int) Math.round(255.0 * r) << 24 | r_color | g_color | b_color;
	}

	private int blendColorComponent(double r1, int c1, double r2, int c2, double r)
	{
		// Divides by r to undo the opacity weighting, then clamps the channel to 0 through 255.
		int result = (int) ((c1 * r1 + (1 - r1) * r2 * c2) / r);
		return Math.max(Math.min(result, 255), 0);
	}

	final void updateOverlaySize()
	{
		// Only an attached overlay is resized, which is why startDim calls this after addView.
		if (isDimming())
		{
			int realWidth = 0;
			int realHeight = 0;

			Display display = windowManager.getDefaultDisplay();

			// The raw size includes the system bars, so the overlay, laid out with no limits,
			// covers them as well. API 17 and up use getRealSize; API 14 to 16 reach getRawWidth
			// and getRawHeight by reflection, falling back to the size visible to apps.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				Point realSize = new Point();
				display.getRealSize(realSize);
				realWidth = realSize.x;
				realHeight = realSize.y;

			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				try
				{
					Method mGetRawH = Display.class.getMethod("getRawHeight");
					Method mGetRawW = Display.class.getMethod("getRawWidth");
					realWidth = (Integer) mGetRawW.invoke(display);
					realHeight = (Integer) mGetRawH.invoke(display);
				}
				catch (Exception e)
				{
					realWidth = display.getWidth();
					realHeight = display.getHeight();
					Log.e("Display Info", "Couldn't use reflection to get the real display metrics.");
				}
			}
			else
			{
				realWidth = display.getWidth();
				realHeight = display.getHeight();
			}

			dimmerLayoutParams.width = realWidth;
			dimmerLayoutParams.height = realHeight;

			windowManager.updateViewLayout(dimmerView, dimmerLayoutParams);
		}
	}

	/**
	 * Creates the Notification
	 */
	final Notification createNotification()
	{
		// Create content intent (open application on click)
		Intent mainActivityIntent = new Intent(this, MainActivity.class);
		// Tapping the notification body opens MainActivity. FLAG_UPDATE_CURRENT keeps a single
		// PendingIntent for request code NOTIFICATION_ID.
		PendingIntent contentIntent = PendingIntent.getActivity(this,
				NOTIFICATION_ID, mainActivityIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Create the notification, set title and icon
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setSmallIcon(R.drawable.ic_stat_night_7).setContentIntent(contentIntent)
				.setOngoing(true);

		// Ongoing, so it cannot be swiped away. Its content views are attached afterwards by
		// createNotificationContentViews.
		return notificationBuilder.build();
	}

	final void createNotificationContentViews()
	{
		// Reset first; only the Jelly Bean branch sets it back to true.
		isUsingCustomBigNotification = false;
		// Below Honeycomb the simple layout has only its percentage label wired, and
		// updateNotificationContentViews leaves that layout untouched.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			notificationView = new RemoteViews(getPackageName(),
					R.layout.dynamic_notification);

			// Do nothing when the percentage is clicked
			PendingIntent ignoreIntent = PendingIntent.getBroadcast(this, 0,
					new Intent(INTENT_ACTION_IGNORE), 0);

			notificationView.setOnClickPendingIntent(
					R.id.notificationPercentageTextView, ignoreIntent);

			notification.contentView = notificationView;
		}
		else
		{
			// Creates the Intents and tie them to the remoteViews

			Intent increaseBright = new Intent(INTENT_ACTION_INCREASE);
			Intent decreaseBright = new Intent(INTENT_ACTION_DECREASE);
			Intent pauseScreenDim = new Intent(INTENT_ACTION_PAUSE);
			Intent startScreenDim = new Intent(INTENT_ACTION_START);
			Intent stopScreenDim = new Intent(INTENT_ACTION_STOP);
			Intent ignoreDimming = new Intent(INTENT_ACTION_IGNORE);

			// All of these use request code 0 but differ by action, so each one gets its own
			// PendingIntent.
			PendingIntent increaseBrightPendingIntent = PendingIntent.getBroadcast(
					this, 0, increaseBright, 0);
			PendingIntent decreaseBrightPendingIntent = PendingIntent.getBroadcast(
					this, 0, decreaseBright, 0);
			PendingIntent pauseScreenDimPendingIntent = PendingIntent.getBroadcast(
					this, 0, pauseScreenDim, 0);
			PendingIntent startScreenDimPendingIntent = PendingIntent.getBroadcast(
					this, 0, startScreenDim, 0);
			PendingIntent stopScreenDimPendingIntent = PendingIntent.getBroadcast(
					this, 0, stopScreenDim, 0);
			PendingIntent ignorePendingIntent = PendingIntent.getBroadcast(this, 0,
					ignoreDimming, 0);

			// Attach listeners
			notificationView = new RemoteViews(getPackageName(),
					currentTheme == Theme.DARK
							? R.layout.dynamic_notification_holo
							: R.layout.dynamic_notification_holo_light);

			notificationView.setOnClickPendingIntent(R.id.notificationMinusImageView,
					increaseBrightPendingIntent);
			notificationView.setOnClickPendingIntent(R.id.notificationPlusImageView,
					decreaseBrightPendingIntent);

			notificationView.setOnClickPendingIntent(
					R.id.notificationPauseTextView, pauseScreenDimPendingIntent);
			notificationView.setOnClickPendingIntent(
					R.id.notificationStartTextView, startScreenDimPendingIntent);
			notificationView.setOnClickPendingIntent(
					R.id.notificationStopTextView, stopScreenDimPendingIntent);
			notificationView.setOnClickPendingIntent(
					R.id.notificationPercentageTextView, ignorePendingIntent);

			notification.contentView = notificationView;

			// If Android is at least Jelly Bean, set bigger notification
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			{
				Intent setDimTenPercentege = new Intent(INTENT_ACTION_SET_DIM)
						.putExtra(INTENT_EXTRA_DIM_VALUE, 10);
				Intent setDimTwentyPercentege = new Intent(INTENT_ACTION_SET_DIM)
						.putExtra(INTENT_EXTRA_DIM_VALUE, 20);
				Intent setDimThirtyPercentege = new Intent(INTENT_ACTION_SET_DIM)
						.putExtra(INTENT_EXTRA_DIM_VALUE, 30);
				Intent setDimFortyPercentege = new Intent(INTENT_ACTION_SET_DIM)
						.putExtra(INTENT_EXTRA_DIM_VALUE, 40);
				Intent setDimFiftyPercentege = new Intent(INTENT_ACTION_SET_DIM)
						.putExtra(INTENT_EXTRA_DIM_VALUE, 50);
				Intent setDimSixtyPercentege = new Intent(INTENT_ACTION_SET_DIM)
						.putExtra(INTENT_EXTRA_DIM_VALUE, 60);
				Intent setDimSeventyPercentege = new Intent(INTENT_ACTION_SET_DIM)
						.putExtra(INTENT_EXTRA_DIM_VALUE, 70);
				Intent setDimEightyPercentege = new Intent(INTENT_ACTION_SET_DIM)
						.putExtra(INTENT_EXTRA_DIM_VALUE, 80);
				Intent setDimNinetyPercentege = new Intent(INTENT_ACTION_SET_DIM)
						.putExtra(INTENT_EXTRA_DIM_VALUE, 90);
				Intent setDimHundredPercentege = new Intent(INTENT_ACTION_SET_DIM)
						.putExtra(INTENT_EXTRA_DIM_VALUE, 100);

				// Same action with different extras. Distinct request codes from 10 to 100 are
				// needed because PendingIntent matching ignores extras; with one shared code,
				// every button would send the first percentage.
				PendingIntent setDimTenPercentegePendingIntent = PendingIntent
						.getBroadcast(this, 10, setDimTenPercentege, 0);
				PendingIntent setDimTwentyPercentegePendingIntent = PendingIntent
						.getBroadcast(this, 20, setDimTwentyPercentege, 0);
				PendingIntent setDimThirtyPercentegePendingIntent = PendingIntent
						.getBroadcast(this, 30, setDimThirtyPercentege, 0);
				PendingIntent setDimFortyPercentegePendingIntent = PendingIntent
						.getBroadcast(this, 40, setDimFortyPercentege, 0);
				PendingIntent setDimFiftyPercentegePendingIntent = PendingIntent
						.getBroadcast(this, 50, setDimFiftyPercentege, 0);
				PendingIntent setDimSixtyPercentegePendingIntent = PendingIntent
						.getBroadcast(this, 60, setDimSixtyPercentege, 0);
				PendingIntent setDimSeventyPercentegePendingIntent = PendingIntent
						.getBroadcast(this, 70, setDimSeventyPercentege, 0);
				PendingIntent setDimEightyPercentegePendingIntent = PendingIntent
						.getBroadcast(this, 80, setDimEightyPercentege, 0);
				PendingIntent setDimNinetyPercentegePendingIntent = PendingIntent
						.getBroadcast(this, 90, setDimNinetyPercentege, 0);
				PendingIntent setDimHundredPercentegePendingIntent = PendingIntent
						.getBroadcast(this, 100, setDimHundredPercentege, 0);

				notificationBigView = new RemoteViews(
						getPackageName(),
						currentTheme == Theme.DARK
								? R.layout.dynamic_notification_holo_expanded
								: R.layout.dynamic_notification_holo_expanded_light);

				notificationBigView.setOnClickPendingIntent(R.id.notificationMinusImageView,
						increaseBrightPendingIntent);
				notificationBigView.setOnClickPendingIntent(R.id.notificationPlusImageView,
						decreaseBrightPendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationPauseTextView, pauseScreenDimPendingIntent);
				notificationBigView.setOnClickPendingIntent(
						R.id.notificationStartTextView, startScreenDimPendingIntent);
				notificationBigView.setOnClickPendingIntent(
						R.id.notificationStopTextView, stopScreenDimPendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationSetDim10PercentegeImageView,
						setDimTenPercentegePendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationSetDim20PercentegeImageView,
						setDimTwentyPercentegePendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationSetDim30PercentegeImageView,
						setDimThirtyPercentegePendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationSetDim40PercentegeImageView,
						setDimFortyPercentegePendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationSetDim50PercentegeImageView,
						setDimFiftyPercentegePendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationSetDim60PercentegeImageView,
						setDimSixtyPercentegePendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationSetDim70PercentegeImageView,
						setDimSeventyPercentegePendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationSetDim80PercentegeImageView,
						setDimEightyPercentegePendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationSetDim90PercentegeImageView,
						setDimNinetyPercentegePendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationSetDim100PercentegeImageView,
						setDimHundredPercentegePendingIntent);

				notificationBigView.setOnClickPendingIntent(
						R.id.notificationPercentageTextView, ignorePendingIntent);

				// bigContentView is the layout shown when the notification is expanded, on Jelly
				// Bean and later.
				notification.bigContentView = notificationBigView;

				isUsingCustomBigNotification = true;
			}
		}

		// Ends by posting the rebuilt notification with the current state.
		updateNotification();
	}

	private void updateNotificationContentViews()
	{
		int startButtonVisibility = View.GONE;
		int stopButtonVisibility = View.VISIBLE;
		int controlsVisibility = View.GONE;

		boolean isDimming = isDimming();

		// Below Honeycomb nothing here is changed or posted; updateNotification still re-posts the
		// notification.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			// A persistent notification hides the stop button, leaving pause and start.
			if (PreferenceHelper.getInstance().isPersistentNotification())
				stopButtonVisibility = View.GONE;

			// While dimming, the controls and the percentage show and start is hidden. Otherwise
			// only start shows, plus stop when the notification is not persistent.
			if (isDimming)
			{
				startButtonVisibility = View.GONE;
				controlsVisibility = View.VISIBLE;
			}
			else
			{
				startButtonVisibility = View.VISIBLE;
				controlsVisibility = View.GONE;
			}

			notificationView.setViewVisibility(R.id.notificationStopTextView,
					stopButtonVisibility);

			notificationView.setViewVisibility(R.id.notificationPauseTextView,
					controlsVisibility);

			notificationView.setViewVisibility(R.id.notificationPlusImageView,
					controlsVisibility);
			notificationView.setViewVisibility(R.id.notificationMinusImageView,
					controlsVisibility);

			notificationView.setViewVisibility(R.id.notificationPercentageTextView,
					controlsVisibility);

			notificationView.setViewVisibility(R.id.notificationStartTextView,
					startButtonVisibility);

			if (isUsingCustomBigNotification)
			{
				notificationBigView.setViewVisibility(R.id.notificationStopTextView,
						stopButtonVisibility);

				notificationBigView.setViewVisibility(R.id.notificationPauseTextView,
						controlsVisibility);

				notificationBigView.setViewVisibility(R.id.notificationPlusImageView,
						controlsVisibility);
				notificationBigView.setViewVisibility(R.id.notificationMinusImageView,
						controlsVisibility);

				notificationBigView.setViewVisibility(
						R.id.notificationPercentageTextView, controlsVisibility);

				notificationBigView.setViewVisibility(
						R.id.notificationPercentageDecoratorLayout, controlsVisibility);

				notificationBigView.setViewVisibility(R.id.notificationStartTextView,
						startButtonVisibility);
			}

			if (isDimming)
			{
				// A dim value of 0.05 gives 5 and the text "05%"; a value of 1.0 gives "100%".
				int percentege = Math.round(PreferenceHelper.getInstance().getDimValue() * 100);
				String percentegeText = String.format("%02d%%", percentege);
				notificationView.setTextViewText(R.id.notificationPercentageTextView,
						percentegeText);

				if (isUsingCustomBigNotification)
				{
					notificationBigView.setTextViewText(R.id.notificationPercentageTextView,
							percentegeText);

					// Buttons at or below the percentage show as full: at 63%, 10 through 60 are
					// full and 70 through 100 are empty.
					notificationBigView.setImageViewResource(
							R.id.notificationSetDim10PercentegeImageView,
							getProgressButtonImageResource(percentege >= 10));
					notificationBigView.setImageViewResource(
							R.id.notificationSetDim20PercentegeImageView,
							getProgressButtonImageResource(percentege >= 20));
					notificationBigView.setImageViewResource(
							R.id.notificationSetDim30PercentegeImageView,
							getProgressButtonImageResource(percentege >= 30));
					notificationBigView.setImageViewResource(
							R.id.notificationSetDim40PercentegeImageView,
							getProgressButtonImageResource(percentege >= 40));
					notificationBigView.setImageViewResource(
							R.id.notificationSetDim50PercentegeImageView,
							getProgressButtonImageResource(percentege >= 50));
					notificationBigView.setImageViewResource(
							R.id.notificationSetDim60PercentegeImageView,
							getProgressButtonImageResource(percentege >= 60));
					notificationBigView.setImageViewResource(
							R.id.notificationSetDim70PercentegeImageView,
							getProgressButtonImageResource(percentege >= 70));
					notificationBigView.setImageViewResource(
							R.id.notificationSetDim80PercentegeImageView,
							getProgressButtonImageResource(percentege >= 80));

					notificationBigView.setImageViewResource(
							R.id.notificationSetDim90PercentegeImageView,
							getProgressButtonImageResource(percentege >= 90));
					notificationBigView.setImageViewResource(
							R.id.notificationSetDim100PercentegeImageView,
							getProgressButtonImageResource(percentege >= 100));
				}
			}

			// Posted here, so the refresh from setDimValue reaches the status bar without going
			// through updateNotification's priority logic.
			notificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	private int getProgressButtonImageResource(boolean set)
	{
		if (set)
		{
			return R.drawable.ic_stat_dim_button_full;
		}
		else
		{
			// The filled icon is the same for both themes; the empty icon follows currentTheme.
			return currentTheme == Theme.DARK
					? R.drawable.ic_stat_dim_button_empty
					: R.drawable.ic_stat_dim_button_dark_empty;
		}
	}

	final void updateNotification()
	{
		updateNotificationContentViews();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{

			// On Jelly Bean and later, each call resets the timestamp and the priority from the
			// preference and the lock-screen flag.
			notification.when = System.currentTimeMillis();

			NotificationPriority priority = PreferenceHelper.getInstance().getNotificationPriority();
			int notificationPriority = Notification.PRIORITY_DEFAULT;
			// Any priority other than MAX or MIN keeps the default.
			switch (priority)
			{
				case MAX:
					// A timestamp far in the future sorts the notification ahead of others with
					// the same priority.
					notification.when = Long.MAX_VALUE / 4;
					notificationPriority = Notification.PRIORITY_MAX;
					break;
				case MIN:
					notificationPriority = Notification.PRIORITY_MIN;
					break;
			}

			// The lock-screen flag overrides the preference until the next screen-on clears it.
			if (shouldSetMaxDuringLockscreen)
			{
				Log.d(LOG_TAG, "Dynamic notification, setting high priority notification icon");
				notification.priority = Notification.PRIORITY_MAX;
				notification.when = Long.MAX_VALUE / 4;
			}
			else
			{
				Log.d(LOG_TAG, String.format("Changing notification priority: [%s]", priority.toString()));
				notification.priority = notificationPriority;
			}
		}

		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	final void updateScreenBrightness()
	{
		// 0.01 asks for a very low backlight while the overlay window is shown; -1 leaves
		// brightness to the system.
		if (PreferenceHelper.getInstance().overrideScreenBrightness())
			dimmerLayoutParams.screenBrightness = 0.01f;
		else
			dimmerLayoutParams.screenBrightness = -1f;

		// When not dimming, the params are only stored; startDim applies them through addView.
		if (isDimming())
			windowManager.updateViewLayout(dimmerView, dimmerLayoutParams);
	}

	/**
	 * Returns the navigation bar size, in pixels
	 *
	 */
	public int getNavBarSize()
	{
		// Devices with a menu or back key are taken to have no on-screen bar and get 0. Before
		// Honeycomb the menu check stays false; from Honeycomb up to, but not including, KitKat a
		// menu key is assumed, so those versions always return 0.
		boolean hasMenuKey = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			hasMenuKey = ViewConfiguration.get(this).hasPermanentMenuKey();
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			hasMenuKey = true;

		boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

		int navigationBarHeight = 0;

		if (!hasMenuKey && !hasBackKey)
		{
			Resources resources = getResources();
			int orientation = getResources().getConfiguration().orientation;

			int resourceId;
			// The system dimension is looked up by name: portrait uses navigation_bar_height,
			// while landscape uses the landscape height on tablets and navigation_bar_width on
			// phones.
			if (isTablet())
			{
				resourceId = resources.getIdentifier(
						orientation == Configuration.ORIENTATION_PORTRAIT
								? "navigation_bar_height"
								: "navigation_bar_height_landscape", "dimen",
						"android");
			}
			else
			{
				resourceId = resources.getIdentifier(
						orientation == Configuration.ORIENTATION_PORTRAIT
								? "navigation_bar_height"
								: "navigation_bar_width", "dimen", "android");
			}

			// getIdentifier returns 0 when no such resource exists, which leaves the result at 0.
			if (resourceId > 0)
			{
				navigationBarHeight = getResources().getDimensionPixelSize(resourceId);
			}
		}

		return navigationBarHeight;
	}

	private boolean isTablet()
	{
		// Large and extra-large screen layouts count as tablets.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Binder to allow application components to communicate with the DimScreenService object.
	 */
	public static class DimScreenBinder extends Binder
	{
		private final DimScreenService service;
		/**
		 * Held weakly, so the binder does not keep its listener alive; a listener that has been
		 * collected is simply skipped.
		 */
		private WeakReference<DimScreenChangedListener> mListener;

		public DimScreenBinder(DimScreenService service)
		{
			this.service = service;
		}

		/**
		 * Calls from bound clients are logged with the activity as the command source.
		 */
		public void setDimValue(double newValue, boolean shouldSave)
		{
			service.setDimValue(newValue, shouldSave, FLURRY_EVENT_ARG_COMMAND_SOURCE_ACTIVITY);
		}

		public void startDim()
		{
			service.startDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_ACTIVITY);
		}

		public void stopDim()
		{
			service.stopDim(FLURRY_EVENT_ARG_COMMAND_SOURCE_ACTIVITY);
		}

		/**
		 * Determines whether the screen is being dimmed or not. Use this method to
		 * coordinate UI with the service
		 *
		 * @return true if the screen is being dimmed, otherwise false
		 */
		public boolean isDimming() {
			return service.isDimming();
		}

		/**
		 * Sets up an DimScreenChangedListener to get notified whenever the
		 * screen changes
		 *
		 * @param listener The DimScreenChangedListener
		 * that will be called back
		 */
		public void setDimScreenChangedListener(DimScreenChangedListener listener) {
			// Replaces any previous listener; only one is kept.
			mListener = new WeakReference<>(listener);
		}

		final void onDimScreenChanged()
		{
			if (mListener != null)
			{
				DimScreenChangedListener listener = mListener.get();
				if (listener != null)
					listener.onDimScreenChanged();
			}
		}
	}

	/**
	 * Invoked after startDim, after stopDim, and after setDimValue calls that save.
	 */
	interface DimScreenChangedListener
	{
		/**
		 * Invoked whenever the dim screen state changes.
		 */
		void onDimScreenChanged();
	}
}

/*
 * Builds a request-parameter object of a given class by reflection and fills its fields with time,
 * app, OS, device, ad-identifier, telephony and network data. newParams requires a call from off
 * the main thread and delegates to getUserRequestParams. That method creates the instance through
 * a public no-argument constructor and runs each setter in populateParams. A reflective failure
 * yields null rather than an exception.
 */
package com.nornera.android.core.profile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.nornera.android.core.communication.util.NetworkAccessTools;
import com.nornera.android.core.log.Logger;
import com.nornera.android.core.util.ScreenHelper;
import com.nornera.android.core.util.TimeUtils;
import com.nornera.android.core.util.Validator;
import com.nornera.android.core.util.time.TimeProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.TimeZone;

public class UserRequestParamsFactory<T extends UserRequestParams>
{
	private static final String logTag = Logger.makeTag(UserRequestParamsFactory.class);

	private Class<T> paramsClass;
    private TimeProvider timeProvider;
	private ScreenHelper screenHelper;

	public UserRequestParamsFactory(Class<T> paramsClass, TimeProvider timeProvider, ScreenHelper screenHelper)
	{
		this.paramsClass = paramsClass;
        this.timeProvider = timeProvider;
		this.screenHelper = screenHelper;
	}

	/**
	 * Returns null when paramsClass lacks a public no-argument constructor, is abstract, or has a
	 * constructor that throws. Exceptions raised by the setters are not in the catch list and
	 * propagate to the caller.
	 */
	public T getUserRequestParams(Context context)
	{
		T params = null;

		try
		{
			params = paramsClass.getConstructor().newInstance();
			populateParams(params, context);

		} catch (NoSuchMethodException | InvocationTargetException | InstantiationException | IllegalAccessException e)
		{
			params = null;
		}

		return params;
	}

	private void populateParams(T params, Context context)
	{
		setTimezone(params);
		setTimestamp(params);
		setHour(params);
		setPackageName(params, context);
		setSdkVersion(params);
		setOsInfo(params);
		setDeviceInfo(params);
		setAdIdentifiers(params, context);

		setTelephonyInfo(params, context);
		setConnectionInfo(params, context);

	}

	private void setTimezone(T params)
	{
		// Stores the zone id string rather than a numeric offset.
		params.mTimezone = TimeZone.getDefault().getID();
	}

	private void setTimestamp(T params)
	{
		params.mTimestamp = timeProvider.currentTimeMillis();
	}

	private void setHour(T params)
	{
		// The hour comes from TimeUtils, not from the injected TimeProvider, so a fake clock
		// changes mTimestamp but not mHour.
		params.mHour = TimeUtils.getCurrentHour();
	}

	private void setPackageName(T params, Context context)
	{
		params.mPackageName = context.getPackageName();
	}

	private void setSdkVersion(T params)
	{
		// Both version values are fixed here rather than read from the build.
		params.mSdkVersionName = "3.3.2";
		params.mSdkCodeVersion = 30302;
	}

	private void setOsInfo(T params)
	{
		params.mOsName = "android";
		params.mOsVersionCode = Device.ANDROID_VERSION_CODE;
	}

	private void setDeviceInfo(T params)
	{
		params.mDeviceModel = Device.MODEL;
		params.mDeviceManufacturer = Device.MANUFACTURER;
		params.mDeviceDesignName = Device.INDUSTRIAL_DESIGN_NAME;
		params.mScreenDensityRatio = screenHelper.getDensity();
	}

	private void setAdIdentifiers(T params, Context context)
	{
		params.mGoogleAId = Device.getGoogleAdvertisingId(context);
		params.mAdIdentifier = Device.getAdOrDeviceId(context);
		params.mAdTrackingEnabled = Device.isAdTrackingEnabled(context);
		params.mNorneRaId = Device.getDeviceId(context);
	}

	private void setTelephonyInfo(T params, Context context)
	{
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

		params.mSimCountryISO = Device.getSimCountryIso(tm);
		params.mNetworkCountryISO = Device.getNetworkCountryIso(tm);
		params.mSimOperator = Device.getSimCarrierName(tm);
		params.mNetworkOperator = Device.getNetworkCarrierName(tm);
	}

	private void setConnectionInfo(T params, Context context)
	{
		NetworkInfo networkInfo = NetworkAccessTools.getActiveNetworkInfo(context);

		// Connection fields stay unset when there is no active network, or when it is neither
		// connected nor connecting. For example, a connected mobile network stores both its type
		// and its subtype, while Wi-Fi leaves mMobileConnectionType unset.
		if (networkInfo != null && networkInfo.isConnectedOrConnecting())
		{
			// Stored as the decimal string of the ConnectivityManager type constant.
			params.mConnectionType = String.valueOf(networkInfo.getType());

			if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
			{
				params.mMobileConnectionType = String.valueOf(networkInfo.getSubtype());
			}
		}
	}

	/**
	 * The main-thread check guards only this entry point; getUserRequestParams is public and skips
	 * it.
	 */
	public T newParams(Context context)
	{
		// must never be called from the main thread
		Validator.notMainThread("Get UserRequestParams");
		return getUserRequestParams(context);

	}
}

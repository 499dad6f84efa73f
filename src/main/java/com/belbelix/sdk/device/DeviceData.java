/*
 * The values are read when from() is called and kept as they were; later rotation or a change of
 * locale is not seen by an existing instance.
 */
package com.belbelix.sdk.device;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import java.util.Locale;

/**
 * The device's id, screen size (pixels) and locale country, read once.
 */
public class DeviceData {
    @NonNull
    private final DeviceId deviceId;
    @NonNull
    private final Point screenSize;
    @NonNull
    private final LocaleInfo localeInfo;

    private DeviceData(@NonNull final DeviceId deviceId, @NonNull final Point screenSize,
                       @NonNull final LocaleInfo localeInfo) {
        this.deviceId = deviceId;
        this.screenSize = screenSize;
        this.localeInfo = localeInfo;
    }

    @NonNull
    public static DeviceData from(@NonNull final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final Locale locale = Locale.getDefault();
        // Width and height follow the orientation at the time of the call: a 1080 by 1920 portrait
        // screen read in landscape gives 1920 by 1080. getScreenSize hands out this same Point,
        // not a copy.
        return new DeviceData(DeviceId.from(context),
                new Point(metrics.widthPixels, metrics.heightPixels),
                new LocaleInfo(locale.getCountry()));
    }

    @NonNull
    public DeviceId getDeviceId() {
        return deviceId;
    }

    @NonNull
    public Point getScreenSize() {
        return screenSize;
    }

    @NonNull
    public LocaleInfo getLocaleInfo() {
        return localeInfo;
    }

    /**
     * Its constructor is package-private, so only this package builds one.
     */
    public static final class LocaleInfo {
        @NonNull
        public final String country;

        LocaleInfo(@NonNull final String country) {
            this.country = country;
        }
    }
}

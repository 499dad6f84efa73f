package com.belbelix.sdk.device;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Method;

/**
 * Reads the advertising id and the limit-ad-tracking setting from Google Play services, when the
 * app has them; the SDK does not depend on them, so they are looked up by name. Without them there
 * is no id, and tracking counts as not limited.
 */
public class AdvertisingIdInfoRetriever {
    @NonNull
    private final Context context;

    public AdvertisingIdInfoRetriever(@NonNull final Context context) {
        this.context = context;
    }

    @Nullable
    public String getAdvertisingId() {
        final Object info = getInfo();
        // The cast relies on getId returning a String.
        return info == null ? null : (String) call(info, "getId");
    }

    public boolean isLimitAdTrackingEnabled() {
        final Object info = getInfo();
        // Each call repeats the lookup. A null or non-Boolean result counts as not limited.
        return info != null && Boolean.TRUE.equals(call(info, "isLimitAdTrackingEnabled"));
    }

    @Nullable
    private Object getInfo() {
        try {
            // Any failure gives null: a missing class or method, or an exception from the call.
            // This includes the exception the lookup throws on the main thread.
            final Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            return client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
        } catch (final Exception e) {
            return null;
        }
    }

    @Nullable
    private static Object call(@NonNull final Object target, @NonNull final String name) {
        try {
            final Method method = target.getClass().getMethod(name);
            return method.invoke(target);
        } catch (final Exception e) {
            return null;
        }
    }
}

/*
 * Picks a device identifier from the first source that yields a non-empty value: the advertising
 * ID, then the platform ANDROID_ID, then a random UUID kept in default shared preferences. Each
 * result pairs the id with a label naming its source. A separate path returns an upper-cased MD5
 * hex digest of ANDROID_ID, cached in a static field.
 */
package com.belbelix.sdk.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.logger.Logger;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class DeviceId {
    /**
     * Cached digest shared by all callers; it stays empty until ANDROID_ID is readable, so a
     * failed read is retried on the next call.
     */
    private static @NonNull String hashDeviceId = "";

    @NonNull final public String id;
    @NonNull final public String type;

    DeviceId(@NonNull final String id, @NonNull final String type) {
        this.id = id;
        this.type = type;
    }

    @SuppressLint("HardwareIds")
    public static @NonNull DeviceId from(final Context context) {
        if (context == null) {
            // With no context nothing can be read or stored, so every such call returns a new
            // random id.
            return new DeviceId(UUID.randomUUID().toString(), "INTERNAL_ID");
        }
        // Source order matters: a non-empty advertising ID always wins over ANDROID_ID and the
        // stored UUID.
        String id = fetchAdvertisingId(context);
        if (! TextUtils.isEmpty(id)) {
            return new DeviceId(id, "GAID");
        }
        id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // `id` can be `null` or empty here.
        if (! TextUtils.isEmpty(id)) {
            return new DeviceId(id, "ANDROID_ID");
        }
        return new DeviceId(getInternalId(context), "INTERNAL_ID");
    }

    /**
     * Return the upper-case MD5 hash of the device's ANDROID_ID.
     * The value is cached once computed.
     *
     * @param context Application context
     * @return hashed ANDROID_ID
     */
    @SuppressLint("HardwareIds")
    public static @NonNull String getHashDeviceId(final @NonNull Context context) {
        if (TextUtils.isEmpty(hashDeviceId)) {
            final String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (! TextUtils.isEmpty(deviceId)) {
                // If MD5 is unavailable, md5 returns an empty string, so the cache stays empty and
                // is recomputed next time.
                hashDeviceId = md5(deviceId).toUpperCase(Locale.getDefault());
            }
        }
        return hashDeviceId;
    }

    private static @NonNull String md5(final @NonNull String text) {
        String hash = "";
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes(Charset.forName("UTF-8")));

            final byte[] messageDigest = digest.digest();
            final StringBuilder builder = new StringBuilder();
            for (final byte messageByte : messageDigest) {
                // Masking with 0xFF maps a signed byte to 0..255, e.g. -1 gives "ff" and 10 gives
                // "a", padded to "0a", so a 16-byte digest becomes 32 hex characters.
                final StringBuilder sb = new StringBuilder(Integer.toHexString(messageByte & 0xFF));
                while (sb.length() < 2) {
                    sb.insert(0, '0');
                }
                builder.append(sb);
            }
            hash = builder.toString();
        } catch (final NoSuchAlgorithmException e) {
            Logger.error(e.getMessage());
        }
        return hash;
    }

    static @Nullable String fetchAdvertisingId(@NonNull final Context context) {
        final AdvertisingIdInfoRetriever retriever = new AdvertisingIdInfoRetriever(context);
        return retriever.getAdvertisingId();
    }

    static @NonNull String getInternalId(@NonNull final Context context) {
        String id;
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final String key = "com.privito.sdk.android";
        id = sharedPreferences.getString(key, null);
        // Only an absent key creates a new UUID; once saved, later calls return that same value.
        if (id == null) {
            id = UUID.randomUUID().toString();
            sharedPreferences.edit().putString(key, id).apply();
        }
        return id;
    }
}

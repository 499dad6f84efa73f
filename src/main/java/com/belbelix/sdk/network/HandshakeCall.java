/*
 * Builds a JSON ad request from the unit id, the ad type, the offered network names, the device id
 * and the user data. execute posts it to the server's /handshake path and turns the answer into
 * the ad to show, blocking on the network in the caller's thread. Failures to build, send or read
 * the request, a missing server URL, a status other than 200 and an answer that can't be parsed
 * all reach the caller as IOException. The whole ads array is stored before the first showable ad
 * is picked.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.Belbelix;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.device.DeviceId;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.mediation.MediationAdapterRegistry;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;
import com.belbelix.sdk.user.UserDataStorage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Asks the ad server for an ad unit, offering the available mediation networks, and keeps the
 * answer in the unit's {@link AdUnitStorage}. The server's address is the app's manifest
 * meta-data {@value #SERVER_URL_KEY}.
 * <p/>
 * The answer lists ads in order: the server's own creatives (network {@code "direct"}) and the
 * networks to mediate. A network is built by the builder class that its config names; the
 * networks' adapters are not part of this build, so a mediated network is skipped, and the first
 * creative is the ad.
 */
public class HandshakeCall {
    public static final String SERVER_URL_KEY = "com.belbelix.sdk.SERVER_URL";
    private static final String DIRECT = "direct";

    @NonNull
    private final String adUnitId;
    /**
     * The networks offered to the server by name in the request. builderName searches them in this
     * order, and the first config that lists a network wins.
     */
    @NonNull
    private final List<MediationConfig> adapters;
    @NonNull
    private final AdType adType;
    @NonNull
    private final AdUnitStorage adUnitStorage;
    @NonNull
    private final HttpClient httpClient;

    public HandshakeCall(@NonNull final String adUnitId, @NonNull final List<MediationConfig> adapters,
                         @NonNull final AdType adType, @NonNull final AdUnitStorage adUnitStorage,
                         @NonNull final HttpClient httpClient) {
        this.adUnitId = adUnitId;
        this.adapters = adapters;
        this.adType = adType;
        this.adUnitStorage = adUnitStorage;
        this.httpClient = httpClient;
    }

    /**
     * @return the first ad of the answer that can be shown, or null when there is none (no fill)
     */
    @Nullable
    public JSONObject execute(@NonNull final Context context) throws IOException {
        final String body;
        // Building the JSON can throw the checked JSONException; it is wrapped so that callers
        // only deal with IOException.
        try {
            body = request(context).toString();
        } catch (final JSONException e) {
            throw new IOException("Ad request not built", e);
        }
        final HttpRequest request = new HttpRequest.Builder()
                .setUrl(serverUrl(context) + "/handshake").setBody(body).build();
        // A one-element array, because the anonymous factory can't assign a local variable. The
        // body must be read inside create, because HttpClient closes the stream as soon as create
        // returns.
        final String[] answer = new String[1];
        // The factory's content is only the status code; the body travels out through answer.
        final int status = httpClient.execute(request, new ResponseContentFactory<Integer>() {
            @NonNull
            @Override
            public ResponseContent<Integer> create(final int statusCode, @NonNull final InputStream stream) throws IOException {
                answer[0] = read(stream);
                return new ResponseContent<Integer>() {
                    @Override
                    public Integer getContent() {
                        return statusCode;
                    }
                };
            }
        }).getContent();
        // Only exactly 200 counts as success, so 204 or a 3xx answer also throws. When the call
        // runs through AdLoadable, the Loader reports this ServerException as a load error,
        // because it is an IOException.
        if (status != 200) {
            throw new ServerException("Ad server answered " + status + " for " + adUnitId);
        }
        try {
            // optJSONArray gives null when the answer has no ads array; setAds then receives that
            // null and firstShowable reports no fill. A body that is not a JSON object throws
            // JSONException here.
            final JSONArray ads = new JSONObject(answer[0]).optJSONArray("ads");
            // The whole list is handed to storage before picking, so the mediated entries that the
            // loop skips are still passed on for the unit.
            adUnitStorage.setAds(ads);
            return firstShowable(ads);
        } catch (final JSONException e) {
            throw new ServerException("Ad server answer not understood: " + e.getMessage());
        }
    }

    @NonNull
    private JSONObject request(@NonNull final Context context) throws JSONException {
        final JSONArray names = new JSONArray();
        for (final MediationConfig config : adapters) {
            names.put(config.name());
        }
        final UserDataStorage user = UserDataStorage.getInstance();
        final JSONObject userData = new JSONObject()
                .put("interests", new JSONArray(user.getUserInterests()));
        if (user.getUserGender() != null) {
            userData.put("gender", user.getUserGender().name());
        }
        if (user.getUserBirthday() != null) {
            userData.put("birthday", user.getUserBirthday().getTime());
        }
        return new JSONObject()
                .put("adUnitId", adUnitId)
                .put("adType", adType.name())
                .put("adapters", names)
                .put("testMode", Belbelix.isTestMode())
                .put("bundle", context.getPackageName())
                .put("sdkVersion", Belbelix.sdkVersion())
                .put("uuid", DeviceId.from(context).id)
                .put("user", userData);
    }

    @Nullable
    private JSONObject firstShowable(@Nullable final JSONArray ads) throws JSONException {
        if (ads == null) {
            return null;
        }
        for (int i = 0; i < ads.length(); i++) {
            final JSONObject ad = ads.getJSONObject(i);
            final String network = ad.getString("network");
            if (DIRECT.equals(network)) {
                return ad;
            }
            final String builder = builderName(network);
            // The wording of the warning depends on whether the registry returns a builder for
            // that name; the entry is skipped either way.
            Logger.warn("Skipping network " + network + (MediationAdapterRegistry.findAdapterBuilder(builder) == null
                    ? ": its adapter builder can't be built" : ": its adapter is not in this build"));
        }
        return null;
    }

    @Nullable
    private String builderName(@NonNull final String network) {
        for (final MediationConfig config : adapters) {
            if (config.names().contains(network)) {
                return adType == AdType.BANNER ? config.getBannerAdapterBuilder() : config.getNativeAdapterBuilder();
            }
        }
        return null;
    }

    @NonNull
    public static String serverUrl(@NonNull final Context context) throws IOException {
        try {
            final ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            final String url = info.metaData == null ? null : info.metaData.getString(SERVER_URL_KEY);
            if (url == null) {
                throw new IOException(SERVER_URL_KEY + " is missing from the manifest");
            }
            return url;
        } catch (final PackageManager.NameNotFoundException e) {
            throw new IOException(e);
        }
    }

    @NonNull
    static String read(@NonNull final InputStream stream) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toString("UTF-8");
    }
}

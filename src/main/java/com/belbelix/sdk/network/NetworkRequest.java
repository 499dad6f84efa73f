/*
 * Holds one JSON post and sends it synchronously through HttpClient. The status of the answer
 * sorts the result into success, a retryable failure or a final refusal. It is Parcelable, so the
 * url, the body and the failure count can be written to a Parcel and rebuilt unchanged. This class
 * only stores and parcels retryCount; it never changes it.
 */
package com.belbelix.sdk.network;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * A JSON body to post to a URL, as {@link com.belbelix.sdk.CallbackService} sends it in the
 * background. A server error (5xx) fails with {@link IOException}, so the request is sent again
 * later; any other failed status with {@link RequestException}.
 */
public class NetworkRequest implements Parcelable {
    @NonNull
    private final String url;
    @NonNull
    private final String body;

    /**
     * How many times sending has failed so far.
     */
    public int retryCount;

    public NetworkRequest(@NonNull final String url, @NonNull final String body) {
        this.url = url;
        this.body = body;
    }

    /**
     * Only the status matters; the response body is ignored. Example: 503 throws IOException, 404
     * throws RequestException, and 200 or 204 returns normally. A connection failure also leaves
     * HttpClient as IOException, so it is treated like a server error.
     */
    public void send(@NonNull final Context context, @NonNull final HttpClient httpClient)
            throws RequestException, IOException {
        final HttpRequest request = new HttpRequest.Builder().setUrl(url).setBody(body).build();
        final Integer status = httpClient.execute(request, new ResponseContentFactory<Integer>() {
            @NonNull
            @Override
            public ResponseContent<Integer> create(final int statusCode, @NonNull final InputStream responseStream) {
                return new ResponseContent<Integer>() {
                    @Override
                    public Integer getContent() {
                        return statusCode;
                    }
                };
            }
        }).getContent();
        if (status >= 500) {
            throw new IOException("Server error " + status + " from " + url);
        }
        // Reached only for statuses below 500, so it covers 3xx and 4xx; a redirect counts as a
        // refusal.
        if (status >= 300) {
            throw new RequestException("Request refused with " + status + " by " + url);
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are needed.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // createFromParcel reads url, then body, then retryCount, so these three writes must stay
        // in this order.
        dest.writeString(url);
        dest.writeString(body);
        dest.writeInt(retryCount);
    }

    public static final Creator<NetworkRequest> CREATOR = new Creator<NetworkRequest>() {
        @Override
        public NetworkRequest createFromParcel(final Parcel in) {
            // Java evaluates the two readString arguments left to right, which matches the
            // url-then-body write order.
            final NetworkRequest request = new NetworkRequest(in.readString(), in.readString());
            request.retryCount = in.readInt();
            return request;
        }

        @Override
        public NetworkRequest[] newArray(final int size) {
            return new NetworkRequest[size];
        }
    };
}

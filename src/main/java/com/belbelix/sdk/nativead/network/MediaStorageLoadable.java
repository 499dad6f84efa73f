/*
 * Downloads a URL into MediaStorage as a Loader.Loadable and keeps the stored path as the result.
 * load() parses the URL and downloads only http and https schemes, through MediaDownloader.
 * MediaDownloader runs an HttpClient request with MediaStorageResponseFactory, whose
 * StoredResponseContent saves the body while the response is open, and only for 2xx status codes.
 * The path returned by the storage becomes the volatile result read by getResult(). If no path
 * comes back, load() throws IOException. Cancellation is only recorded and reported; load() does
 * not consult it.
 */
package com.belbelix.sdk.nativead.network;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;
import android.support.annotation.WorkerThread;

import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.http.HttpClient;
import com.belbelix.sdk.network.http.HttpRequest;
import com.belbelix.sdk.network.http.ResponseContent;
import com.belbelix.sdk.network.http.ResponseContentFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Downloads media over http(s) and saves it to the media storage.
 */
@Keep
public class MediaStorageLoadable implements Loader.Loadable {

    @NonNull
    private final MediaStorage mediaStorage;
    @NonNull
    private final String url;

    /**
     * The result of the load, or null if the load failed.
     */
    @Nullable
    private volatile String result;

    /**
     * True if the loading has been canceled, false otherwise.
     */
    private volatile boolean isCanceled;

    public MediaStorageLoadable(@NonNull MediaStorage mediaStorage,
                                @NonNull String url) {
        this.mediaStorage = mediaStorage;
        this.url = url;
    }

    @Nullable
    public String getResult() {
        // Volatile, so a thread other than the worker sees the path written by load(); null before
        // a successful load.
        return result;
    }

    @Override
    public void cancelLoad() {
        // Only sets the flag reported by isLoadCanceled(); load() never reads it, so a download
        // already under way is not stopped here.
        isCanceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return isCanceled;
    }

    @Override
    @WorkerThread
    public void load() throws IOException, InterruptedException {
        Uri uri = Uri.parse(url);
        // A scheme such as "file" skips the download and leaves result unchanged, which is null on
        // a first call and leads to the exception below.
        if (MediaDownloader.isHttpUri(uri))
            result = MediaDownloader.download(mediaStorage, uri);
        if (result == null) {
            // The same IOException covers an unsupported scheme, a non-2xx status and a save that
            // returns null, so callers cannot tell these apart by type.
            throw new IOException("Failed to decode stream.");
        }
    }

    @VisibleForTesting
    final static class MediaDownloader {
        @VisibleForTesting
        static boolean isHttpUri(@NonNull Uri uri) {
            String scheme = uri.getScheme();
            // Matching is case-sensitive, so a scheme written as "HTTP" is rejected. A relative
            // URI has a null scheme, which equals() treats as no match.
            return "http".equals(scheme) || "https".equals(scheme);
        }

        @Nullable
        @VisibleForTesting
        static String download(@NonNull MediaStorage mediaStorage, @NonNull Uri uri) throws IOException {
            HttpClient httpClient = new HttpClient(false);
            String url = uri.toString();
            HttpRequest request = new HttpRequest.Builder()
                    .setUrl(url)
                    .build();
            // The factory gets the status code and body stream from the client, so saving happens
            // inside execute(). The URL string is passed on to MediaStorage.save along with the
            // stream.
            ResponseContentFactory<String> responseFactory = new MediaStorageResponseFactory(mediaStorage, url);
            ResponseContent<String> responseContent = httpClient.execute(request, responseFactory);
            // Either the saved path, or null when the status was not 2xx or the storage returned
            // null.
            return responseContent.getContent();
        }
    }

    /**
     * Response factory which saves the data stream using the provided media storage object.
     */
    @VisibleForTesting
    final static class MediaStorageResponseFactory implements ResponseContentFactory<String> {

        @NonNull
        private final MediaStorage mediaStorage;
        @NonNull
        private final String url;

        @VisibleForTesting
        MediaStorageResponseFactory(@NonNull MediaStorage mediaStorage,
                                    @NonNull String url) {
            this.mediaStorage = mediaStorage;
            this.url = url;
        }

        @NonNull
        @Override
        public ResponseContent<String> create(final int statusCode,
                                              @NonNull final InputStream responseStream) throws IOException {
            // Saving runs in the StoredResponseContent constructor, so it is finished when
            // create() returns, and an IOException from save propagates out of create().
            return new StoredResponseContent(mediaStorage, url, statusCode, responseStream);
        }

        /**
         * Saves the http response data stream when the status code is 2xx.
         */
        private final static class StoredResponseContent implements ResponseContent<String> {
            @Nullable
            private final String content;

            @Nullable
            @Override
            public String getContent() {
                // Both accessors return the same stored path.
                return getSavedPath();
            }

            private StoredResponseContent(@NonNull MediaStorage mediaStorage,
                                          @NonNull String url,
                                          int statusCode,
                                          @NonNull InputStream responseStream) throws IOException {
                // For example, 200 and 299 save the body, while 199, a 301 redirect or 404 give
                // null without the stream being passed to storage.
                this.content = statusCode >= 200 && statusCode < 300
                        ? mediaStorage.save(responseStream, url) // only save for 2xx codes
                        : null;
            }

            @Nullable
            public String getSavedPath() {
                return content;
            }
        }
    }
}

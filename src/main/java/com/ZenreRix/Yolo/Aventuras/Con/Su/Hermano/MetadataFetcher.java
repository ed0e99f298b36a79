package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a server for a track's headers on a worker thread and calls back on the main thread:
 * onSuccess for a 2xx answer whose content type is audio or absent; onError with -3 for another
 * content type, the HTTP status for a non-2xx answer, or -1 when the server can't be asked.
 */
public class MetadataFetcher {
    public interface Callback {
        void onSuccess(Metadata metadata);

        void onError(String error, int responseCode);
    }

    private final String url;
    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public MetadataFetcher(String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    /**
     * Each call starts its own thread, so two calls send two requests and give two callbacks.
     */
    public void fetch() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                request();
            }
        }, "MetadataFetcher").start();
    }

    private void request() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
            // HEAD asks for the headers only, so no part of the track body is sent.
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // The status is checked before the type, so an error page served as text/html reports
            // its HTTP code, not -3.
            if (code < 200 || code >= 300) {
                post(null, "HTTP " + code + " for " + this.url, code);
            } else if (type != null && !type.startsWith("audio/")) {
                post(null, "Not audio: " + type, -3);
            } else {
                post(new Metadata(type, connection.getContentLengthLong()), null, 0);
            }
        } catch (IOException | RuntimeException e) {
            post(null, String.valueOf(e.getMessage()), -1);
        } finally {
            // Stays null when the URL could not be opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void post(final Metadata metadata, final String error, final int code) {
        // Both callbacks always run on the main looper, never on the worker thread.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (metadata != null) {
                    MetadataFetcher.this.callback.onSuccess(metadata);
                } else {
                    MetadataFetcher.this.callback.onError(error, code);
                }
            }
        });
    }
}

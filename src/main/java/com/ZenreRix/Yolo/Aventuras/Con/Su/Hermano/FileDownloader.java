package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time, through a temporary file
 * beside it that is renamed at the end. Each step is told by a local broadcast: DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. A CANCEL is taken on the main thread, in
 * onStartCommand: it stops a running download of its URI and skips one queued before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TO_PATH = PREFIX + "extra.TO_PATH";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    private static final String EXTRA_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /** The time of the latest cancel of each URI: requests made before it are cancelled. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                // This runs on the main thread before the intent is queued, so a cancel takes
                // effect while a download is running. With no TIMESTAMP, the cancel time is now.
                this.cancelTimes.put(uri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The cancel is still passed to super and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        long requested = intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
        if (isCancelled(uri, requested)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        File target = new File(toPath);
        // The temporary file sits beside the target, so the rename stays in one folder and the
        // target only appears once complete.
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx responses are written. Others end as ERROR.
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + uri);
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            // Parameters are dropped before comparing: "audio/mpeg; charset=x" is checked as
            // "audio/mpeg".
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + contentType + " for " + uri);
            }
            // -1 when the server sends no length. It is broadcast as is.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastProgress = 0;
            target.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    // Checked per chunk. The loop only stops here, and the partial file is deleted
                    // after the streams close.
                    if (isCancelled(uri, requested)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS per 250 ms. lastProgress starts at 0, so the first
                    // chunk is always reported, and no report is forced at the end.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        Intent progress = reply(intent, "PROGRESS");
                        progress.putExtra(PREFIX + "extra.PROGRESS_BYTES", done);
                        progress.putExtra(PREFIX + "extra.TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(uri, requested)) {
                temp.delete();
                broadcast(intent, "CANCELLED");
            } else if (!temp.renameTo(target)) {
                throw new IOException("Unable to move " + temp + " to " + target);
            } else {
                Intent downloaded = reply(intent, "DOWNLOADED");
                // Only DOWNLOADED carries the autoplay values and the request time.
                downloaded.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
                downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
                downloaded.putExtra(EXTRA_TIMESTAMP, requested);
                LocalBroadcastManager.getInstance(this).sendBroadcast(downloaded);
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a target path with no parent folder, deletes the partial
            // file. String.valueOf turns a null message into "null".
            temp.delete();
            Intent error = reply(intent, "ERROR");
            error.putExtra(PREFIX + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String uri, long requested) {
        Long cancelled = uri != null ? this.cancelTimes.get(uri) : null;
        // A cancel at or after the request time wins: a request at 1000 is cancelled by a cancel
        // at 1000, but not by one at 999. Requests without TIMESTAMP count as 0, so any cancel of
        // their URI skips them.
        return cancelled != null && cancelled >= requested;
    }

    /** A broadcast of the given kind with FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. */
    private static Intent reply(Intent request, String kind) {
        Intent reply = new Intent(BROADCAST + kind);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        reply.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        reply.putExtra(EXTRA_CACHE_FILENAME, request.getStringExtra(EXTRA_CACHE_FILENAME));
        return reply;
    }

    private void broadcast(Intent request, String kind) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply(request, kind));
    }
}

package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED, or ERROR. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Must be nonzero for startForeground. AudioCacheUpdater uses 3.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification on AudioCacheService's "audio_cache" channel that a cache writer shows. */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache").setContentTitle(context.getString(R.string.app_name)).setSmallIcon(android.R.drawable.stat_sys_download).setOngoing(true).setShowWhen(false).build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A service started with startForegroundService must call startForeground soon after, or
        // Android stops the app. Doing it in onCreate covers the first intent.
        startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.findCache(fileName);
        // With no cache registered under the name, nothing is written and ERROR is sent.
        String result = "ERROR";
        if (cache != null) {
            try {
                cache.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

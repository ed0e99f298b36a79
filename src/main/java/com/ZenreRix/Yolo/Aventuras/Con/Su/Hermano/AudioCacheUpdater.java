package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH and pinned in the cache named AUDIO_CACHE_FILENAME (the registered one,
 * else the one in its file, else a new one), writes the file and broadcasts SAVED with the extras
 * it got, or ERROR with KEY. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action does nothing and sends no broadcast.
        if (!(PREFIX + "AudioCacheUpdater.action.SET_DOWNLOADED").equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
        // SAVED repeats every extra of the request, so receivers get KEY, PATH and the file name
        // back.
        reply.putExtras(intent);
        try {
            AudioCacheMap cache = AudioCacheService.findCache(fileName);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
                // A file that cannot be parsed is an IOException and ends as ERROR. A missing one
                // starts an empty cache.
                try {
                    cache.load(this, fileName);
                } catch (FileNotFoundException e) {
                    // A new cache file is written below.
                }
            }
            // Pinned first, because each setter below may evict, and a pinned item is never the
            // one dropped.
            cache.setPinned(key, true);
            cache.setFilePath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.save(this, fileName);
        } catch (IOException e) {
            e.printStackTrace();
            reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
            reply.putExtra(PREFIX + "extra.KEY", key);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

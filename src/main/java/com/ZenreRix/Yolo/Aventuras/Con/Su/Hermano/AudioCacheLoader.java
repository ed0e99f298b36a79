package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache, registers it with AudioCacheService
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and the
 * MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * Passed through untouched to the reply; false when the request lacked it.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result;
        try {
            // The new cache has no delete listener. It is registered only after its file loaded in
            // full, so a failed load registers nothing.
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
            cache.load(this, fileName);
            AudioCacheService.registerCache(fileName, cache);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

/*
 * Holds the download entries of one named audio cache file in an AudioCacheMap, passes the work to
 * the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, and reacts
 * to their local broadcasts. Callers bind to it or send action intents. download() marks an entry
 * QUEUED, puts the service in the foreground and starts FileDownloader, and the receivers turn its
 * results into status changes, progress notifications and rebroadcasts under the AudioCache action
 * names. Every status change stamps lastChangeTime through the internal listener, and when the
 * last pending download ends the cache is saved if it changed and the foreground state is dropped.
 * A static registry maps cache file names to maps, and loadingFileName and savingFileName stop a
 * second load or save of a name that is already in flight.
 */
package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements StatusListenerHost {
    /**
     * Intent extra naming a cache file. It is used in loader and saver requests and read back from
     * their LOADED, CANCELLED and SAVED broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FILENAME";
    /**
     * Only requestLoad sets this extra. The loader receiver reads it from the result broadcasts to
     * pick the merge path instead of the normal load path.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.MERGE_AND_DELETE";
    /**
     * Prefix of preference keys that mark a name as no longer to be loaded by requestLoad. The
     * flag is set after a merge load finishes or finds no file.
     */
    private static final String PREFS_KEY_NOT_FOUND_PREFIX = "notfound_";
    /**
     * Process-wide registry of cache maps by file name, shared by every instance of this service.
     * It stays null until the first registerCache call. findCache returns null before that.
     */
    private static Map<String, AudioCacheMap> audioCaches = null;
    /**
     * Set in onCreate. All broadcasts sent and received here go through it, so they stay inside
     * the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * When it is not null, it gets each status change right after the STATUS_CHANGE broadcast is
     * sent.
     */
    private StatusListener externalStatusListener;
    /**
     * Each receiver is registered once in onCreate, guarded by its null check. onDestroy
     * unregisters it and sets it back to null.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Used to repost progress under the same id as the foreground notification, so the progress
     * updates replace that one notification.
     */
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so every download updates the same notification instead of stacking
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Stamped by every status change, by a finished load and by a merge. hasPendingChanges
     * compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Changes only when a SAVED result arrives for the name in savingFileName.
     */
    private long lastSaveTime;
    /** When the running save was started. Its SAVED result makes this the lastSaveTime. */
    private long saveStartTime;
    /**
     * URIs this service counts as in flight, either started by download() or seen DOWNLOADING.
     * Every removal that empties the set puts the field back to null, so the field is null or
     * non-empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Counts download requests that put the service in the foreground, and downloads seen starting
     * elsewhere. Each finish, cancel or error for a pending item lowers it by one. When it reaches
     * zero, it is clamped to zero, the cache is saved if changed, and the foreground state is
     * dropped.
     */
    private int downloadCount;

    /**
     * Name of the cache file held in audioCache. It is "" until setCurrentFile runs. It goes out
     * with each download so that results can be matched to this cache through shouldUpdate.
     */
    private String currentFileName = "";

    /**
     * If this is non-empty when a save ends, a load of that name starts. startLoader clears it
     * once its load is started.
     */
    private String queuedFileName = "";

    /**
     * Name whose save is in flight, or "" when no save is running. Saver results for any other
     * name are ignored.
     */
    private String savingFileName = "";
    /**
     * Name whose load was started through startLoader, or "". Loads started by requestLoad do not
     * set it.
     */
    private String loadingFileName = "";

    /**
     * Turns the delete results of an AudioCacheMap into DELETED or ERROR broadcasts. Every map
     * that becomes current is given this listener.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public final void onDeleteResult(final String uri, final String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(uri, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(uri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starting map with no name and no registry entry. Its capacity of 1024 matches
     * getMaxCacheSize, and onCreate attaches the status listener.
     */
    private AudioCacheMap audioCache = new AudioCacheMap(1024, this.deleteListener);
    /**
     * Every map made current gets this listener, so the map's status changes reach both the local
     * broadcast and the external listener.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            // This stamp keeps hasPendingChanges true until a save that started later comes back
            // SAVED.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.STATUS", status.name());
            intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FILE", uri);
            AudioCacheService.this.localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || audioCaches == null) {
            return null;
        }
        return audioCaches.get(fileName);
    }

    /**
     * Same capacity that this service passes to every AudioCacheMap it creates.
     */
    static int getMaxCacheSize() {
        return 1024;
    }

    /**
     * Writes true under "notfound_" plus the name in the private preferences file. apply() stores
     * it in the background. After this, isMarkedAsAvailable returns false and requestLoad skips
     * the name. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        String key = PREFS_KEY_NOT_FOUND_PREFIX + fileName;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Passing a null cache removes the name from the registry. ConcurrentHashMap accepts no null
     * values, so the put is made only for a non-null cache.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (audioCaches == null) {
            audioCaches = new ConcurrentHashMap<>();
        }
        if (audioCaches != null) {
            if (cache != null) {
                audioCaches.put(fileName, cache);
            } else {
                audioCaches.remove(fileName);
            }
        }
    }

    /**
     * If no cache is registered under the name, a fresh cache is made current, registered and
     * filled by a loader in the background. Otherwise the registered cache takes over this
     * service's listeners. With mergeOnLoad set, either cache first takes the entries of the cache
     * being replaced; those in the fresh cache are merged into the loaded one when LOADED comes.
     */
    private void switchCurrentFile(String fileName, boolean mergeOnLoad) {
        AudioCacheMap cache = findCache(fileName);
        if (cache == null) {
            // The map being replaced is kept so that, with mergeOnLoad set, its entries are copied
            // into the fresh placeholder.
            AudioCacheMap replaced = this.audioCache;
            this.audioCache = new AudioCacheMap(1024, this.deleteListener);
            if (mergeOnLoad && replaced != null) {
                this.audioCache.mergeFrom(replaced);
            }
            // The listener is attached before the loader starts, so status changes on the
            // placeholder during the load still stamp lastChangeTime.
            this.audioCache.statusListener = this.internalStatusListener;
            registerCache(fileName, this.audioCache);
            // startLoader does nothing if this name is already loading, so one placeholder never
            // starts two loads.
            startLoader(fileName);
        } else {
            // A registered map may carry listeners from an earlier setup. Rebinding them makes its
            // changes and deletes report through this service.
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.internalStatusListener;
            // The identity check keeps a map from merging its own entries into itself.
            if (mergeOnLoad && this.audioCache != null && cache != this.audioCache) {
                cache.mergeFrom(this.audioCache);
            }
            this.audioCache = cache;
        }
        this.currentFileName = fileName;
    }

    /**
     * Every call raises downloadCount. Every call also uses the same notification id, so several
     * downloads share one foreground notification. The receivers lower the count again.
     */
    private void startForegroundNotification(Notification notification) {
        this.downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Does nothing for an empty name, a null cache, or a name whose save is still running. A
     * request in that window is dropped, not queued.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(this.savingFileName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered before the saver starts, so findCache(fileName) returns this map
        // while the save runs.
        registerCache(fileName, cache);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.savingFileName = fileName;
        // The save is stamped at its start, not its end. The SAVED handler copies this value into
        // lastSaveTime.
        this.saveStartTime = System.currentTimeMillis();
        // Started as a foreground service. From API 26 on, the saver must call startForeground
        // soon after it starts.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * The set is created lazily. Adding a URI that is already there changes nothing.
     */
    private void addPendingDownload(String fileUri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(fileUri);
    }

    /**
     * Sent when download() finds the file already on disk, with the source URI and the local path.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a delete from deleteItem's callback or from an AudioCacheMap, with the source URI
     * and the removed path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a download, from either the downloader result or the updater result, with the URI
     * and the saved path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI", fromUri);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This error carries an empty FILE extra and no message, so receivers cannot tie it to a URI
     * or a cache file.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error tied to a URI, with a message for display.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FILE", fromUri);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Announces that a cache file has been loaded or merged into the current map.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by cancelled saves and cancelled loads, with the name of the cache file.
     */
    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the text after the last '/', or after the last '\' when there is no '/'. For example, "dir/sub/a.mp3" gives "a.mp3", "C:\x\b.ogg" gives "b.ogg", and "name"
     * is returned as it is. A null or empty path gives "".
     */
    private static String getFileNameFromPath(String path) {
        if (path == null || path.length() <= 0) {
            return "";
        }
        int fileNameStart = path.lastIndexOf('/');
        // Backslash is searched only when there is no slash. "a/b\c" has its last '/' at index 1,
        // which gives substring(2) = "b\c".
        if (fileNameStart < 0) {
            fileNameStart = path.lastIndexOf('\\');
        }
        if (fileNameStart >= 0) {
            fileNameStart++;
            path = path.substring(fileNameStart);
        }
        return path;
    }

    /**
     * The comparison is strict. A change stamped at 1000 with a save started at 1000 counts as
     * saved.
     */
    private boolean hasPendingChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves under currentFileName. While that is "", startSaver returns, and nothing is saved.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSaver(this.currentFileName, this.audioCache);
        }
    }

    /**
     * Whatever name is given, the map saved is the current audioCache.
     */
    private void requestSave(String fileName) {
        startSaver(fileName, this.audioCache);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on API 26 and later. The notification
     * is ongoing and alerts only once, so progress updates make no new sound.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * False for a null URI or while no download is pending.
     */
    final boolean isPending(String fileUri) {
        return this.pendingDownloads != null && fileUri != null && this.pendingDownloads.contains(fileUri);
    }

    /**
     * Started with plain startService. loadingFileName is set first, so a second request for the
     * same name is skipped until a LOADED, CANCELLED or error result clears it.
     */
    final void startLoader(String fileName) {
        if (fileName == null || fileName.length() <= 0 || fileName.equals(this.loadingFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, fileName);
        this.loadingFileName = fileName;
        startService(loaderIntent);
        // A load started for the queued name also clears the queue, so the saver receiver does not
        // start it a second time.
        if (fileName.equals(this.queuedFileName)) {
            this.queuedFileName = "";
        }
    }

    /**
     * Only QUEUED or DOWNLOADING entries send a cancel request. The status is left alone here: the
     * CANCELLED broadcast from FileDownloader later sets it and lowers downloadCount.
     */
    public final void cancelDownload(String fileUri) {
        if (this.audioCache == null || fileUri == null || fileUri.length() <= 0) {
            return;
        }
        CacheItem.CacheStatus status = this.audioCache.getStatus(fileUri);
        if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
            Intent intent = new Intent("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI", fileUri);
            intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TIMESTAMP", System.currentTimeMillis());
            // The current cache name goes with the request, so the resulting broadcast passes the
            // shouldUpdate check.
            intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            startService(intent);
        }
    }

    /**
     * After onDestroy, audioCache is null and these accessors return "", false or
     * CacheItem.empty().
     */
    public final String getCacheDirectory() {
        if (this.audioCache != null) {
            return this.audioCache.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String fileUri) {
        if (this.audioCache != null) {
            return this.audioCache.getItem(fileUri);
        }
        return CacheItem.empty();
    }

    public final String getItemFileName(String fileUri) {
        if (this.audioCache != null) {
            return this.audioCache.getFileName(fileUri);
        }
        return "";
    }

    public final String getItemFilePath(String fileUri) {
        if (this.audioCache != null) {
            return this.audioCache.getFilePath(fileUri);
        }
        return "";
    }

    @Override
    public final boolean containsItem(String fileUri) {
        if (this.audioCache != null) {
            return this.audioCache.containsItem(fileUri);
        }
        return false;
    }

    public final boolean isItemDownloaded(String fileUri) {
        if (this.audioCache != null) {
            return this.audioCache.isDownloaded(fileUri);
        }
        return false;
    }

    /**
     * Returns false unless the entry is downloaded and connectivity is available. True means the
     * delete was started, not that it succeeded. The result comes later through the callback. With
     * a null or empty path it returns true and changes nothing.
     */
    public final boolean deleteItem(final String fileUri) {
        if (this.audioCache == null || fileUri == null || fileUri.length() <= 0 || !ConnectivityChecker.isAvailable() || !this.audioCache.isDownloaded(fileUri)) {
            return false;
        }
        final String path = this.audioCache.getFilePath(fileUri);
        if (path != null && path.length() > 0) {
            if (new File(path).exists()) {
                // On success the callback unpins the entry and sets it back to READY before
                // broadcasting DELETED. On failure it only broadcasts an error, and the entry
                // stays downloaded.
                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public final void onDeleteFinished(boolean result) {
                        if (result) {
                            AudioCacheService.this.audioCache.setPinned(fileUri, false);
                            AudioCacheService.this.audioCache.setStatus(fileUri, CacheItem.CacheStatus.READY);
                            AudioCacheService.this.broadcastDeleted(fileUri, path);
                        } else {
                            AudioCacheService.this.broadcastErrorMessage(fileUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                task.execute(path);
            } else {
                // The file is already gone, so the entry is reset at once. This path sends no
                // DELETED broadcast.
                this.audioCache.setPinned(fileUri, false);
                this.audioCache.setStatus(fileUri, CacheItem.CacheStatus.READY);
                return true;
            }
        }
        return true;
    }

    /**
     * A URI already pending returns true and starts nothing new, so repeated taps do not stack
     * downloads. The service goes to the foreground, raising downloadCount, only after the checks
     * below, on the path that starts FileDownloader.
     */
    public final boolean download(String fileUri, boolean overwriteExisting, boolean autoplay, PendingIntent autoplayPendingIntent) {
        if (isPending(fileUri)) {
            return true;
        }
        if (this.audioCache == null || fileUri == null || fileUri.length() <= 0) {
            return false;
        }
        // The shortcut needs both the downloaded status and the file still on disk. When the file
        // is missing, the code falls through and downloads again.
        if (!overwriteExisting && this.audioCache.isDownloaded(fileUri)) {
            String filePath = this.audioCache.getFilePath(fileUri);
            if (new File(filePath).exists()) {
                this.audioCache.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                broadcastAlreadyInCache(fileUri, filePath);
                return true;
            }
        }
        // Connectivity is checked only after the cache check, so an already cached file is
        // reported even while offline.
        if (!ConnectivityChecker.isAvailable()) {
            return false;
        }
        Notification notification = getNotificationBuilder().setContentText("").build();
        // The foreground state is entered before FileDownloader starts, and this raises
        // downloadCount by one for this URI.
        startForegroundNotification(notification);
        this.audioCache.setStatus(fileUri, CacheItem.CacheStatus.QUEUED);
        File directory = new File(this.audioCache.getDirectory());
        // The result of mkdirs is ignored. A directory that already exists is fine.
        directory.mkdirs();
        String tempPath = this.audioCache.getTempPath(fileUri);
        // The entry now points at the temp path, and that stored path is read back as TO_PATH on
        // the next line.
        this.audioCache.setFilePath(fileUri, tempPath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI", fileUri);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TO_PATH", this.audioCache.getFilePath(fileUri));
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayPendingIntent != null) {
            intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
        }
        // The downloader always gets OVERWRITE false. overwriteExisting only decides whether the
        // cached-file shortcut above is taken.
        intent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        // Listed as unacceptable so that an HTML page, such as an error page, is not saved as the
        // audio file.
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);
        // The URI is marked pending only after the service has been started. From here, repeated
        // calls return true at the isPending check.
        addPendingDownload(fileUri);
        return true;
    }

    /**
     * Plain download: a cached file is reused, with no autoplay.
     */
    public final boolean enqueueDownload(String fileUrl) {
        return download(fileUrl, false, false, null);
    }

    public final void requestLoad(String fileName) {
        // Skips the current name and names flagged in preferences. The load runs with the merge
        // flag, and loadingFileName is not set, so its results go to the merge branches of the
        // loader receiver.
        if (fileName.length() <= 0 || !isMarkedAsAvailable(fileName) || fileName.equals(this.currentFileName)) {
            return;
        }
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra(EXTRA_FILENAME, fileName);
        loaderIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
        startService(loaderIntent);
    }

    /**
     * A missing flag, missing preferences or an empty name all count as available.
     */
    private boolean isMarkedAsAvailable(String fileName) {
        if (fileName.length() > 0) {
            String key = PREFS_KEY_NOT_FOUND_PREFIX + fileName;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            return prefs == null || !prefs.getBoolean(key, false);
        }
        return true;
    }

    /**
     * Before switching away from a named cache, it is registered and a save is requested, so its
     * entries stay reachable and are stored. While its load has not come back, it is only a
     * placeholder and is neither registered nor saved, so the stored file keeps its entries. On
     * this path there is no merge into the new cache.
     * With no current name, the switch merges the unnamed cache's entries into the target cache,
     * so items added before any file was set are kept.
     */
    public final void setCurrentFile(String newFileName) {
        if (newFileName.length() > 0) {
            if (this.audioCache != null) {
                // Switching to the name that is already current is a no-op.
                if (newFileName.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    // While the current name equals loadingFileName, the map in memory is only a
                    // placeholder.
                    if (!this.currentFileName.equals(this.loadingFileName)) {
                        registerCache(this.currentFileName, this.audioCache);
                        requestSave(this.currentFileName);
                    }
                    switchCurrentFile(newFileName, false);
                    return;
                }
            }
            // Reached when audioCache is null or no name is current yet. Both cases merge into the
            // target.
            switchCurrentFile(newFileName, true);
        }
    }

    public final void setItemPinned(String fileUri, boolean value) {
        if (this.audioCache != null) {
            this.audioCache.setPinned(fileUri, value);
        }
    }

    public final void setItemProgress(String fileUri, int progressValue) {
        if (this.audioCache != null) {
            this.audioCache.setProgress(fileUri, progressValue);
        }
    }

    public final void setItemProgressAndStatus(String fileUri, int progressValue, CacheItem.CacheStatus newStatus) {
        if (this.audioCache != null) {
            this.audioCache.setProgressAndStatus(fileUri, progressValue, newStatus);
        }
    }

    public final void setItemStatus(String fileUri, CacheItem.CacheStatus newStatus) {
        if (this.audioCache != null) {
            this.audioCache.setStatus(fileUri, newStatus);
        }
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // A new binder is returned for each bind, wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // later.
        return true;
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. IMPORTANCE_LOW makes no sound, and
        // VISIBILITY_SECRET shows nothing on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already made a map, so this only replaces a null or the shared
        // EMPTY instance.
        if (this.audioCache == null || this.audioCache == AudioCacheMap.EMPTY) {
            this.audioCache = new AudioCacheMap(1024, this.deleteListener);
        }
        this.audioCache.statusListener = this.internalStatusListener;
        // The null checks keep each receiver from being registered twice.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // No save can be running for a receiver that was just registered, so any leftover
                // name is cleared. A stale name would make startSaver skip that name.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Same reason as the saver: a leftover name would make startLoader skip it.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Every branch returns START_NOT_STICKY, so the system does not restart the service on its
     * own after killing it. A null intent or action would throw at the first line.
     */
    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only creates or wakes the service and does nothing more.
        if (action.equals("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // With no name in the intent, the current name is used. If both are empty, startSaver
            // returns without saving.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED limits the save to times when a status changed after the last save
            // started.
            if (!onlyIfChanged || hasPendingChanges()) {
                requestSave(fileName);
                return START_NOT_STICKY;
            }
            return START_NOT_STICKY;
        }
        if (action.equals("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            startLoader(fileName);
            return START_NOT_STICKY;
        }
        // SET_ITEM and unknown actions fall through without doing anything.
        if (!action.equals("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.action.SET_ITEM")) {
            if (action.equals("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.action.DOWNLOAD")) {
                String fileUri = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUTOPLAY", false);
                PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUTOPLAY_INTENT");
                download(fileUri, overwrite, autoplay, autoplayPendingIntent);
                return START_NOT_STICKY;
            }
            if (action.equals("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.action.DELETE")) {
                String fileUri = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI");
                deleteItem(fileUri);
                return START_NOT_STICKY;
            }
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override // android.app.Service
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override // android.app.Service
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives while the service is torn down.
        // Clearing savingFileName keeps the final save from being skipped as a duplicate.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The final save happens while audioCache is still set, so it has to come before the field
        // is nulled.
        saveIfChanged();
        if (this.audioCache != null) {
            // A registered map outlives this instance in the static registry. Clearing its
            // listeners stops it from calling into a destroyed service.
            this.audioCache.statusListener = null;
            this.audioCache.deleteListener = null;
        }
        this.audioCache = null;
        super.onDestroy();
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Every branch acts only when the result names the save in flight, then clears savingFileName
     * and starts a queued load, if there is one. A queued load therefore waits until the running
     * save has ended, whatever its result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                // lastSaveTime moves to when the save started, so status changes made while it ran
                // still count for hasPendingChanges.
                AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                Intent savedIntent = new Intent();
                savedIntent.setAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.broadcast.SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, fileName);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                // Cleared after the broadcast, so the next startSaver for this name is accepted.
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.queuedFileName == null || AudioCacheService.this.queuedFileName.length() <= 0) {
                    return;
                }
                AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                AudioCacheService.this.queuedFileName = "";
                return;
            }
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName)) {
                    return;
                }
                // lastSaveTime is left as it was, so the changes still count as pending and the
                // next saveIfChanged tries again.
                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.savingFileName = "";
                if (AudioCacheService.this.queuedFileName == null || AudioCacheService.this.queuedFileName.length() <= 0) {
                    return;
                }
                AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
                AudioCacheService.this.queuedFileName = "";
                return;
            }
            if (!"com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                return;
            }
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || !fileName.equals(AudioCacheService.this.savingFileName)) {
                return;
            }
            // Reported without a file name, and lastSaveTime is kept, so the changes stay pending.
            AudioCacheService.this.broadcastError();
            AudioCacheService.this.savingFileName = "";
            if (AudioCacheService.this.queuedFileName == null || AudioCacheService.this.queuedFileName.length() <= 0) {
                return;
            }
            AudioCacheService.this.startLoader(AudioCacheService.this.queuedFileName);
            AudioCacheService.this.queuedFileName = "";
        }
    }

    /**
     * Handles loads started by startLoader and merge loads started by requestLoad. The merge flag
     * read back from each broadcast selects the branch.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    // A merge never targets the current name. requestLoad skips it too.
                    if (fileName == null || fileName.length() <= 0 || fileName.equals(AudioCacheService.this.currentFileName)) {
                        return;
                    }
                    // The map the loader filled for the merged name. If nothing is registered
                    // under that name, the merge does nothing.
                    AudioCacheMap merged = AudioCacheService.findCache(fileName);
                    if (merged != null) {
                        merged.deleteListener = AudioCacheService.this.deleteListener;
                        merged.statusListener = AudioCacheService.this.internalStatusListener;
                        if (merged != AudioCacheService.this.audioCache && AudioCacheService.this.audioCache != null) {
                            // The loaded map takes the current entries, then replaces the current
                            // map and is registered under the current name. So the merged file's
                            // entries become part of the current cache file.
                            merged.mergeFrom(AudioCacheService.this.audioCache);
                        }
                        AudioCacheService.this.audioCache = merged;
                        AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.audioCache);
                        // The merged cache file is no longer needed once its entries are taken over
                        File targetFile = AudioCacheService.this.getFileStreamPath(fileName);
                        final String toPath = targetFile.getAbsolutePath();
                        if (targetFile.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                @Override
                                public final void onDeleteFinished(boolean result) {
                                }
                            });
                            task.execute(toPath);
                        }
                        // The name is flagged so that requestLoad never merges it again, and its
                        // registry entry is dropped.
                        AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                        if (fileName != null && fileName.length() > 0 && AudioCacheService.audioCaches != null) {
                            AudioCacheService.audioCaches.remove(fileName);
                        }
                        // Stamped so that the merged entries count as unsaved and the next
                        // saveIfChanged stores them under the current name.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        return;
                    }
                    return;
                }
                // A normal load counts only for the current name. A load for a name switched away
                // from is dropped.
                if (fileName.equals(AudioCacheService.this.currentFileName)) {
                    // switchCurrentFile finds the map registered under this name. When that map is
                    // not the placeholder, it takes the placeholder's entries added during the
                    // load and becomes current.
                    AudioCacheService.this.switchCurrentFile(fileName, true);
                    if (fileName.equals(AudioCacheService.this.queuedFileName)) {
                        AudioCacheService.this.queuedFileName = "";
                    }
                    AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastLoaded(fileName);
                    // Cleared only after switchCurrentFile. If no map were registered, the switch
                    // would call startLoader, and with the name still set that call is skipped
                    // instead of starting a second load.
                    AudioCacheService.this.loadingFileName = "";
                    return;
                }
                return;
            }
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFileName)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(fileName);
                AudioCacheService.this.loadingFileName = "";
                return;
            }
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing file on a merge load is flagged so that requestLoad does not try it
                // again. For a normal load it is an error only when the name matches
                // loadingFileName.
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                    return;
                } else {
                    if (fileName == null || !fileName.equals(AudioCacheService.this.loadingFileName)) {
                        return;
                    }
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                    return;
                }
            }
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A failed merge load is ignored with no broadcast, and the name is not flagged,
                // so requestLoad may try it again.
                if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUDIO_CACHE_FILENAME");
            // True when the result belongs to the current cache file. Otherwise an event counts
            // only if the current map already holds the URI.
            boolean shouldUpdate = fileName != null && fileName.equals(AudioCacheService.this.currentFileName);
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileUri = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0 || (!shouldUpdate && !AudioCacheService.this.audioCache.containsItem(fileUri))) {
                    return;
                }
                String toPath = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TO_PATH");
                AudioCacheService.this.audioCache.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADING);
                // A download started elsewhere becomes pending here too and raises downloadCount.
                // Later finish, cancel or error events then lower downloadCount for it.
                if (!AudioCacheService.this.isPending(fileUri)) {
                    AudioCacheService.this.downloadCount++;
                }
                AudioCacheService.this.addPendingDownload(fileUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                downloadingIntent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI", fileUri);
                downloadingIntent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TO_PATH", toPath);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0) {
                    return;
                }
                // For a download of another cache file that is also in the current map, this block
                // runs, and the updater below runs too.
                if (shouldUpdate || AudioCacheService.this.audioCache.containsItem(fileUri)) {
                    String filePath = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TO_PATH");
                    AudioCacheService.this.audioCache.setPinned(fileUri, true);
                    AudioCacheService.this.audioCache.setStatus(fileUri, CacheItem.CacheStatus.DOWNLOADED);
                    boolean autoplay = intent.getBooleanExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUTOPLAY_INTENT");
                        if (autoplayPendingIntent != null) {
                            try {
                                autoplayPendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the removal below, because afterwards isPending would always be
                    // false. Example: downloadCount 1 with this URI pending gives 0, which saves
                    // the cache and drops the foreground state.
                    boolean isPending = shouldUpdate || AudioCacheService.this.isPending(fileUri);
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fileUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(fileUri, filePath);
                    if (isPending) {
                        AudioCacheService.this.downloadCount--;
                        if (AudioCacheService.this.downloadCount <= 0) {
                            AudioCacheService.this.downloadCount = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
                // Results for the current cache file are done here. Results for another cache file
                // also need that file updated.
                if (shouldUpdate) {
                    return;
                }
                // Downloads belonging to another cache file are recorded in that file by AudioCacheUpdater
                final String toPath = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TO_PATH");
                if (fileName == null || fileName.isEmpty() || fileUri == null || fileUri.isEmpty() || toPath == null || toPath.isEmpty()) {
                    return;
                }
                Context appContext = AudioCacheService.this.getApplicationContext();
                Intent updaterIntent = new Intent("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheUpdater.action.SET_DOWNLOADED", null, appContext, AudioCacheUpdater.class);
                if (intent != null) {
                    // Copies every downloader extra, AUTOPLAY and its intent among them, then sets
                    // the cache name, KEY and PATH that the updater reads.
                    updaterIntent.putExtras(intent.getExtras());
                }
                updaterIntent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUDIO_CACHE_FILENAME", fileName);
                updaterIntent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.KEY", fileUri);
                updaterIntent.putExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.PATH", toPath);
                // Started as a foreground service. From API 26 on, the updater has to call
                // startForeground soon after it starts.
                ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                return;
            }
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0 || (!shouldUpdate && !AudioCacheService.this.audioCache.containsItem(fileUri))) {
                    return;
                }
                long currentBytes = intent.getLongExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.PROGRESS_BYTES", 0L);
                long totalBytes = intent.getLongExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TOTAL_BYTES", 0L);
                String toPath = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.TO_PATH");
                String toName = AudioCacheService.getFileNameFromPath(toPath);
                // Byte counts are cast to int for setProgress. The text shows only the last path
                // part, so "dir/a.mp3.tmp" shows "a.mp3.tmp".
                Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(toName).setProgress((int) totalBytes, (int) currentBytes, false).build();
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI");
                if (fileUri == null || fileUri.length() <= 0 || (!shouldUpdate && !AudioCacheService.this.audioCache.containsItem(fileUri))) {
                    return;
                }
                // The status is set even when the URI is not pending. Only pending ones lower
                // downloadCount.
                AudioCacheService.this.audioCache.setStatus(fileUri, CacheItem.CacheStatus.CANCELLED);
                if (shouldUpdate || AudioCacheService.this.isPending(fileUri)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(fileUri);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.downloadCount--;
                    if (AudioCacheService.this.downloadCount <= 0) {
                        AudioCacheService.this.downloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
            if (!"com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.FileDownloader.broadcast.ERROR".equals(action)) {
                return;
            }
            String fileUri = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.FROM_URI");
            if (fileUri == null || fileUri.length() <= 0 || (!shouldUpdate && !AudioCacheService.this.audioCache.containsItem(fileUri))) {
                return;
            }
            // The message from the downloader is passed on when it has one. Otherwise a bare error
            // goes out.
            AudioCacheService.this.audioCache.setStatus(fileUri, CacheItem.CacheStatus.ERROR);
            String errorMsg = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.ERROR_MESSAGE");
            if (errorMsg != null && errorMsg.length() > 0) {
                AudioCacheService.this.broadcastErrorMessage(fileUri, errorMsg);
            } else {
                AudioCacheService.this.broadcastError();
            }
            if (shouldUpdate || AudioCacheService.this.isPending(fileUri)) {
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(fileUri);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.downloadCount--;
                if (AudioCacheService.this.downloadCount <= 0) {
                    AudioCacheService.this.downloadCount = 0;
                    AudioCacheService.this.saveIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in another cache file. A pending key
     * lowers downloadCount, just as a finished download does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String savedPath = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.PATH");
                boolean autoplay = intent.getBooleanExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayPendingIntent = intent.getParcelableExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.AUTOPLAY_INTENT");
                    if (autoplayPendingIntent != null) {
                        try {
                            autoplayPendingIntent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                }
                // A key that is not pending still gets a DOWNLOADED broadcast but leaves
                // downloadCount unchanged.
                if (AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, savedPath);
                    AudioCacheService.this.downloadCount--;
                    if (AudioCacheService.this.downloadCount <= 0) {
                        AudioCacheService.this.downloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(key, savedPath);
                return;
            }
            if (!"com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                if ("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                    String key = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.KEY");
                    // Cancel and error results only settle the count for a pending key. No status
                    // or broadcast changes here.
                    if (key == null || key.length() <= 0 || !AudioCacheService.this.isPending(key)) {
                        return;
                    }
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.downloadCount--;
                    if (AudioCacheService.this.downloadCount <= 0) {
                        AudioCacheService.this.downloadCount = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                return;
            }
            // Handles the updater's CANCELLED result, the only action left at this point.
            String key = intent.getStringExtra("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.extra.KEY");
            if (key == null || key.length() <= 0 || !AudioCacheService.this.isPending(key)) {
                return;
            }
            if (AudioCacheService.this.pendingDownloads != null) {
                AudioCacheService.this.pendingDownloads.remove(key);
                if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                    AudioCacheService.this.pendingDownloads = null;
                }
            }
            AudioCacheService.this.downloadCount--;
            if (AudioCacheService.this.downloadCount <= 0) {
                AudioCacheService.this.downloadCount = 0;
                AudioCacheService.this.saveIfChanged();
                AudioCacheService.this.stopForeground(true);
            }
        }
    }
}

/*
 * Runs playlist loading, expanding and saving as queued requests on an IntentService worker
 * thread, and reports each outcome through local broadcasts. A LOAD reads a playlist file, checks
 * its age and publishes it as the shared static current playlist. An EXPAND builds a new playlist
 * from that current one plus track lists held in string-array resources, and may then save it; a
 * SAVE writes the current playlist to a file. Each status change is kept both in a field and in
 * private SharedPreferences, so static helpers can query progress from any context. A CANCEL is
 * acted on when it arrives in onStartCommand rather than in the queue, so it can reach work that
 * is already running.
 */
package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1586470118_fd8f5f2192_PlaylistManager extends IntentService {

    /**
     * Shared start of the request actions and of every broadcast action sent here; receivers get
     * it through getActionPrefix and append names such as "broadcast.PLAYLIST_LOADED".
     */
    private static final String ACTION_PREFIX = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.Audioplayer_1586470118_fd8f5f2192.PlaylistManager.";

    private static final String PREFS_NAME = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.Audioplayer_1586470118_fd8f5f2192.PlaylistManager";


    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";


    public static final String EXTRA_FILENAME = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.STATUS";


    public static final String EXTRA_FILES_RES_ID = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static so the playlist outlives each service instance: LOAD and EXPAND replace it, and
     * EXPAND and SAVE work from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because it is written on the worker thread and read on the main thread in
     * onDestroy; error broadcasts copy its name, so it must be set before they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile so that onStartCommand and onDestroy, on the main thread, see the loader or
     * expander the worker is using and can cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL start request and not cleared in this class; LOAD and EXPAND both check
     * it.
     */
    private volatile boolean cancelRequested;

    public Audioplayer_1586470118_fd8f5f2192_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audioplayer_1586470118_fd8f5f2192_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null/*Uri*/, context, Audioplayer_1586470118_fd8f5f2192_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
        // file of any age; an intent without this extra gets 24 hours instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null with the reason left in the status: STALE, NOT_FOUND or
     * ERROR_LOADING, or no change if the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
            try {
                // Taken before loading so a slow load does not add to the age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A negative age means the saved timestamp lies after now. Example: with a max
                    // age of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age
                    // exceeds the limit and the file counts as STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service hears of the playlist here, before onHandleIntent
                        // stores it as current and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when nothing has been stored yet; the
     * stored string is always a constant name written by putStatusPref.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code install a playlist for a later EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1586470118_fd8f5f2192_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Any missing or empty input, or a failed write, falls through to ERROR_SAVING plus an error
     * broadcast; only a successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving; because the status is SAVING, onDestroy will
            // not cancel it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSavedBroadcast(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref("STATUS", status);
    }

    private void sendPlaylistSavedBroadcast(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor ed = sharedPrefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit writes synchronously, so a getStatus call made right after setStatus
                // returns sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * The current status name always goes out with the error, so callers call setStatus first to
     * say which failure this was.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;

    }

    /**
     * Expanding counts as loading too, since it builds a playlist.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

    }

    /**
     * Expanding counts as saving because it may end with a save.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must exist before any broadcast, and onCreate runs before any start request reaches
        // onHandleIntent.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish so the file is not left half written; a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.cancellation = Playlist.PlaylistLoader.Cancellation.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The fallback of 24 hours applies only when the extra is absent; createLoadIntent
                // always sets 0.
                final long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /*24 hours*/60 * 60 * 1000 * 24);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, age);
                    // Cancellation wins over any result, so a playlist loaded just as CANCEL
                    // arrived is dropped without becoming current.
                    if (cancelRequested || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast so receivers that call
                                // getCurrentPlaylist already get the new playlist.
                                currentPlaylist = playlist;
                                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(loadedIntent);
                            }
                        } else {
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why
                            // no playlist came.
                            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(notLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs an earlier LOAD or setCurrentPlaylist; without a current
                // playlist it ends in ERROR_EXPANDING.
                final Playlist playlist = currentPlaylist;
                String originalId = null;
                if (playlist != null) {
                    originalId = playlist.id;
                    // A missing resource id defaults to 0, and getStringArray throws on 0. The track
                    // types are optional: without them the tracks get no type.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the save; a null filename still lets the save
                    // run, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                        return;
                    } else if (playlist == null) {

                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expanded playlist keeps the original id and title and copies
                            // author, description, category and artwork, so only the tracks
                            // differ.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = trackTypesResId != 0 ? res.getStringArray(trackTypesResId) : null;
                                expander.author = playlist.author;
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.artwork = playlist.artwork;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // Checked after building because a CANCEL can reach the expander from the main
                    // thread while addTracks is running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, originalId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service is told before the expanded playlist becomes current
                        // and is broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the status then moves on to SAVING
                        // and finally SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, originalId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here on the main thread because onHandleIntent runs requests one at a time,
            // so a queued CANCEL would only run after the work it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null)
                    loader.cancellation = Playlist.PlaylistLoader.Cancellation.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stops the service, which leads to onDestroy and its own cancellation of any
                // pending work.
                stopSelf();
            }
        }

        // The intent is still queued to the worker, where a CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}

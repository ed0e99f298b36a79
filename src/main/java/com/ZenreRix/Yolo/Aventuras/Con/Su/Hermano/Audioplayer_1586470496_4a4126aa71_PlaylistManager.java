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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1586470496_4a4126aa71_PlaylistManager extends IntentService {

    /** Expects an EXTRA_FILENAME and an optional EXTRA_MAX_AGE_MILLISECS. */
    private static final String ACTION_LOAD         = getNamePrefix() + "action.LOAD";
    /** Expects EXTRA_FILES_RES_ID, EXTRA_TITLES_RES_ID, EXTRA_DESCRIPTIONS_RES_ID, and
     * optional EXTRA_SAVE_AFTER_EXPANDING, EXTRA_FILENAME, EXTRA_TRACK_TYPES_RES_ID.
     * If present and non-empty, EXTRA_FILENAME, is used to save the playlist. The current
     * playlist is expanded to include the new tracks. */
    private static final String ACTION_EXPAND       = getNamePrefix() + "action.EXPAND";
    /** Expects an EXTRA_FILENAME to save the current playlist as. */
    private static final String ACTION_SAVE         = getNamePrefix() + "action.SAVE";
    private static final String ACTION_CANCEL       = getNamePrefix() + "action.CANCEL";
    /** intent extra: name of the file where a playlist is loaded from or saved to. */
    public static final  String EXTRA_FILENAME      = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.FILENAME";
    /** intent extra: maximum age in milliseconds for a playlist file to be loaded.
     Use 0 for infinite age. Defaults to {@link #DEFAULT_MAX_AGE_MILLISECS} ms. */
    public static final  String EXTRA_MAX_AGE_MILLISECS = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /** intent extra: status of the current operation on the playlist, one of {@link PlaylistStatus}. */
    public static final  String EXTRA_STATUS = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.STATUS";
    public static final  String EXTRA_PLAYLIST_ID = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.PLAYLIST_ID";
    /** intent extra: resource id for an array of files to add to the playlist. */
    public static final  String EXTRA_FILES_RES_ID = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.FILES_RES_ID";
    /** intent extra: resource id for an array of titles of files to add to the playlist. */
    public static final  String EXTRA_TITLES_RES_ID = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.TITLES_RES_ID";
    /** intent extra: resource id for an array of descriptions of files to add to the playlist. */
    public static final  String EXTRA_DESCRIPTIONS_RES_ID = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** intent extra: resource id for an array of track types of files to add to the playlist. */
    public static final  String EXTRA_TRACK_TYPES_RES_ID = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** intent extra: boolean indicating whether the playlist should be saved after adding tracks. */
    public static final  String EXTRA_SAVE_AFTER_EXPANDING = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Number of milliseconds in a day. */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /** constant prefixed to broadcast actions. */
    public static final String BROADCAST_PREFIX = getNamePrefix() + "broadcast.";
    /** message broadcast when a playlist has been loaded.
     * Includes EXTRA_FILENAME and EXTRA_PLAYLIST_ID as extras. */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /** message broadcast when a playlist could not be loaded.
     * Includes EXTRA_STATUS and the not-loaded EXTRA_FILENAME.  */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    /** message broadcast when a playlist has been expanded.
     * Includes EXTRA_PLAYLIST_ID as extra. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    /** message broadcast when a playlist has been saved.
     * Includes EXTRA_FILENAME as extra. */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    /** message broadcast when a playlist operation could not be completed.
     * Includes EXTRA_STATUS and optionally
     * EXTRA_FILENAME and/or EXTRA_PLAYLIST_ID as extras. */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    private static Playlist currentPlaylist;

    public Audioplayer_1586470496_4a4126aa71_PlaylistManager() {
        super("Audioplayer_1586470496_4a4126aa71_PlaylistManager");
    }

    /** The prefix to put before namespace constants: ACTION_LOAD, ACTION_SAVE, broadcasts. */
    public static String getNamePrefix() {
                                    return "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.Audioplayer_1586470496_4a4126aa71."
                                    + "PlaylistManager.";
    }

    /**
     * Creates an intent that starts this service to perform action LOAD for the
     * given file, without a maximum age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Always asks for an age of 0, which loadPlaylist treats as no age limit; callers that
        // want the one-day default must leave EXTRA_MAX_AGE_MILLISECS out of the intent instead.
        Intent load = new Intent(context, Audioplayer_1586470496_4a4126aa71_PlaylistManager.class);
        load.setAction(ACTION_LOAD);
        load.putExtra(EXTRA_FILENAME, filename);
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /** Loads the playlist from the given file and updates the status.
     Returns null if loading was cancelled, failed or the file is too old. */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so that onStartCommand and onDestroy can mark the load as cancelled
        // while it runs on the worker thread.
        playlistFile = new Playlist.PlaylistLoader();
        // A constructor never returns null, so this check always passes.
        if (playlistFile != null) {
            try {
                long time = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // A failed read sets ERROR_LOADING; a cancelled one sets no status here, and
                // onHandleIntent reports CANCELLED_LOADING.
                if (   playlistFile.isCancelled()
                    || playlistFile.hasFailed()) {
                    // fall through, playlist will be null.
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // The timestamp is taken before loading, so reading time is not counted as
                    // age. A negative age means the file's timestamp lies in the future, and that
                    // is treated as stale too. Example: with the default of 86,400,000 ms, a file
                    // written 25 hours ago has an age of 90,000,000 ms and is rejected.
                    long ageMillis = time - playlistFile.timestamp;
                    if (   maxAgeMillis > 0
                        && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // The playlist is too old; STALE signals the cause.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * If there is a stored status in the shared preferences, parse that value to
     * PlaylistStatus and return it, or return UNKNOWN if there is none.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This file name must stay identical to the one in putStatus, or readers will see UNKNOWN
        // forever.
        SharedPreferences statusPrefs = context.getSharedPreferences("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.Audioplayer_1586470496_4a4126aa71.PlaylistManager",
                                                                     Context.MODE_PRIVATE);
        if (   statusPrefs != null
            && statusPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name no longer matches a
            // PlaylistStatus constant, for example after an enum value is renamed.
            status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
                                                                  PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves the playlist.
     * @param playlist the playlist to save.
     * @param filename The file to write to.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (   playlist != null
            && filename != null
            && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Reuses the playlistFile field, so onDestroy can see this instance; onDestroy skips
            // cancellation while status is SAVING, so a save is never interrupted.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            // A null playlist, a null filename or an empty filename ends up here, and the error
            // broadcast then carries no playlist id.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_PLAYLIST_SAVED);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(reply);
    }

    /** Sets status and stores it in the private shared preferences under "STATUS". */
    private void setStatus(PlaylistStatus newStatus) {
        // The status is kept both in memory for broadcasts and in preferences for the static is*
        // queries; both must be updated together.
        status = newStatus;
        putStatus("STATUS", status);
    }

    /** Apply key-value to the private shared preferences. */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences statusPrefs = getSharedPreferences("com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.Audioplayer_1586470496_4a4126aa71.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusWriter = statusPrefs.edit();
            if (statusWriter != null) {
                statusWriter.putString(key, value.name());
                // commit writes synchronously, so static readers such as isExpanding in other
                // components see the new status as soon as setStatus returns.
                statusWriter.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent reply = new Intent();
        reply.setAction(BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports whatever status was set last, so callers must call setStatus before calling this
        // method.
        reply.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) reply.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) reply.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(reply);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any loading or expanding operation if the service is destroyed
        if (   status != PlaylistStatus.SAVING
            && playlistFile != null
            && (   playlistFile.isPending()
                || playlistFile.isRunning())) {
            playlistFile.cancellation = Playlist.PlaylistLoader.Cancellation.CANCELLED;
        }
        if (expander != null
            && (   expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads, expands or saves a playlist and broadcasts the outcome:
     * BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
     * BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR.
     *
     * @param intent the intent sent by same-process clients, with one of
     * ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE or ACTION_CANCEL.
     * see {@link IntentService#onHandleIntent}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the one-day default applies; an explicit 0 disables the
                // age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if (   filename != null
                    && ! "".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancelled flag is set by onStartCommand on the main thread; checking the
                    // loader's own flag as well catches a cancellation from onDestroy.
                    if (   cancelled
                        || (   playlistFile != null
                            && playlistFile.isCancelled())
                        || (   expander != null
                            && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_LOADED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only after a successful, uncancelled
                            // load.
                            Audioplayer_1586470496_4a4126aa71_PlaylistManager.currentPlaylist = playlist;
                            reply.putExtra(EXTRA_FILENAME, filename);
                            reply.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                    } else {
                        Intent reply = new Intent();
                        reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        reply.putExtra(EXTRA_STATUS, status.name());
                        reply.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(reply);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // load the playlist that currently is being played
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    // The id is captured before the work starts so that error broadcasts can still
                    // name the playlist.
                    String savedPlaylistId = oldPlaylist.id;
                    // A missing resource id defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException. The optional track types are then left out.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int fileTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes this test, but savePlaylist then rejects it and
                    // broadcasts ERROR_SAVING.
                    boolean save = ! "".equals(filename)
                                   && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id,
                                                                     oldPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] fileTypes = fileTypesResId != 0 ? res.getStringArray(fileTypesResId) : null;
                                // Playback state is copied so the expanded playlist continues from
                                // the same track and position.
                                expander.currentTrack = oldPlaylist.currentTrack;
                                expander.repeat = oldPlaylist.repeat;
                                expander.position = oldPlaylist.position;
                                expander.shuffle = oldPlaylist.shuffle;
                                newPlaylist = expander
                                              .addTracks(files, titles, descriptions, fileTypes)
                                              .build();
                            }
                        }
                    }

                    if (   expander != null
                        && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Let the audio service know about the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        if (newPlaylist != null) {
                            Intent reply = new Intent();
                            reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            Audioplayer_1586470496_4a4126aa71_PlaylistManager.currentPlaylist = newPlaylist;
                            reply.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                        // Saving happens only after the EXPANDED broadcast, so receivers learn of
                        // the new playlist before the SAVING status is set.
                        if (save) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, savedPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (   intent != null
            && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread while onHandleIntent may still be busy on the worker thread;
            // this is why these fields are volatile. ACTION_CANCEL is still queued afterwards, but
            // onHandleIntent does nothing with it.
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.cancellation = Playlist.PlaylistLoader.Cancellation.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // cancelled is never reset, so any intents handled later by this instance also see a
            // cancellation.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The player screen and the app's start: a grid of the current playlist's tracks. The playlist
 * is loaded from its file, or on the first start built from the track arrays and saved. A tap on a
 * track fetches its headers, then its tags, and shows them in a dialog.
 */
public class Audioplayer_1586470496_4a4126aa71 extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";
    private static final String PLAYLIST_ID = "tracks";
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Set only by MetadataCallback, for error codes -3 and -1.
     */
    String metadataError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackNotes;
    String trackDescription;
    /**
     * False while a lookup runs. It is set true once every track field is filled for the dialog.
     */
    boolean trackInfoReady;
    private String trackDetails = "";
    private volatile MediaMetadataRetriever retriever;
    private final TrackAdapter adapter = new TrackAdapter();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no playlist file, one is built from the track arrays. When loaded or expanded,
            // the grid is redrawn from the current playlist.
            if (Audioplayer_1586470496_4a4126aa71_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandFromArrays();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 3));
        grid.setAdapter(this.adapter);
        setContentView(grid);
        IntentFilter filter = new IntentFilter(Audioplayer_1586470496_4a4126aa71_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1586470496_4a4126aa71_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1586470496_4a4126aa71_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so a result broadcast sent quickly is
        // not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        startService(Audioplayer_1586470496_4a4126aa71_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        releaseRetriever();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The dialog is built from the fields at creation. showDialog reuses a created dialog,
            // so callers remove it first to get the current track's text.
            return new AlertDialog.Builder(this).setTitle(this.trackTitle).setMessage(this.trackDetails)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == DIALOG_PROGRESS) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setIndeterminate(true);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** With no playlist file, an empty playlist is made current and filled from the track arrays. */
    private void expandFromArrays() {
        // An empty playlist is made current first, so the grid has one to read while the expand
        // runs.
        Audioplayer_1586470496_4a4126aa71_PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
        Intent expand = new Intent(Audioplayer_1586470496_4a4126aa71_PlaylistManager.getNamePrefix() + "action.EXPAND",
                null, this, Audioplayer_1586470496_4a4126aa71_PlaylistManager.class);
        expand.putExtra(Audioplayer_1586470496_4a4126aa71_PlaylistManager.EXTRA_FILES_RES_ID, R.array.track_files);
        expand.putExtra(Audioplayer_1586470496_4a4126aa71_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.track_titles);
        expand.putExtra(Audioplayer_1586470496_4a4126aa71_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.track_descriptions);
        expand.putExtra(Audioplayer_1586470496_4a4126aa71_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types);
        expand.putExtra(Audioplayer_1586470496_4a4126aa71_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        // Saving after the expand writes PLAYLIST_FILE, so the next start loads it instead of
        // rebuilding.
        expand.putExtra(Audioplayer_1586470496_4a4126aa71_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
    }

    void onTrackClicked(AudioItem item) {
        // The track's headers are fetched first, and only on success are its tags looked up.
        new MetadataFetcher(item.uri, new MetadataCallback(this, item)).fetch();
    }

    /**
     * Shows the progress dialog and looks up the track's tags: a stream, whose length is unknown,
     * gets its title and description only; otherwise a MediaMetadataRetriever reads the tags on a
     * worker thread.
     */
    private void obtainDetailsAndClearUi(final AudioItem item, Metadata metadata) {
        this.trackInfoReady = false;
        showDialog(DIALOG_PROGRESS);
        // A negative length marks a stream, whose tags are not read.
        if (metadata.length < 0) {
            // Posted so the fallback runs on the main thread, where the dialogs are changed.
            new Handler(Looper.getMainLooper()).post(new NoTrackInfoRunnable(this, item));
            return;
        }
        final Audioplayer_1586470496_4a4126aa71 screen = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    MediaMetadataRetriever reader = new MediaMetadataRetriever();
                    // Kept in the field so releaseRetriever, called from the callbacks or
                    // onDestroy, can release it.
                    screen.retriever = reader;
                    reader.setDataSource(item.uri, new HashMap<String, String>());
                    String artist = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    String album = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    String genre = reader.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // Null when all three tags are missing. The callback then shows empty fields.
                    final TrackInfo info = artist == null && album == null && genre == null ? null : new TrackInfo(artist, album, genre);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new TrackInfoCallback(screen, item).onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    // Released here because the error runnable does not release it.
                    screen.releaseRetriever();
                    runOnUiThread(new TrackInfoErrorRunnable(screen));
                }
            }
        }, "TrackInfo").start();
    }

    private void releaseRetriever() {
        MediaMetadataRetriever reader = this.retriever;
        // The field is cleared before release, so a later call finds null and does nothing.
        this.retriever = null;
        if (reader != null) {
            try {
                reader.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** The track info dialog's text: the track's non-empty fields, a line each. */
    private void buildTrackDetails() {
        StringBuilder details = new StringBuilder();
        // Empty and null fields add no line. For artist "A", album "", genre null, no notes and
        // description "D", the text is "A\nD".
        for (String field : new String[]{this.trackArtist, this.trackAlbum, this.trackGenre, this.trackNotes, this.trackDescription}) {
            if (field != null && field.length() > 0) {
                details.append(details.length() > 0 ? "\n" : "").append(field);
            }
        }
        this.trackDetails = details.toString();
    }

    /** One text cell per track of the current playlist, showing its title. */
    private class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView cell = new TextView(parent.getContext());
            cell.setPadding(24, 24, 24, 24);
            return new TrackHolder(cell);
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The item is kept in the holder so a tap opens the track this cell shows.
            holder.item = Audioplayer_1586470496_4a4126aa71_PlaylistManager.getCurrentPlaylist().tracks.get(position);
            ((TextView) holder.itemView).setText(holder.item.title);
        }

        @Override
        public int getItemCount() {
            Playlist playlist = Audioplayer_1586470496_4a4126aa71_PlaylistManager.getCurrentPlaylist();
            // Zero while no playlist is current.
            return playlist != null ? playlist.tracks.size() : 0;
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        AudioItem item;

        TrackHolder(TextView cell) {
            super(cell);
            cell.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            onTrackClicked(this.item);
        }
    }

    static final class MetadataCallback
            implements MetadataFetcher.Callback {
        final Audioplayer_1586470496_4a4126aa71 outer;
        final AudioItem item;

        MetadataCallback(Audioplayer_1586470496_4a4126aa71 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onSuccess(Metadata metadata) {
            outer.obtainDetailsAndClearUi(item, metadata);
        }

        @Override
        public final void onError(String error, int responseCode) {
            // Only responses with codes -3 and -1 record the error on the outer object. Other errors
            // are dropped.
            if (responseCode == -3 || responseCode == -1) {
                outer.metadataError = error;
            }
        }
    }

    static final class TrackInfoCallback
            implements TrackInfoListener {
        final Audioplayer_1586470496_4a4126aa71 outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1586470496_4a4126aa71 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Fills in the track fields from trackInfo, then shows the track info dialog. A null
         * trackInfo leaves artist, album and genre empty instead of null.
         */
        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // The progress dialog is removed first so it is closed before the track info dialog
            // opens.
            outer.removeDialog(DIALOG_PROGRESS);
            // The tags are read by now, so the retriever is released.
            outer.releaseRetriever();
            outer.trackTitle = item.title;
            if (trackInfo != null) {
                outer.trackArtist = trackInfo.artist;
                outer.trackAlbum = trackInfo.album;
                outer.trackGenre = trackInfo.genre;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }
            outer.trackNotes = "";
            outer.trackDescription = item.description;
            outer.buildTrackDetails();
            // The ready flag is set only once every field is filled in, just before the dialog is
            // shown.
            outer.trackInfoReady = true;
            // Removed before showing, so onCreateDialog rebuilds it with this track's text.
            outer.removeDialog(DIALOG_TRACK_INFO);
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class NoTrackInfoRunnable
            implements Runnable {
        final Audioplayer_1586470496_4a4126aa71 outer;
        final AudioItem item;

        NoTrackInfoRunnable(Audioplayer_1586470496_4a4126aa71 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Fallback with no track info: only the item's title and description are used, and the other
         * fields are cleared so no values from an earlier track remain.
         */
        @Override
        public final void run() {
            outer.removeDialog(DIALOG_PROGRESS);
            outer.releaseRetriever();
            // Removed so the next showDialog rebuilds it from the new fields.
            outer.removeDialog(DIALOG_TRACK_INFO);
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackNotes = "";
            outer.trackDescription = item.description;
            outer.buildTrackDetails();
            outer.trackInfoReady = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    static final class TrackInfoErrorRunnable
            implements Runnable {
        final Audioplayer_1586470496_4a4126aa71 outer;

        TrackInfoErrorRunnable(Audioplayer_1586470496_4a4126aa71 outer) {
            this.outer = outer;
        }

        /**
         * The toast is a long one, shown after the progress dialog is removed.
         */
        @Override
        public final void run() {
            // The worker thread released the retriever before posting this.
            outer.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

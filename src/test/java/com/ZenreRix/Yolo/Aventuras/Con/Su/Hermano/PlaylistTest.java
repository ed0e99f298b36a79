/*
 * Exercises Playlist.PlaylistLoader and PlaylistExpander directly, without any service. It covers
 * a missing file, a file with no playlist, cancelled loads and builds, and track arrays shorter
 * than the file list.
 */
package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The rules of the playlist loader and expander that the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final String[] files = {"http://x/1.wav", "http://x/2.wav"};

    @Test(expected = FileNotFoundException.class)
    public void aMissingFileIsNotFound() throws IOException {
        // A missing file makes load throw rather than mark the loader as failed.
        new Playlist.PlaylistLoader().load(RuntimeEnvironment.getApplication(), "none.json");
    }

    @Test
    public void aFileWithNoPlaylistFailsAndACancelledLoadGivesNone() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        out.write("not a playlist".getBytes());
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A new loader is pending. After loading a file with no playlist, it has failed and is
        // neither pending nor running.
        assertTrue(loader.isPending());
        loader.load(app, "bad.json");
        assertTrue(loader.hasFailed());
        assertFalse(loader.isPending() || loader.isRunning());

        // A valid playlist file is written first, so the cancelled load below has something real
        // to read.
        new Playlist.PlaylistLoader(new Playlist.PlaylistExpander("p", "t").addTracks(files, null, null, null).build()).save(app, "p.json");
        loader = new Playlist.PlaylistLoader();
        // With cancellation set before load, the load ends cancelled rather than failed, and
        // createPlaylist gives null.
        loader.cancellation = Playlist.PlaylistLoader.Cancellation.CANCELLED;
        loader.load(app, "p.json");
        assertTrue(loader.isCancelled());
        assertFalse(loader.hasFailed());
        assertNull(loader.createPlaylist(app));
    }

    @Test
    public void shorterArraysGiveEmptyFieldsAndACancelledExpanderBuildsNothing() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p", "t");
        assertTrue(expander.isPending());
        // Missing entries become empty strings. titles has one entry, so the second track's title
        // is "". descriptions is empty, so both descriptions are "". types is null, so both types
        // are "".
        Playlist playlist = expander.addTracks(files, new String[]{"One"}, new String[0], null).build();
        assertEquals(2, playlist.tracks.size());
        assertEquals("One", playlist.tracks.get(0).title);
        assertEquals("", playlist.tracks.get(1).title);
        assertEquals("", playlist.tracks.get(0).description);
        assertEquals("", playlist.tracks.get(1).type);

        expander = new Playlist.PlaylistExpander("p", "t");
        // Cancelling before addTracks makes build return null.
        expander.cancel();
        assertNull(expander.addTracks(files, files, files, files).build());
        assertTrue(expander.isCancelled());
    }
}

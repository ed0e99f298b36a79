/*
 * Runs the same tests against two playlist-manager IntentServices, each with its own action
 * prefix. Requests go out through app.startService with action prefix + "action." plus a name,
 * carrying a FILENAME extra. Host hands them to the one manager instance started in setUp, and the
 * test waits for the matching prefix + "broadcast." action. Both managers' static current
 * playlists are always set together, while current() reads only the one under test. The assertions
 * cover the loaded or expanded playlist, STATUS extras, written files, and the status kept in
 * shared preferences.
 */
package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collection;

/** Both playlist managers, each started as the host starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both managers use these extra keys, so one constant serves both runs.
     */
    private static final String EXTRA = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.PlaylistManager.extra.";
    private static final Class<?> FIRST = Audioplayer_1586470496_4a4126aa71_PlaylistManager.class;
    private final Class<? extends IntentService> manager;
    private final String prefix;
    private Application app;
    private Host host;

    public PlaylistManagerTest(Class<? extends IntentService> manager, String prefix) {
        this.manager = manager;
        this.prefix = prefix;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // Each row gives a manager class and its prefix. The name pattern labels each run by its
        // class.
        return Arrays.asList(new Object[][]{
                {Audioplayer_1586470496_4a4126aa71_PlaylistManager.class, Audioplayer_1586470496_4a4126aa71_PlaylistManager.getNamePrefix()},
                {Audioplayer_1586470118_fd8f5f2192_PlaylistManager.class, Audioplayer_1586470118_fd8f5f2192_PlaylistManager.getActionPrefix()}});
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        String b = prefix + "broadcast.";
        // The recorder listens only for these five actions, so await cannot see any other
        // broadcast.
        host = new Host(b + "PLAYLIST_LOADED", b + "PLAYLIST_NOT_LOADED", b + "PLAYLIST_EXPANDED", b + "PLAYLIST_SAVED", b + "ERROR");
        // Because the manager is registered in Host under its class name, every later request goes
        // to this same instance instead of a new one. State kept between requests, such as a
        // cancel, therefore carries over.
        host.start(manager);
        setCurrent(null);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void setCurrent(Playlist playlist) {
        Audioplayer_1586470496_4a4126aa71_PlaylistManager.setCurrentPlaylist(playlist);
        // Setting both keeps the runs alike whichever manager is under test.
        Audioplayer_1586470118_fd8f5f2192_PlaylistManager.setCurrentPlaylist(playlist);
    }

    private Playlist current() {
        return manager == FIRST ? Audioplayer_1586470496_4a4126aa71_PlaylistManager.getCurrentPlaylist()
                : Audioplayer_1586470118_fd8f5f2192_PlaylistManager.getCurrentPlaylist();
    }

    private Intent request(String action, String filename) {
        // The explicit component makes Host's runStartedServices look up this manager by its class
        // name.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent send(Intent intent, String broadcast) throws Exception {
        app.startService(intent);
        // await runs services and the looper until the broadcast comes, and removes it. A later
        // await for the same action therefore needs a new broadcast.
        return host.await(prefix + "broadcast." + broadcast);
    }

    private Intent expand(String filename) {
        // EXPAND takes the resource ids of the four track arrays, plus a flag asking for a save
        // once expanding is done.
        return request("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles).putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist("p1", "Mine");
        playlist.tracks.add(new AudioItem("http://x/1.wav", "One", "first", "audio/wav"));
        // Non-default values let the assertions tell fields that were carried over from ones left
        // at their defaults.
        playlist.currentTrack = 1;
        playlist.position = 900;
        playlist.repeat = true;
        playlist.author = "Ana";
        playlist.artwork = "art.png";
        return playlist;
    }

    @Test
    public void savedPlaylistLoadsBack() throws Exception {
        setCurrent(playlist());
        // The PLAYLIST_SAVED broadcast echoes the requested file name.
        assertEquals("list.json", send(request("SAVE", "list.json"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        setCurrent(null);
        Intent loaded = send(request("LOAD", "list.json"), "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("One", current().tracks.get(0).title);
        assertEquals("http://x/1.wav", current().tracks.get(0).uri);
        assertEquals(900, current().position);
        assertEquals("Ana", current().author);
        // After a load, the audio service's static playlist must equal the manager's current one.
        assertEquals(current(), AudioService.playlist);
    }

    @Test
    public void loadThatCanNotGiveAPlaylistSaysWhy() throws Exception {
        setCurrent(playlist());
        send(request("SAVE", "list.json"), "PLAYLIST_SAVED");
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age, so the load reports
        // STALE.
        Thread.sleep(5);
        Intent stale = send(request("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", send(request("LOAD", "none.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // An empty file name is reported as an ERROR broadcast, unlike the other failures, which
        // come as PLAYLIST_NOT_LOADED.
        assertEquals("ERROR_LOADING", send(request("LOAD", ""), "ERROR").getStringExtra(EXTRA + "STATUS"));
        // A file holding just "{}" gives no playlist, and the manager reports ERROR_LOADING
        // through PLAYLIST_NOT_LOADED.
        AudioCacheMap.writeText(app, "bad.json", "{}");
        assertEquals("ERROR_LOADING", send(request("LOAD", "bad.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAddsTheArraysTracksAndSaves() throws Exception {
        Playlist old = playlist();
        setCurrent(old);
        // Expanding keeps the old playlist's id.
        assertEquals("p1", send(expand("expanded.json"), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = current();
        assertEquals(expanded, AudioService.playlist);
        // The first two tracks carry the array titles, so the old track "One" is no longer first.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_titles)),
                Arrays.asList(expanded.tracks.get(0).title, expanded.tracks.get(1).title));
        assertEquals("http://localhost:8000/track2.wav", expanded.tracks.get(1).uri);
        // The two managers carry over different fields. The first keeps the current track,
        // position and repeat; the second keeps the author and artwork.
        if (manager == FIRST) {
            assertEquals(1, expanded.currentTrack);
            assertEquals(900, expanded.position);
            assertTrue(expanded.repeat);
        } else {
            assertEquals("Ana", expanded.author);
            assertEquals("art.png", expanded.artwork);
        }
        // With SAVE_AFTER_EXPANDING set, a PLAYLIST_SAVED broadcast with the same file name
        // follows PLAYLIST_EXPANDED.
        assertEquals("expanded.json", host.await(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("expanded.json").exists());
        Intent noTypes = expand("");
        // Without the types array, each track's type is expected to be the empty string.
        noTypes.removeExtra(EXTRA + "TRACK_TYPES_RES_ID");
        send(noTypes, "PLAYLIST_EXPANDED");
        assertEquals("", current().tracks.get(0).type);
    }

    @Test
    public void withNoCurrentPlaylistExpandAndSaveFail() throws Exception {
        // With no current playlist, both requests end in an ERROR broadcast and no file is
        // written.
        assertEquals("ERROR_EXPANDING", send(expand("x.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING", send(request("SAVE", "x.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(app.getFileStreamPath("x.json").exists());
    }

    @Test
    public void afterCancelLoadAndExpandAreCancelled() throws Exception {
        setCurrent(playlist());
        send(request("SAVE", "list.json"), "PLAYLIST_SAVED");
        // No broadcast is awaited for CANCEL. It sits ahead of the LOAD among the recorded starts,
        // so the manager handles it first.
        app.startService(request("CANCEL", null));
        assertEquals("CANCELLED_LOADING", send(request("LOAD", "list.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        // The cancel still holds for the next request, so expanding is cancelled too.
        assertEquals("CANCELLED_EXPANDING", send(expand("list.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusIsKeptInPreferences() throws Exception {
        send(request("LOAD", "none.json"), "PLAYLIST_NOT_LOADED");
        Application c = app;
        if (manager == FIRST) {
            assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1586470496_4a4126aa71_PlaylistManager.readStatus(c));
            assertFalse(Audioplayer_1586470496_4a4126aa71_PlaylistManager.isLoadingOrExpanding(c));
        } else {
            assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1586470118_fd8f5f2192_PlaylistManager.getStatus(c));
            assertFalse(Audioplayer_1586470118_fd8f5f2192_PlaylistManager.isLoading(c));
        }
        // The preferences file is named by the prefix minus its final character. Writing EXPANDING
        // there directly checks that the query methods read the status from that file.
        c.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
        if (manager == FIRST) {
            assertTrue(Audioplayer_1586470496_4a4126aa71_PlaylistManager.isExpanding(c));
            assertTrue(Audioplayer_1586470496_4a4126aa71_PlaylistManager.isLoadingOrExpanding(c));
            assertTrue(Audioplayer_1586470496_4a4126aa71_PlaylistManager.isSavingOrExpanding(c));
        } else {
            // For the second manager, isLoading and isSaving are also expected to be true while
            // the status is EXPANDING.
            assertTrue(Audioplayer_1586470118_fd8f5f2192_PlaylistManager.isExpanding(c));
            assertTrue(Audioplayer_1586470118_fd8f5f2192_PlaylistManager.isLoading(c));
            assertTrue(Audioplayer_1586470118_fd8f5f2192_PlaylistManager.isSaving(c));
        }
    }
}

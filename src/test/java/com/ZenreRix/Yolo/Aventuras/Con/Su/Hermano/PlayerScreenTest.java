/*
 * Drives the player activity under Robolectric. It reads the titles its grid shows, taps tracks to
 * check the track-info dialog or the failure toast, and measures the grid's column count on a
 * large screen. A Host records PLAYLIST_SAVED broadcasts and runs any services the activity
 * starts. The manager's static current playlist is cleared before each test, so one test's
 * playlist cannot carry into the next. Every activity built through start is kept so tearDown can
 * destroy it.
 */
package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Broadcast actions are this prefix followed by a name, as in M + "PLAYLIST_SAVED".
     */
    private static final String M = Audioplayer_1586470496_4a4126aa71_PlaylistManager.BROADCAST_PREFIX;
    private Application app;
    private Host host;
    private final List<ActivityController<Audioplayer_1586470496_4a4126aa71>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        host = new Host(M + "PLAYLIST_SAVED");
        // The current playlist is static, so clearing it makes each test's first start behave like
        // a fresh launch.
        Audioplayer_1586470496_4a4126aa71_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        for (ActivityController<Audioplayer_1586470496_4a4126aa71> screen : screens) {
            screen.destroy();
        }
        host.close();
    }

    private Audioplayer_1586470496_4a4126aa71 start() {
        // setup() takes the activity through creation to a resumed, visible state, so its grid
        // exists at once.
        ActivityController<Audioplayer_1586470496_4a4126aa71> screen = Robolectric.buildActivity(Audioplayer_1586470496_4a4126aa71.class).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The titles that the grid shows once there are as many as the track arrays hold. */
    static List<String> titlesOnScreen(Host host, final Audioplayer_1586470496_4a4126aa71 screen) throws Exception {
        return host.awaitValue(new Callable<List<String>>() {
            @Override
            public List<String> call() {
                // The grid is taken as the first child of the content view, so this lookup breaks
                // if the layout puts another view before it.
                RecyclerView grid = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
                List<String> titles = new ArrayList<>();
                for (int i = 0; i < grid.getChildCount(); i++) {
                    titles.add(((TextView) grid.getChildAt(i)).getText().toString());
                }
                // Returning null keeps awaitValue running services and the looper until every
                // title is laid out. For example, with two entries in track_titles, the list comes
                // back only once the grid has two children.
                return titles.size() == screen.getResources().getStringArray(R.array.track_titles).length ? titles : null;
            }
        });
    }

    private Audioplayer_1586470496_4a4126aa71 screenWith(String... uris) {
        // Each track gets the title "Title " + uri and the description "About " + uri, which the
        // dialog assertions later match.
        Playlist playlist = new Playlist("test", "Test");
        for (String uri : uris) {
            playlist.tracks.add(new AudioItem(uri, "Title " + uri, "About " + uri, "audio/wav"));
        }
        // Setting the playlist before start makes the activity show these tracks rather than the
        // ones from the resource arrays.
        Audioplayer_1586470496_4a4126aa71_PlaylistManager.setCurrentPlaylist(playlist);
        Audioplayer_1586470496_4a4126aa71 screen = start();
        // Drops the services the activity asked for while starting, so later runStartedServices
        // calls do not run them. Requests made after this point are still recorded.
        shadowOf(app).clearStartedServices();
        // Idling lets the grid lay out its items, since tap can reach only children that exist.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private void tap(Audioplayer_1586470496_4a4126aa71 screen, int index) {
        ((RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index).performClick();
    }

    private AlertDialog awaitTrackInfo(final Audioplayer_1586470496_4a4126aa71 screen) throws Exception {
        // awaitValue treats Boolean.FALSE like null, so this waits until trackInfoReady turns true
        // before taking the latest dialog.
        host.awaitValue(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.trackInfoReady;
            }
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void firstStartBuildsThePlaylistFromTheArraysAndLaterStartsLoadIt() throws Exception {
        List<String> expected = Arrays.asList(app.getResources().getStringArray(R.array.track_titles));
        assertEquals(expected, titlesOnScreen(host, start()));
        // The first start saves the playlist built from the arrays under PLAYLIST_FILE. Taking
        // that broadcast shows the save has happened before the second start.
        assertEquals(Audioplayer_1586470496_4a4126aa71.PLAYLIST_FILE, host.await(M + "PLAYLIST_SAVED").getStringExtra(Audioplayer_1586470496_4a4126aa71_PlaylistManager.EXTRA_FILENAME));
        // The first screen is destroyed and the list cleared so tearDown does not destroy it
        // again. The static playlist is reset so the second start has to load from the saved file.
        screens.get(0).destroy();
        screens.clear();
        Audioplayer_1586470496_4a4126aa71_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(expected, titlesOnScreen(host, start()));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1586470496_4a4126aa71_PlaylistManager.readStatus(app));
    }

    @Test
    public void tapOnATaggedTrackShowsItsInfo() throws Exception {
        // Host.serve gives this path 4000 bytes of audio/wav.
        String uri = host.serve() + "/tagged.wav";
        // The shadow retriever returns these tags only for a data source equal to this one, built
        // from the same URI with an empty header map.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        Audioplayer_1586470496_4a4126aa71 screen = screenWith(uri);
        tap(screen, 0);
        AlertDialog dialog = awaitTrackInfo(screen);
        assertTrue(dialog.isShowing());
        assertEquals("Title " + uri, shadowOf(dialog).getTitle().toString());
        // The message lists artist, album and genre, then the description, one per line.
        assertEquals("The Artist\nThe Album\nJazz\nAbout " + uri, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void tapOnAStreamShowsTitleAndDescription() throws Exception {
        // A HEAD request for a /stream path gets no Content-Length from Host.serve. In that case
        // the dialog is expected to hold only the title and description.
        String uri = host.serve() + "/stream.wav";
        Audioplayer_1586470496_4a4126aa71 screen = screenWith(uri);
        tap(screen, 0);
        AlertDialog dialog = awaitTrackInfo(screen);
        assertEquals("Title " + uri, shadowOf(dialog).getTitle().toString());
        assertEquals("About " + uri, shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void tracksWithoutInfoShowNoDialog() throws Exception {
        String broken = host.serve() + "/broken.wav";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<String, String>()), new IllegalArgumentException("bad"));
        // The first track points at port 1 on the loopback, and the second at a source whose
        // retriever is set to throw.
        final Audioplayer_1586470496_4a4126aa71 screen = screenWith("http://127.0.0.1:1/none.wav", broken);
        tap(screen, 0);
        host.awaitValue(new Callable<String>() {
            @Override
            public String call() {
                return screen.metadataError;
            }
        });
        // Once metadataError is set for the first track, no dialog may have been shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        tap(screen, 1);
        // The second track's failing retriever is expected to give the unable_to_get_track_info
        // toast instead of a dialog.
        assertEquals(app.getString(R.string.unable_to_get_track_info), host.awaitValue(new Callable<String>() {
            @Override
            public String call() {
                return ShadowToast.getTextOfLatestToast();
            }
        }));
        assertTrue(!screen.trackInfoReady);
    }

    /**
     * The qualifiers give a 1920 by 1080 dp screen at mdpi, where one dp is one pixel, so the
     * activity's grid is 1920 pixels wide.
     */
    @Test
    @Config(qualifiers = "w1920dp-h1080dp-large-mdpi")
    public void onALargeScreenTheGridChoosesColumnsByItsWidth() throws Exception {
        final Audioplayer_1586470496_4a4126aa71 screen = screenWith("http://x/1.wav", "http://x/2.wav");
        // An extra 1200-pixel-wide grid starts at 3 columns. It is added beside the activity's
        // grid so the test can watch its layout manager change the count by width.
        final RecyclerView narrow = new RecyclerView(screen);
        narrow.setLayoutManager(new ColumnGridLayoutManager(screen, 3));
        screen.addContentView(narrow, new ViewGroup.LayoutParams(1200, 600));
        assertEquals(Integer.valueOf(2), host.awaitValue(new Callable<Integer>() {
            @Override
            public Integer call() {
                int span = ((GridLayoutManager) narrow.getLayoutManager()).getSpanCount();
                // Returning null while the span is still 3 keeps awaitValue polling until layout
                // has picked a count. For 1200 pixels the expected count is 2.
                return span != 3 ? span : null;
            }
        }));
        // addContentView adds after the existing content, so the first child is still the
        // activity's grid. At 1920 pixels it is expected to use 3 columns.
        RecyclerView grid = (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1920, grid.getWidth());
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}

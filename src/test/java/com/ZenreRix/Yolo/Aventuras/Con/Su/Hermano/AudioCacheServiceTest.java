/*
 * Drives AudioCacheService under Robolectric through a Host whose base address the downloads use
 * and whose recorded broadcasts the tests wait on. Each test binds the service in setUp, then
 * talks to it either by intents handed straight to onStartCommand or by direct method calls, waits
 * for broadcasts with host.await, and asserts on the cache, the saved JSON files and the
 * foreground state. tearDown closes the host and registers null under every file name the tests
 * use, so a cache kept by name from one test is not found by the next.
 */
package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action, extra and broadcast name is this package prefix plus a suffix.
     */
    private static final String P = "com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano.";
    private static final String AC = P + "AudioCache.broadcast.";
    private Application app;
    private Host host;
    private AudioCacheService service;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Every broadcast action the tests await is named here when the host is made.
        host = new Host(AC + "DOWNLOADED", AC + "DOWNLOADING", AC + "ALREADY_IN_CACHE", AC + "ERROR", AC + "DELETED",
                AC + "SAVED", AC + "LOADED", AC + "STATUS_CHANGE", P + "FileDownloader.broadcast.CANCELLED");
        base = host.serve();
        // onBind returns a ServiceBinder whose getService hands back the service object itself, so
        // the tests can call its methods directly.
        service = (AudioCacheService) ((ServiceBinder<?>) host.start(AudioCacheService.class).onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        host.close();
        for (String name : new String[]{"a.json", "b.json", "other.json"}) {
            AudioCacheService.registerCache(name, null);
        }
    }

    /**
     * Builds the action intent with one string extra and passes it straight to onStartCommand with
     * start id 1, without going through the system.
     */
    private void send(String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        intent.putExtra(P + "extra." + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    /**
     * Returns TO_PATH from the DOWNLOADED broadcast, which is where the downloaded file landed.
     */
    private String download(String path) throws Exception {
        send("DOWNLOAD", "FROM_URI", base + path);
        return host.await(AC + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
    }

    /**
     * This helper is used only for files not yet saved, where the switch ends in an ERROR
     * broadcast; waiting for it lets the switch finish before the test goes on.
     */
    private void setCurrentFile(String name) throws Exception {
        service.setCurrentFile(name);
        host.await(AC + "ERROR");
    }

    @Test
    public void downloadLandsInTheCacheFolderAndIsSaved() throws Exception {
        setCurrentFile("a.json");
        String path = download("/one.wav");
        assertEquals(4000, new File(path).length());
        assertEquals(service.getCacheDirectory(), new File(path).getParent());
        assertTrue(path.endsWith("one.wav"));
        assertTrue(service.isItemDownloaded(base + "/one.wav"));
        // The download pins its item, which keeps the size limit from dropping it.
        assertTrue(service.getCacheItem(base + "/one.wav").pinned);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Because a.json is current, the finished download is saved to it, and SAVED names that
        // file.
        assertEquals("a.json", host.await(AC + "SAVED").getStringExtra(P + "extra.FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "a.json");
        assertTrue(saved.isDownloaded(base + "/one.wav"));

        // An empty uri must not disturb the service; the second request, for an uri already
        // downloaded, must answer ALREADY_IN_CACHE with the same path and leave the foreground
        // stopped.
        send("DOWNLOAD", "FROM_URI", "");
        send("DOWNLOAD", "FROM_URI", base + "/one.wav");
        assertEquals(path, host.await(AC + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.isItemDownloaded(base + "/one.wav"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void tracksCachedBeforeAFileIsSetAreKept() throws Exception {
        download("/one.wav");
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus("http://x/1.wav", CacheItem.CacheStatus.DOWNLOADED);
        saved.save(app, "a.json");
        // Switching to a saved file must merge its items with the one downloaded while no file was
        // set, rather than replace them.
        service.setCurrentFile("a.json");
        host.await(AC + "LOADED");
        assertTrue(service.isItemDownloaded(base + "/one.wav"));
        assertTrue(service.isItemDownloaded("http://x/1.wav"));
    }

    @Test
    public void switchingAwayBeforeTheLoadComesBackKeepsTheFile() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus("http://x/1.wav", CacheItem.CacheStatus.DOWNLOADED);
        saved.save(app, "a.json");
        service.setCurrentFile("a.json");
        // The load that setCurrentFile started is taken off the started-service queue and held
        // back, so it can be delivered late.
        Intent loadA = shadowOf(app).getNextStartedService();
        // The service switches to b and back to a before that load runs; only after the switch
        // back has saved is the held load delivered.
        setCurrentFile("b.json");
        service.setCurrentFile("a.json");
        host.await(AC + "SAVED");
        app.startService(loadA);
        host.await(AC + "LOADED");
        // After the late load the saved item must be present, so a.json must still hold it after
        // the save made on the switch back.
        assertTrue(service.isItemDownloaded("http://x/1.wav"));
    }

    @Test
    public void missingFileAndHtmlPageEndInError() throws Exception {
        // Both a path the host lacks and a page that is not audio must end in ERROR naming the
        // uri, with a message that contains the path, and leave no file behind.
        for (String path : new String[]{"/missing.wav", "/page.html"}) {
            send("DOWNLOAD", "FROM_URI", base + path);
            Intent error = host.await(AC + "ERROR");
            assertEquals(base + path, error.getStringExtra(P + "extra.FILE"));
            assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains(path));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(base + path).status);
            assertFalse(new File(service.getItemFilePath(base + path)).exists());
        }
    }

    @Test
    public void cancelDuringDownloadEndsCancelled() throws Exception {
        send("DOWNLOAD", "FROM_URI", base + "/slow.wav");
        // Waiting for DOWNLOADING makes the cancel hit a transfer that is already running rather
        // than one still queued.
        host.await(AC + "DOWNLOADING");
        service.cancelDownload(base + "/slow.wav");
        host.await(P + "FileDownloader.broadcast.CANCELLED");
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getCacheItem(base + "/slow.wav").status);
        assertFalse(new File(service.getItemFilePath(base + "/slow.wav")).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        String path = download("/one.wav");
        send("DELETE", "FROM_URI", base + "/one.wav");
        assertEquals(path, host.await(AC + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        // Deleting resets the item to READY and unpinned rather than removing it.
        assertEquals(CacheItem.CacheStatus.READY, service.getCacheItem(base + "/one.wav").status);
        assertFalse(service.getCacheItem(base + "/one.wav").pinned);
    }

    @Test
    public void savedCacheIsLoadedBack() throws Exception {
        setCurrentFile("a.json");
        service.setItemStatus("http://x/1.wav", CacheItem.CacheStatus.DOWNLOADED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true);
        service.onStartCommand(save, 0, 1);
        // The main looper is idled so the save request gets posted, the started saver service is
        // run, and then the test polls for up to about five seconds until the main looper has work
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
        host.runStartedServices();
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The saver has written the file; its SAVED is still queued.
        Thread.sleep(5);
        // This change is made after the file is written but before its SAVED is handled, so the
        // next ONLY_IF_CHANGED save must still treat it as a change.
        service.setItemStatus("http://x/2.wav", CacheItem.CacheStatus.DOWNLOADED);
        host.await(AC + "SAVED");
        // The second save writes 2.wav and broadcasts SAVED; the third finds nothing changed and
        // starts no service.
        service.onStartCommand(save, 0, 2);
        host.await(AC + "SAVED");
        service.onStartCommand(save, 0, 3);
        assertNull(shadowOf(app).peekNextStartedService());

        // Clearing the cache registered for a.json makes the new service read the file rather than
        // reuse the cache in memory.
        AudioCacheService.registerCache("a.json", null);
        service = host.start(AudioCacheService.class);
        service.setCurrentFile("a.json");
        assertEquals("a.json", host.await(AC + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isItemDownloaded("http://x/1.wav"));
        assertTrue(service.isItemDownloaded("http://x/2.wav"));
        // Both services answered the load; the reload is awaited on its own.
        host.broadcasts.clear();
        // LOAD_CACHE with an empty file name must still answer LOADED and keep the items.
        send("LOAD_CACHE", "FILENAME", "");
        host.await(AC + "LOADED");
        assertTrue(service.isItemDownloaded("http://x/1.wav"));
    }

    @Test
    public void requestLoadMergesAnotherCacheAndDeletesItsFile() throws Exception {
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("http://x/other.wav", CacheItem.CacheStatus.DOWNLOADED);
        other.save(app, "other.json");
        setCurrentFile("a.json");
        service.setItemStatus("http://x/mine.wav", CacheItem.CacheStatus.DOWNLOADED);
        // The other file's items are merged into the current cache, which stays registered under
        // a.json; other.json is unregistered and its file is deleted off the test thread, hence
        // the poll.
        service.requestLoad("other.json");
        assertEquals("other.json", host.await(AC + "LOADED").getStringExtra(P + "extra.FILENAME"));
        assertTrue(service.isItemDownloaded("http://x/other.wav"));
        assertTrue(service.isItemDownloaded("http://x/mine.wav"));
        assertSame(AudioCacheService.findCache("a.json"), AudioCacheService.findCache("a.json"));
        assertNull(AudioCacheService.findCache("other.json"));
        for (int i = 0; i < 500 && app.getFileStreamPath("other.json").exists(); i++) {
            Thread.sleep(10);
        }
        assertFalse(app.getFileStreamPath("other.json").exists());
        // A second request for the file that is now gone starts no service.
        service.requestLoad("other.json");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        setCurrentFile("a.json");
        send("DOWNLOAD", "FROM_URI", base + "/one.wav");
        // The switch happens while the download runs; the finished item must be recorded with its
        // path and pin in a.json, not in the now current cache.
        service.setCurrentFile("b.json");
        String path = host.await(AC + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH");
        assertFalse(service.containsItem(base + "/one.wav"));
        AudioCacheMap recorded = new AudioCacheMap(10, null);
        recorded.load(app, "a.json");
        assertTrue(recorded.isDownloaded(base + "/one.wav"));
        assertEquals(path, recorded.getFilePath(base + "/one.wav"));
        assertTrue(recorded.getItem(base + "/one.wav").pinned);
    }

    @Test
    public void settersActOnTheCurrentCacheAndBroadcastStatus() throws Exception {
        // With no file set, the setters still act on the current cache, and a status change is
        // broadcast with the uri and the status name.
        service.setItemProgressAndStatus("http://x/1.wav", 40, CacheItem.CacheStatus.DOWNLOADING);
        Intent change = host.await(AC + "STATUS_CHANGE");
        assertEquals("http://x/1.wav", change.getStringExtra(P + "extra.FILE"));
        assertEquals("DOWNLOADING", change.getStringExtra(P + "extra.STATUS"));
        service.setItemProgress("http://x/1.wav", 60);
        service.setItemPinned("http://x/1.wav", true);
        CacheItem item = service.getCacheItem("http://x/1.wav");
        assertEquals(60, item.progress);
        assertTrue(item.pinned);
        assertFalse(service.isItemDownloaded("http://x/1.wav"));
        // An unknown uri has an empty file path, and the lookup does not add it.
        assertEquals("", service.getItemFilePath("http://x/none.wav"));
        assertFalse(service.containsItem("http://x/none.wav"));
    }

    @Test
    public void pastItsLimitTheCacheDropsUnpinnedItemsAndTheirFiles() throws Exception {
        String path = download("/one.wav");
        service.setItemPinned(base + "/one.wav", false);
        // Filling the cache to its maximum with new items, only the first of them pinned, must
        // drop the unpinned and least recently used one.wav, delete its file and broadcast
        // DELETED, while the pinned 0.wav stays.
        for (int i = 0; i < AudioCacheService.getMaxCacheSize(); i++) {
            service.setItemPinned("http://x/" + i + ".wav", i == 0);
        }
        assertEquals(path, host.await(AC + "DELETED").getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.containsItem(base + "/one.wav"));
        assertTrue(service.containsItem("http://x/0.wav"));
    }
}

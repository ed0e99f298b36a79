/*
 * Checks AudioCacheMap under Robolectric: a merge keeps this map's own entries and adds only the
 * ones it lacks, the size limit drops the least recently used unpinned item and deletes its file
 * through the delete listener, and a saved cache reads back while an empty file fails as an
 * IOException that is not FileNotFoundException. The only shared state is the list the listener
 * fills, and JUnit builds it anew for each test.
 */
package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Each delete result is stored as "uri result", so one string comparison checks both which
     * item went and whether its file was removed.
     */
    private final List<String> deleted = new ArrayList<>();
    private final AudioCacheMap.CacheDeleteListener listener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String uri, String path, boolean result) {
            deleted.add(uri + " " + result);
        }
    };

    @Test
    public void mergeAddsOnlyTheItemsThisCacheLacks() {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setStatus("a", CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus("a", CacheItem.CacheStatus.ERROR);
        other.setFilePath("b", "/x/b.wav");
        // Both maps hold "a", so the merge must keep mine's DOWNLOADED rather than take other's
        // ERROR, and it must bring over "b", whose file name is the last part of its path.
        mine.mergeFrom(other);
        assertTrue(mine.isDownloaded("a"));
        assertEquals("b.wav", mine.getFileName("b"));
        // An uri never added reads as READY, yet containsItem stays false afterwards, so the test
        // expects the lookup not to add it.
        assertEquals(CacheItem.CacheStatus.READY, mine.getStatus("unknown"));
        assertFalse(mine.containsItem("unknown"));
    }

    @Test
    public void pastTheLimitTheLeastRecentlyUsedUnpinnedItemIsDroppedWithItsFile() throws IOException {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        // With a limit of 2, adding "new" makes three items (old, pinned, new), so "old", the
        // least recently used unpinned one, must go and its empty file must be deleted with a true
        // result.
        AudioCacheMap cache = new AudioCacheMap(2, listener);
        File old = new File(dir, "old.wav");
        new FileOutputStream(old).close();
        cache.setFilePath("old", old.getPath());
        cache.setPinned("pinned", true);
        cache.setStatus("new", CacheItem.CacheStatus.QUEUED);
        assertFalse(cache.containsItem("old"));
        assertFalse(old.exists());
        assertEquals("[old true]", deleted.toString());
        // Reading "pinned" makes it the most recent; adding "newer" then goes past the limit again
        // and must drop "new", and since "new" has no file, no further delete result appears.
        cache.getItem("pinned");
        cache.setStatus("newer", CacheItem.CacheStatus.QUEUED);
        assertTrue(cache.containsItem("pinned"));
        assertFalse(cache.containsItem("new"));
        assertEquals("[old true]", deleted.toString());
    }

    @Test
    public void aCacheFileIsReadBackAndAnUnreadableOneIsAnError() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        AudioCacheMap cache = new AudioCacheMap(10, null);
        // An uri with a space and a query string shows that the key comes back unchanged after the
        // JSON round trip.
        cache.setProgressAndStatus("http://x/a b.wav?q=1", 30, CacheItem.CacheStatus.DOWNLOADING);
        cache.setPinned("http://x/a b.wav?q=1", true);
        cache.save(app, "c.json");
        AudioCacheMap read = new AudioCacheMap(10, null);
        read.load(app, "c.json");
        CacheItem item = read.getItem("http://x/a b.wav?q=1");
        assertEquals(30, item.progress);
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, item.status);
        assertTrue(item.pinned);
        // The temp path ends in the URL's last path segment without its query, after a prefix that
        // differs between hosts, so same-named files from two servers do not collide.
        assertTrue(cache.getTempPath("http://x/a b.wav?q=1").endsWith("_a b.wav"));
        assertNotEquals(cache.getTempPath("http://x/a b.wav?q=1"), cache.getTempPath("http://y/a b.wav"));
        // An empty but existing file must fail as a plain IOException; the first catch tells it
        // apart from a missing file.
        new FileOutputStream(app.getFileStreamPath("bad.json")).close();
        try {
            read.load(app, "bad.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException e) {
            // An empty file holds no cache.
        }
    }
}

/*
 * Checks that MetadataFetcher reports a served file's content type and length, or an error code
 * when it cannot. Each fetch sends its callback result into a one-slot array. Host.awaitValue
 * polls that slot while running started services and the main looper, so the test passes whether
 * the callback comes at once or later.
 */
package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MetadataFetcherTest {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.close();
    }

    /** What the fetcher called back with: the content type and length, or the error code. */
    private String fetch(String url) throws Exception {
        // A one-element array lets the anonymous callback store its result, since a captured local
        // must be final.
        final String[] result = new String[1];
        new MetadataFetcher(url, new MetadataFetcher.Callback() {
            @Override
            public void onSuccess(Metadata metadata) {
                result[0] = metadata.contentType + " " + metadata.length;
            }

            @Override
            public void onError(String error, int responseCode) {
                // Only the code is recorded, so the error text is never checked.
                result[0] = String.valueOf(responseCode);
            }
        }).fetch();
        // awaitValue returns as soon as the slot is non-null and fails the test after ten seconds.
        return host.awaitValue(new Callable<String>() {
            @Override
            public String call() {
                return result[0];
            }
        });
    }

    @Test
    public void answersGiveMetadataOrTheirCodes() throws Exception {
        String base = host.serve();
        // Host.serve answers every path except /missing and /page with 4000 bytes of audio/wav.
        assertEquals("audio/wav 4000", fetch(base + "/a.wav"));
        assertEquals("404", fetch(base + "/missing.wav"));
        // The /page path is served as text/html, for which the fetcher is expected to give code
        // -3.
        assertEquals("-3", fetch(base + "/page.html"));
        assertEquals("-1", fetch("not a url"));
    }
}

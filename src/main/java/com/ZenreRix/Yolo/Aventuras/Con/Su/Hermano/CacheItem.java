package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

/**
 * One URI of the audio cache: where its file is, how far its download got and whether it is
 * pinned, so that the cache never drops it to make room.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public final String uri;
    public String filePath;
    public CacheStatus status;
    public int progress;
    /**
     * Pinned items are skipped when AudioCacheMap evicts, but still count against its limit.
     */
    public boolean pinned;

    public CacheItem(String uri, String filePath, CacheStatus status, int progress, boolean pinned) {
        this.uri = uri;
        this.filePath = filePath;
        this.status = status;
        this.progress = progress;
        this.pinned = pinned;
    }

    /** An item with no URI or path, status READY. */
    public static CacheItem empty() {
        // A new object each call, so changes made to it never reach a cache.
        return new CacheItem("", "", CacheStatus.READY, 0, false);
    }
}

package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener {
    /**
     * uri is the key of the item whose status changed.
     */
    void onStatusChanged(String uri, CacheItem.CacheStatus status);
}

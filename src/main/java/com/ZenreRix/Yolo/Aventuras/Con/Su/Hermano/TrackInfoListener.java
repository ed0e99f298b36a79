package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

/**
 * Told of a track's tags, or of null when it has none.
 */
public interface TrackInfoListener {
    /**
     * A null value means the track has no tags.
     */
    void onTrackInfo(TrackInfo trackInfo);
}

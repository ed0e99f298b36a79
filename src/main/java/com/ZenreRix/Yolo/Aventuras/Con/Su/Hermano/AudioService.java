package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

/**
 * The player's side of the playlist managers: the playlist they hand in is the one it plays.
 */
public class AudioService {
    /**
     * Volatile so a playlist set on one thread is seen on others.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /** The URL of its audio. */
    public final String uri;
    public final String title;
    public final String description;
    public final String type;

    /**
     * Values are kept as given, and none are checked for null.
     */
    public AudioItem(String uri, String title, String description, String type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}

package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

/**
 * What a server says of a track before it is fetched: its content type and length.
 */
public class Metadata {
    /**
     * May be null: MetadataFetcher accepts a 2xx answer that names no content type.
     */
    public final String contentType;
    /** -1 when unknown, as for a stream. */
    public final long length;

    public Metadata(String contentType, long length) {
        this.contentType = contentType;
        this.length = length;
    }
}

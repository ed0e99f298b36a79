package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

final class Audioplayer_1586470496_4a4126aa71$16
        implements MetadataFetcher.Callback {
    final Audioplayer_1586470496_4a4126aa71 outer;
    final AudioItem item;

    Audioplayer_1586470496_4a4126aa71$16(Audioplayer_1586470496_4a4126aa71 outer, AudioItem item2) {
        this.outer = outer;
        item = item2;
    }

    @Override
    public final void onSuccess(Metadata obtainDetailsAndClearUi) {
        Audioplayer_1586470496_4a4126aa71.access$3300(Audioplayer_1586470496_4a4126aa71$16.this.outer, item, obtainDetailsAndClearUi);
    }

    @Override
    public final void onError(String error, int responseCode) {
        // Only responses with codes -3 and -1 record the error on the outer object. Other errors
        // are dropped.
        if (responseCode == -3 || responseCode == -1) {
            Audioplayer_1586470496_4a4126aa71$16.this.outer.metadataError = error;
        }
    }
}

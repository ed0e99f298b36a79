package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

final class Audioplayer_1586470496_4a4126aa71$18
        implements Runnable {
    final Audioplayer_1586470496_4a4126aa71 outer;
    final AudioItem item;

    Audioplayer_1586470496_4a4126aa71$18(Audioplayer_1586470496_4a4126aa71 outer, AudioItem item2) {
        this.outer = outer;
        item = item2;
    }

    /**
     * Fallback with no track info: only the item's title and description are used, and the other
     * fields are cleared so no values from an earlier track remain.
     */
    @Override
    public final void run() {
        Audioplayer_1586470496_4a4126aa71$18.this.outer.removeDialog(3);
        Audioplayer_1586470496_4a4126aa71.access$5300(Audioplayer_1586470496_4a4126aa71$18.this.outer);
        Audioplayer_1586470496_4a4126aa71.access$5500(Audioplayer_1586470496_4a4126aa71$18.this.outer);
        Audioplayer_1586470496_4a4126aa71$18.this.outer.trackTitle = item.title;
        Audioplayer_1586470496_4a4126aa71$18.this.outer.trackArtist = "";
        Audioplayer_1586470496_4a4126aa71$18.this.outer.trackAlbum = "";
        Audioplayer_1586470496_4a4126aa71$18.this.outer.trackGenre = "";
        Audioplayer_1586470496_4a4126aa71$18.this.outer.trackNotes = "";
        Audioplayer_1586470496_4a4126aa71$18.this.outer.trackDescription = item.description;
        Audioplayer_1586470496_4a4126aa71.access$5100(Audioplayer_1586470496_4a4126aa71$18.this.outer);
        Audioplayer_1586470496_4a4126aa71$18.this.outer.trackInfoReady = true;
        Audioplayer_1586470496_4a4126aa71$18.this.outer.showDialog(2);
    }
}

package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

final class Audioplayer_1586470496_4a4126aa71$17
        implements TrackInfoListener {
    final Audioplayer_1586470496_4a4126aa71 outer;
    final AudioItem item;

    Audioplayer_1586470496_4a4126aa71$17(Audioplayer_1586470496_4a4126aa71 outer, AudioItem item2) {
        this.outer = outer;
        item = item2;
    }

    /**
     * Fills in the track fields from trackInfo, then shows dialog 2. A null trackInfo leaves
     * artist, album and genre empty instead of null.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first so it is closed before dialog 2 opens.
        Audioplayer_1586470496_4a4126aa71$17.this.outer.removeDialog(3);
        Audioplayer_1586470496_4a4126aa71.access$5300(Audioplayer_1586470496_4a4126aa71$17.this.outer);
        Audioplayer_1586470496_4a4126aa71$17.this.outer.trackTitle = item.title;
        if (trackInfo != null) {
            Audioplayer_1586470496_4a4126aa71$17.this.outer.trackArtist = trackInfo.artist;
            Audioplayer_1586470496_4a4126aa71$17.this.outer.trackAlbum = trackInfo.album;
            Audioplayer_1586470496_4a4126aa71$17.this.outer.trackGenre = trackInfo.genre;
        } else {
            Audioplayer_1586470496_4a4126aa71$17.this.outer.trackArtist = "";
            Audioplayer_1586470496_4a4126aa71$17.this.outer.trackAlbum = "";
            Audioplayer_1586470496_4a4126aa71$17.this.outer.trackGenre = "";
        }
        Audioplayer_1586470496_4a4126aa71$17.this.outer.trackNotes = "";
        Audioplayer_1586470496_4a4126aa71$17.this.outer.trackDescription = item.description;
        Audioplayer_1586470496_4a4126aa71.access$5100(Audioplayer_1586470496_4a4126aa71$17.this.outer);
        // The ready flag is set only once every field is filled in, just before the dialog is
        // shown.
        Audioplayer_1586470496_4a4126aa71$17.this.outer.trackInfoReady = true;
        Audioplayer_1586470496_4a4126aa71.access$5500(Audioplayer_1586470496_4a4126aa71$17.this.outer);
        Audioplayer_1586470496_4a4126aa71$17.this.outer.showDialog(2);
    }
}

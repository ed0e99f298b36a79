package com.ZenreRix.Yolo.Aventuras.Con.Su.Hermano;

import android.widget.Toast;

final class Audioplayer_1586470496_4a4126aa71$19
        implements Runnable {
    final Audioplayer_1586470496_4a4126aa71 outer;

    Audioplayer_1586470496_4a4126aa71$19(Audioplayer_1586470496_4a4126aa71 outer) {
        this.outer = outer;
    }

    /**
     * The toast uses duration 1, Toast.LENGTH_LONG, after dialog 3 is removed.
     */
    @Override
    public final void run() {
        Audioplayer_1586470496_4a4126aa71$19.this.outer.removeDialog(3);
        Toast.makeText(Audioplayer_1586470496_4a4126aa71$19.this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

package com.elreza.osmanmusic1;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {
    final Audioplayer_Activity outer;

    Audioplayer_Activity$19(Audioplayer_Activity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

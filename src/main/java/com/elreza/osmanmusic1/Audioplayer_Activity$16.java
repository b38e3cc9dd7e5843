package com.elreza.osmanmusic1;

final class Audioplayer_Activity$16 implements TrackInfoFetcher.Callback {
    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_Activity$16(Audioplayer_Activity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Audioplayer_Activity.exception(this.outer, this.item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastErrorMessage. Any other code is dropped
        // without effect.
        if ((code == -3) || (code == -1))
            this.outer.lastErrorMessage = message;
    }
}

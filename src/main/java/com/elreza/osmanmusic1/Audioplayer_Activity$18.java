package com.elreza.osmanmusic1;

final class Audioplayer_Activity$18 implements Runnable {
    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_Activity$18(Audioplayer_Activity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same result as the metadata callback with no metadata: only title and description come
        // from the item, and the other fields are blank.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackTitle = this.item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateViewTrackInfo();
        this.outer.trackInfoReady = true;
        this.outer.updateButtonStatusState();
        this.outer.showDialog(2);
    }
}

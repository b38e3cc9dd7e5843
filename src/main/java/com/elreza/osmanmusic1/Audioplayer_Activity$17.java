package com.elreza.osmanmusic1;

final class Audioplayer_Activity$17 implements TrackMetadataListener {
    final Audioplayer_Activity outer;
    final AudioItem item;

    Audioplayer_Activity$17(Audioplayer_Activity activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackTitle = this.item.title;
        // Without metadata, artist, album and year are blanked so the previous track's values do
        // not carry over.
        if (metadata != null) {
            this.outer.trackArtist = metadata.artist;
            this.outer.trackAlbum = metadata.album;
            this.outer.trackYear = metadata.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackComment = "";
        this.outer.trackDescription = this.item.description;
        this.outer.updateViewTrackInfo();
        // The ready flag is set before updateButtonStatusState so the buttons reflect the
        // filled-in info, then dialog 3 gives way to dialog 2.
        this.outer.trackInfoReady = true;
        this.outer.updateButtonStatusState();
        this.outer.showDialog(2);
    }
}

package com.elreza.osmanmusic1;

/**
 * Takes a track's tags, or null when it has none.
 */
public interface TrackMetadataListener {
    void onMetadata(TrackMetadata metadata);
}

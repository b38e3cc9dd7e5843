package com.elreza.osmanmusic1;

/**
 * What {@link TrackInfoFetcher} learned of a track by opening its file.
 */
public class TrackInfo {
    /**
     * Where the track's file was found, after any redirects.
     */
    final String url;

    TrackInfo(String url) {
        this.url = url;
    }
}

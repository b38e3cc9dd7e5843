/*
 * Holds a track's artist, album and year as strings, fixed once at construction.
 */
package com.elreza.osmanmusic1;

/**
 * The tags of a track.
 */
public class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}

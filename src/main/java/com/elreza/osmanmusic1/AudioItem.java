package com.elreza.osmanmusic1;

/**
 * One track of a {@link Playlist}: its file (a URL), title, description and track type.
 */
public class AudioItem {
    /**
     * Track type of a live stream, which has no tags to read.
     */
    static final String TYPE_STREAM = "stream";

    final String file;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String file, String title, String description, String trackType) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}

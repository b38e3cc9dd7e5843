package com.elreza.osmanmusic1;

/**
 * Holds the playlist in use. The playlist managers report to it before they broadcast; the player
 * screen takes the playlist in use at start when it has one.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static Playlist getPlaylist() {
        return playlist;
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

package com.jalverel.ceramah.dasad.latif.offline;

/**
 * Stand-in for the app's audio playback service: it holds no player and only keeps the playlist
 * that playback uses, as the playlist manager hands it on.
 */
final class AudioService {

    /**
     * Volatile, so a reader on another thread sees the playlist that was set last.
     */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(final Playlist p) {
        playlist = p;
    }

    static void onPlaylistExpanded(final Playlist p) {
        playlist = p;
    }
}

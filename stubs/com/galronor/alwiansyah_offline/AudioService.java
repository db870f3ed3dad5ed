/*
 * Stand-in for the app's playback service, which is not part of this code: the playlist manager
 * only tells it of a loaded or expanded playlist, and it keeps the one it was last handed.
 */
package com.galronor.alwiansyah_offline;

public class AudioService {

    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

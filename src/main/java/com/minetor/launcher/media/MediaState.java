/*
 * Immutable snapshot of phone media and call status. The constructor turns null strings into empty
 * ones. When not connected, it blanks the track text and zeroes position and duration, so readers
 * never need null checks or stale track data.
 */
package com.minetor.launcher.media;

public final class MediaState {
    public final boolean serviceAvailable, connected, connecting, playing, callActive;
    public final int playbackState;
    public final String title, artist, album, phoneName, status;
    public final long positionMs, durationMs, updatedElapsedMs;
    public MediaState(boolean serviceAvailable, boolean connected, boolean connecting,
            int playbackState, boolean callActive, String title, String artist, String album,
            String phoneName, long positionMs, long durationMs, long updatedElapsedMs, String status) {
        this.serviceAvailable = serviceAvailable;
        this.connected = connected; this.connecting = connecting;
        // playing is true only when connected and playbackState is 1, so a leftover state of 1
        // after a disconnect still gives false.
        this.playbackState = playbackState; this.playing = connected && playbackState == 1;
        this.callActive = callActive;
        this.title = connected ? safe(title) : "";
        this.artist = connected ? safe(artist) : "";
        this.album = connected ? safe(album) : "";
        this.phoneName = safe(phoneName);
        // Negative times clamp to zero, for example -500 becomes 0.
        this.positionMs = connected ? Math.max(0L, positionMs) : 0L;
        this.durationMs = connected ? Math.max(0L, durationMs) : 0L;
        this.updatedElapsedMs = updatedElapsedMs;
        this.status = safe(status);
    }
    private static String safe(String value) { return value == null ? "" : value; }
}

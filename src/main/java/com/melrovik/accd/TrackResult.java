package com.melrovik.accd;

/**
 * The outcome of a track download: the file the audio cache holds for the track.
 */
final class TrackResult {
    final String path;

    TrackResult(String path) {
        this.path = path;
    }
}

package com.melrovik.accd;

/**
 * Takes the ID3 tag read from a track file, or null when the file has no tag.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}

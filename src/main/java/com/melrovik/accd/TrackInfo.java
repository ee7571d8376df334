package com.melrovik.accd;

import android.app.Activity;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * The ID3 tag of a track file.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;
    final String genre;
    final String composer;

    private TrackInfo(ID3v1 tag) {
        title = tag.getTitle();
        artist = tag.getArtist();
        album = tag.getAlbum();
        year = tag.getYear();
        genre = tag.getGenreDescription();
        // only an ID3v2 tag holds a composer
        composer = (tag instanceof ID3v2) ? ((ID3v2) tag).getComposer() : null;
    }

    /**
     * Reads the tag of the file at path on a background thread. Back on the UI thread it passes
     * the tag to listener (null when the file has none), or runs notMp3 when the file is not MP3,
     * or failed when the file cannot be read; nothing runs when the activity is destroyed by then.
     */
    static void read(final Activity activity, final String path, final TrackInfoListener listener,
            final Runnable notMp3, final Runnable failed) {
        new Thread(() -> {
            try {
                Mp3File file = new Mp3File(path);
                // An ID3v2 tag is preferred to an ID3v1 tag.
                ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
                final TrackInfo info = (tag != null) ? new TrackInfo(tag) : null;
                post(activity, () -> listener.onTrackInfo(info));
            } catch (InvalidDataException | UnsupportedTagException | IllegalArgumentException e) {
                // mp3agic gives IllegalArgumentException for a file too short to be MP3
                post(activity, notMp3);
            } catch (IOException e) {
                post(activity, failed);
            }
        }).start();
    }

    // runs the outcome on the UI thread, unless the user has left the activity by then
    private static void post(final Activity activity, final Runnable outcome) {
        activity.runOnUiThread(() -> {
            if (!activity.isDestroyed()) {
                outcome.run();
            }
        });
    }
}

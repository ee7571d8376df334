/*
 * Runs the same steps as the track-info listener given a null tag: it blanks title, artist, album
 * and comment, takes name and path from the item, refreshes the info text and shows dialog 2 with
 * the editing flag set.
 */
package com.melrovik.accd;

final class Audio449886TrackReset implements Runnable {
    final Audio449886 audio;
    final AudioItem item;

    Audio449886TrackReset(Audio449886 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.removeInfoDialog();
        audio.trackName = item.title;
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.updateInfoText();
        audio.editingTrackInfo = true;
        audio.showTrackTitle();
        audio.showDialog(2);
    }
}

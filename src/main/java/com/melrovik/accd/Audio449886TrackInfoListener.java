/*
 * Fills the activity's track fields for one item from its tag info. It closes dialog 3 and the
 * info dialog first, then refreshes the info text, sets the editing flag and shows dialog 2.
 */
package com.melrovik.accd;

final class Audio449886TrackInfoListener implements TrackInfoListener {
    final Audio449886 audio;
    final AudioItem item;

    Audio449886TrackInfoListener(Audio449886 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo id3Tag) {
        audio.removeDialog(3);
        audio.removeInfoDialog();
        audio.trackName = item.title;
        if (id3Tag != null) {
            audio.trackTitle = id3Tag.title;
            audio.trackArtist = id3Tag.artist;
            audio.trackAlbum = id3Tag.album;
        } else {
            audio.trackTitle = "";
            audio.trackArtist = "";
            audio.trackAlbum = "";
        }
        audio.trackComment = "";
        audio.trackPath = item.path;
        audio.updateInfoText();
        audio.editingTrackInfo = true;
        audio.showTrackTitle();
        audio.showDialog(2);
    }

}

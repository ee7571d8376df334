/*
 * Copies track info for one AudioItem into the Audio444898 screen's info fields, then refreshes
 * the text and opens dialog 2. The item supplies the title and description, while the lookup
 * result supplies artist, album and year.
 */
package com.melrovik.accd;

final class Audio444898TrackInfoListener implements TrackInfoListener {
    final Audio444898 audio;
    final AudioItem item;

    Audio444898TrackInfoListener(Audio444898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.removeInfoDialog();
        this.audio.infoTitle = item.title;
        // When the result is null, artist, album and year are set to empty strings, so no values
        // from an earlier track remain.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        this.audio.infoComment = "";
        this.audio.infoDescription = item.description;
        this.audio.updateInfoText();
        this.audio.trackInfoShown = true;
        this.audio.showTrackTitle();
        this.audio.showDialog(2);
    }
}

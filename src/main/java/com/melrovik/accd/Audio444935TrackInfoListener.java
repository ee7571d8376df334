/*
 * Fills the track-info fields of Audio444935 from a TrackInfo result and the AudioItem's title and
 * description, then refreshes the controls and shows the info dialog.
 */
package com.melrovik.accd;

final class Audio444935TrackInfoListener implements TrackInfoListener {

    Audio444935TrackInfoListener(Audio444935 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        audio.removeDialog(3);
        audio.dismissFileDownloadDialog();
        audio.infoTitle = item.title;
        // A null result blanks artist, album and genre instead of keeping the previous track's
        // values.
        if(trackinfo != null) {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.setMediaType();
        audio.showTrackInfo = true;
        audio.updateControls();
        audio.showDialog(2);
    }

    private final Audio444935 audio;
    private final AudioItem item;
}

/*
 * Runnable that resets the track-info fields of Audio444935 for one AudioItem, taking title and
 * description from the item and blanking every other field. It then refreshes the controls and
 * shows the info dialog, the same steps Audio444935TrackInfoListener takes for a null TrackInfo.
 */
package com.melrovik.accd;

final class Audio444935TrackReset implements Runnable {

    Audio444935TrackReset(Audio444935 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.dismissFileDownloadDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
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

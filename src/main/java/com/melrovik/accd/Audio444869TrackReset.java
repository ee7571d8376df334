/*
 * Runnable given to TrackInfo.read by Audio444869.handleDownloadResult, next to the info listener
 * and failure task; it closes dialog 3 and opens dialog 2 showing only the item's title and
 * description.
 */
package com.melrovik.accd;

final class Audio444869TrackReset implements Runnable {
    final Audio444869 audio;
    final AudioItem item;

    Audio444869TrackReset(Audio444869 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same display as the track-info callback with a null result.
        this.audio.removeDialog(3);
        // Removing dialog 2 makes showDialog(2) call onCreateDialog again, so the dialog is
        // rebuilt from the new infoText rather than reused with the previous track's text.
        this.audio.removeInfoDialog();
        this.audio.infoTitle = item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = item.description;
        this.audio.updateInfoText();
        this.audio.trackInfoShown = true;
        this.audio.showTrackTitle();
        this.audio.showDialog(2);
    }
}

package com.melrovik.accd;

final class Audio444869$18 implements Runnable {
    final Audio444869 audio;
    final AudioItem item;

    Audio444869$18(Audio444869 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // This is the same display as the track-info callback with a null result.
        this.audio.removeDialog(3);
        Audio444869.access$5300(this.audio);
        this.audio.infoTitle = item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoComment = "";
        this.audio.infoDescription = item.description;
        Audio444869.access$5100(this.audio);
        this.audio.trackInfoShown = true;
        Audio444869.access$5500(this.audio);
        this.audio.showDialog(2);
    }
}

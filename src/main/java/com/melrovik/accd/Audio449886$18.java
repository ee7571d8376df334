package com.melrovik.accd;

final class Audio449886$18 implements Runnable {
    final Audio449886 audio;
    final AudioItem item;

    Audio449886$18(Audio449886 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the tag listener, but with every tag field empty because no tag is
        // available.
        audio.removeDialog(3);
        Audio449886.access$5300(audio);
        audio.trackName = item.title;
        audio.trackTitle = "";
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackComment = "";
        audio.trackPath = item.path;
        Audio449886.access$5100(audio);
        audio.editingTrackInfo = true;
        Audio449886.access$5500(audio);
        audio.showDialog(2);
    }
}

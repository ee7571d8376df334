package com.melrovik.accd;

final class Audio449886$17 implements TrackInfoListener {
    final Audio449886 audio;
    final AudioItem item;

    Audio449886$17(Audio449886 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo id3Tag) {
        // The track fields are filled before showDialog(2), so the dialog shows them. A null tag
        // leaves title, artist and album empty.
        audio.removeDialog(3);
        Audio449886.access$5300(audio);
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
        Audio449886.access$5100(audio);
        audio.editingTrackInfo = true;
        Audio449886.access$5500(audio);
        audio.showDialog(2);
    }

}

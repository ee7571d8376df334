package com.melrovik.accd;

final class Audio444952$17 implements TrackInfoListener {

	final AudioItem item;
	final Audio444952 owner;

	Audio444952$17(Audio444952 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tInfo) {
		// Dialog 3 is dismissed before dialog 2 is shown with the collected fields.
		owner.removeDialog(3);
		Audio444952.access$5300(owner);
		owner.trackTitle = item.title;
		// A null tInfo still shows the dialog, with artist, album and year blank.
		if (tInfo != null) {
			owner.trackArtist = tInfo.artist;
			owner.trackAlbum = tInfo.album;
			owner.trackYear = tInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// The comment is always blank here.
		owner.trackComment = "";
		owner.trackLocation = item.path;
		Audio444952.access$5100(owner);
		owner.showTrackInfo = true;
		Audio444952.access$5500(owner);
		owner.showDialog(2);
	}

}

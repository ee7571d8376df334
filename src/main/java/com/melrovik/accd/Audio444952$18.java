package com.melrovik.accd;

final class Audio444952$18 implements Runnable {

	final AudioItem item;
	final Audio444952 owner;

	Audio444952$18(Audio444952 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Fallback without track info: only the title and location are filled, the rest left
		// blank.
		owner.removeDialog(3);
		Audio444952.access$5300(owner);
			owner.trackTitle = item.title;
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
			owner.trackComment = "";
			owner.trackLocation = item.path;
			Audio444952.access$5100(owner);
			owner.showTrackInfo = true;
			Audio444952.access$5500(owner);
			owner.showDialog(2);
	}

}

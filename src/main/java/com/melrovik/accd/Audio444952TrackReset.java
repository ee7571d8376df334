/*
 * Runnable that sets the owner's track fields from the item alone, blanking artist, album, year
 * and comment, then refreshes the text and shows dialog 2.
 */
package com.melrovik.accd;

final class Audio444952TrackReset implements Runnable {

	final AudioItem item;
	final Audio444952 owner;

	Audio444952TrackReset(Audio444952 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.removeInfoDialog();
			owner.trackTitle = item.title;
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
			owner.trackComment = "";
			owner.trackLocation = item.path;
			owner.updateInfoText();
			owner.showTrackInfo = true;
			owner.showTrackTitle();
			owner.showDialog(2);
	}

}

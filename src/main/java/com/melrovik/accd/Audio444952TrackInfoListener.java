/*
 * Callback that fills the owner's track fields from the item and the received TrackInfo, then
 * refreshes the info text and shows dialog 2.
 */
package com.melrovik.accd;

final class Audio444952TrackInfoListener implements TrackInfoListener {

	final AudioItem item;
	final Audio444952 owner;

	Audio444952TrackInfoListener(Audio444952 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tInfo) {
		owner.removeDialog(3);
		owner.removeInfoDialog();
		owner.trackTitle = item.title;
		// A null TrackInfo blanks artist, album and year instead of keeping earlier values.
		if (tInfo != null) {
			owner.trackArtist = tInfo.artist;
			owner.trackAlbum = tInfo.album;
			owner.trackYear = tInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		owner.trackLocation = item.path;
		owner.updateInfoText();
		owner.showTrackInfo = true;
		owner.showTrackTitle();
		owner.showDialog(2);
	}

}

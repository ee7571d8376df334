/*
 * Handles a track info result for one item: fills the owner's info fields from the item and the
 * result, then refreshes its views and shows dialog 2.
 */
package com.melrovik.accd;

final class Audio444929TrackInfoListener implements TrackInfoListener {
	final Audio444929 owner;
	final AudioItem item;
	
	Audio444929TrackInfoListener(Audio444929 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo (TrackInfo info) {
		owner.removeDialog(3);
		
		owner.stopTrackInfoLookup();
		owner.infoTitle = item.title;
		if (info != null) {
			owner.infoArtist = info.artist;
			owner.infoAlbum = info.album;
			owner.infoYear = info.year;
		}
		else {
			// A null result blanks artist, album and year so values from an earlier track don't
			// remain.
			owner.infoArtist = owner.infoAlbum = owner.infoYear = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updatePlayDisplay();
		owner.trackInfoLoaded = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
}

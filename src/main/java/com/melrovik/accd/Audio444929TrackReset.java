package com.melrovik.accd;

/**
 * Shows only the item's own title and description, with every other info field blank. The views
 * are updated after these fields change.
 */
final class Audio444929TrackReset implements Runnable {
	final Audio444929 owner;
	final AudioItem item;
	
	Audio444929TrackReset(Audio444929 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);

		owner.stopTrackInfoLookup();
		owner.infoTitle = item.title;
		owner.infoArtist = owner.infoAlbum = owner.infoYear = owner.infoComment = "";
		owner.infoDescription = item.description;
		owner.updatePlayDisplay();
		owner.trackInfoLoaded = true;
		owner.updateTrackInfoViews();
		owner.showDialog(2);
	}
}

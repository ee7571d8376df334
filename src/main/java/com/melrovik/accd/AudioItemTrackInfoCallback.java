/*
 * Fills the track dialog for one AudioItem from fetched TrackInfo, then closes dialog 3 and shows
 * dialog 2. Title and path come from the item, and comment is always blank.
 */
package com.melrovik.accd;

final class AudioItemTrackInfoCallback implements TrackInfoListener {
	final Audio444962 audio;
	final AudioItem item;

	AudioItemTrackInfoCallback(Audio444962 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
  	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(3);
		audio.resetTrackDialog();
		audio.trackName = item.title;
		// A null info blanks artist, album and year instead of failing.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackComment = "";
		audio.trackPath = item.path;
		audio.updateTrackDialog();
		audio.trackInfoLoaded = true;
		audio.refreshTrackState();
		audio.showDialog(2);
  	}
}

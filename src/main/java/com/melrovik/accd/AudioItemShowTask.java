/*
 * Fills the track dialog for one AudioItem using only its title and path. It blanks artist, album,
 * year and comment, closes dialog 3, marks the info loaded, refreshes state and shows dialog 2.
 */
package com.melrovik.accd;

final class AudioItemShowTask implements Runnable {
	final Audio444962 audio;
	final AudioItem item;

	AudioItemShowTask(Audio444962 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
  	}

	@Override
	public final void run() {
		// Same sequence as onTrackInfo but without fetched info.
		audio.removeDialog(3);
		audio.resetTrackDialog();
		audio.trackName = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackComment = "";
		audio.trackPath = item.path;
		audio.updateTrackDialog();
		audio.trackInfoLoaded = true;
		audio.refreshTrackState();
		audio.showDialog(2);
  	}
}

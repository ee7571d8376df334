/*
 * Runnable given to TrackInfo.read by Audio444922.handleDownloadResult; it fills the info fields
 * from the item alone, its title and path, and reopens dialog 2.
 */
package com.melrovik.accd;

final class Audio444922TrackReset
	implements Runnable
{
	final Audio444922 audio;
	final AudioItem item;

	Audio444922TrackReset(Audio444922 audioactivity, AudioItem audioitem)
	{
		audio = audioactivity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same fields as with null trackinfo in Audio444922TrackInfoListener.
		audio.removeDialog(3);
		// Dropping dialog 2 forces showDialog(2) to rebuild it from the infoText set below.
		audio.removeInfoDialog();
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoFileName = item.path;
		audio.updateInfoText();
		audio.showingTrackInfo = true;
		audio.showTrackTitle();
		audio.showDialog(2);
	}
}

/*
 * Fills the Audio444922 info fields for one AudioItem when its track info arrives, then shows
 * them. The title and file name come from the item; artist, album and year come from the
 * TrackInfo, or are empty strings when it is null; the comment is always cleared.
 */
package com.melrovik.accd;

final class Audio444922TrackInfoListener
	implements TrackInfoListener
{
	final Audio444922 audio;
	final AudioItem item;

	Audio444922TrackInfoListener(Audio444922 audioactivity, AudioItem audioitem)
	{
		audio = audioactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		audio.removeDialog(3);
		audio.removeInfoDialog();
		audio.infoTitle = item.title;
		if(trackinfo != null)
		{
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoYear = trackinfo.year;
		} else
		{
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoComment = "";
		audio.infoFileName = item.path;
		audio.updateInfoText();
		audio.showingTrackInfo = true;
		audio.showTrackTitle();
		audio.showDialog(2);
	}
}

package com.melrovik.accd;

final class Audio444922$18
	implements Runnable
{
	final Audio444922 audio;
	final AudioItem item;

	Audio444922$18(Audio444922 audioactivity, AudioItem audioitem)
	{
		audio = audioactivity;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same fields as with null trackinfo in Audio444922$17.
		audio.removeDialog(3);
		Audio444922.access$5300(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoComment = "";
		audio.infoFileName = item.path;
		Audio444922.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio444922.access$5500(audio);
		audio.showDialog(2);
	}
}

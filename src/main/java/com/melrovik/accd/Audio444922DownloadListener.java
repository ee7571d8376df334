/*
 * Passes a track download's result, together with the AudioItem it was created for, to the
 * Audio444922 instance, and stores error messages only for codes -1 and -3.
 */
package com.melrovik.accd;

final class Audio444922DownloadListener
	implements TrackCallbacks.TrackListener
{
	final Audio444922 audio;
	final AudioItem item;

	Audio444922DownloadListener(Audio444922 audioactivity, AudioItem audioitem)
	{
		audio = audioactivity;
		item = audioitem;
	}

	@Override
	public final void onResult(TrackResult trackresult)
	{
		audio.handleDownloadResult(item, trackresult);
	}

	@Override
	public final void onError(String message, int code)
	{
		switch(code)
		{
		case -3: 
		case -1: 
			audio.trackMessage = message;
			break;

		case -2: 
		default:
			break;
		}
	}
}

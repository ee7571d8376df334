/*
 * Failure task given to TrackInfo.read by Audio444922.handleDownloadResult; it closes dialog 3,
 * shown while the tag is read, and does not open dialog 2.
 */
package com.melrovik.accd;

import android.widget.Toast;

final class Audio444922TrackInfoFailure
	implements Runnable
{
	final Audio444922 audio;

	Audio444922TrackInfoFailure(Audio444922 audioactivity)
	{
		audio = audioactivity;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG; dialog 3 is removed first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}

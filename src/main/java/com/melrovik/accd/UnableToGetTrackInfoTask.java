/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string, using audio as
 * the toast's context.
 */
package com.melrovik.accd;

import android.widget.Toast;

final class UnableToGetTrackInfoTask implements Runnable {
	final Audio444962 audio;

	UnableToGetTrackInfoTask(Audio444962 audio) {
		this.audio = audio;
  	}

	@Override
	public final void run() {
		audio.removeDialog(3);
    	Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  	}
}

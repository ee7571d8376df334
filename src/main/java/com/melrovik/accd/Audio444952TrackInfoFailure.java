/*
 * Runnable that removes dialog 3 on its owner and shows a long toast saying track info could not
 * be obtained.
 */
package com.melrovik.accd;

import android.widget.Toast;

final class Audio444952TrackInfoFailure implements Runnable {

	final Audio444952 owner;

	Audio444952TrackInfoFailure(Audio444952 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(
				owner,
				com.melrovik.accd.R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG)
				.show();
	}

}

/*
 * Run for a failed track info lookup: closes the owner's dialog 3, then shows a long toast saying
 * track info is unavailable.
 */
package com.melrovik.accd;

import android.widget.Toast;

final class Audio444929TrackInfoFailure implements Runnable {
	final Audio444929 owner;
	
	Audio444929TrackInfoFailure(Audio444929 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}

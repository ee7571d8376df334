/*
 * Callback made per tapped item by the factory in Audio444952.onCreate: a result goes to
 * handleDownloadResult with the captured item, and some error codes keep their message in
 * errorMessage.
 */
package com.melrovik.accd;

final class Audio444952DownloadListener implements TrackCallbacks.TrackListener {

	final AudioItem item;
	final Audio444952 owner;

	Audio444952DownloadListener(Audio444952 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(TrackResult result) {
		owner.handleDownloadResult(item, result);
	}

	@Override
	public final void onError(final String message, int code) {
		// Only codes -3 and -1 keep the message; any other code is ignored.
		switch (code) {
		case -3:
		case -1:
			owner.errorMessage = message;
			break;
		}
	}

}

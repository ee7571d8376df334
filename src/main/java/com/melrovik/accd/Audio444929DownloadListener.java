package com.melrovik.accd;

/**
 * Passes results for a single item back to its owner. Only error codes -3 and -1 record the URL,
 * and other codes leave errorUrl unchanged.
 */
final class Audio444929DownloadListener implements TrackCallbacks.TrackListener {
	final Audio444929 owner;
	final AudioItem item;
	
	Audio444929DownloadListener(Audio444929 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Records the given text in owner.errorUrl for error codes -3 and -1;
	 * other codes are ignored.
	 */
	@Override
	public final void onError (String url, int errorCode) {
		switch (errorCode) {
			case -3 :
			case -1 :
				owner.errorUrl = url;
				break;
		}
	}

	@Override
	public final void onResult (TrackResult result) {
		owner.handleDownloadResult(item, result);
	}
}

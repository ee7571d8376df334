/*
 * Forwards a download result for one AudioItem to Audio444962.handleDownloadResult; on error codes
 * -3 and -1 it records the failing URL in errorUrl and ignores all other codes.
 */
package com.melrovik.accd;

final class AudioItemDownloadCallback implements TrackCallbacks.TrackListener {
	final Audio444962 audio;
	final AudioItem item;

	AudioItemDownloadCallback(Audio444962 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
  	}

	@Override
	public final void onResult(TrackResult r) {
  		audio.handleDownloadResult(item, r);
  	}

	@Override
	public final void onError(String url, int errorCode) {
		switch (errorCode) {
		case -3:
		case -1:
			audio.errorUrl = url;
			break;
		}
	}
}

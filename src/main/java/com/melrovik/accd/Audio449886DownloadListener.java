package com.melrovik.accd;

/**
 * Forwards a result to its activity and keeps the message of selected errors.
 */
final class Audio449886DownloadListener implements TrackCallbacks.TrackListener {
    final Audio449886 audio;
    final AudioItem item;

    Audio449886DownloadListener(Audio449886 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult result) {
        audio.handleDownloadResult(item, result);
    }

    @Override
    public final void onError(String s, int errorCode) {
        // Only error codes -3 and -1 store the message; other codes are ignored.
        if (errorCode == -3
        || errorCode == -1) {
            audio.lastErrorMessage = s;
        }
    }
}

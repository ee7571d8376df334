/*
 * Passes download callbacks for one AudioItem to its Audio444898 screen, and hands each result
 * over together with that item.
 */
package com.melrovik.accd;

final class Audio444898DownloadListener implements TrackCallbacks.TrackListener {
    final Audio444898 audio;
    final AudioItem item;

    Audio444898DownloadListener(Audio444898 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String error, int errorType) {
        // Only error codes -3 and -1 are stored in trackError; all other codes are ignored.
        if (errorType == -3 || errorType == -1) {
            this.audio.trackError = error;
        }
    }

    @Override
    public final void onResult(TrackResult result) {
        this.audio.handleDownloadResult(this.item, result);
    }
}

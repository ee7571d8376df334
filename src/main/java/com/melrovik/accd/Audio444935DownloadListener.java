/*
 * Forwards a track download result for one AudioItem to Audio444935.handleAfterDownload, and
 * stores an error message only for error codes -3 and -1.
 */
package com.melrovik.accd;

final class Audio444935DownloadListener implements TrackCallbacks.TrackListener {

    Audio444935DownloadListener(Audio444935 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackResult trackresult) {
        audio.handleAfterDownload(item, trackresult);
    }

    @Override
    public final void onError(String s, int i) {
        if(i == -3 || i == -1) {
            audio.downloadErrorMessage = s;
        }
    }

    private final Audio444935 audio;
    private final AudioItem item;
}

/*
 * Failure task passed to TrackInfo.read by Audio444935.handleAfterDownload; it closes dialog 3,
 * shown while the tag is read, and never opens dialog 2.
 */
package com.melrovik.accd;

import android.widget.Toast;

final class Audio444935TrackInfoFailure implements Runnable {

    Audio444935TrackInfoFailure(Audio444935 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    private final Audio444935 audio;
}

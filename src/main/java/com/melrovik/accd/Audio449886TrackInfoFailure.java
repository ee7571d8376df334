/*
 * Failure runnable that Audio449886 passes to TrackInfo.read. It closes dialog 3 and shows a long
 * toast.
 */
package com.melrovik.accd;

import android.widget.Toast;

final class Audio449886TrackInfoFailure implements Runnable {
    final Audio449886 audio;

    Audio449886TrackInfoFailure(Audio449886 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}

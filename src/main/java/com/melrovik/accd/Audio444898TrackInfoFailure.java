/*
 * Runs when a track info lookup fails: removes dialog 3, which the success path also removes, and
 * shows a long toast.
 */
package com.melrovik.accd;

import android.widget.Toast;

final class Audio444898TrackInfoFailure implements Runnable {
    final Audio444898 audio;

    Audio444898TrackInfoFailure(Audio444898 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable handed by handleDownloadResult to TrackInfo.read as its third task: it closes the
 * reading dialog and reports the failure in a toast.
 */
package com.melrovik.accd;

import android.widget.Toast;

final class Audio445513TrackInfoFailure implements Runnable {
    final Audio445513 activity;

        Audio445513TrackInfoFailure(Audio445513 activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void run() {
            // removeDialog discards dialog 3, so a later showDialog(3) builds it anew through
            // onCreateDialog.
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

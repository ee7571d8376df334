package com.melrovik.accd;

import android.widget.Toast;

final class Audio445513$19 implements Runnable {
    final Audio445513     this$0;

        Audio445513$19(Audio445513 activity) {
            super();
            this.this$0 = activity;
        }

        @Override
        public void run() {
            this.this$0.removeDialog(3);
            // Toast needs a thread with a Looper, so this runs on the UI thread.
            Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

package com.melrovik.accd;

/**
 * Listens for track results for one AudioItem and hands them to Audio445513.access$3300 together
 * with that item.
 */
final class Audio445513$16 implements TrackCallbacks.TrackListener {
    final Audio445513     this$0;
    final AudioItem item;

        Audio445513$16(Audio445513 activity, AudioItem audioItem) {
            super();
            this.this$0 = activity;
            this.item = audioItem;
        }

        @Override
        public void onResult(TrackResult tr) {
            Audio445513.access$3300(this.this$0, this.item, tr);
        }

        @Override
        public void onError(String errMsg, int errCode) {
            // Only codes -3 and -1 are stored in lastTrackError. All other codes are ignored.
            switch (errCode) {
                case -3:
                case -1:
                    this.this$0.lastTrackError = errMsg;
            }
        }
    }

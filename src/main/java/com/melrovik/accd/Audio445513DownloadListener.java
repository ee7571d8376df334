package com.melrovik.accd;

/**
 * Listens for track results for one AudioItem and hands them to
 * Audio445513.handleDownloadResult together with that item.
 */
final class Audio445513DownloadListener implements TrackCallbacks.TrackListener {
    final Audio445513 activity;
    final AudioItem item;

        Audio445513DownloadListener(Audio445513 activity, AudioItem audioItem) {
            super();
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public void onResult(TrackResult tr) {
            this.activity.handleDownloadResult(this.item, tr);
        }

        @Override
        public void onError(String errMsg, int errCode) {
            // Only codes -3 and -1 are stored in lastTrackError. All other codes are ignored.
            switch (errCode) {
                case -3:
                case -1:
                    this.activity.lastTrackError = errMsg;
            }
        }
    }

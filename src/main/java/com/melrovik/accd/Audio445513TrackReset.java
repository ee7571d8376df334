/*
 * Runnable that puts Audio445513 into the same display state as the track-info listener, without
 * any tag. Only the item's title and description are used, and dialog 3 gives way to dialog 2.
 */
package com.melrovik.accd;

final class Audio445513TrackReset implements Runnable {
    final Audio445513 activity;
    final AudioItem item;

        Audio445513TrackReset(Audio445513 activity, AudioItem audioItem) {
            super();
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public void run() {
            // Mirrors the null-TrackInfo case.
            this.activity.removeDialog(3);
            this.activity.inflateLyricsList();
            this.activity.displayTitle = this.item.title;
            this.activity.displayArtist = "";
            this.activity.displayAlbum = "";
            this.activity.displayComposer = "";
            this.activity.displayNotes = "";
            this.activity.displayDescription = this.item.description;
            this.activity.refreshLyricsList();
            // Same order as the listener: flag first, then showPlaybackDisplay, then dialog 2.
            this.activity.playbackDisplayShown = true;
            this.activity.showPlaybackDisplay();
            this.activity.showDialog(2);
        }
    }

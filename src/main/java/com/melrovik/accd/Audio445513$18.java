package com.melrovik.accd;

final class Audio445513$18 implements Runnable {
    final Audio445513     this$0;
    final AudioItem item;

        Audio445513$18(Audio445513 activity, AudioItem audioItem) {
            super();
            this.this$0 = activity;
            this.item = audioItem;
        }

        @Override
        public void run() {
            // Mirrors the null-TrackInfo case.
            this.this$0.removeDialog(3);
            this.this$0.inflateLyricsList();
            this.this$0.displayTitle = this.item.title;
            this.this$0.displayArtist = "";
            this.this$0.displayAlbum = "";
            this.this$0.displayComposer = "";
            this.this$0.displayNotes = "";
            this.this$0.displayDescription = this.item.description;
            this.this$0.refreshLyricsList();
            this.this$0.playbackDisplayShown = true;
            this.this$0.showPlaybackDisplay();
            this.this$0.showDialog(2);
        }
    }

package com.melrovik.accd;

final class Audio445513$17 implements TrackInfoListener {
    final Audio445513     this$0;
    final AudioItem item;

        Audio445513$17(Audio445513 activity, AudioItem audioItem) {
            super();
            this.this$0 = activity;
            this.item = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo ti) {
            // Dialog 3 is removed and dialog 2 shown. Title and description always come from the
            // item, never from TrackInfo.
            this.this$0.removeDialog(3);
            this.this$0.inflateLyricsList();
            this.this$0.displayTitle = this.item.title;
            if (ti != null) {
                this.this$0.displayArtist = ti.artist;
                this.this$0.displayAlbum = ti.album;
                this.this$0.displayComposer = ti.composer;
            } else {
                this.this$0.displayArtist = "";
                this.this$0.displayAlbum = "";
                this.this$0.displayComposer = "";
            }
            this.this$0.displayNotes = "";
            this.this$0.displayDescription = this.item.description;
            this.this$0.refreshLyricsList();
            this.this$0.playbackDisplayShown = true;
            this.this$0.showPlaybackDisplay();
            this.this$0.showDialog(2);
        }
    }

/*
 * Handles the result of reading track info for Audio445513 with the tapped AudioItem. It fills the
 * activity's display fields, clears the notes and hands over to the playback display. Artist,
 * album and composer come from the TrackInfo when one is given.
 */
package com.melrovik.accd;

final class Audio445513TrackInfoListener implements TrackInfoListener {
    final Audio445513 activity;
    final AudioItem item;

        Audio445513TrackInfoListener(Audio445513 activity, AudioItem audioItem) {
            super();
            this.activity = activity;
            this.item = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo ti) {
            // Dialog 3 is removed and dialog 2 shown. Title and description always come from the
            // item, never from TrackInfo.
            this.activity.removeDialog(3);
            this.activity.inflateLyricsList();
            this.activity.displayTitle = this.item.title;
            // A null TrackInfo means no tag was read. Artist, album and composer then become empty
            // strings rather than keeping the previous track's values.
            if (ti != null) {
                this.activity.displayArtist = ti.artist;
                this.activity.displayAlbum = ti.album;
                this.activity.displayComposer = ti.composer;
            } else {
                this.activity.displayArtist = "";
                this.activity.displayAlbum = "";
                this.activity.displayComposer = "";
            }
            this.activity.displayNotes = "";
            this.activity.displayDescription = this.item.description;
            this.activity.refreshLyricsList();
            // The flag is set before showPlaybackDisplay runs, and dialog 2 is shown only after
            // the fields and display are updated.
            this.activity.playbackDisplayShown = true;
            this.activity.showPlaybackDisplay();
            this.activity.showDialog(2);
        }
    }

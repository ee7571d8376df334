package com.melrovik.accd;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Lists the tracks of its playlist. A tapped track is downloaded through the audio cache and its
 * ID3 tag shown in dialog 2.
 */
public class Audio444952 extends Activity {
    String errorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackLocation;
    boolean showTrackInfo;
    private String infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackCallbacks.listTracks(this, "com.melrovik.accd.Audio444952.PlaylistManager.broadcast.PLAYLIST_LOADED",
                Audio444952_PlaylistManager::getCurrentPlaylist, item -> new Audio444952$16(this, item));
        startService(Audio444952_PlaylistManager.createLoadIntent(this, "Audio444952.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    static void access$3300(Audio444952 owner, AudioItem item, TrackResult result) {
        owner.showDialog(3);
        TrackInfo.read(owner, result.path, new Audio444952$17(owner, item), new Audio444952$18(owner, item),
                new Audio444952$19(owner));
    }

    // drops the dialog 2 of the previous track
    static void access$5300(Audio444952 owner) {
        owner.removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    static void access$5100(Audio444952 owner) {
        owner.infoText = TrackCallbacks.infoText(owner.trackTitle, owner.trackArtist, owner.trackAlbum,
                owner.trackYear, owner.trackComment, owner.trackLocation);
    }

    // shows the track's title as the activity's title
    static void access$5500(Audio444952 owner) {
        owner.setTitle(owner.trackTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

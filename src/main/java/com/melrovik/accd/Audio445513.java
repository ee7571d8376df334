package com.melrovik.accd;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Lists the tracks of its playlist. A tapped track is downloaded through the audio cache and its
 * ID3 tag shown in dialog 2.
 */
public class Audio445513 extends Activity {
    String lastTrackError;
    String displayTitle;
    String displayArtist;
    String displayAlbum;
    String displayComposer;
    String displayNotes;
    String displayDescription;
    boolean playbackDisplayShown;
    private String infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackCallbacks.listTracks(this, "com.melrovik.accd.Audio445513.PlaylistManager.broadcast.PLAYLIST_LOADED",
                Audio445513_PlaylistManager::getCurrentPlaylist, item -> new Audio445513DownloadListener(this, item));
        startService(Audio445513_PlaylistManager.createLoadIntent(this, "Audio445513.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    void handleDownloadResult(AudioItem item, TrackResult result) {
        showDialog(3);
        TrackInfo.read(this, result.path, new Audio445513TrackInfoListener(this, item), new Audio445513TrackReset(this, item),
                new Audio445513TrackInfoFailure(this));
    }

    // drops the dialog 2 of the previous track
    void inflateLyricsList() {
        removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    void refreshLyricsList() {
        infoText = TrackCallbacks.infoText(displayTitle, displayArtist, displayAlbum, displayComposer, displayNotes,
                displayDescription);
    }

    // shows the track's title as the activity's title
    void showPlaybackDisplay() {
        setTitle(displayTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

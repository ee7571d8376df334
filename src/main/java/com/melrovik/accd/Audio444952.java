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
                Audio444952_PlaylistManager::getCurrentPlaylist, item -> new Audio444952DownloadListener(this, item));
        startService(Audio444952_PlaylistManager.createLoadIntent(this, "Audio444952.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    void handleDownloadResult(AudioItem item, TrackResult result) {
        showDialog(3);
        TrackInfo.read(this, result.path, new Audio444952TrackInfoListener(this, item), new Audio444952TrackReset(this, item),
                new Audio444952TrackInfoFailure(this));
    }

    // drops the dialog 2 of the previous track
    void removeInfoDialog() {
        removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    void updateInfoText() {
        infoText = TrackCallbacks.infoText(trackTitle, trackArtist, trackAlbum,
                trackYear, trackComment, trackLocation);
    }

    // shows the track's title as the activity's title
    void showTrackTitle() {
        setTitle(trackTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

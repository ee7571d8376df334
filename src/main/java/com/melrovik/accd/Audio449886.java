package com.melrovik.accd;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Lists the tracks of its playlist. A tapped track is downloaded through the audio cache and its
 * ID3 tag shown in dialog 2.
 */
public class Audio449886 extends Activity {
    String lastErrorMessage;
    String trackName;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackComment;
    String trackPath;
    boolean editingTrackInfo;
    private String infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackCallbacks.listTracks(this, "com.melrovik.accd.Audio449886.PlaylistManager.broadcast.PLAYLIST_LOADED",
                Audio449886_PlaylistManager::getCurrentPlaylist, item -> new Audio449886DownloadListener(this, item));
        startService(Audio449886_PlaylistManager.createLoadIntent(this, "Audio449886.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    void handleDownloadResult(AudioItem item, TrackResult result) {
        showDialog(3);
        TrackInfo.read(this, result.path, new Audio449886TrackInfoListener(this, item), new Audio449886TrackReset(this, item),
                new Audio449886TrackInfoFailure(this));
    }

    // drops the dialog 2 of the previous track
    void removeInfoDialog() {
        removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    void updateInfoText() {
        infoText = TrackCallbacks.infoText(trackName, trackTitle, trackArtist,
                trackAlbum, trackComment, trackPath);
    }

    // shows the track's title as the activity's title
    void showTrackTitle() {
        setTitle(trackName);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

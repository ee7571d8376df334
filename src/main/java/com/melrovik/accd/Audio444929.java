package com.melrovik.accd;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Lists the tracks of its playlist. A tapped track is downloaded through the audio cache and its
 * ID3 tag shown in dialog 2.
 */
public class Audio444929 extends Activity {
    String errorUrl;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoLoaded;
    private String infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackCallbacks.listTracks(this, "com.melrovik.accd.Audio444929.PlaylistManager.broadcast.PLAYLIST_LOADED",
                Audio444929_PlaylistManager::getPlaylist, item -> new Audio444929DownloadListener(this, item));
        startService(Audio444929_PlaylistManager.createLoadIntent(this, "Audio444929.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    void handleDownloadResult(AudioItem item, TrackResult result) {
        showDialog(3);
        TrackInfo.read(this, result.path, new Audio444929TrackInfoListener(this, item),
                new Audio444929TrackReset(this, item), new Audio444929TrackInfoFailure(this));
    }

    // drops the dialog 2 of the previous track
    void stopTrackInfoLookup() {
        removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    void updatePlayDisplay() {
        infoText = TrackCallbacks.infoText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    // shows the track's title as the activity's title
    void updateTrackInfoViews() {
        setTitle(infoTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

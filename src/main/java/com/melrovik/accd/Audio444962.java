package com.melrovik.accd;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Lists the tracks of its playlist. A tapped track is downloaded through the audio cache and its
 * ID3 tag shown in dialog 2.
 */
public class Audio444962 extends Activity {
    String errorUrl;
    String trackName;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoLoaded;
    private String infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackCallbacks.listTracks(this, "com.melrovik.accd.Audio444962.PlaylistManager.broadcast.PLAYLIST_LOADED",
                Audio444962_PlaylistManager::getLoadedPlaylist, item -> new AudioItemDownloadCallback(this, item));
        startService(Audio444962_PlaylistManager.createLoadIntent(this, "Audio444962.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    void handleDownloadResult(AudioItem item, TrackResult result) {
        showDialog(3);
        TrackInfo.read(this, result.path, new AudioItemTrackInfoCallback(this, item),
                new AudioItemShowTask(this, item), new UnableToGetTrackInfoTask(this));
    }

    // drops the dialog 2 of the previous track
    void resetTrackDialog() {
        removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    void updateTrackDialog() {
        infoText = TrackCallbacks.infoText(trackName, trackArtist, trackAlbum, trackYear, trackComment, trackPath);
    }

    // shows the track's title as the activity's title
    void refreshTrackState() {
        setTitle(trackName);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

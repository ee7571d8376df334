package com.melrovik.accd;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Lists the tracks of its playlist. A tapped track is downloaded through the audio cache and its
 * ID3 tag shown in dialog 2.
 */
public class Audio444935 extends Activity {
    String downloadErrorMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean showTrackInfo;
    private String infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackCallbacks.listTracks(this, "com.melrovik.accd.Audio444935.PlaylistManager.broadcast.PLAYLIST_LOADED",
                Audio444935_PlaylistManager::getCurrentPlaylist, item -> new Audio444935DownloadListener(this, item));
        startService(Audio444935_PlaylistManager.createLoadIntent(this, "Audio444935.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    void handleAfterDownload(AudioItem item, TrackResult result) {
        showDialog(3);
        TrackInfo.read(this, result.path, new Audio444935TrackInfoListener(this, item), new Audio444935TrackReset(this, item),
                new Audio444935TrackInfoFailure(this));
    }

    // drops the dialog 2 of the previous track
    void dismissFileDownloadDialog() {
        removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    void setMediaType() {
        infoText = TrackCallbacks.infoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    // shows the track's title as the activity's title
    void updateControls() {
        setTitle(infoTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

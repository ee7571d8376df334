package com.melrovik.accd;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Lists the tracks of its playlist. A tapped track is downloaded through the audio cache and its
 * ID3 tag shown in dialog 2.
 */
public class Audio444922 extends Activity {
    String trackMessage;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    boolean showingTrackInfo;
    private String infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackCallbacks.listTracks(this, "com.melrovik.accd.Audio444922.PlaylistManager.broadcast.PLAYLIST_LOADED",
                Audio444922_PlaylistManager::getCurrentPlaylist, item -> new Audio444922DownloadListener(this, item));
        startService(Audio444922_PlaylistManager.createLoadIntent(this, "Audio444922.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    void handleDownloadResult(AudioItem item, TrackResult result) {
        showDialog(3);
        TrackInfo.read(this, result.path, new Audio444922TrackInfoListener(this, item), new Audio444922TrackReset(this, item),
                new Audio444922TrackInfoFailure(this));
    }

    // drops the dialog 2 of the previous track
    void removeInfoDialog() {
        removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    void updateInfoText() {
        infoText = TrackCallbacks.infoText(infoTitle, infoArtist, infoAlbum,
                infoYear, infoComment, infoFileName);
    }

    // shows the track's title as the activity's title
    void showTrackTitle() {
        setTitle(infoTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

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
                Audio449886_PlaylistManager::getCurrentPlaylist, item -> new Audio449886$16(this, item));
        startService(Audio449886_PlaylistManager.createLoadIntent(this, "Audio449886.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    static void access$3300(Audio449886 audio, AudioItem item, TrackResult result) {
        audio.showDialog(3);
        TrackInfo.read(audio, result.path, new Audio449886$17(audio, item), new Audio449886$18(audio, item),
                new Audio449886$19(audio));
    }

    // drops the dialog 2 of the previous track
    static void access$5300(Audio449886 audio) {
        audio.removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    static void access$5100(Audio449886 audio) {
        audio.infoText = TrackCallbacks.infoText(audio.trackName, audio.trackTitle, audio.trackArtist,
                audio.trackAlbum, audio.trackComment, audio.trackPath);
    }

    // shows the track's title as the activity's title
    static void access$5500(Audio449886 audio) {
        audio.setTitle(audio.trackName);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

package com.melrovik.accd;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Lists the tracks of its playlist. A tapped track is downloaded through the audio cache and its
 * ID3 tag shown in dialog 2.
 */
public class Audio444869 extends Activity {
    String trackError;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    boolean trackInfoShown;
    private String infoText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackCallbacks.listTracks(this, "com.melrovik.accd.Audio444869.PlaylistManager.broadcast.PLAYLIST_LOADED",
                Audio444869_PlaylistManager::getCurrentPlaylist, item -> new Audio444869$16(this, item));
        startService(Audio444869_PlaylistManager.createLoadIntent(this, "Audio444869.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    static void access$3300(Audio444869 audio, AudioItem item, TrackResult result) {
        audio.showDialog(3);
        TrackInfo.read(audio, result.path, new Audio444869$17(audio, item), new Audio444869$18(audio, item),
                new Audio444869$19(audio));
    }

    // drops the dialog 2 of the previous track
    static void access$5300(Audio444869 audio) {
        audio.removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    static void access$5100(Audio444869 audio) {
        audio.infoText = TrackCallbacks.infoText(audio.infoTitle, audio.infoArtist, audio.infoAlbum,
                audio.infoYear, audio.infoComment, audio.infoDescription);
    }

    // shows the track's title as the activity's title
    static void access$5500(Audio444869 audio) {
        audio.setTitle(audio.infoTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

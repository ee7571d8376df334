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
                Audio444922_PlaylistManager::getCurrentPlaylist, item -> new Audio444922$16(this, item));
        startService(Audio444922_PlaylistManager.createLoadIntent(this, "Audio444922.playlist"));
    }

    // the track is downloaded: shows dialog 3 while its tag is read
    static void access$3300(Audio444922 audio, AudioItem item, TrackResult result) {
        audio.showDialog(3);
        TrackInfo.read(audio, result.path, new Audio444922$17(audio, item), new Audio444922$18(audio, item),
                new Audio444922$19(audio));
    }

    // drops the dialog 2 of the previous track
    static void access$5300(Audio444922 audio) {
        audio.removeDialog(2);
    }

    // writes the info fields into the text of dialog 2
    static void access$5100(Audio444922 audio) {
        audio.infoText = TrackCallbacks.infoText(audio.infoTitle, audio.infoArtist, audio.infoAlbum,
                audio.infoYear, audio.infoComment, audio.infoFileName);
    }

    // shows the track's title as the activity's title
    static void access$5500(Audio444922 audio) {
        audio.setTitle(audio.infoTitle);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        return TrackCallbacks.createDialog(this, id, infoText);
    }
}

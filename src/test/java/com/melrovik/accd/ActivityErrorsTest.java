/*
 * Checks the error paths of the track flow in Audio444869: a download the server answers with a
 * non-audio type, a download that ends after the activity is destroyed, a file that is not MP3 and
 * a cached file that cannot be read. tapTrack serves one body from a local HttpServer, lists one
 * track, taps it and drives its download. It returns the AudioCacheService that ran it, so a test
 * can reach its cache map or feed it a later start by hand. tearDown stops the server after each
 * test.
 */
package com.melrovik.accd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

// The error paths, in Audio444869
@RunWith(RobolectricTestRunner.class)
public class ActivityErrorsTest {
    /**
     * Set by tapTrack or by the test itself; tearDown stops it.
     */
    private HttpServer server;
    /**
     * The served track's URI, which is also its key in the cache map.
     */
    private String uri;
    private ListView list;

    @After
    public void tearDown() {
        server.stop(0);
    }

    // serves the track as type, lists it in Audio444869, taps it and drives its download
    private AudioCacheService tapTrack(String type, byte[] body) throws Exception {
        server = TrackActivities.serve(type, body);
        uri = TrackActivities.url(server, "track.mp3");
        list = TrackActivities.start("Audio444869", new AudioItem("Track one", "First track", uri, "audio"));
        list.performItemClick(null, 0, 0);
        return TrackActivities.download();
    }

    @Test
    public void downloadErrorKeepsItsMessage() throws Exception {
        // A text/html answer makes the download fail, and the message reaches the activity through
        // the listener's onError with code -1.
        tapTrack("text/html", "<html></html>".getBytes());
        Audio444869 audio = (Audio444869) list.getContext();
        // The error comes back by broadcast, so the test polls for it instead of reading it at
        // once.
        TrackActivities.waitFor(() -> audio.trackError != null);
        // The message of the assertion is trackError itself, so a failure shows the text that came
        // back.
        assertTrue(audio.trackError, audio.trackError.contains("text/html"));
    }

    @Test
    public void downloadEndingAfterTheActivityIsDestroyedShowsNothing() throws Exception {
        server = TrackActivities.serve("audio/mpeg", TrackActivities.mp3());
        uri = TrackActivities.url(server, "track.mp3");
        list = TrackActivities.start("Audio444869", new AudioItem("Track one", "First track", uri, "audio"));
        Activity activity = (Activity) list.getContext();
        // Taken before the tap, so the check at the end can show that nothing changed it.
        CharSequence title = activity.getTitle();
        list.performItemClick(null, 0, 0);
        // The activity is destroyed before the download runs; the receiver that download
        // registered then unregisters and returns on isDestroyed without calling the listener.
        TrackActivities.started.destroy();
        // A one-element array, so the anonymous receiver can set a flag while the local stays
        // effectively final.
        boolean[] downloaded = new boolean[1];
        IntentFilter filter = new IntentFilter("com.melrovik.accd.AudioCache.broadcast.DOWNLOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // This second receiver shows when DOWNLOADED has gone out, since the destroyed activity's
        // own receiver shows nothing.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded[0] = true;
            }
        }, filter);
        TrackActivities.download();
        TrackActivities.waitFor(() -> downloaded[0]);
        // No dialog was shown and the title is the same one read before the tap.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(title, activity.getTitle());
    }

    @Test
    public void fileNotMp3ShowsNoTagAndUnreadableFileToasts() throws Exception {
        // 200 'a' bytes served as audio/mpeg download without error but are not MP3 data.
        byte[] text = new byte[200];
        Arrays.fill(text, (byte) 'a');
        AudioCacheService cache = tapTrack("audio/mpeg", text);
        // With no tag, the dialog holds only the item's own non-empty fields joined by a newline,
        // as infoText builds them.
        assertEquals("Track one\nFirst track", TrackActivities.infoDialog());

        // a folder in place of the cached file: the second tap finds it in the cache, unreadable
        File cached = new File(cache.cacheMap.getPath(uri));
        // The && runs mkdir only once delete has succeeded, so a directory now stands at the
        // cached path.
        assertTrue(cached.delete() && cached.mkdir());
        // The URI is now in the cache, so this tap needs no download, and reading a directory as
        // MP3 cannot succeed.
        list.performItemClick(null, 0, 0);
        Application app = RuntimeEnvironment.getApplication();
        // The service intent from the second tap is handed by hand to the same service, with start
        // id 2 after the first download's start.
        cache.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        // The tag is read on a background thread, so the test polls until the toast appears.
        TrackActivities.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

package com.melrovik.accd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

// The error paths, in Audio444869
@RunWith(RobolectricTestRunner.class)
public class ActivityErrorsTest {
    private HttpServer server;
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
        tapTrack("text/html", "<html></html>".getBytes());
        Audio444869 audio = (Audio444869) list.getContext();
        TrackActivities.waitFor(() -> audio.trackError != null);
        assertTrue(audio.trackError, audio.trackError.contains("text/html"));
    }

    @Test
    public void fileNotMp3ShowsNoTagAndUnreadableFileToasts() throws Exception {
        byte[] text = new byte[200];
        Arrays.fill(text, (byte) 'a');
        AudioCacheService cache = tapTrack("audio/mpeg", text);
        assertEquals("Track one\nFirst track", TrackActivities.infoDialog());

        // a folder in place of the cached file: the second tap finds it in the cache, unreadable
        File cached = new File(cache.cacheMap.getPath(uri));
        assertTrue(cached.delete() && cached.mkdir());
        list.performItemClick(null, 0, 0);
        Application app = RuntimeEnvironment.getApplication();
        cache.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        TrackActivities.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Runs the same two tests against each of the nine track activities, once per row of activities(),
 * with the activity's class name and the expected text of its info dialog as the constructor
 * arguments. Each test serves a body from a local HttpServer, starts the named activity with one
 * AudioItem, taps the first row of its list and drives the download through the audio cache. It
 * then checks the info dialog and the activity's title. tearDown stops the server each test
 * created.
 */
package com.melrovik.accd;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivitiesTest {
    // the text of dialog 2 as each variant's helper fills it; %s is the track's URL
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() {
        // The {0} in the name makes each run show the activity's class name; the rows ending in %s
        // expect the track's URL where the others show "First track".
        return Arrays.asList(new Object[][] {
            {"Audio444869", "Track one\nArtist\nAlbum\n2001\nFirst track"},
            {"Audio444898", "Track one\nArtist\nAlbum\n2001\nFirst track"},
            {"Audio444922", "Track one\nArtist\nAlbum\n2001\n%s"},
            {"Audio444929", "Track one\nArtist\nAlbum\n2001\nFirst track"},
            {"Audio444935", "Track one\nArtist\nAlbum\nRock\nFirst track"},
            {"Audio444952", "Track one\nArtist\nAlbum\n2001\n%s"},
            {"Audio444962", "Track one\nArtist\nAlbum\n2001\n%s"},
            {"Audio445513", "Track one\nArtist\nAlbum\nComposer\nFirst track"},
            {"Audio449886", "Track one\nTag title\nArtist\nAlbum\n%s"},
        });
    }

    /**
     * The simple class name of the activity under test, given to TrackActivities.start and used in
     * the served file's name.
     */
    private final String name;
    /**
     * A format string; String.format leaves rows without %s unchanged.
     */
    private final String info;
    private HttpServer server;

    public ActivitiesTest(String name, String info) {
        this.name = name;
        this.info = info;
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void tapOnTrackDownloadsItAndShowsItsTag() throws Exception {
        server = TrackActivities.serve("audio/mpeg", TrackActivities.mp3());
        // Putting the activity's name in the path gives each run its own URI, and so its own cache
        // key.
        String uri = TrackActivities.url(server, name + ".mp3");
        ListView list = TrackActivities.start(name, new AudioItem("Track one", "First track", uri, "audio"));
        // The list shows the AudioItem's title, the first constructor argument.
        assertEquals("Track one", list.getItemAtPosition(0));
        // Tapping row 0 runs the click listener that listTracks set, which starts the download of
        // that track.
        list.performItemClick(null, 0, 0);
        TrackActivities.download();
        assertEquals(String.format(info, uri), TrackActivities.infoDialog());
        assertEquals("Track one", ((Activity) list.getContext()).getTitle().toString());
    }

    @Test
    public void fileNotMp3ShowsTheTracksTitle() throws Exception {
        // 200 zero bytes pass as audio/mpeg at download but are not MP3 data, so the tag read
        // takes its not-MP3 branch.
        server = TrackActivities.serve("audio/mpeg", new byte[200]);
        String uri = TrackActivities.url(server, name + ".mp3");
        ListView list = TrackActivities.start(name, new AudioItem("Track one", "First track", uri, "audio"));
        list.performItemClick(null, 0, 0);
        TrackActivities.download();
        // Only the title that follows the not-MP3 branch is checked here; the dialog's text is
        // not.
        TrackActivities.infoDialog();
        assertEquals("Track one", String.valueOf(((Activity) list.getContext()).getTitle()));
    }
}

package com.melrovik.accd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The rules of the playlist file, its loader and its expander that the managers rest on.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cancellingStopsAReadInProgress() throws Exception {
        Playlist p = new Playlist();
        p.id = "p";
        p.tracks.add(new AudioItem("One", "", "a.mp3", "mp3"));
        new Playlist.PlaylistLoader(p).save(app, "p.playlist");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "p.playlist");
        assertTrue(loader.isRunning());
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        assertNull(loader.read(app));
        assertTrue(loader.isCancelled());
    }

    @Test
    public void expanderKeepsTheOrderAndStopsWhenCancelled() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.description = "d";
        Playlist p = expander.addTracks(new String[] {"f1", "f2"}, new String[] {"t1", "t2"},
                new String[] {"d1", "d2"}, new String[] {"y1", "y2"}).build();
        assertEquals("name", p.name);
        assertEquals("d", p.description);
        assertEquals("f2", p.tracks.get(1).path);
        assertEquals("y2", p.tracks.get(1).trackType);
        expander.cancel();
        assertNull(expander.build());
    }
}

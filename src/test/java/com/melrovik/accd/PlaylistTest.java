/*
 * Checks Playlist.PlaylistExpander on its own: track i takes element i of each parallel array,
 * header fields come from the expander, and build yields nothing once cancelled.
 */
package com.melrovik.accd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The rules of the playlist expander that the managers rest on.
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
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
        // The same expander that just built a playlist returns null after cancel.
        expander.cancel();
        assertNull(expander.build());
    }
}

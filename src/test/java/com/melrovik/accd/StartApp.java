package com.melrovik.accd;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start example: each of the nine activities saves a two-track playlist through its own
 * PlaylistManager, starts, loads it and prints what its list shows. Run:
 * mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        for (String name : TrackActivities.NAMES) {
            ListView list = TrackActivities.start(name, new AudioItem("Track one", "The first track", "one.mp3", "audio"),
                    new AudioItem("Track two", "The second track", "two.mp3", "audio"));
            List<String> titles = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                titles.add((String) list.getItemAtPosition(i));
            }
            System.out.println(name + ": " + String.join(", ", titles));
        }
    }
}

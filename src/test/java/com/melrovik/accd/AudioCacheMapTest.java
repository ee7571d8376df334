/*
 * Tests AudioCacheMap on its own: merging another map into it, the status listener and the
 * generated file paths. file makes a real temporary file, so merge's deletion of a duplicate
 * cached file can be checked on disk, and deleteOnExit removes any files left when the JVM ends.
 */
package com.melrovik.accd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private static File file(String name) throws Exception {
        // The prefix holds the name, so the three temporary files can be told apart.
        File file = File.createTempFile("audio-" + name, ".mp3");
        file.deleteOnExit();
        return file;
    }

    @Test
    public void mergeAddsItemsAndDeletesTheOtherCopyOfACachedFile() throws Exception {
        List<String> reports = new ArrayList<>();
        // The listener gets key, path and a deleted flag for each file merge removes; each report
        // is kept as one string.
        AudioCacheMap map = new AudioCacheMap((key, path, deleted) -> reports.add(key + " " + path + " " + deleted));
        // A null listener, since this map is only merged from.
        AudioCacheMap other = new AudioCacheMap(null);
        File kept = file("kept");
        File copy = file("copy");
        File b = file("b");
        // Key a is cached in both maps with different files, b is queued here but cached in other,
        // and c is only in other, with ERROR.
        map.setPath("a", kept.getPath());
        map.setCached("a", true);
        map.setStatus("b", CacheItem.Status.QUEUED);
        other.setPath("a", copy.getPath());
        other.setCached("a", true);
        other.setPath("b", b.getPath());
        other.setCached("b", true);
        other.setStatus("c", CacheItem.Status.ERROR);
        // For a, map keeps kept and deletes copy, reporting "a <copy path> true" once; b takes
        // other's path and cached flag; c takes ERROR.
        map.merge(other);
        assertEquals(kept.getPath(), map.getPath("a"));
        assertTrue(kept.exists());
        assertFalse(copy.exists());
        assertEquals(Arrays.asList("a " + copy.getPath() + " true"), reports);
        assertTrue(map.hasCachedFile("b"));
        assertEquals(b.getPath(), map.getPath("b"));
        assertEquals(CacheItem.Status.ERROR, map.getStatus("c"));
        // b's file stays, because map had no file of its own for b.
        assertTrue(b.exists());
    }

    @Test
    public void statusListenerHearsChangesOnly() {
        List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (key, status) -> changes.add(key + " " + status);
        map.setStatus("a", CacheItem.Status.QUEUED);
        // Setting the same status again sends no report, so the list holds just two entries.
        map.setStatus("a", CacheItem.Status.QUEUED);
        map.setStatus("a", CacheItem.Status.DOWNLOADING);
        assertEquals(Arrays.asList("a QUEUED", "a DOWNLOADING"), changes);
    }

    @Test
    public void generatedPathsAreDistinctAndKeepTheExtension() {
        AudioCacheMap map = new AudioCacheMap(null);
        // The query follows the name, yet the path ends in ".ogg", so the extension is taken from
        // the file name before the query.
        String one = map.generatePath("http://h/x/song.ogg?id=1");
        assertTrue(one.startsWith(map.getDirectory() + File.separator));
        assertTrue(one.endsWith(".ogg"));
        // The same URI gives the same path each time.
        assertEquals(one, map.generatePath("http://h/x/song.ogg?id=1"));
        // URIs that differ only in a folder get different paths, so the file name alone does not
        // decide the path.
        assertNotEquals(one, map.generatePath("http://h/y/song.ogg?id=1"));
    }
}

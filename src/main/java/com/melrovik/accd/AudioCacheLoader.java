/*
 * Runs on the IntentService worker thread. It opens the named file, parses it with
 * AudioCacheMap.read and registers the map. It then broadcasts LOADED, FILE_NOT_FOUND or ERROR
 * locally with the filename.
 */
package com.melrovik.accd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;

// AudioCacheLoader reads a cache file of the app's files folder into a cache
// map and registers the map with AudioCacheService under the file's name
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
        String action = "com.melrovik.accd.AudioCacheLoader.broadcast.LOADED";
        try (InputStream in = openFileInput(filename)) {
            // Registration happens only when read succeeds, so a missing or malformed file
            // registers nothing.
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(in));
        } catch (FileNotFoundException e) {
            action = "com.melrovik.accd.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (Exception e) {
            action = "com.melrovik.accd.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.melrovik.accd.extra.FILENAME", filename);
        // The request's MERGE_AND_DELETE flag is copied onto the result, false when it was absent.
        result.putExtra("com.melrovik.accd.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.melrovik.accd.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

/*
 * Records a finished download in the named cache file. Intents without action SET_DOWNLOADED are
 * ignored and nothing is broadcast. The key gets PATH, cached true and status DOWNLOADED, and the
 * whole map is written back to the file. On success SAVED is broadcast with all of the request's
 * extras; on failure ERROR is broadcast with just the key.
 */
package com.melrovik.accd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

// AudioCacheUpdater marks a downloaded item in a cache file other than the
// current one
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Id 2 keeps its notification apart from AudioCacheSaver's id 1 when both run.
        AudioCacheSaver.enterForeground(this, 2);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.melrovik.accd.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.melrovik.accd.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.melrovik.accd.extra.KEY");
        Intent result = new Intent("com.melrovik.accd.AudioCacheUpdater.broadcast.SAVED");
        result.addCategory("android.intent.category.DEFAULT");
        try {
            // the map in memory, else the file's contents, else an empty map
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.read(in);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // For the registered map, setStatus also calls its status listener when the status
            // changes. A map just read from the file has no listener.
            map.setPath(key, intent.getStringExtra("com.melrovik.accd.extra.PATH"));
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                map.write(out);
            }
            // Copying the extras puts the request's filename, key and path on the SAVED broadcast.
            result.putExtras(intent.getExtras());
        } catch (Exception e) {
            result.setAction("com.melrovik.accd.AudioCacheUpdater.broadcast.ERROR");
            result.putExtra("com.melrovik.accd.extra.KEY", key);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

/*
 * Writes a registered cache map back to its file. onStartCommand first puts the service in the
 * foreground with notification id 1. The worker then writes the map that
 * AudioCacheService.getCacheMap returns into the file in private mode and broadcasts SAVED or
 * ERROR with the filename. enterForeground is shared with AudioCacheUpdater, which uses id 2.
 */
package com.melrovik.accd;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;

// AudioCacheSaver writes the cache map registered under a cache file's name
// to that file in the app's files folder
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // enterForeground puts a service started with startForegroundService
    // in the foreground, on the "audio_cache" channel
    static void enterForeground(Service service, int notificationId) {
        // Notification channels exist only from API 26. Creating an existing channel again does
        // not duplicate it, so every start can call this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    service.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs before super queues the intent. A service started with startForegroundService
        // must call startForeground soon, or the system stops it.
        enterForeground(this, 1);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melrovik.accd.extra.FILENAME");
        String action = "com.melrovik.accd.AudioCacheSaver.broadcast.SAVED";
        try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            // Any failure in opening or writing, including no map being registered under the name,
            // is caught and reported as ERROR.
            AudioCacheService.getCacheMap(filename).write(out);
        } catch (Exception e) {
            action = "com.melrovik.accd.AudioCacheSaver.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("com.melrovik.accd.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}

/*
 * A download request creates a Download, records it under its source URI and runs it on a new
 * thread. A CANCEL request only sets that Download's flag. Each Download broadcasts DOWNLOADING
 * and then throttled PROGRESS, and ends with DOWNLOADED, CANCELLED or ERROR. Each broadcast
 * carries the source, target and cache filename. The map and lastStartId are shared by the main
 * thread and the workers.
 */
package com.melrovik.accd;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// FileDownloader downloads FROM_URI to TO_PATH, each request on a worker
// thread of its own, and broadcasts how it goes. Action CANCEL with FROM_URI
// stops a running download.
public class FileDownloader extends Service {
    // the running downloads by FROM_URI
    private final Map<String, Download> downloads = new ConcurrentHashMap<>();
    /**
     * stopSelf(int) with the newest start id stops the service only if no later start has arrived.
     */
    private volatile int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra("com.melrovik.accd.extra.FROM_URI");
        if ("com.melrovik.accd.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            if (download != null) {
                download.cancelled = true;
            }
        } else {
            Download download = new Download(intent);
            downloads.put(fromUri, download);
            new Thread(download, "FileDownloader").start();
        }
        lastStartId = startId;
        // the service stops when no download runs
        if (downloads.isEmpty()) {
            stopSelf(startId);
        }
        // If the process is killed, the system does not recreate the service to redeliver these
        // intents.
        return START_NOT_STICKY;
    }

    private class Download implements Runnable {
        final Intent request;
        final String fromUri;
        final String toPath;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra("com.melrovik.accd.extra.FROM_URI");
            toPath = request.getStringExtra("com.melrovik.accd.extra.TO_PATH");
        }

        // result returns a broadcast of the action about this download
        Intent result(String action) {
            Intent intent = new Intent(action);
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.melrovik.accd.extra.FROM_URI", fromUri);
            intent.putExtra("com.melrovik.accd.extra.TO_PATH", toPath);
            // The request's cache filename, or null, is echoed on every broadcast of this
            // download.
            intent.putExtra("com.melrovik.accd.extra.AUDIO_CACHE_FILENAME",
                    request.getStringExtra("com.melrovik.accd.extra.AUDIO_CACHE_FILENAME"));
            return intent;
        }

        void send(Intent intent) {
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }

        @Override
        public void run() {
            send(result("com.melrovik.accd.FileDownloader.broadcast.DOWNLOADING"));
            Intent done;
            try {
                URLConnection connection = new URL(fromUri).openConnection();
                String accept = request.getStringExtra("com.melrovik.accd.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getContentType connects, so the Accept header has to be set before this call.
                String type = connection.getContentType();
                List<String> unacceptable = request.getStringArrayListExtra("com.melrovik.accd.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the part before ';' is compared, trimmed and lower-cased, so "Audio/MPEG;
                // charset=x" matches an entry "audio/mpeg". Entries must be lower case.
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable MIME type " + type);
                }
                // -1 when the server gives no length, and that -1 is sent as TOTAL_BYTES.
                long totalBytes = connection.getContentLength();
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                    byte[] buffer = new byte[8192];
                    long progressBytes = 0;
                    long lastProgressTime = 0;
                    // Cancellation is checked before each read, so a cancel takes effect at the
                    // next buffer.
                    for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        // at most two progress broadcasts a second
                        if (System.currentTimeMillis() - lastProgressTime >= 500) {
                            // lastProgressTime starts at 0, so the first buffer always sends a
                            // PROGRESS.
                            lastProgressTime = System.currentTimeMillis();
                            Intent progress = result("com.melrovik.accd.FileDownloader.broadcast.PROGRESS");
                            progress.putExtra("com.melrovik.accd.extra.PROGRESS_BYTES", progressBytes);
                            progress.putExtra("com.melrovik.accd.extra.TOTAL_BYTES", totalBytes);
                            send(progress);
                        }
                    }
                }
                if (cancelled) {
                    new File(toPath).delete();
                    done = result("com.melrovik.accd.FileDownloader.broadcast.CANCELLED");
                } else {
                    done = result("com.melrovik.accd.FileDownloader.broadcast.DOWNLOADED");
                    done.putExtra("com.melrovik.accd.extra.AUTOPLAY",
                            request.getBooleanExtra("com.melrovik.accd.extra.AUTOPLAY", false));
                    done.putExtra("com.melrovik.accd.extra.AUTOPLAY_INTENT",
                            (PendingIntent)request.getParcelableExtra("com.melrovik.accd.extra.AUTOPLAY_INTENT"));
                }
            } catch (IOException e) {
                // Any IOException, including the MIME rejection above, deletes the partial file
                // and reports ERROR with the message.
                new File(toPath).delete();
                done = result("com.melrovik.accd.FileDownloader.broadcast.ERROR");
                done.putExtra("com.melrovik.accd.extra.ERROR_MESSAGE", e.getMessage());
            }
            // The two-argument remove drops the entry only while it still maps to this Download,
            // so a newer request for the same URI stays tracked.
            downloads.remove(fromUri, this);
            send(done);
            if (downloads.isEmpty()) {
                // lastStartId is used rather than this download's own id, so a start that arrived
                // later keeps the service running.
                stopSelf(lastStartId);
            }
        }
    }
}

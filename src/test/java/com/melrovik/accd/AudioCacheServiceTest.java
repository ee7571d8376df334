/*
 * Drives AudioCacheService through its intents and through the AudioCacheApi that its binder hands
 * out, on Robolectric's main looper, with real downloads from a local HttpServer. setUp clears the
 * static LocalBroadcastManager instance and the cacheMaps registry, records every AudioCache
 * broadcast and FileDownloader CANCELLED in received, then creates the service and binds it. Each
 * test sends actions with start or calls the api, then runs drive or until to deliver broadcasts
 * and run any services those steps started, and reads the outcome with last, await and actions.
 * cacheFile and readCacheFile write and read cache files in the app's files folder.
 */
package com.melrovik.accd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of every extra name; start adds it to the names it is given.
     */
    private static final String X = "com.melrovik.accd.extra.";
    /**
     * Used only as a map key: cachedFile marks it cached with a local file, so nothing is fetched
     * from it.
     */
    private static final String KEY = "http://127.0.0.1:9/cached.mp3";

    private Application app;
    private AudioCacheService service;
    private AudioCacheApi api;
    /**
     * Built at the first FileDownloader start that drive sees and reused after that; tests that
     * expect no download check it is still null.
     */
    private ServiceController<FileDownloader> downloader;
    /**
     * Raised before each onStartCommand, from start, drive and the tests, so each start gets a new
     * id.
     */
    private int startId;
    /**
     * Every recorded broadcast, in the order it was delivered; some tests clear it to look only at
     * what follows.
     */
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        // LocalBroadcastManager and the map registry are static: start each test afresh
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Without this, getCacheMap could return a map registered in an earlier test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Each AudioCache broadcast that the tests read, built from its last part.
        for (String a : new String[]{"STATUS_CHANGE", "ERROR", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED"}) {
            filter.addAction("com.melrovik.accd.AudioCache.broadcast." + a);
        }
        filter.addAction("com.melrovik.accd.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Only created; every start command is then delivered by calling onStartCommand directly.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        // onBind returns an IBinder, which is cast back to the ServiceBinder to reach the api.
        api = ((ServiceBinder<AudioCacheApi>)service.onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    // serve answers on 127.0.0.1 with chunks of 1 KB of the given type, pausing between them
    private String serve(String type, int chunks, long pauseMillis) throws IOException {
        // Port 0 lets the system pick a free port, read back on the return line.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // The full length is sent up front: for 3 chunks that is 3072 bytes, which the first
            // test checks on disk.
            exchange.sendResponseHeaders(200, chunks * 1024L);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < chunks; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    // The pause gives a test time to act during a download: 500 chunks with 20 ms
                    // between them take about 10 s.
                    Thread.sleep(pauseMillis);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
    }

    private void start(String action, String... extras) {
        Intent intent = new Intent("com.melrovik.accd.AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            // Extras come in name/value pairs; with an odd count, extras[i + 1] throws
            // ArrayIndexOutOfBoundsException.
            intent.putExtra(X + extras[i], extras[i + 1]);
        }
        service.onStartCommand(intent, 0, ++startId);
    }

    // drive delivers the broadcasts and runs the services started so far, and
    // those they start in turn (FileDownloader runs its downloads on its own)
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void drive() {
        shadowOf(Looper.getMainLooper()).idle();
        // After each started service the main looper is idled again, so its broadcasts are
        // delivered and any service it starts is picked up by the same loop.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
            if (i.getComponent().getClassName().equals(FileDownloader.class.getName())) {
                if (downloader == null) {
                    downloader = Robolectric.buildService(FileDownloader.class, i).create();
                }
                // Each later FileDownloader intent goes to the same controller with a new start
                // id; its downloads run on their own threads, so tests poll with until.
                downloader.withIntent(i).startCommand(0, ++startId);
            } else {
                // start the IntentService and wait until its worker has handled the intent
                IntentService started = (IntentService)Robolectric.buildIntentService((Class)ReflectionHelpers.loadClass(
                        getClass().getClassLoader(), i.getComponent().getClassName()), i).create().get();
                started.onStartCommand(i, 0, ++startId);
                // Idling the IntentService's own looper runs onHandleIntent to the end before
                // drive moves on.
                shadowOf((Looper)ReflectionHelpers.getField(started, "mServiceLooper")).idle();
            }
        }
    }

    private void until(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms for up to 10 s, calling drive each round, and fails with "timed out".
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            drive();
        }
    }

    // last returns the last broadcast of the action received, or null
    private Intent last(String action) {
        Intent found = null;
        for (Intent i : received) {
            // Callers pass the action without the "com.melrovik.accd." prefix; since the loop
            // scans the whole list, the latest match wins.
            if (i.getAction().equals("com.melrovik.accd." + action)) {
                found = i;
            }
        }
        return found;
    }

    private Intent await(String action) throws InterruptedException {
        until(() -> last(action) != null);
        return last(action);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            // Keeps only the part after the last dot, such as "DOWNLOADED", so orders of actions
            // can be compared.
            actions.add(i.getAction().substring(i.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    // cacheFile writes a cache file with the given (not cached) items to the files folder
    private void cacheFile(String name, String... keys) throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        for (String key : keys) {
            // An ERROR status puts the key in the map without a file, so the item is tracked but
            // not cached.
            map.setStatus(key, CacheItem.Status.ERROR);
        }
        try (OutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    private AudioCacheMap readCacheFile(String name) throws Exception {
        try (InputStream in = app.openFileInput(name)) {
            return AudioCacheMap.read(in);
        }
    }

    // cachedFile makes KEY a cached item whose file exists
    private File cachedFile() throws IOException {
        File file = new File(app.getFilesDir(), "cached.mp3");
        new FileOutputStream(file).close();
        // Pointing KEY at an empty existing file and marking it cached lets the service treat it
        // as already downloaded.
        service.cacheMap.setPath(KEY, file.getPath());
        service.cacheMap.setCached(KEY, true);
        return file;
    }

    @Test
    public void downloadFetchesToGeneratedPathAndSavesCache() throws Exception {
        String uri = serve("audio/mpeg", 3, 0);
        api.changeFile("c.cache");
        // drive makes a.cache... the file current before the download starts, so the save after it
        // names c.cache.
        drive();
        start("DOWNLOAD", "FROM_URI", uri);
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        // generatePath gives the same path for the same URI, so the test can work out where the
        // file went.
        String path = service.cacheMap.generatePath(uri);
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        assertEquals(path, downloaded.getStringExtra(X + "TO_PATH"));
        // DOWNLOADING must come before DOWNLOADED in the recorded order.
        assertTrue(actions().indexOf("DOWNLOADING") < actions().indexOf("DOWNLOADED"));
        assertEquals(3072, new File(path).length());
        assertTrue(api.isCachedFile(uri));
        assertEquals("c.cache", await("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(readCacheFile("c.cache").hasCachedFile(uri));
        // the saver went to the foreground
        assertNotNull(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));
    }

    @Test
    public void downloadOfCachedFileIsNotFetched() throws Exception {
        File file = cachedFile();
        // A cached KEY is answered with ALREADY_IN_CACHE and its path; the null downloader shows
        // no FileDownloader was started, and no foreground notification was posted.
        start("DOWNLOAD", "FROM_URI", KEY);
        drive();
        assertEquals(file.getPath(), last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        assertNull(downloader);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelDownloadStopsRunningDownload() throws Exception {
        String uri = serve("audio/mpeg", 500, 20);
        start("DOWNLOAD", "FROM_URI", uri);
        await("AudioCache.broadcast.DOWNLOADING");
        // Cancelled once DOWNLOADING is seen, while most of the 500 slow chunks are still to come.
        api.cancelDownload(uri);
        assertEquals(uri, await("FileDownloader.broadcast.CANCELLED").getStringExtra(X + "FROM_URI"));
        assertEquals(CacheItem.Status.CANCELLED, api.getItem(uri).status);
        // The CANCELLED status and the missing DOWNLOADED show that the download stopped before it
        // finished.
        assertNull(last("AudioCache.broadcast.DOWNLOADED"));
    }

    @Test
    public void deleteRemovesCachedFileOnly() throws Exception {
        File file = cachedFile();
        start("DELETE", "FROM_URI", KEY);
        Intent deleted = await("AudioCache.broadcast.DELETED");
        assertEquals(file.getPath(), deleted.getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(api.isCachedFile(KEY));
        // no cached file any more: refused
        assertFalse(api.deleteCachedFile(KEY));

        // a delete that ends after the service is destroyed still updates the map
        File again = cachedFile();
        // Taken before onDestroy, so the polling below reads the map that the delete was given.
        AudioCacheMap map = service.cacheMap;
        assertTrue(api.deleteCachedFile(KEY));
        service.onDestroy();
        until(() -> !map.hasCachedFile(KEY));
        assertFalse(again.exists());
    }

    @Test
    public void changeFileSavesOldAndLoadsNew() throws Exception {
        cacheFile("b.cache", "http://h/b.mp3");
        // tracked before any file is set: joins the first file
        api.setItemStatus("http://h/early.mp3", CacheItem.Status.QUEUED);
        api.changeFile("a.cache");
        drive();
        assertTrue(api.isTracked("http://h/early.mp3"));
        api.setItemStatus("http://h/a.mp3", CacheItem.Status.QUEUED);
        // Changing to b.cache saves a.cache first, then loads b.cache, and a's items drop out of
        // the api.
        api.changeFile("b.cache");
        drive();
        assertEquals("a.cache", last("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        assertEquals("b.cache", last("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(readCacheFile("a.cache").contains("http://h/a.mp3"));
        assertTrue(api.isTracked("http://h/b.mp3"));
        assertFalse(api.isTracked("http://h/a.mp3"));
    }

    @Test
    public void saveAndLoadCache() throws Exception {
        start("SAVE_CACHE");
        drive();
        assertNull(last("AudioCache.broadcast.SAVED")); // no file given, none current
        api.setItemStatus(KEY, CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "FILENAME", "s.cache");
        drive();
        assertEquals("s.cache", last("AudioCache.broadcast.SAVED").getStringExtra(X + "FILENAME"));
        received.clear();
        Thread.sleep(2);
        // ONLY_IF_CHANGED is a boolean extra, which start cannot add, so this intent is built by
        // hand.
        Intent onlyIfChanged = new Intent("com.melrovik.accd.AudioCache.action.SAVE_CACHE")
                .putExtra(X + "FILENAME", "s.cache").putExtra(X + "ONLY_IF_CHANGED", true);
        service.onStartCommand(onlyIfChanged, 0, ++startId);
        drive();
        assertNull(last("AudioCache.broadcast.SAVED")); // unchanged
        // a change made while a save runs is still unsaved when it ends
        api.setItemStatus(KEY, CacheItem.Status.DOWNLOADING);
        // The save is started but not yet run when ERROR is set; the following drive runs it.
        service.onStartCommand(onlyIfChanged, 0, ++startId);
        Thread.sleep(2);
        api.setItemStatus(KEY, CacheItem.Status.ERROR);
        drive();
        received.clear();
        // A later save with ONLY_IF_CHANGED still writes, which shows the ERROR change was kept as
        // unsaved.
        service.onStartCommand(onlyIfChanged, 0, ++startId);
        drive();
        assertNotNull(last("AudioCache.broadcast.SAVED"));
        api.changeFile("s.cache");
        // With no FILENAME, LOAD_CACHE loads the current file, s.cache, and the saved ERROR status
        // comes back.
        start("LOAD_CACHE");
        drive();
        assertEquals("s.cache", last("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(CacheItem.Status.ERROR, api.getItem(KEY).status);
        received.clear();
        // A file that does not exist ends in an ERROR broadcast.
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        drive();
        assertNotNull(last("AudioCache.broadcast.ERROR"));
    }

    @Test
    public void mergeAndDeleteJoinsItemsOnce() throws Exception {
        cacheFile("m.cache", "http://h/m.mp3");
        api.changeFile("c.cache");
        drive();
        api.setItemStatus("http://h/c.mp3", CacheItem.Status.QUEUED);
        api.mergeAndDelete("m.cache");
        // The merge ends by deleting m.cache, so the test waits until the file is gone.
        until(() -> !app.getFileStreamPath("m.cache").exists());
        assertEquals("m.cache", last("AudioCache.broadcast.LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(api.isTracked("http://h/m.mp3"));
        assertTrue(api.isTracked("http://h/c.mp3"));
        // The registry still maps c.cache to the service's map and holds nothing for m.cache.
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("c.cache"));
        assertNull(AudioCacheService.getCacheMap("m.cache"));
        cacheFile("m.cache", "http://h/m2.mp3");
        api.mergeAndDelete("m.cache");
        // A second merge of a fresh m.cache starts no service, so each item is joined once.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileUpdatesThatFile() throws Exception {
        String uri = serve("audio/mpeg", 2, 0);
        api.changeFile("a.cache");
        drive();
        assertTrue(api.download(uri));
        // The file is changed before the download ends; the result still goes to a.cache, and b's
        // map does not track the URI.
        api.changeFile("b.cache");
        Intent downloaded = await("AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(X + "FROM_URI"));
        assertFalse(api.isTracked(uri));
        AudioCacheMap a = readCacheFile("a.cache");
        assertTrue(a.hasCachedFile(uri));
        assertEquals(a.getPath(uri), downloaded.getStringExtra(X + "TO_PATH"));
        // a.cache holds the item as cached and DOWNLOADED, with the same path that the DOWNLOADED
        // broadcast gave.
        assertEquals(CacheItem.Status.DOWNLOADED, a.getStatus(uri));
        assertNotNull(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2));
    }

    @Test
    public void binderReachesTheItems() throws Exception {
        api.setItemStatus(KEY, CacheItem.Status.DOWNLOADING);
        drive();
        Intent change = last("AudioCache.broadcast.STATUS_CHANGE");
        // The STATUS_CHANGE broadcast gives the status by its enum name and the key in FILE.
        assertEquals("DOWNLOADING", change.getStringExtra(X + "STATUS"));
        assertEquals(KEY, change.getStringExtra(X + "FILE"));
        api.updateProgress(KEY, 40);
        assertEquals(40, api.getItem(KEY).progress);
        assertTrue(api.isTracked(KEY));
        assertFalse(api.isCachedFile(KEY));
        File file = cachedFile();
        assertTrue(api.isCachedFile(KEY));
        assertEquals(file.getPath(), api.getFilePath(KEY));
        // Clearing the cached flag makes isCachedFile false, even though the file is still there.
        api.setItemCached(KEY, false);
        assertFalse(api.isCachedFile(KEY));
        assertFalse(api.isTracked("http://h/other.mp3"));
    }

    @Test
    public void offlineRefusesDownloadAndDelete() throws Exception {
        File file = cachedFile();
        // With no active network the api refuses both the download and the delete, so nothing
        // starts and the cached file stays.
        shadowOf((ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(api.download("http://127.0.0.1:9/new.mp3"));
        assertFalse(api.deleteCachedFile(KEY));
        drive();
        assertTrue(file.exists());
        assertNull(downloader);
    }

    @Test
    public void unacceptableMimeTypeIsAnError() throws Exception {
        // A type with a charset parameter is still refused; the error gives the type in its
        // message and the URI in FILE.
        String uri = serve("text/html; charset=utf-8", 1, 0);
        start("DOWNLOAD", "FROM_URI", uri);
        Intent error = await("AudioCache.broadcast.ERROR");
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(uri, error.getStringExtra(X + "FILE"));
        assertEquals(CacheItem.Status.ERROR, api.getItem(uri).status);
        // No file is left at the path the map gave for the failed download.
        assertFalse(new File(service.cacheMap.getPath(uri)).exists());
    }

    @Test
    public void damagedOrMissingCacheFile() throws Exception {
        try (OutputStream out = app.openFileOutput("bad.cache", Context.MODE_PRIVATE)) {
            // Not valid JSON, so loading this file ends in an ERROR broadcast.
            out.write("{not json".getBytes());
        }
        start("LOAD_CACHE", "FILENAME", "bad.cache");
        drive();
        assertNotNull(last("AudioCache.broadcast.ERROR"));
        // a damaged file to merge is tried again, a missing one is not
        api.mergeAndDelete("bad.cache");
        drive();
        api.mergeAndDelete("bad.cache");
        // After a damaged file's merge fails, a new call starts a service again; for a missing
        // file a new call starts none.
        assertNotNull(shadowOf(app).getNextStartedService());
        api.mergeAndDelete("gone.cache");
        drive();
        api.mergeAndDelete("gone.cache");
        assertNull(shadowOf(app).getNextStartedService());
        // A failed merge leaves the damaged file in place.
        assertTrue(app.getFileStreamPath("bad.cache").exists());
    }
}

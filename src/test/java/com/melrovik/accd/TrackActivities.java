package com.melrovik.accd;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

/**
 * Runs the nine track activities as the app joins them, for StartApp and the tests.
 */
final class TrackActivities {
    static final String[] NAMES = {"Audio444869", "Audio444898", "Audio444922", "Audio444929", "Audio444935",
            "Audio444952", "Audio444962", "Audio445513", "Audio449886"};
    // the activity that start started last
    static ActivityController<? extends Activity> started;

    /**
     * Saves the tracks through the activity's own PlaylistManager, starts the activity, drives the
     * load it sends and returns its track list.
     */
    static ListView start(String name, AudioItem... tracks) throws Exception {
        Class<?> manager = Class.forName("com.melrovik.accd." + name + "_PlaylistManager");
        Playlist playlist = new Playlist();
        playlist.id = name;
        playlist.name = name;
        Collections.addAll(playlist.tracks, tracks);
        // the manager's static setter of its current playlist (setCurrentPlaylist, setPlaylist, ...)
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().startsWith("set") && Arrays.equals(m.getParameterTypes(), new Class<?>[] {Playlist.class})) {
                m.invoke(null, playlist);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        handle(new Intent("com.melrovik.accd." + name + ".PlaylistManager.action.SAVE").setClassName(app, manager.getName())
                .putExtra("com.melrovik.accd.PlaylistManager.extra.FILENAME", name + ".playlist"));
        started = Robolectric.buildActivity(Class.forName("com.melrovik.accd." + name).asSubclass(Activity.class)).setup();
        Activity activity = started.get();
        handle(shadowOf(app).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(android.R.id.list);
    }

    /** Runs the intent through the onHandleIntent of the IntentService it names. */
    static void handle(Intent intent) throws Exception {
        Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        IntentService service = Robolectric.buildIntentService(type, intent).create().get();
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Drives the DOWNLOAD a tap sent through AudioCacheService and the FileDownloader it starts. */
    static AudioCacheService download() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class, app.getNextStartedService())
                .create().startCommand(0, 1).get();
        Robolectric.buildService(FileDownloader.class, app.getNextStartedService()).create().startCommand(0, 1);
        return cache;
    }

    /** Idles the main looper until done holds, for at most 20 seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for dialog 2, the track info, and returns its message. */
    static String infoDialog() throws InterruptedException {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    /** Starts a server on 127.0.0.1 that answers every request with body, of the given type. */
    static HttpServer serve(String type, byte[] body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String file) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + file;
    }

    /** A small MP3: an ID3v2 tag and three MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz: 417 bytes). */
    static byte[] mp3() throws Exception {
        ID3v24Tag tag = new ID3v24Tag();
        tag.setTitle("Tag title");
        tag.setArtist("Artist");
        tag.setAlbum("Album");
        tag.setYear("2001");
        tag.setGenreDescription("Rock");
        tag.setComposer("Composer");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag.toBytes());
        for (int i = 0; i < 3; i++) {
            byte[] frame = new byte[417];
            frame[0] = (byte) 0xFF;
            frame[1] = (byte) 0xFB;
            frame[2] = (byte) 0x90;
            out.write(frame);
        }
        return out.toByteArray();
    }
}

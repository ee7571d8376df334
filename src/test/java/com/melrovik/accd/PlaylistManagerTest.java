/*
 * Drives each playlist manager IntentService by reflection, one parameter row per manager, with
 * the row giving its class number and the names of its static setter, getter, status reader and
 * loading and saving queries. Each test builds intents with the manager's own action prefix and
 * hands them straight to onHandleIntent through run. It then idles the main looper so
 * LocalBroadcastManager delivers, and compares the broadcast suffixes that the receiver registered
 * in listen collected. Shared state is the manager's static current playlist and
 * AudioService.playlist, both cleared before every test, plus the files a SAVE writes to app
 * storage, which a later LOAD in the same test reads back.
 */
package com.melrovik.accd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Runs the load, expand, save and cancel jobs through each of the nine playlist managers.
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras share this one prefix for every manager, while actions and broadcasts carry the
     * per-manager prefix.
     */
    private static final String EXTRA = "com.melrovik.accd.PlaylistManager.extra.";

    /**
     * The name pattern {0} labels each run with the number in the row's first column.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Row order is number, setter, getter, status reader, loading query, saving query; the
        // last five land in names in that order.
        return Arrays.asList(new Object[][] {
            {"444869", "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "isLoading", "isSaving"},
            {"444898", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoading", "isSaving"},
            {"444922", "setCurrentPlaylist", "getCurrentPlaylist", "getStoredStatus", "isLoading", "isSaving"},
            {"444929", "setPlaylist", "getPlaylist", "readStatus", "isLoading", "isSaving"},
            {"444935", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
            {"444952", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
            {"444962", "setLoadedPlaylist", "getLoadedPlaylist", "getStatus", "isLoading", "isSaving"},
            {"445513", "setCurrentPlaylist", "getCurrentPlaylist", "getStatus", "isLoading", "isSavingOrExpanding"},
            {"449886", "setCurrentPlaylist", "getCurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
        });
    }

    /**
     * The start of every action and broadcast name for this manager, ending in a dot.
     */
    private final String prefix;
    private final Class<? extends IntentService> manager;
    /**
     * Index 0 is the setter, 1 the getter, 2 the status reader, 3 the loading query and 4 the
     * saving query.
     */
    private final String[] names;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this on the main looper, and run clears it before each intent.
     */
    private final List<Intent> received = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String number, String setter, String getter, String status, String loading, String saving)
            throws ClassNotFoundException {
        prefix = "com.melrovik.accd.Audio" + number + ".PlaylistManager.";
        // A number with no matching class makes Class.forName throw, so that row fails at
        // construction.
        manager = (Class<? extends IntentService>) Class.forName("com.melrovik.accd.Audio" + number + "_PlaylistManager");
        names = new String[] {setter, getter, status, loading, saving};
    }

    @Before
    public void listen() throws Exception {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are captured, so run never sees any other action the manager
        // sends.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent only matches a filter that contains every category the intent carries, so this
        // lets broadcasts carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The cast makes null one argument rather than a null varargs array; clearing both static
        // playlists stops state carrying over from an earlier test.
        call(names[0], (Object) null);
        AudioService.playlist = null;
    }

    private Object call(String name, Object... args) throws Exception {
        // The first declared method with the name is taken whatever its parameters, and the null
        // receiver means it must be static; setAccessible opens private ones.
        for (Method m : manager.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        // Reached when a parameter row names a method the manager does not declare.
        throw new NoSuchMethodException(name);
    }

    private Playlist current() throws Exception {
        return (Playlist) call(names[1]);
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call(names[2], app);
    }

    private IntentService service() {
        // A fresh created service per call; onHandleIntent is invoked on it directly, so the work
        // runs on the test thread.
        return Robolectric.buildIntentService(manager).create().get();
    }

    private Intent action(String action, String file) {
        // For "LOAD" and prefix com.melrovik.accd.Audio444869.PlaylistManager. the action is
        // com.melrovik.accd.Audio444869.PlaylistManager.action.LOAD; a null file leaves a null
        // FILENAME extra.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    // run handles the intent on a new manager and returns the broadcasts it sent
    private List<String> run(Intent intent) throws Exception {
        received.clear();
        // Looked up on IntentService, where it is protected and abstract, so invoke dispatches to
        // the manager's override and returns only when the work is done.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service(), intent);
        // Local broadcasts are posted to the main looper, so idling it flushes them into received.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent i : received) {
            // Prefix plus "broadcast." is cut off and any STATUS extra appended, so
            // broadcast.PLAYLIST_NOT_LOADED with STATUS NOT_FOUND becomes
            // PLAYLIST_NOT_LOADED:NOT_FOUND.
            actions.add(i.getAction().substring(prefix.length() + "broadcast.".length())
                    + (i.hasExtra(EXTRA + "STATUS") ? ":" + i.getStringExtra(EXTRA + "STATUS") : ""));
        }
        return actions;
    }

    private static Playlist twoTracks() {
        Playlist p = new Playlist();
        p.id = "pl-1";
        p.name = "Mix";
        p.title = "Title";
        // Every listed public String field gets its own name plus "-value", so a round trip can be
        // checked field by field.
        for (String field : new String[] {"description", "author", "language", "coverImage", "artwork", "category",
                "version", "location", "format", "trackType", "creator", "info", "annotation", "image", "folder",
                "thumbnail", "path", "source", "sortOrder", "createdAt", "subtitle", "artist", "copyright", "imageUrl"}) {
            try {
                Playlist.class.getField(field).set(p, field + "-value");
            } catch (ReflectiveOperationException e) {
                // A missing field fails the test as an AssertionError, since the loop cannot throw
                // the checked exception.
                throw new AssertionError(e);
            }
        }
        p.tracks.add(new AudioItem("One", "First", "http://127.0.0.1/1.mp3", "mp3"));
        // The null description checks that a null survives a save and load, as asserted further
        // down.
        p.tracks.add(new AudioItem("Two", null, "http://127.0.0.1/2.mp3", "mp3"));
        return p;
    }

    @Test
    public void savesAndLoadsThePlaylist() throws Exception {
        Playlist saved = twoTracks();
        call(names[0], saved);
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), run(action("SAVE", "mix.playlist")));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing the static playlist first means the one checked afterwards can only come from
        // the file.
        call(names[0], (Object) null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), run(action("LOAD", "mix.playlist")));
        assertEquals("pl-1", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = current();
        // The loaded playlist must be the very object AudioService.playlist now holds.
        assertSame(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals("Mix", loaded.name);
        assertEquals("imageUrl-value", loaded.imageUrl);
        assertEquals(saved.timestamp, loaded.timestamp);
        assertEquals(2, loaded.tracks.size());
        AudioItem two = loaded.tracks.get(1);
        assertEquals("Two", two.title);
        assertNull(two.description);
        assertEquals("http://127.0.0.1/2.mp3", two.path);
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND"), run(action("LOAD", "none.playlist")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        call(names[0], twoTracks());
        run(action("SAVE", "old.playlist"));
        // The 20 ms sleep makes the saved file older than the 5 ms MAX_AGE_MILLISECS the load
        // allows, so STALE is expected.
        Thread.sleep(20);
        Intent load = action("LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5L);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE"), run(load));
        assertEquals(PlaylistStatus.STALE, status());

        // Deleting first means openFileOutput in private mode writes a file holding only this one
        // line.
        app.deleteFile("bad.playlist");
        app.openFileOutput("bad.playlist", 0).write("not a playlist\n".getBytes());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), run(action("LOAD", "bad.playlist")));
    }

    @Test
    public void expandsWithTheArraysAndSaves() throws Exception {
        // listen left no playlist set and the intent has no resource arrays, so the expand is
        // expected to fail with ERROR_EXPANDING.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), run(action("EXPAND", null)));

        Playlist seed = twoTracks();
        call(names[0], seed);
        // Framework string arrays stand in for track data: paths come from postalAddressTypes, and
        // titles, descriptions and track types from emailAddressTypes.
        Intent expand = action("EXPAND", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.emailAddressTypes);
        // SAVE_AFTER_EXPANDING makes the one intent send both broadcasts, expanded first.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand));
        Playlist expanded = current();
        assertSame(expanded, AudioService.playlist);
        assertEquals("pl-1", expanded.id);
        assertEquals("Mix", expanded.name);
        // each manager copies three or four of the seed's header fields
        int copied = 0;
        // Every String field that is set on the expanded playlist must hold the seed's value.
        for (java.lang.reflect.Field field : Playlist.class.getDeclaredFields()) {
            if (field.getType() == String.class && field.get(expanded) != null) {
                assertEquals(field.get(seed), field.get(expanded));
                copied++;
            }
        }
        // Two for id and name plus at least three more header fields.
        assertTrue(copied >= 2 + 3);
        String[] files = app.getResources().getStringArray(android.R.array.postalAddressTypes);
        String[] titles = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals(files.length, expanded.tracks.size());
        // Indexing element 2 needs both arrays to hold at least three entries.
        assertEquals(files[2], expanded.tracks.get(2).path);
        assertEquals(titles[2], expanded.tracks.get(2).title);

        // Reloading the file the expand wrote checks that the saved copy holds every expanded
        // track.
        run(action("LOAD", "expanded.playlist"));
        assertEquals(files.length, current().tracks.size());
    }

    @Test
    public void saveWithoutPlaylistOrFileFails() throws Exception {
        // No playlist is set here, and the second save has one but an empty file name; both must
        // fail.
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(action("SAVE", "x.playlist")));
        call(names[0], twoTracks());
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING"), run(action("SAVE", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        call(names[0], twoTracks());
        run(action("SAVE", "c.playlist"));
        // The byte length of the file's first line plus one for its line break, used to cut the
        // first read at that point.
        int header = Files.readAllLines(app.getFileStreamPath("c.playlist").toPath()).get(0).getBytes("UTF-8").length + 1;
        // A one-element holder lets the anonymous stream reach the service, which is only created
        // below.
        IntentService[] service = new IntentService[1];
        // the manager reads the file through a stream that hands out the header, then takes CANCEL
        // before it hands out the tracks
        ContextWrapper base = new ContextWrapper(app) {
            @Override
            public FileInputStream openFileInput(String name) throws FileNotFoundException {
                return new FileInputStream(getFileStreamPath(name)) {
                    private int reads;

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        // On the first call reads goes 0 to 1 and the read is capped at header
                        // bytes; on the second, reads++ yields 1, so CANCEL arrives before the
                        // rest is read.
                        if (reads++ == 1) {
                            service[0].onStartCommand(action("CANCEL", null), 0, 1);
                        }
                        return super.read(b, off, reads == 1 ? Math.min(len, header) : len);
                    }

                    @Override
                    public int available() {
                        // Reports no bytes available whatever is left in the file.
                        return 0;
                    }
                };
            }
        };
        // Built by hand rather than through Robolectric so that the wrapper can become the base
        // context before onCreate; attachBaseContext is protected, hence reflection.
        service[0] = manager.getDeclaredConstructor().newInstance();
        Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
        attach.setAccessible(true);
        attach.invoke(service[0], base);
        service[0].onCreate();
        // A sentinel: after the cancelled load, AudioService.playlist must still be this same
        // object.
        Playlist before = new Playlist();
        AudioService.playlist = before;
        received.clear();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service[0], action("LOAD", "c.playlist"));
        // Same service, no new CANCEL: the expand must still report it was cancelled.
        handle.invoke(service[0], action("EXPAND", null));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, AudioService.playlist);
        // Index 0 and 1 rely on the two broadcasts arriving in the order they were sent.
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() throws Exception {
        IntentService service = service();
        // setStatus is found by its exact signature and invoked on the service instance, while the
        // queries are static and go through call.
        Method setStatus = manager.getDeclaredMethod("setStatus", PlaylistStatus.class);
        setStatus.setAccessible(true);
        // EXPANDING counts as loading and as saving
        setStatus.invoke(service, PlaylistStatus.EXPANDING);
        // isExpanding has the same name in every manager, so it is called directly rather than
        // through names.
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(call(names[3], app), call(names[4], app), call("isExpanding", app)));
        setStatus.invoke(service, PlaylistStatus.SAVING);
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(call(names[3], app), call(names[4], app), call("isExpanding", app)));
        setStatus.invoke(service, PlaylistStatus.LOADING);
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(call(names[3], app), call(names[4], app), call("isExpanding", app)));
        // The status reader must return the value set last.
        assertEquals(PlaylistStatus.LOADING, status());
    }
}

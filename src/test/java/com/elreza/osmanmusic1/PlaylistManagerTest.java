/*
 * These tests run once per playlist manager. Each parameter row gives the service class, the name
 * of its preferences file, and the suffix of its static get and set methods for the held playlist.
 * The action prefix comes from the manager's getActionPrefix, and the extras use the shared EXTRA
 * prefix. Intents go through Services, and send reads broadcasts strictly in arrival order using
 * the cursor next, so each step uses exactly one broadcast and checks its action.
 */
package com.elreza.osmanmusic1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Both playlist managers, through intents delivered as Android delivers them.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.elreza.osmanmusic1.PlaylistManager.extra.";

    /**
     * Each run is named after the manager class.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(
                new Object[]{Audioplayer_Main_PlaylistManager.class,
                        "com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager", "LoadedPlaylist"},
                new Object[]{Audioplayer_1591372334_6304edcb72_PlaylistManager.class,
                        "com.elreza.osmanmusic1.Audioplayer_1591372334_6304edcb72.PlaylistManager", "CurrentPlaylist"});
    }

    private final Class<? extends Service> manager;
    private final String prefsFile;
    /**
     * Suffix after "get" and "set", for example "LoadedPlaylist" gives getLoadedPlaylist.
     */
    private final String held;
    private final String prefix;
    private final Application app = RuntimeEnvironment.getApplication();
    private Services services;
    private Broadcasts broadcasts;
    private int next; // index of the next broadcast to check

    public PlaylistManagerTest(Class<? extends Service> manager, String prefsFile, String held) {
        this.manager = manager;
        this.prefsFile = prefsFile;
        this.held = held;
        // Called through reflection, so both managers are reached the same way.
        this.prefix = ReflectionHelpers.callStaticMethod(manager, "getActionPrefix");
    }

    @Before
    public void setUp() {
        setHeld(null);
        services = new Services();
        next = 0;
        // Registered after the new Services has cleared LocalBroadcastManager, so only this
        // receiver hears the test's broadcasts.
        broadcasts = Broadcasts.of(prefix + "broadcast.ERROR", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED");
    }

    @Test
    public void loadReportsFreshStaleMissingAndUnreadable() throws Exception {
        Playlist saved = unexpanded();
        new Playlist.Persister(saved).writeFile(app, "saved.json");

        // createLoadIntent gives no maximum age here, so the load succeeds and reports FRESH.
        Intent loaded = send(load("saved.json"), "PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status("readStatus"));
        assertEquals("Osman", held().name);
        // The loaded playlist is the same object that AudioService holds.
        assertSame(held(), AudioService.getPlaylist());

        // The file is set two days old, and a maximum age of one day makes the load report STALE.
        app.getFileStreamPath("saved.json").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = load("saved.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        assertEquals("STALE", send(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // a max age of 0 skips the age check
        send(load("saved.json"), "PLAYLIST_LOADED");

        // A file that does not exist reports NOT_FOUND through PLAYLIST_NOT_LOADED.
        assertEquals("NOT_FOUND", send(load("missing.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Text that cannot be parsed as a playlist reports ERROR_LOADING.
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", send(load("broken.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // An empty file name produces an ERROR broadcast instead of PLAYLIST_NOT_LOADED, though
        // the status is still ERROR_LOADING.
        assertEquals("ERROR_LOADING", send(load(""), "ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandSavesAPlaylistThatLoadsBackWhole() {
        setHeld(unexpanded());

        // The track lists come from the resource arrays, and the expanded playlist keeps the id of
        // the held one.
        assertEquals("p1", send(expand("expanded.json"), "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertSame(held(), AudioService.getPlaylist()); // the expanded playlist, not its source
        // Because SAVE_AFTER_EXPANDING is set, PLAYLIST_SAVED follows as a separate broadcast;
        // passing null only waits for it.
        send(null, "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status("readStatus"));

        setHeld(null);
        send(load("expanded.json"), "PLAYLIST_LOADED");
        Playlist loaded = held();
        // All six playlist fields survive saving and loading again.
        assertEquals(Arrays.asList("p1", "Osman", "Songs", "Recorded live", "Osman Band", "cover.png"),
                Arrays.asList(loaded.id, loaded.name, loaded.description, loaded.info, loaded.author, loaded.image));
        assertEquals(4, loaded.tracks.size());
        // The fourth resource track is a stream with its URL, title, description and type.
        AudioItem stream = loaded.tracks.get(3);
        assertEquals(Arrays.asList("https://audio.example.com/osman/live.m3u", "Osman Live Radio", "The live radio stream", "stream"),
                Arrays.asList(stream.file, stream.title, stream.description, stream.trackType));
    }

    @Test
    public void expandOrSaveWithoutAPlaylistIsAnError() {
        // Expanding with no held playlist fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", send(expand("expanded.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));

        // Saving with no held playlist fails with ERROR_SAVING and sends back the file name it was
        // given.
        Intent error = send(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", "held.json"), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("held.json", error.getStringExtra(EXTRA + "FILENAME"));

        setHeld(unexpanded());
        send(new Intent(prefix + "action.SAVE", null, app, manager).putExtra(EXTRA + "FILENAME", "held.json"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status("readStatus"));
        assertTrue(app.getFileStreamPath("held.json").exists());
    }

    @Test
    public void cancelEndsALoadOrAnExpand() throws Exception {
        new Playlist.Persister(unexpanded()).writeFile(app, "saved.json");
        assertEquals("CANCELLED_LOADING", cancelled(load("saved.json")).getStringExtra(EXTRA + "STATUS"));

        // Calling setUp again gives a fresh Services, receiver and cursor, so the expand case sees
        // only its own broadcasts.
        setUp();
        setHeld(unexpanded());
        assertEquals("CANCELLED_EXPANDING", cancelled(expand("expanded.json")).getStringExtra(EXTRA + "STATUS"));
        assertNull(broadcasts.last(prefix + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals(next, broadcasts.received.size()); // one ERROR only
        // The stored status stays CANCELLED_EXPANDING after the cancel.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status("readStatus"));
    }

    @Test
    public void statusIsReadBack() {
        // With nothing stored, the status reads back as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status("readStatus"));
        for (PlaylistStatus stored : PlaylistStatus.values()) {
            // Each status is written into the manager's own preferences under the key STATUS, then
            // read back through the static getters.
            app.getSharedPreferences(prefsFile, Context.MODE_PRIVATE).edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status("readStatus"));
            boolean expanding = stored == PlaylistStatus.EXPANDING;
            assertEquals(expanding, status("isExpanding"));
            assertEquals(expanding || stored == PlaylistStatus.LOADING, status("isLoadingOrExpanding"));
            assertEquals(expanding || stored == PlaylistStatus.SAVING, status("isSavingOrExpanding"));
        }
    }

    /**
     * The intent is queued behind a paused worker, a CANCEL arrives, then the worker handles both.
     */
    private Intent cancelled(Intent intent) {
        // mServiceLooper is the looper of the service's worker thread.
        Looper worker = ReflectionHelpers.getField(services.get(manager), "mServiceLooper");
        // Pausing the worker queues the request, so the CANCEL is received before the worker
        // handles it.
        shadowOf(worker).pause();
        services.start(intent);
        services.start(new Intent(prefix + "action.CANCEL", null, app, manager));
        shadowOf(worker).unPause();
        shadowOf(worker).idle();
        // The cancelled request ends with one ERROR broadcast.
        return send(null, "ERROR");
    }

    private Intent send(Intent intent, String broadcast) {
        if (intent != null) {
            services.start(intent);
        }
        // Waits until a broadcast beyond the cursor has arrived; the cursor then moves past it.
        services.runUntil(() -> broadcasts.received.size() > next);
        Intent received = broadcasts.received.get(next++);
        assertEquals(prefix + "broadcast." + broadcast, received.getAction());
        return received;
    }

    private Intent load(String filename) {
        return ReflectionHelpers.callStaticMethod(manager, "createLoadIntent",
                ClassParameter.from(Context.class, app), ClassParameter.from(String.class, filename));
    }

    private Intent expand(String filename) {
        // Gives the four resource arrays, the target file and a save after expanding.
        return new Intent(prefix + "action.EXPAND", null, app, manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist unexpanded() {
        // A playlist with all six fields set and no tracks.
        return new Playlist("p1", "Osman", "Songs", "Recorded live", "Osman Band", "cover.png");
    }

    private <T> T status(String method) {
        // The status methods take a ContextWrapper, so that parameter type is named explicitly.
        return ReflectionHelpers.callStaticMethod(manager, method, ClassParameter.from(ContextWrapper.class, app));
    }

    private Playlist held() {
        return ReflectionHelpers.callStaticMethod(manager, "get" + held);
    }

    private void setHeld(Playlist playlist) {
        ReflectionHelpers.callStaticMethod(manager, "set" + held, ClassParameter.from(Playlist.class, playlist));
    }
}

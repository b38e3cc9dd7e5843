/*
 * These tests start Audioplayer_Activity under Robolectric and check its track grid, track info,
 * column count, settings screen and cache menu. Services sends each intent the app starts to its
 * service and runs the main looper until a condition holds. Before each test, the static playlist
 * holders are set to null and AudioCacheService is made bindable. A local HTTP server provides the
 * audio: it answers 404 for paths under /missing and 200 for every other path, and sends the same
 * short body either way. Helpers start the screen from resource playlists or from a playlist file
 * written first.
 */
package com.elreza.osmanmusic1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen as Robolectric starts it, with the services it starts and binds.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new Services is made for every test; its constructor clears the LocalBroadcastManager
     * instance, so receivers from an earlier test are dropped.
     */
    private Services services;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // The holders are set to null so that no playlist from an earlier test is found when the
        // screen starts.
        AudioService.onPlaylistLoaded(null);
        Audioplayer_Main_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1591372334_6304edcb72_PlaylistManager.setCurrentPlaylist(null);
        services = new Services();
        // This must come before any start, because the screen binds AudioCacheService and would
        // otherwise get no binder.
        services.bindable(AudioCacheService.class);
        // Port 0 lets the system pick a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean missing = exchange.getRequestURI().getPath().startsWith("/missing");
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A length of 0 makes the response chunked, so it ends when the body stream is closed.
            exchange.sendResponseHeaders(missing ? 404 : 200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ID3 audio".getBytes("UTF-8"));
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void startExpandsThePlaylistIntoTheGridThenLoadsItSaved() {
        RecyclerView grid = start(null);
        // Waiting for SAVED lets the background expand and save finish, so the playlist file
        // exists for the second start.
        services.runUntil(() -> Audioplayer_Main_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.playlist_titles)), titles(grid));
        assertTrue(grid.getLayoutManager() instanceof ColumnGridLayoutManager);

        // With the in-memory playlist cleared, the second start has to read the saved file, which
        // is then reported FRESH and gives the same titles.
        AudioService.onPlaylistLoaded(null);
        assertEquals(titles(grid), titles(start(null)));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_Main_PlaylistManager.readStatus(app));
    }

    @Test
    public void theSecondPlayerRunsThroughItsOwnManager() {
        // Only the component name changes; the activity class built is still Audioplayer_Activity.
        RecyclerView grid = start(new ComponentName(app, Audioplayer_Activity.SECOND_PLAYER));
        services.runUntil(() -> Audioplayer_1591372334_6304edcb72_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.second_playlist_titles)), titles(grid));
        // The main manager is never touched here, so its status stays UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Audioplayer_Main_PlaylistManager.readStatus(app));
    }

    @Test
    public void choosingATrackShowsItsInfoOrTheToast() throws Exception {
        // Metadata is keyed by the data source built from the URL and an empty header map, so it
        // is only found for that exact URL.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "song.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Osman Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(base + "song.mp3", new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        // Four cases in grid order: a reachable file, a stream, a file on port 1 where the
        // connection fails, and a file the server answers with 404.
        RecyclerView grid = startWith(new AudioItem(base + "song.mp3", "Song", "A song", "file"),
                new AudioItem(base + "radio", "Radio", "Live radio", AudioItem.TYPE_STREAM),
                new AudioItem("http://127.0.0.1:1/gone.mp3", "Gone", "", "file"),
                new AudioItem(base + "missing.mp3", "Missing", "", "file"));
        Audioplayer_Activity activity = (Audioplayer_Activity) grid.getContext();

        grid.getChildAt(0).performClick();
        services.runUntil(() -> activity.trackInfoReady);
        // The message puts the title, artist, year and description on separate lines.
        assertEquals("Song\nOsman Band\n2020\nA song", dialogMessage());
        assertTrue(activity.findViewById(R.id.info_button).isEnabled());

        grid.getChildAt(1).performClick();
        // The info button is disabled as soon as a new track is chosen, until its info is ready.
        assertFalse(activity.findViewById(R.id.info_button).isEnabled());
        services.runUntil(() -> activity.trackInfoReady);
        // The stream's text has only its title and description.
        assertEquals("Radio\nLive radio", ((TextView) activity.findViewById(R.id.track_info)).getText().toString());
        assertTrue(activity.findViewById(R.id.info_button).isEnabled());
        // Dismissing the latest dialog first shows that the button press by itself opens the
        // stream's info.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        activity.findViewById(R.id.info_button).performClick();
        assertEquals("Radio\nLive radio", dialogMessage());

        for (int child = 2; child <= 3; child++) {
            // The toast and the last error are cleared so that each pass waits for its own
            // failure.
            ShadowToast.reset();
            activity.lastErrorMessage = null;
            grid.getChildAt(child).performClick();
            services.runUntil(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNotNull(activity.lastErrorMessage);
            assertFalse(activity.trackInfoReady);
        }
        // After the loop, the last error comes from child 3, so it carries the 404.
        assertTrue(activity.lastErrorMessage.contains("404"));
    }

    @Test
    public void adaptiveColumnsFollowAWideGridWhileTheSettingIsOn() {
        RecyclerView grid = start(null);
        // Twice the screen width is asked for, so with 3 columns requested the adaptive count
        // comes out as 6.
        int wide = 2 * ScreenUtils.getScreenWidth(app);
        assertEquals(6, columnsOf(grid, wide));
        // attached again, the wide grid counts from the 3 columns asked for, not from its 6
        ViewGroup parent = (ViewGroup) grid.getParent();
        // The grid added by columnsOf is the parent's last child.
        RecyclerView wideGrid = (RecyclerView) parent.getChildAt(parent.getChildCount() - 1);
        parent.removeView(wideGrid);
        parent.addView(wideGrid);
        // Idling the main looper runs the layout pass that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, ((ColumnGridLayoutManager) wideGrid.getLayoutManager()).getSpanCount());
        // commit writes the setting synchronously, so the next measure already sees it off.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(ScreenUtils.ADAPTIVE_COLUMNS, false).commit();
        // With the setting off, the requested 3 columns are kept at any width.
        assertEquals(3, columnsOf(grid, wide));
    }

    @Test
    public void theSettingsScreenShowsTheAdaptiveColumnsSettingWrapped() {
        Audioplayer_Activity activity = (Audioplayer_Activity) start(null).getContext();
        shadowOf(activity).clickMenuItem(R.id.settings);
        // The menu click only records the started intent; the settings screen is built from that
        // intent here.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The settings fragment sits in android.R.id.content.
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertTrue(fragment.findPreference(ScreenUtils.ADAPTIVE_COLUMNS) instanceof CustomCheckboxPreference);
        TextView title = fragment.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertEquals(app.getString(R.string.adaptive_columns), title.getText().toString());
        // The title is not forced onto one line, so a long title wraps.
        assertFalse(title.isSingleLine());
    }

    @Test
    public void theMenuDownloadsAndDeletesTheChosenTrack() throws Exception {
        String url = base + "song.mp3";
        RecyclerView grid = startWith(new AudioItem(url, "Song", "A song", "file"));
        Audioplayer_Activity activity = (Audioplayer_Activity) grid.getContext();
        // This is the same instance that the screen's bind received.
        AudioCacheService cache = services.get(AudioCacheService.class);

        // A track has to be chosen before the download and delete menu items act on it.
        grid.getChildAt(0).performClick();
        shadowOf(activity).clickMenuItem(R.id.download);
        services.runUntil(() -> cache.isCached(url));
        File file = new File(cache.getItemPath(url));
        assertTrue(file.exists());

        shadowOf(activity).clickMenuItem(R.id.delete);
        services.runUntil(() -> !cache.isCached(url));
        assertFalse(file.exists());
    }

    /**
     * Starts the screen and waits for its grid to show tracks.
     */
    private RecyclerView start(ComponentName component) {
        // A null component falls back to Audioplayer_Activity itself.
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(component != null ? component : new ComponentName(app, Audioplayer_Activity.class));
        // setup takes the activity through create, start and resume.
        RecyclerView grid = Robolectric.buildActivity(Audioplayer_Activity.class, intent).setup().get().findViewById(R.id.track_grid);
        // Runs started services until the grid has at least one child.
        services.runUntil(() -> grid.getChildCount() > 0);
        return grid;
    }

    private RecyclerView startWith(AudioItem... tracks) throws Exception {
        // The playlist is written under the name the main player loads, so the started grid shows
        // exactly these tracks.
        new Playlist.Persister(new Playlist("Audioplayer_1581443443_477d2fc758", "Test", null, null, null, null, Arrays.asList(tracks)))
                .writeFile(app, "Audioplayer_1581443443_477d2fc758.playlist");
        return start(null);
    }

    private static String dialogMessage() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each grid child is a TextView holding one track title.
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Adds a new grid of the given width beside the screen's grid, asking for 3 columns, and
     * returns the span count after layout. The grid stays attached.
     */
    private static int columnsOf(RecyclerView beside, int width) {
        RecyclerView grid = new RecyclerView(beside.getContext());
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(beside.getContext(), 3);
        grid.setLayoutManager(layout);
        ((ViewGroup) beside.getParent()).addView(grid, new ViewGroup.LayoutParams(width, 100));
        shadowOf(Looper.getMainLooper()).idle();
        return layout.getSpanCount();
    }
}

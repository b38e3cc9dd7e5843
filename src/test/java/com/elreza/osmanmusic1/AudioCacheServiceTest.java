/*
 * Exercises the audio cache service from end to end. Intents go through Services, which passes
 * each one to a single service instance per class and runs the main looper. A local HTTP server
 * answers every path with a short body. Broadcasts are matched in the order they arrive through
 * await, which remembers how far it has read, so each wait sees only newer ones. The tests cover
 * downloading, deleting, rejecting HTML, cancelling, saving, loading, switching and merging cache
 * files, and the capacity limit of AudioCacheMap.
 */
package com.elreza.osmanmusic1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService as Android runs it, with the services it starts, against an HTTP server on
 * 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes for the service's action, broadcast and extra names, to which each test appends a
     * suffix; for example, await("DOWNLOADED") matches BROADCAST + "DOWNLOADED".
     */
    private static final String ACTION = "com.example.audioplayer.AudioCache.action.";
    private static final String BROADCAST = "com.example.audioplayer.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.audioplayer.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the body of any /slow path open after its first bytes until counted down, by a test or
     * by tearDown, so that a download can be seen in DOWNLOADING and cancelled partway.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private Services services;
    private Broadcasts broadcasts;
    private AudioCacheService cache;
    private int next; // index of the first broadcast after the last one awaited

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Paths ending in .html are served as text/html so that the service's mime check can
        // refuse them; every other path is audio/mpeg, with a body starting with ID3.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 selects chunked transfer, so the slow path can send its body in two
            // parts with a pause between them.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(("ID3 audio of " + path).getBytes("UTF-8"));
                if (path.startsWith("/slow")) {
                    out.flush();
                    // Waits at most 10 s, so a handler thread is not held for good when release is
                    // never counted down.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(new byte[65536]);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, which catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        services = new Services();
        broadcasts = Broadcasts.of(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
        // Creating the service through Services makes this the same instance that later started
        // intents reach, so direct calls and started commands share one cache.
        cache = services.get(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Counted down here as well, so a slow handler still waiting is released whether or not
        // its test did so.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadsOnceThenDeletes() {
        String url = base + "song.mp3";
        // The broadcast this PendingIntent sends, with action autoplay, is expected once the
        // download completes with AUTOPLAY set.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        services.start(new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "OVERWRITE", true)
                .putExtra(EXTRA + "AUTOPLAY", true)
                .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        // Handling DOWNLOAD starts a further service intent, which peeking sees before await
        // delivers it; that intent still carries OVERWRITE.
        assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
        await("DOWNLOADED");

        // The cached file's name keeps the .mp3 extension of the URL.
        File file = new File(cache.getItemPath(url));
        assertTrue(file.getName().endsWith(".mp3"));
        assertTrue(file.exists());
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(url).state);
        assertEquals("autoplay", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // A second download of a cached URL reports ALREADY_IN_CACHE with the existing path
        // instead of fetching again, and leaves the foreground state stopped.
        cache.download(url);
        assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());

        services.start(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        await("DELETED");
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
    }

    @Test
    public void refusesHtmlAndStopsACancelledDownload() {
        String page = base + "page.html";
        // The server answers page.html as text/html. The error names the URL and the mime type,
        // the item ends in ERROR, and no file is left on disk.
        cache.download(page);
        Intent error = await("ERROR");
        assertEquals(page, error.getStringExtra(EXTRA + "FILE"));
        assertEquals("Unacceptable mime type text/html", error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(page).state);
        assertFalse(new File(cache.getItemPath(page)).exists());

        String slow = base + "slow.mp3";
        cache.download(slow);
        // Cancels only after the download has begun, which the slow response allows by pausing
        // before its body ends.
        services.runUntil(() -> cache.getItem(slow).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(slow);
        // Delivers every intent the cancel started, so the cancellation is in place before the
        // rest of the body is sent.
        services.runUntil(() -> shadowOf(app).peekNextStartedService() == null);
        release.countDown();
        // Releasing the slow body lets the download stop reading and reach CANCELLED.
        services.runUntil(() -> cache.getItem(slow).state == CacheItem.CacheState.CANCELLED);
        assertFalse(cache.isCached(slow));
        assertFalse(new File(cache.getItemPath(slow)).exists());
    }

    @Test
    public void savesOnlyWhenChangedAndLoadsBack() throws Exception {
        String url = base + "kept.mp3";
        // recorded before any cache file is selected, then kept in the selected one
        cache.setItemSize(url, 42);
        cache.setItemCached(url, true);
        cache.selectCacheFile("kept.json");
        await("ERROR"); // no such file yet
        assertTrue(cache.isCached(url));

        Intent save = new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // With ONLY_IF_CHANGED, the second identical start leaves no service started, because
        // nothing changed after the first save.
        services.start(save);
        assertEquals("kept.json", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        services.start(save);
        assertNull(shadowOf(app).peekNextStartedService());

        // Drops the in-memory cache registered for kept.json before destroying the service, so
        // what the new instance shows comes from the saved file.
        AudioCacheService.registerCache("kept.json", null);
        services.destroy(AudioCacheService.class);
        // A new instance, because destroy removed the old controller and get builds another.
        AudioCacheService other = services.get(AudioCacheService.class);
        // loaded while not current, then selected, then loaded again as the current file
        Broadcasts loads = Broadcasts.of("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
        Intent load = new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "kept.json");
        services.start(load);
        // This first load runs while kept.json is not the selected file, so it is seen through the
        // loader's own LOADED broadcast and not the service's.
        services.runUntil(() -> loads.received.size() == 1);
        other.selectCacheFile("kept.json");
        assertTrue(other.isCached(url));
        assertEquals(42, other.getItem(url).size);
        services.start(load);
        // Loading again, now that kept.json is selected, brings the service's LOADED broadcast.
        assertEquals("kept.json", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void switchesAndMergesCacheFiles() throws Exception {
        String first = base + "first.mp3";
        String second = base + "second.mp3";
        // Selecting a file that does not exist yet reports ERROR and leaves an empty cache to
        // fill.
        cache.selectCacheFile("first.json");
        await("ERROR");
        cache.setItemState(first, CacheItem.CacheState.DOWNLOADED);

        // switching saves the old file and starts from the new one
        cache.selectCacheFile("second.json");
        await("SAVED");
        assertFalse(cache.containsItem(first));
        cache.setItemState(second, CacheItem.CacheState.DOWNLOADED);

        // Merging reads first.json into the current cache, so both URLs are present afterwards.
        // first.json is then dropped from the register and from disk, while second.json stays
        // registered.
        cache.mergeCache("first.json");
        assertEquals("first.json", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.containsItem(first));
        assertTrue(cache.containsItem(second));
        assertNotNull(AudioCacheService.findCache("second.json"));
        assertNull(AudioCacheService.findCache("first.json"));
        services.runUntil(() -> !app.getFileStreamPath("first.json").exists());

        // Once the file is gone, merging it again starts nothing.
        cache.mergeCache("first.json"); // marked not found
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aDownloadForAnotherCacheFileReachesItThroughTheUpdater() throws Exception {
        String url = base + "later.mp3";
        cache.selectCacheFile("old.json");
        await("ERROR");
        cache.download(url);
        // The download starts under old.json and finishes after new.json is selected.
        cache.selectCacheFile("new.json");

        // The result is written to old.json on disk and not to the current cache, with the same
        // path as the broadcast.
        String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertFalse(cache.containsItem(url));
        AudioCacheMap saved = AudioCacheLoader.read(app, "old.json");
        assertTrue(saved.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(url));
        assertEquals(path, saved.getPath(url));

        // a failure for the old file releases its download as well
        Broadcasts failures = Broadcasts.of("com.example.audioplayer.FileDownloader.broadcast.ERROR");
        String page = base + "page.html";
        cache.download(page);
        // The HTML failure arrives after the switch, so it is seen through the downloader's own
        // ERROR broadcast.
        cache.selectCacheFile("newer.json");
        services.runUntil(() -> failures.received.size() == 1);
        // The failed URL is no longer pending and the foreground state has stopped, even though
        // its cache file is no longer selected.
        assertFalse(cache.isPending(page));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void capacityDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        // Capacity 2; the callback records each deleted key together with its success flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, filePath, success) -> deleted.add(key + " " + success));
        map.statusListener = (key, state) -> changes.add(key + " " + state);
        // Makes a and b cached items, each with a real file in the map's directory.
        for (String key : new String[]{"a", "b"}) {
            map.setFilename(key, map.createFilename(base + key + ".ogg"));
            new File(map.getDirectory()).mkdirs();
            assertTrue(new File(map.getPath(key)).createNewFile());
            map.setCached(key, true);
        }
        File fileOfB = new File(map.getPath("b"));
        // Reading a makes it more recently used than b, so b is the one dropped when c arrives as
        // a third item.
        map.getItem("a");
        map.setState("c", CacheItem.CacheState.QUEUED);

        assertTrue(map.contains("a") && map.contains("c"));
        assertFalse(map.contains("b"));
        assertFalse(fileOfB.exists());
        assertEquals(List.of("b true"), deleted);

        map.setSizeAndState("c", 9, CacheItem.CacheState.DOWNLOADED);
        // Two READY changes for each of a and b come from the setup loop, then c reports QUEUED
        // and DOWNLOADED; dropping b adds no change.
        assertEquals(List.of("a READY", "a READY", "b READY", "b READY", "c QUEUED", "c DOWNLOADED"), changes);
    }

    /**
     * Runs the services until a broadcast of the action comes after the last one awaited.
     */
    private Intent await(String broadcast) {
        // The condition is checked again after each looper pass. find starts at next, so a
        // broadcast that an earlier await returned is never matched again.
        services.runUntil(() -> find(broadcast) >= 0);
        Intent found = broadcasts.received.get(find(broadcast));
        // Moves next just past the match.
        next = broadcasts.received.indexOf(found) + 1;
        return found;
    }

    /**
     * Returns the index of the first broadcast at or after next whose action is BROADCAST plus the
     * suffix, or -1 if none has arrived yet.
     */
    private int find(String broadcast) {
        for (int i = next; i < broadcasts.received.size(); i++) {
            if ((BROADCAST + broadcast).equals(broadcasts.received.get(i).getAction())) {
                return i;
            }
        }
        return -1;
    }
}

/*
 * Loads, expands and saves a playlist on the IntentService worker thread, recording each stage as
 * a PlaylistStatus both in a field and in private SharedPreferences so the static readStatus
 * helpers can report progress from any context. LOAD reads a file through a Playlist.Persister,
 * EXPAND builds a new playlist from currentPlaylist plus four string-array resources through a
 * Playlist.Expander, and SAVE writes currentPlaylist to a file. Outcomes go out as local
 * broadcasts, and a loaded or expanded playlist becomes the static currentPlaylist that EXPAND and
 * SAVE read, so one of those must succeed before they have input. CANCEL is acted on in
 * onStartCommand, on the calling thread, because queued intents otherwise run one at a time.
 */
package com.elreza.osmanmusic1;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1591372334_6304edcb72_PlaylistManager extends IntentService {

    // Constants ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final String EXTRA_PREFIX = "com.elreza.osmanmusic1.PlaylistManager.";
    private static final String PREFS_FILE = "com.elreza.osmanmusic1.Audioplayer_1591372334_6304edcb72.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    // Static Properties ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private static Playlist currentPlaylist;

    // Instance Properties ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus value; the error and not-loaded broadcasts send its name, and
     * onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced on each load or save and kept in a field so onStartCommand and onDestroy can cancel
     * the running job.
     */
    private volatile Playlist.Persister playlistStorage;
    private volatile Playlist.Expander playlistExpander;
    private LocalBroadcastManager broadcastManager;

    // Constructors ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public Audioplayer_1591372334_6304edcb72_PlaylistManager() {
        super(Audioplayer_1591372334_6304edcb72_PlaylistManager.class.getSimpleName());
    }

    // Static Methods ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static String getActionPrefix() {
        return "com.elreza.osmanmusic1.Audioplayer_1591372334_6304edcb72.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
     * accepted; a LOAD intent built without this extra falls back to 86400000 ms (one day).
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(Audioplayer_1591372334_6304edcb72_PlaylistManager.getActionPrefix() + "action.LOAD", null, ctx, Audioplayer_1591372334_6304edcb72_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audioplayer_1591372334_6304edcb72_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audioplayer_1591372334_6304edcb72_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = Audioplayer_1591372334_6304edcb72_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The stored status survives the service and the process, so it shows the last recorded stage
     * rather than proof that a job is running; it is UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = ctx.getSharedPreferences(Audioplayer_1591372334_6304edcb72_PlaylistManager.PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(Audioplayer_1591372334_6304edcb72_PlaylistManager.PREFS_KEY_STATUS)) {
            String statusName = sharedPrefs.getString(Audioplayer_1591372334_6304edcb72_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    // Methods ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, before any intent is handled, because every broadcast helper sends through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the job in
        // progress instead of waiting behind it.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elreza.osmanmusic1.Audioplayer_1591372334_6304edcb72.PlaylistManager.action.CANCEL".equals(action)) {
                this.cancelled = true;
                if (this.playlistStorage != null) {
                    // Marks the persister cancelled and cancels the expander, then stops the
                    // service; the CANCEL intent is still queued by the super call and ignored
                    // later.
                    this.playlistStorage.state = Playlist.Persister.State.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elreza.osmanmusic1.Audioplayer_1591372334_6304edcb72.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails as ERROR_LOADING without touching storage.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation from any of the three sources wins over the load result and
                    // replaces the status loadPlaylist set with CANCELLED_LOADING.
                    if (!this.cancelled && (playlistStorage == null || !playlistStorage.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // A null playlist here means STALE, NOT_FOUND or ERROR_LOADING, or
                            // LOADING if the persister stopped without failing, and the broadcast
                            // carries that status.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.elreza.osmanmusic1.Audioplayer_1591372334_6304edcb72.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field so a concurrent setCurrentPlaylist cannot
                // change the source partway through.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    String playlistID = sourcePlaylist.id;
                    boolean saveAfterExpanding = false;

                    // Each id defaults to 0, which names no resource, so callers must supply all
                    // four ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A null filename also passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist playlist;
                    // Checked before expansion starts, so a CANCEL that arrived earlier skips the
                    // work entirely.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        playlist = expandPlaylist(this, sourcePlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }

                    // A cancellation during expansion is reported even when a playlist was built.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        broadcastPlaylistExpanded(playlist);

                        // Saving runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.elreza.osmanmusic1.Audioplayer_1591372334_6304edcb72.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                // With no current playlist, savePlaylist records ERROR_SAVING and broadcasts an
                // error.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.elreza.osmanmusic1.Audioplayer_1591372334_6304edcb72.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is already handled in onStartCommand, so the command is dropped here.
            }
        }
    }

    @Override
    public void onDestroy() {
        // A load or expansion still pending or running is cancelled on destroy, but a save is left
        // to finish while the status is SAVING.
        if (this.status != PlaylistStatus.SAVING && this.playlistStorage != null && (this.playlistStorage.isPending() || this.playlistStorage.isRunning())) {
            this.playlistStorage.state = Playlist.Persister.State.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();

    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        long age;
        Playlist playlist = null;

        this.playlistStorage = new Playlist.Persister();
        if (this.playlistStorage != null) {
            try {
                // The time is taken before reading, so the read itself does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                this.playlistStorage.readFile(this, filename);

                if (!this.playlistStorage.isCancelled() && !this.playlistStorage.hasFailed()) {
                    age = now - playlistStorage.lastModified;

                    // With maxAge 86400000 and a file modified 90000000 ms ago, age exceeds the
                    // limit and the result is STALE with a null playlist; a negative age from a
                    // future timestamp is also stale, and a maxAge of 0 skips the test.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // The playlist becomes currentPlaylist only later, in
                        // broadcastPlaylistLoaded, and only when the load was not cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.playlistStorage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e1) {
                e1.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Needs a non-null playlist and a non-empty filename; otherwise the status becomes
        // ERROR_SAVING.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            this.playlistStorage = new Playlist.Persister(playlist);
            if (this.playlistStorage != null) {
                try {
                    this.playlistStorage.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Copies the source's description, info, author and image into a new expander with the same id
     * and name, adds tracks from the four string arrays and builds the result; it returns null
     * when the playlist or resources are missing.
     */
    private Playlist expandPlaylist(ContextWrapper ctx, Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist result = null;
        Resources res = ctx.getResources();
        if (playlist != null && res != null) {
            this.playlistExpander = new Playlist.Expander(playlist.id, playlist.name);
            if (this.playlistExpander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);

                this.playlistExpander.description = playlist.description;
                this.playlistExpander.info = playlist.info;
                this.playlistExpander.author = playlist.author;
                this.playlistExpander.image = playlist.image;

                result = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }

        return result;
    }

    /**
     * Updates the field and the stored value together so in-service checks and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREFS_KEY_STATUS, status);
    }

    private void storeStatus(String setting, PlaylistStatus status) {
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(setting, status.name());
                // commit writes synchronously, so a readStatus call on another thread sees the new
                // status as soon as this returns.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current status, and the filename and playlist id extras are added
     * only when non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1591372334_6304edcb72_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        }
        if (playlistID != null) {
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(Audioplayer_1591372334_6304edcb72_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Recording the playlist here is what makes it the source for later EXPAND and SAVE
            // requests.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1591372334_6304edcb72_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent;
        if (playlist != null) {
            intent = new Intent();
            intent.setAction(Audioplayer_1591372334_6304edcb72_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1591372334_6304edcb72_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "extra.STATUS", this.status.name());
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * These give other classes direct access to the shared playlist that EXPAND and SAVE use.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}

/*
 * Ties a player screen to its playlist manager, the audio cache service and a background fetch of
 * track info. onCreate listens for the manager's broadcasts before asking for a load: a NOT_LOADED
 * reply leads to expandPlaylist, and a LOADED or EXPANDED one leads to showTracks with the
 * manager's stored playlist. Tapping a track runs chooseTrack, which starts a TrackInfoFetcher.
 * Its callback reads tags off the UI thread, then a nested Runnable or listener fills the shared
 * track fields on the UI thread and swaps waiting dialog 3 for dialog 2. The download and delete
 * menu items act on the last chosen track through the bound cache.
 */
package com.elreza.osmanmusic1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * The player screen: it loads its playlist through its playlist manager, expanding it from the
 * string arrays when none is saved, shows the tracks in a grid, and shows a chosen track's info.
 * Entered as the second player (an alias of this activity) it does the same through the second
 * manager with that player's own arrays and files.
 */
public class Audioplayer_Activity extends AppCompatActivity {
    /**
     * Component name of the second player's launcher entry.
     */
    static final String SECOND_PLAYER = "com.elreza.osmanmusic1.SecondPlayer";

    /**
     * Prefix of the extra names put on the intents that ask a playlist manager to expand a
     * playlist.
     */
    private static final String EXTRA = "com.elreza.osmanmusic1.PlaylistManager.extra.";
    /**
     * Number of columns in the track grid.
     */
    private static final int COLUMNS = 2;

    /**
     * Written by TrackInfoCallback.onError; it is volatile so that a write from another thread is
     * seen.
     */
    volatile String lastErrorMessage;
    /**
     * The chosen track's info fields: trackInfoText joins the non-empty ones, and trackInfoReady
     * decides whether the info button is enabled.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackDescription = "";
    boolean trackInfoReady;

    /**
     * True when the screen is entered through the SECOND_PLAYER alias; it picks the manager,
     * arrays, file names and strings used throughout.
     */
    private boolean second;
    private String playlistId;
    private String actionPrefix;
    private AudioItem chosenItem;
    /**
     * Null until the cache service connects and again after it disconnects, so the menu actions
     * check it first.
     */
    private AudioCacheApi cache;
    private RecyclerView grid;
    private TextView trackInfoView;
    private Button infoButton;
    /**
     * Kept from onCreateDialog(2) so that updateViewTrackInfo can change the message of a dialog
     * already built; it is null until then.
     */
    private AlertDialog trackInfoDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // NOT_LOADED means there is no saved playlist, so one is built from the string arrays.
            // LOADED and EXPANDED both show whatever the manager now holds.
            if (intent.getAction().endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else {
                showTracks(second ? Audioplayer_1591372334_6304edcb72_PlaylistManager.getCurrentPlaylist()
                        : Audioplayer_Main_PlaylistManager.getLoadedPlaylist());
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @SuppressWarnings("unchecked")
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<? extends AudioCacheApi>) binder).getService();
            // Each player uses its own cache file, named after its playlist id.
            cache.selectCacheFile(playlistId + ".cache");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        trackInfoView = findViewById(R.id.track_info);
        infoButton = findViewById(R.id.info_button);
        // The info button opens dialog 2 with the current info; it is enabled only once
        // trackInfoReady is set.
        infoButton.setOnClickListener(view -> showDialog(2));
        grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, COLUMNS));

        // An activity alias runs this same class but reports its own component name, which is how
        // the second player is told apart.
        second = SECOND_PLAYER.equals(getComponentName().getClassName());
        playlistId = second ? "Audioplayer_1591372334_6304edcb72" : "Audioplayer_1581443443_477d2fc758";
        actionPrefix = second ? Audioplayer_1591372334_6304edcb72_PlaylistManager.getActionPrefix()
                : Audioplayer_Main_PlaylistManager.getActionPrefix();
        // The receiver is registered before the load below is started, so the reply broadcast
        // cannot go out before anyone is listening.
        IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // BIND_AUTO_CREATE creates the cache service for as long as the binding lasts; the binding
        // is released in onDestroy.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        Playlist inUse = AudioService.getPlaylist();
        // When the playlist in use already has this player's id, it is shown at once and no load
        // is started.
        if (inUse != null && playlistId.equals(inUse.id)) {
            showTracks(inUse);
        } else {
            String filename = playlistId + ".playlist";
            startService(second ? Audioplayer_1591372334_6304edcb72_PlaylistManager.createLoadIntent(this, filename)
                    : Audioplayer_Main_PlaylistManager.createLoadIntent(this, filename));
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate, so no playlist broadcast
        // reaches this activity after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /**
     * Holds the unexpanded playlist and has the manager expand it from this player's arrays, then
     * save it.
     */
    private void expandPlaylist() {
        Playlist unexpanded = new Playlist(playlistId,
                getString(second ? R.string.second_playlist_name : R.string.playlist_name),
                getString(second ? R.string.second_playlist_description : R.string.playlist_description),
                null, getString(R.string.playlist_author), null);
        Class<?> manager;
        // The unexpanded playlist goes into the manager's static slot before the EXPAND intent
        // starts, because the intent carries only resource ids and a file name.
        if (second) {
            Audioplayer_1591372334_6304edcb72_PlaylistManager.setCurrentPlaylist(unexpanded);
            manager = Audioplayer_1591372334_6304edcb72_PlaylistManager.class;
        } else {
            Audioplayer_Main_PlaylistManager.setLoadedPlaylist(unexpanded);
            manager = Audioplayer_Main_PlaylistManager.class;
        }
        // The action names the manager's EXPAND command and the class picks the service.
        // SAVE_AFTER_EXPANDING asks for the result to be written to the same .playlist file that
        // onCreate loads.
        startService(new Intent(actionPrefix + "action.EXPAND", null, this, manager)
                .putExtra(EXTRA + "FILES_RES_ID", second ? R.array.second_playlist_files : R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", second ? R.array.second_playlist_titles : R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", second ? R.array.second_playlist_descriptions : R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", second ? R.array.second_playlist_track_types : R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", playlistId + ".playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showTracks(Playlist playlist) {
        // A new adapter replaces any earlier one, so each broadcast redraws the whole grid.
        grid.setAdapter(new TrackAdapter(playlist.tracks));
    }

    /**
     * Resets the info, shows dialog 3 and fetches the track's info.
     */
    void chooseTrack(AudioItem item) {
        // The order matters: the fields are cleared and trackInfoReady is false before the view
        // and the button are refreshed. The screen then shows no earlier track's info, and the
        // info button stays disabled while dialog 3 waits for the fetch.
        chosenItem = item;
        resetTrackInfo();
        updateViewTrackInfo();
        updateButtonStatusState();
        showDialog(3);
        // The fetch runs on its own thread; the callback keeps this activity and this item so it
        // can finish the work.
        new TrackInfoFetcher(item, new TrackInfoCallback(this, item)).start();
    }

    /**
     * Goes on from a fetch of the track's info, on the fetcher's thread: no info ends in the
     * toast, a track with no tags to read shows its own fields, and otherwise its tags are read.
     */
    static void onTrackInfoFetched(final Audioplayer_Activity activity, AudioItem item, TrackInfo info) {
        if (info == null) {
            activity.runOnUiThread(new ShowTrackInfoFailure(activity));
        } else if (AudioItem.TYPE_STREAM.equals(item.trackType)) {
            activity.runOnUiThread(new ShowStreamInfo(activity, item));
        } else {
            // Tags are read here, still off the UI thread, because the retriever opens the URL;
            // only the result is posted to the UI.
            final TrackMetadata metadata = readMetadata(info.url);
            final TrackMetadataListener listener = new ShowTrackMetadata(activity, item);
            activity.runOnUiThread(() -> listener.onMetadata(metadata));
        }
    }

    /**
     * The track's artist, album and year, or null when it has none.
     */
    private static TrackMetadata readMetadata(String url) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A track with none of the three tags yields null, which ShowTrackMetadata shows as
            // blank fields. If any one tag is present, it is kept and the missing ones become
            // empty strings.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackMetadata(artist == null ? "" : artist, album == null ? "" : album, year == null ? "" : year);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The retriever is released in finally on every path, including the early null
                // returns.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This leaves trackInfoReady false, which disables the info button at the next
     * updateButtonStatusState.
     */
    void resetTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackDescription = "";
        trackInfoReady = false;
    }

    private String trackInfoText() {
        StringBuilder text = new StringBuilder();
        // Fields are taken in this fixed order and empty ones are skipped. For example, title
        // Song, artist empty, album LP and description Live give Song, LP and Live on three lines,
        // with no blank line.
        for (String field : new String[]{trackTitle, trackArtist, trackAlbum, trackYear, trackComment, trackDescription}) {
            if (field != null && field.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(field);
            }
        }
        return text.toString();
    }

    /**
     * Shows the info on the screen and in dialog 2.
     */
    void updateViewTrackInfo() {
        String text = trackInfoText();
        trackInfoView.setText(text);
        // showDialog builds dialog 2 only once, so later info reaches it only through setMessage
        // here.
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(text);
        }
    }

    void updateButtonStatusState() {
        infoButton.setEnabled(trackInfoReady);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // showDialog reuses a dialog it has already created, so the message set here applies
            // only at first creation.
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText())
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        }
        if (id == 3) {
            // This is the waiting dialog. Each callback calls removeDialog(3), so the next
            // chooseTrack builds a fresh one.
            return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.download || id == R.id.delete) {
            // Download and delete do nothing until the cache is bound and a track has been chosen,
            // but the item still counts as handled.
            if (cache != null && chosenItem != null) {
                if (id == R.id.download) {
                    cache.download(chosenItem.file);
                } else {
                    cache.deleteCachedFile(chosenItem.file);
                }
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<AudioItem> tracks;

        TrackAdapter(List<AudioItem> tracks) {
            this.tracks = tracks;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // simple_list_item_1 has a TextView as its root, which is why onBindViewHolder casts
            // itemView to TextView.
            View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            // ViewHolder is abstract, so an empty anonymous subclass is made.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set again on each bind, so a recycled view chooses the track that is
            // now at its position.
            holder.itemView.setOnClickListener(view -> chooseTrack(item));
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Static, with an explicit activity field, so the callback handed to TrackInfoFetcher holds
     * exactly the activity and item of one choice.
     */
    static final class TrackInfoCallback implements TrackInfoFetcher.Callback {
        final Audioplayer_Activity outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_Activity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Hands over to the static method, which decides the outcome on the fetcher's thread.
            Audioplayer_Activity.onTrackInfoFetched(this.outer, this.item, info);
        }

        @Override
        public final void onError(String message, int code) {
            // Only ERROR_SERVER and ERROR_UNREACHABLE keep the message in lastErrorMessage. Any
            // other code is dropped without effect.
            if ((code == TrackInfoFetcher.ERROR_SERVER) || (code == TrackInfoFetcher.ERROR_UNREACHABLE))
                this.outer.lastErrorMessage = message;
        }
    }

    /**
     * Posted to the UI thread with the metadata read in onTrackInfoFetched, which may be null.
     */
    static final class ShowTrackMetadata implements TrackMetadataListener {
        final Audioplayer_Activity outer;
        final AudioItem item;

        ShowTrackMetadata(Audioplayer_Activity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            // removeDialog dismisses the waiting dialog and discards it, so it is not kept behind
            // dialog 2.
            this.outer.removeDialog(3);
            this.outer.resetTrackInfo();
            this.outer.trackTitle = this.item.title;
            // Without metadata, artist, album and year are blanked so the previous track's values do
            // not carry over.
            if (metadata != null) {
                this.outer.trackArtist = metadata.artist;
                this.outer.trackAlbum = metadata.album;
                this.outer.trackYear = metadata.year;
            } else {
                this.outer.trackArtist = "";
                this.outer.trackAlbum = "";
                this.outer.trackYear = "";
            }
            this.outer.trackComment = "";
            this.outer.trackDescription = this.item.description;
            this.outer.updateViewTrackInfo();
            // The ready flag is set before updateButtonStatusState so the buttons reflect the
            // filled-in info, then dialog 3 gives way to dialog 2.
            this.outer.trackInfoReady = true;
            this.outer.updateButtonStatusState();
            this.outer.showDialog(2);
        }
    }

    /**
     * Used for tracks of type TYPE_STREAM, which skip the tag read entirely.
     */
    static final class ShowStreamInfo implements Runnable {
        final Audioplayer_Activity outer;
        final AudioItem item;

        ShowStreamInfo(Audioplayer_Activity activity, AudioItem audioItem) {
            this.outer = activity;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Same result as the metadata callback with no metadata: only title and description come
            // from the item, and the other fields are blank.
            this.outer.removeDialog(3);
            this.outer.resetTrackInfo();
            this.outer.trackTitle = this.item.title;
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
            this.outer.trackComment = "";
            this.outer.trackDescription = this.item.description;
            this.outer.updateViewTrackInfo();
            this.outer.trackInfoReady = true;
            this.outer.updateButtonStatusState();
            this.outer.showDialog(2);
        }
    }

    /**
     * Used when the fetch returns no info.
     */
    static final class ShowTrackInfoFailure implements Runnable {
        final Audioplayer_Activity outer;

        ShowTrackInfoFailure(Audioplayer_Activity activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            // Only the waiting dialog is removed. trackInfoReady stays false from chooseTrack, so
            // the info button stays disabled and dialog 2 does not open.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

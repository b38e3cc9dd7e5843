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

/**
 * IntentService that handles load, expand and save intents one at a time on its worker thread.
 * Each status change is written to SharedPreferences for readStatus, and results go out as local
 * broadcasts.
 */
public class Audioplayer_Main_PlaylistManager extends IntentService {

	/**
	 * Use a {@link ContextWrapper#getSharedPreferences(String, int)} with this name to save key/value pairs which store PlaylistManager status
	 */
	private static String sharedPreferencesKey = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager";

	//<br />
	// Actions
	//	

	/**
	 * Action to load a saved {@link Playlist} from storage. Pass a filename with the input to this action.
	 */
	private static String actionLoad = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager.action.LOAD";

	/**
	 * Action to expand an unexpanded {@link Playlist} from input params. 
	 */
	private static String actionExpand = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager.action.EXPAND";

	/**
	 * Indicates that the action should cancel the current operation. 
	 */
	private static String actionCancel = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager.action.CANCEL";

	/**
	 * Action to save an unsaved {@link Playlist}. Pass a filename with the input to this action.
	 */
	private static String actionSave = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager.action.SAVE";

	//<br />
	// Actions suitable for identifying broadcast Intents
	//

	private static String actionPrefix = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager."; 

	// Common prefix of this manager's actions and broadcast actions
	public static String getActionPrefix() {
		return actionPrefix;
	}

	/**
	 * Broadcast action: loading, expanding or saving the playlist failed or was cancelled
	 */
	private static String broadcastError = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager.broadcast.ERROR";

	/**
	 * Broadcast action: the playlist was not loaded
	 */
	private static String broadcastPlaylistNotLoaded = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast action: the playlist was loaded
	 */
	private static String broadcastPlaylistLoaded = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast action: the playlist was expanded
	 */
	private static String broadcastPlaylistExpanded = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast action: the playlist was saved
	 */
	private static String broadcastPlaylistSaved = 
			"com.elreza.osmanmusic1.Audioplayer_1581443443_477d2fc758.PlaylistManager.broadcast.PLAYLIST_SAVED";

	//<br />
	// Extras
	// 

	/**
	 * A {@link Playlist} file name.  Used in the extras of {@link Intent}s with actions 
	 * {@link #actionLoad}, {@link #actionExpand}, {@link #actionSave} and in broadcasts.
	 */
	private static String extraFilename = 
			"com.elreza.osmanmusic1.PlaylistManager.extra.FILENAME";

	/**
	 * An {@code int} indicating the resource ID for an array of media files. Used in the extras of {@link Intent}s with action 
	 * {@link #actionExpand}.
	 */
	private static String extraFilesResId = 
			"com.elreza.osmanmusic1.PlaylistManager.extra.FILES_RES_ID";

	/**
	 * An {@code int} indicating the resource ID for an array of media track titles. Used in the extras of {@link Intent}s with action 
	 * {@link #actionExpand}.
	 */
	private static String extraTitlesResId =
			"com.elreza.osmanmusic1.PlaylistManager.extra.TITLES_RES_ID";

	/**
	 * An {@code int} indicating the resource ID for an array of descriptions of media track. Used in the extras of {@link Intent}s with action 
	 * {@link #actionExpand}.
	 */
	private static String extraDescriptionsResId =
			"com.elreza.osmanmusic1.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/**
	 * An {@code int} indicating the resource ID for an array of types of media track. Used in the extras of {@link Intent}s with action 
	 * {@link #actionExpand}.
	 */
	private static String extraTrackTypesResId =
			"com.elreza.osmanmusic1.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * A {@code String} containing a {@link Playlist} ID.  Used in the extras of broadcast {@link Intent}s.
	 */
	private static String extraPlaylistId =
			"com.elreza.osmanmusic1.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * A {@code long} containing the maximum allowable age (in milliseconds) of the loaded file.  Used in the extras of 
	 * {@link Intent}s with action {@link #actionLoad}.
	 */
	private static String extraMaxAgeMillisecs =
			"com.elreza.osmanmusic1.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * A {@code String} containing the current status of the {@link Audioplayer_Main_PlaylistManager}.  Used in the extras of 
	 * {@link Intent}s with action {@link #broadcastPlaylistNotLoaded} and {@link #broadcastError}.
	 */
	private static String extraStatus =
			"com.elreza.osmanmusic1.PlaylistManager.extra.STATUS";	

	/**
	 * A {@code boolean} indicating whether the playlist should be saved after expanding.  Used in the extras of 
	 * {@link Intent}s with action {@link #actionExpand}.
	 */
	private static String extraSaveAfterExpanding =
			"com.elreza.osmanmusic1.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//<br />
	//volatile members
	//	

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
	 * objects while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.Persister loader;

	private volatile Playlist.Expander expander;

	/**
	 * Set only by a cancel intent and never cleared, so every later load or expand in this service
	 * instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	//<br />
	//static members
	//

	/**
	 * The playlist that has been loaded or expanded.  It is not saved automatically after being loaded or expanded unless the 
	 * "save after expanding" option is requested.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Returns the playlist that has been loaded or expanded.  It is not saved automatically after being loaded or expanded unless the 
	 * "save after expanding" option is requested.
	 */	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Sets the playlist that has been loaded or expanded.
	 */
	static void setLoadedPlaylist(Playlist loaded) {
		loadedPlaylist = loaded;
	}

	//<br />
	//members
	//

	/**
	 * Sends this manager's broadcasts within the app
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Reads the prior processing status of any {@link Audioplayer_Main_PlaylistManager} stored in {@link SharedPreferences}
	 * in the given {@link ContextWrapper}.
	 * @return The {@link PlaylistStatus} of the {@link Audioplayer_Main_PlaylistManager} last stored in {@link SharedPreferences}, or 
	 * {@link PlaylistStatus#UNKNOWN} if none could be found
	 */
	static PlaylistStatus readStatus(ContextWrapper enclosingContext) {
		// Stays UNKNOWN when the preference file has no status key yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		String statusKey = "STATUS";

		SharedPreferences settings = enclosingContext.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
		if (settings != null) {

			if (settings.contains(statusKey)) {
				// Read the latest status
				String name = settings.getString(statusKey, PlaylistStatus.UNKNOWN.name());
				// A stored name that matches no PlaylistStatus constant makes valueOf throw
				// IllegalArgumentException here.
				status = PlaylistStatus.valueOf(name);
			}
		}

		return status;
	}

	/**
	 * Queries {@link SharedPreferences} to find out if this manager is expanding. 
	 * @param enclosingContext The context within which {@link Audioplayer_Main_PlaylistManager#readStatus(ContextWrapper)} should operate
	 * @return {@code true} if the status was last found to be {@link PlaylistStatus#EXPANDING}
	 */
	static boolean isExpanding(ContextWrapper enclosingContext) {
		return (readStatus(enclosingContext) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Queries {@link SharedPreferences} to find out if this manager is loading or expanding. 
	 * @param enclosingContext The context within which {@link Audioplayer_Main_PlaylistManager#readStatus(ContextWrapper)} should operate
	 * @return {@code true} if the status was last found to be {@link PlaylistStatus#LOADING} or {@link PlaylistStatus#EXPANDING}
	 */	
	static boolean isLoadingOrExpanding(ContextWrapper enclosingContext) {
		PlaylistStatus status = readStatus(enclosingContext);
		return (
				status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING
				);
	}

	/**
	 * Queries {@link SharedPreferences} to find out if this manager is saving or expanding. 
	 * @param enclosingContext The context within which {@link Audioplayer_Main_PlaylistManager#readStatus(ContextWrapper)} should operate
	 * @return {@code true} if the status was last found to be {@link PlaylistStatus#SAVING} or {@link PlaylistStatus#EXPANDING}
	 */	
	static boolean isSavingOrExpanding(ContextWrapper enclosingContext) {
		PlaylistStatus status = readStatus(enclosingContext);
		return (
				status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING
				);
	}

	/**
	 * Constructs a new manager object. Needed when the manager is run as a service.
	 */
	public Audioplayer_Main_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1581443443_477d2fc758_PlaylistManager");
	}

	/**
	 * Creates an {@link Intent} that loads the playlist from the given file. A maximum age of 0 disables the age check.
	 * @param context The context starting the service
	 * @param filename The filename containing the playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actionLoad, null, context, Audioplayer_Main_PlaylistManager.class);
		intent.putExtra(extraFilename, filename);
		// 0 turns off the age check. Leaving this extra out would give onHandleIntent's default of
		// one day (86,400,000 ms).
		intent.putExtra(extraMaxAgeMillisecs, 0L);
		return intent;
	}

	/**
	 * Handles create event.<br />
	 * <br />
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Handles destroy event.<br />
	 * <br />
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		// Cancel any unfinished processing
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending()
						|| loader.isRunning()) {
					// While saving, the persister is left running so destroying the service does
					// not cut off a write.
					loader.state = Playlist.Persister.State.CANCELLED;
				}
			}
		}

		if (expander != null) {
			if (expander.isPending()
					|| expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 * <br /><br />
	 * Processes an {@link Intent}, and then stops the {@link Audioplayer_Main_PlaylistManager} service.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null)
		{
			final String action  = intent.getAction();

			// Load a playlist from a file
			if (actionLoad.equals(action)) {
				// Indicate that you're loading
				setStatus(PlaylistStatus.LOADING);

				// Path/filename
				String filename = intent.getStringExtra(extraFilename);

				// Maximum allowable age for the file
				long maxAge = intent.getLongExtra(extraMaxAgeMillisecs, 1000l * 3600l * 24l); 

				// A missing or empty filename fails at once with ERROR_LOADING and sends no load
				// attempt.
				if (filename != null
						&& !"".equals(filename)) {

					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after loadPlaylist returns. It wins over any
					// result, so even a loaded playlist is reported as an error.
					if (
							cancelled
							|| (loader != null
									&& loader.isCancelled()
									)
									|| (expander != null
									&& expander.isCancelled()
									)
									) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast a message that there was an error loading
						broadcastError(filename, null);
					} else {

						// A null result keeps the status loadPlaylist set (for example NOT_FOUND
						// or STALE), and the not-loaded broadcast carries that status.
						if (playlist != null) {
							broadcastPlaylistLoaded(filename, playlist);				
						} else {
							// Broadcast that the playlist was not loaded because it wasn't found or wasn't fresh
							broadcastPlaylistNotLoaded(filename);
						}
					}

				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast a message that there was an error loading
					broadcastError(filename, null);
				}
			}

			//// Expand an unexpanded playlist
			else if (actionExpand.equals(action)) {
				// Indicate that you're expanding
				setStatus(PlaylistStatus.EXPANDING);

				Playlist expanded = null;
				// Expanding works on the static playlist from an earlier successful load. With
				// none, it fails with ERROR_EXPANDING and sends an error broadcast with no ID.
				Playlist loaded = Audioplayer_Main_PlaylistManager.getLoadedPlaylist();

				if (loaded != null) {
					// Resource IDs
					int filesResId 			= intent.getIntExtra(extraFilesResId, 0);
					int titlesResId 		= intent.getIntExtra(extraTitlesResId, 0);
					int descriptionsResId 	= intent.getIntExtra(extraDescriptionsResId, 0);
					int trackTypesResId 	= intent.getIntExtra(extraTrackTypesResId, 0);

					// Path/filename
					String filename = intent.getStringExtra(extraFilename);
					// "".equals(null) is false, so a null filename passes this test. savePlaylist
					// then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(extraSaveAfterExpanding, false));

					if
					(
							cancelled
					)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast a message that there was an error expanding
						broadcastError(null, loaded.id);
						return;
					}
					
					else if
					(
							loaded != null
							)
					{
						Resources res = this.getResources();
						if (res != null) {

							// Initialize a new expander
							expander = new Playlist.Expander(loaded.id, loaded.name);

							if (expander != null) {
								// Resource arrays
								String[] files          = res.getStringArray(filesResId);
								String[] titles         = res.getStringArray(titlesResId);
								String[] descriptions   = res.getStringArray(descriptionsResId);
								String[] trackTypes     = res.getStringArray(trackTypesResId);

								// Copy metadata from unexpanded playlist
								expander.description = loaded.description;
								expander.info = loaded.info;
								expander.author = loaded.author;
								expander.image = loaded.image;

								// Expand
								expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel can arrive during addTracks, so the built playlist is dropped if
					// the expander was cancelled meanwhile.
					if (
							expander != null
							&& expander.isCancelled()
							)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast a message that there was an error expanding
						broadcastError(null, loaded.id);
					} else {

						// Either return the expanded (but unsaved) playlist, or broadcast an error
						if (expanded != null) {
							setStatus(PlaylistStatus.EXPANDED);
							
							AudioService.onPlaylistExpanded(expanded);

							// Broadcast before saving, so receivers learn of the expansion even if
							// the save that follows fails. The status then moves on to SAVING and
							// SAVED, or to ERROR_SAVING.
							broadcastPlaylistExpanded(expanded);

							// Save it
							if (saveAfterExpanding) {
								savePlaylist(expanded, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							// Broadcast a message that there was an error expanding
							broadcastError(null, loaded.id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Nothing to expand
					broadcastError(null, null);
				}
			}

			//// Save a playlist
			else if (actionSave.equals(action)) {
				// Indicate that you're saving
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist is held statically. If none is held, savePlaylist
				// reports ERROR_SAVING.
				Playlist loaded = Audioplayer_Main_PlaylistManager.getLoadedPlaylist();

				// Path/filename
				String filename = intent.getStringExtra(extraFilename);

				// Save it
				savePlaylist(loaded, filename);
			}

			//// Wrap up
			else if (actionCancel.equals(action)) {
				// Handled in onStartCommand()
			}
		}		
	}

	/**
	 * Handles a command to start (or restart) processing. Specifically, handles the case that a {@link #actionCancel} indicates a desire to 
	 * cancel the current processing and immediately stop the service.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// the worker is still busy with an earlier intent.
		if (intent != null)
		{
			final String action  = intent.getAction();

			//// Cancel processing and stop the service based on user feedback
			if (actionCancel.equals(action)) {
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.Persister.State.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				// Stop this service
				stopSelf();
			}
		}

		// The cancel intent is still queued here, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Helper method to load a playlist from its file. May return {@code null}.
	 * @param filename The filename containing the playlist
	 * @param maxAgeMillisecsOfFile The maximum allowable age of the loaded file (in milliseconds) as a last-modified timestamp.
	 * @return The playlist or {@code null} if it was not found, was stale, was cancelled or could not be loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecsOfFile) {

		Playlist loaded = null;

		loader = new Playlist.Persister();
		if (loader != null) {

			try {
				// Before loading, save the current timestamp
				long nowTimestamp = System.currentTimeMillis();

				loader.readFile(this, filename);

				if (
						loader.isCancelled()
						|| loader.hasFailed()
						) {
					// Cancelled or failed: leave the playlist null
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {

					// Compare last modified date with current date
					long lastModifiedMillis = loader.lastModified; 
					// Example: with a max age of 86,400,000 ms and a file last modified 90,000,000
					// ms ago, the file is stale. A negative age (a future-dated file) is also
					// stale, and a max age of 0 or less accepts any age.
					long ageMillis = (nowTimestamp - lastModifiedMillis);
					if (maxAgeMillisecsOfFile > 0l
							&& (ageMillis < 0l
									|| ageMillis > maxAgeMillisecsOfFile)
									) {
						// Too old or future-dated!  Indicate a stale file
						setStatus(PlaylistStatus.STALE);
					} else {
						// Fresh, and not remotely future-dated!
						loaded = loader.createPlaylist(this);
						// AudioService is told about the playlist before the loaded broadcast is
						// sent.
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(loaded);
					}
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				// Leave the playlist null
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				// Leave the playlist null
			}			
		}

		return loaded;
	}

	/**
	 * Helper method to save an existing playlist to a file.
	 * @param playlist The playlist object
	 * @param filename The filename to hold the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips writing and ends at ERROR_SAVING
		// with an error broadcast.
		if (playlist != null
				&&

				filename != null
				&&

				!"".equals(filename)

				) {

			setStatus(PlaylistStatus.SAVING);

			// Copy playlist to member
			loader = new Playlist.Persister(playlist);

			if (loader == null) {
				return;
			} else {

				try {
					loader.writeFile(this, filename);

					// Indicate success
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
					
					// Only a successful write returns here. Every other path falls through to the
					// error status below.
					return;

				} catch (IOException e) {
					// Handled at the end, after the if-else blocks
					e.printStackTrace();
				}
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		// Broadcast that there was an error saving the file!
		broadcastError(filename, null);

	}

	/**
	 * Set manager status.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because the broadcast helpers put status.name() into their
		// extras.
		this.status = status;

		// For dynamic access
		saveStatus("STATUS", status);
	}

	/**
	 * Save manager status to {@link SharedPreferences}.
	 */
	private void saveStatus(String key, PlaylistStatus status) {

		// Must use the same preference name and key as readStatus, or readers will keep seeing
		// UNKNOWN.
		SharedPreferences settings = this.getSharedPreferences(sharedPreferencesKey, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {

				editor.putString(key, status.name());

				// Commit synchronously
				editor.commit();
			}
		}
	}

	/**
	 * Helper method to broadcast that playlist was not loaded.
	 * @param filename The filename containing the playlist
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(broadcastPlaylistNotLoaded);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status
		messageIntent.putExtra(extraStatus, status.name());

		// The playlist path/filename
		messageIntent.putExtra(extraFilename, filename);

		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Helper method to broadcast that playlist was loaded.
	 * @param filename The filename containing the playlist
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist loaded) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(broadcastPlaylistLoaded);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Save for notifying receivers
		Audioplayer_Main_PlaylistManager.setLoadedPlaylist(loaded);

		// The playlist path/filename
		messageIntent.putExtra(extraFilename, filename);

		// Unexpanded playlist ID
		messageIntent.putExtra(extraPlaylistId, loaded.id);

		// The static playlist is set before sending so receivers can fetch it with
		// getLoadedPlaylist. The intent carries only the filename and ID.
		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Helper method to broadcast that playlist was expanded.
	 * @param playlist The expanded playlist
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(broadcastPlaylistExpanded);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Save for notifying receivers
		Audioplayer_Main_PlaylistManager.setLoadedPlaylist(playlist);

		// The expanded playlist ID
		messageIntent.putExtra(extraPlaylistId, playlist.id);

		// After this, the expanded playlist replaces the unexpanded one that getLoadedPlaylist
		// returns.
		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Helper method to broadcast that playlist was saved.
	 * @param filename The filename containing the playlist
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(broadcastPlaylistSaved);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The playlist path/filename
		messageIntent.putExtra(extraFilename, filename);

		broadcastManager.sendBroadcast(messageIntent);
	}

	/**
	 * Helper method to broadcast an error.
	 * @param filename The filename containing the playlist (for a failed load or save) or {@code null}
	 * @param playlistId The playlist ID (for a failed expand) or {@code null}
	 */
	private void broadcastError(String filename, String playlistId) {
		// Sent for failures and cancellations alike. Receivers tell them apart by the status
		// extra.
		Intent messageIntent = new Intent();
		messageIntent.setAction(broadcastError);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The current status
		messageIntent.putExtra(extraStatus, status.name());

		// Filename goes in for saves and loads
		if (filename != null) {
			messageIntent.putExtra(extraFilename, filename);
		}

		// Playlist ID goes in for expand operations
		if (playlistId != null) {
			messageIntent.putExtra(extraPlaylistId, playlistId);
		}

		broadcastManager.sendBroadcast(messageIntent);
	}
}

/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker, and
 * reports each outcome to in-process receivers through local broadcasts. A cancel intent is acted
 * on at once from onStartCommand on the main thread, by raising a flag and cancelling the active
 * store or expander. Every status change is kept in a field and committed to shared preferences,
 * so the static query methods can read it without a service reference. The static current playlist
 * links the steps: a successful load or expansion sets it, and expand and save requests work from
 * it.
 */
package com.galronor.alwiansyah_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.galronor.alwiansyah_offline.Playlist.PlaylistExpander;
import com.galronor.alwiansyah_offline.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

	/**
	 * Broadcast actions for local receivers; the error and not-loaded broadcasts also carry the
	 * status name so receivers can tell the cause.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager.broadcast.ERROR";

	/**
	 * Request actions for the worker; a cancel request is also queued there but has no work in
	 * onHandleIntent.
	 */
	private static final String ACTION_LOAD = "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys for requests and broadcasts; the resource-id extras name the string arrays read
	 * during expansion.
	 */
	private static final String EXTRA_FILENAME = "com.example.offlineplayer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.offlineplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.example.offlineplayer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.offlineplayer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.offlineplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.offlineplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.offlineplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Keys under which broadcasts carry the playlist id and the status name.
	 */
	private static final String PLAYLIST_ID = "com.example.offlineplayer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PLAYLIST_STATUS = "com.example.offlineplayer.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file and key holding the last status, shared by the service and the static query
	 * methods.
	 */
	private static final String SHARED_PREFS_FILE = "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Shared by all instances: set after each successful load or expansion and by
	 * setCurrentPlaylist, and read by expand and save requests.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistStore playlistStore;
	private volatile PlaylistExpander playlistExpander;
	private volatile boolean cancelled;

	private LocalBroadcastManager localBroadcastManager;

	public PlaylistManager() {
		// Names the worker thread.
		super("PlaylistManager");
	}

	/**
	 * Builds a load request for the given file; loadPlaylist checks the age only when the limit is
	 * above zero.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No age limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Fetched once and used by every broadcast method; local broadcasts stay inside this app's
		// process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here right away instead of waiting in the work queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag covers a cancel that comes before the worker has made a store or
				// expander; onHandleIntent checks it after loading and before expanding.
				cancelled = true;

				// Tells the running load or expansion to stop.
				if (playlistStore != null) {
					playlistStore.state = PlaylistStore.StoreState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// The cancel intent still goes to the superclass below and is queued, but
				// onHandleIntent does nothing with it.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the store is left alone, so a save under way is not cancelled
		// by destruction; a load is cancelled only while its store is started or running.
		if (status != PlaylistStatus.SAVING && playlistStore != null && (
				playlistStore.state == PlaylistStore.StoreState.STARTED
						|| playlistStore.state == PlaylistStore.StoreState.RUNNING)) {
			playlistStore.state = PlaylistStore.StoreState.CANCELLED;
		}
		// An expander is likewise cancelled only while it is still started or running.
		if (playlistExpander != null
				&& (playlistExpander.state == PlaylistExpander.ExpandState.STARTED
				|| playlistExpander.state == PlaylistExpander.ExpandState.RUNNING)) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Requests without this extra use a one-day limit.
				final long maxPlaylistAgeMillisecs = intent
						.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty name fails at once with ERROR_LOADING and an error broadcast
				// carrying that name.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillisecs);
					// Cancellation is checked first because a cancelled load leaves the status at
					// LOADING and returns null, which would otherwise go out as not-loaded.
					if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
							playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						// A playlist comes back only with status FRESH, so STALE, NOT_FOUND and
						// ERROR_LOADING all go out as not-loaded with that status.
						broadcastPlaylistLoaded(playlist, filename);
					} else {
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Works from the shared current playlist; without one the request fails with
				// ERROR_EXPANDING and an error broadcast carrying neither file nor id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					// Resource-id extras that are missing read as 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving afterwards needs the extra set to true; an empty filename turns it
					// off here.
					boolean saveAfterExpanding =
							!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that came before this point stops the request before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander is put in the field before use, so a cancel from
							// onStartCommand or onDestroy can reach it while addTracks runs; it
							// gets the old playlist's id, name, collection fields and version
							// codes.
							playlistExpander = new PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.name);
							if (playlistExpander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.collectionId = oldPlaylist.collectionId;
								playlistExpander.collectionType = oldPlaylist.collectionType;
								playlistExpander.collectionVersionCode = oldPlaylist.collectionVersionCode;
								playlistExpander.versionCode = oldPlaylist.versionCode;
								playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks is seen through the expander and reported as
					// CANCELLED_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
					} else if (playlist != null) {
						// AudioService is told with the old playlist before the broadcast makes
						// the new one current, and only then is the new one saved if asked.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(oldPlaylist);
						broadcastPlaylistExpanded(playlist);
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// A cancel that came before the expansion started is reported above.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylist.playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whichever playlist is current when this request is handled; savePlaylist
				// reports ERROR_SAVING if there is none or the filename is null or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) ;
		}
	}

	/**
	 * The store is kept in the field so a cancel can reach it; a playlist is returned only when
	 * the file is read, not cancelled, not failed and young enough.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillisecs) {
		Playlist playlist = null;
		playlistStore = new PlaylistStore();
		if (playlistStore != null) {
			try {
                /* Will throw FileNotFoundException if there is no file with the name specified in the
                 * filename variable. */
				long nowMillisecs = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled()) {
					if (playlistStore.state != PlaylistStore.StoreState.FAILED) {
						// Age counts from the time before reading began. Example: with the one-day
						// limit of 86,400,000 ms, a file stamped two days ago is 172,800,000 ms
						// old and STALE; a stamp later than now gives a negative age and is STALE
						// too.
						long playlistAgeMillisecs = nowMillisecs - playlistStore.timestampMillis;
						if (maxPlaylistAgeMillisecs > 0L
								&& (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxPlaylistAgeMillisecs)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							// AudioService hears of the load before the playlist becomes current,
							// which happens in broadcastPlaylistLoaded.
							playlist = new Playlist(playlistStore, this);
							setStatus(PlaylistStatus.FRESH);

							AudioService.onPlaylistLoaded(playlist);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND; this catch comes before the IOException
				// one because FileNotFoundException is its subclass.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Serves save requests and saving after expansion; it sets SAVING itself because the expand
	 * path arrives with status EXPANDED. The new store in the field can be cancelled by a cancel
	 * request, though onDestroy skips it while saving.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStore(playlist);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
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
	 * Besides broadcasting, this is where a loaded playlist becomes the current one, before
	 * receivers are told.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			localIntent.putExtra(EXTRA_FILENAME, filename);
			localIntent.putExtra(PLAYLIST_ID, playlist.playlistId);
			localBroadcastManager.sendBroadcast(localIntent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(PLAYLIST_STATUS, status.name());
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Likewise makes the expanded playlist current before sending its id.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			localIntent.putExtra(PLAYLIST_ID, playlist.playlistId);
			localBroadcastManager.sendBroadcast(localIntent);
		}
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * Filename and playlist id are added only when non-null; the status name tells receivers which
	 * failure or cancel happened.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(PLAYLIST_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * The field serves this instance and the preference serves other components; commit writes
	 * before returning, so a query made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(KEY_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise maps the stored name back to its
	 * enum constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper activity) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = activity.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains(KEY_STATUS)) {
			String value = sharedPrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(value);
		}
		return status;
	}

	/**
	 * Matches the start of every action and broadcast name above, but not of the extra keys.
	 */
	public static String getActionPrefix() {
		return "com.example.offlineplayer.Audioplayer_1600011814_25453b1215.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets callers set the playlist that later expand and save requests work from.
	 */
	static void setCurrentPlaylist(Playlist cp) {
		currentPlaylist = cp;
	}

	/**
	 * These read the committed preference rather than a service field, so they give the last
	 * status written by any instance of the service.
	 */
	static boolean isExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper activity) {
		PlaylistStatus status = getStatus(activity);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}

/*
 * Runs as an IntentService that loads, expands and saves one playlist on its worker thread, driven
 * by action intents, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can query progress from any ContextWrapper without holding the service. A loaded or expanded
 * playlist is kept in a static field read by EXPAND and SAVE, so a load or setCurrentPlaylist must
 * come first. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * running loader or expander and stops the service.
 */
package com.renrilin.covermusicalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {
	/**
	 * Returns UNKNOWN when the preferences are unavailable or no status has been written yet;
	 * otherwise it returns the constant whose name writeStatus last committed.
	 */
	static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences(
			Audio472452_PlaylistManager.SHARED_PREFS_NAME,
			Audio472452_PlaylistManager.PRIVATE_MODE
		);
		if (prefs != null) {
			if (prefs.contains(Audio472452_PlaylistManager.STATUS_KEY)) {
				final String statusName = prefs.getString(
					Audio472452_PlaylistManager.STATUS_KEY,
					PlaylistStatus.UNKNOWN.name()
				);
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}//readStatus

	/**
	 * Builds an explicit LOAD intent for this service with max age NO_MAX_AGE, so a load started
	 * here accepts a file of any age; a LOAD intent without the extra gets
	 * DEFAULT_MAX_AGE_MILLISECS instead.
	 */
	static Intent createLoadIntent(
		final Context context,
		final String filename
	) {
		final Intent result = new Intent(
			Audio472452_PlaylistManager.ACTION_LOAD,
			null,
			context,
			Audio472452_PlaylistManager.class
		);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, Audio472452_PlaylistManager.NO_MAX_AGE);
		return result;
	}//createLoadIntent

	/**
	 * These checks read the committed preference rather than the instance field, so they reflect
	 * the last writeStatus call even from another component.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(final ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The static field is shared by the whole process and is replaced after each successful load
	 * or expand.
	 */
	static Playlist getCurrentPlaylist() {
		return Audio472452_PlaylistManager.currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio472452_PlaylistManager.currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return Audio472452_PlaylistManager.ACTION_PREFIX;
	}

	/**
	 * Base for the action names, broadcast names and the preference file name; the trailing period
	 * lets suffixes be appended directly.
	 */
	private static final String ACTION_PREFIX =
		"com.renrilin.covermusicalbumoffline.Audio472452.PlaylistManager.";
	private static final String SHARED_PREFS_NAME = Audio472452_PlaylistManager.ACTION_PREFIX.substring(
		0,
		Audio472452_PlaylistManager.ACTION_PREFIX.length() - 1
	);//without the trailing period
	private static final int PRIVATE_MODE = Context.MODE_PRIVATE;
	/**
	 * Worked out, this is 86,400,000 ms, used only when a LOAD intent carries no max age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS =
		1000L * 60L * 60L * 24L;//one day = max age of an on-disk playlist before it's considered stale
	/**
	 * Zero turns off the staleness test, because loadPlaylist compares ages only when the limit is
	 * above zero.
	 */
	private static final long NO_MAX_AGE = 0;
	private static final String BROADCAST_PREFIX = Audio472452_PlaylistManager.ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED =
		Audio472452_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		Audio472452_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		Audio472452_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
		Audio472452_PlaylistManager.BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
		Audio472452_PlaylistManager.BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_LOAD =
		Audio472452_PlaylistManager.ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
		Audio472452_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
		Audio472452_PlaylistManager.ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
		Audio472452_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
	/**
	 * Extra keys are built from their own prefix, not from ACTION_PREFIX, so changing
	 * ACTION_PREFIX leaves them unchanged.
	 */
	private static final String EXTRA_FILENAME =
		"com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		"com.renrilin.covermusicalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID =
		"com.renrilin.covermusicalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_TITLES_RES_ID =
		"com.renrilin.covermusicalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.renrilin.covermusicalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.renrilin.covermusicalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID =
		"com.renrilin.covermusicalbumoffline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_STATUS =
		"com.renrilin.covermusicalbumoffline.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.renrilin.covermusicalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_KEY = "STATUS";

    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last written status, used to fill EXTRA_STATUS in broadcasts; each new
     * instance starts at UNKNOWN.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Replaced on every load and save, so a cancel reaches only the most recent loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;// loads and saves playlists
    private volatile Playlist.PlaylistExpander playlistExpander;// expands playlists

	/**
	 * The field is set first, then commit writes synchronously, so once this returns readStatus in
	 * other components sees the new value; blocking is acceptable on the worker thread.
	 */
	private void writeStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences(
			Audio472452_PlaylistManager.SHARED_PREFS_NAME,
			Audio472452_PlaylistManager.PRIVATE_MODE
		);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(Audio472452_PlaylistManager.STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}//writeStatus

	/**
	 * Carries the current status name so receivers can tell which stage failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(
		final String filename,
		final String playlistId
	) {
		final Intent broadcast = new Intent();
		broadcast.setAction(Audio472452_PlaylistManager.BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcast);
	}//broadcastError

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or in error. Only a
	 * fresh playlist is handed to AudioService. A loader error gives ERROR_LOADING; on cancel the
	 * status stays as the caller set it.
	 */
	private Playlist loadPlaylist(
		final String filename,
		final long maxAgeMillisecs
	) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before the load so the time spent reading the file does not count toward
				// the playlist's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed()) writeStatus(PlaylistStatus.ERROR_LOADING);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
					final long age = now - playlistLoader.timestamp;
					// Example: with a one-day limit of 86,400,000 and a timestamp 90,000,000 ms
					// before now, age exceeds the limit and the result is STALE; a negative age,
					// meaning a timestamp after now, is also treated as stale.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						result = null;
						writeStatus(PlaylistStatus.STALE);
					} else {
						result = playlistLoader.readPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}//convert to Playlist and pass to the service
				}//not cancelled and no error
			} catch(final FileNotFoundException e) {
				result = null;
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				result = null;
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}//able to create loader
		return result;
	}//loadPlaylist

	private void savePlaylist(
		final Playlist playlistToWrite,
		final String   filename
	) {
		// A null playlist, null filename or empty filename skips straight to ERROR_SAVING and an
		// error broadcast.
		if (playlistToWrite != null && filename != null && !"".equals(filename)) {
			writeStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlistToWrite);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
					// Returning here keeps a successful save from falling through to the error
					// status below.
					return;
				} catch(IOException e) {
					e.printStackTrace();
				}
			}//able to create loader
		}//args okay
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}//savePlaylist

	public Audio472452_PlaylistManager() {
		// The name given to the superclass labels the worker thread that runs onHandleIntent.
		super("Audio472452_PlaylistManager");
	}//c'tor

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any intent is handled; every broadcast in this class goes through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}//onCreate

	@Override
	public void onDestroy() {
		// While a save is in progress its loader is left running so the file write is not cut
		// short; otherwise a loading or saving loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}//onDestroy

	@Override
	protected void onHandleIntent(
		final Intent intent
	) {
		// Runs on the worker thread, one intent at a time; a CANCEL intent also arrives here
		// through super.onStartCommand but matches no branch.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Written before the filename check so isLoadingOrExpanding is true for the whole
				// load.
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					Audio472452_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS
				);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
				} else {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}//args okay
				// loadPlaylist has already passed a fresh playlist to AudioService, so a cancel
				// noticed here only stops the broadcast and the update of the current playlist.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())
				) {
					writeStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers that call getCurrentPlaylist get
						// the new playlist.
						Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
						broadcast.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
						broadcast.putExtra(Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcast);
					}//there is a playlist
				} else {
					// The status extra tells receivers why nothing loaded, for example STALE,
					// NOT_FOUND or ERROR_LOADING.
					final Intent broadcast = new Intent();
					broadcast.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(Audio472452_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);
				}//cancelled, loaded or not loaded
			} else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared current playlist, so a LOAD or
				// setCurrentPlaylist must have run before.
				final Playlist playlist = Audio472452_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				if (playlist != null) {
					final String activePlaylistId = playlist.id;
					// Missing extras default to 0, so each of the four ids must name a
					// string-array resource for getStringArray to succeed.
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// The save also needs the flag set to true; a null filename passes the
					// empty-string test and savePlaylist then ends with ERROR_SAVING.
					final boolean saveAfterExpand =
						!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					expandedPlaylist = null;
					// A cancel that arrived before expansion began ends here, before any resources
					// are read.
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources res = this.getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(
								playlist.id,
								playlist.name
							);
							if (playlistExpander != null) {
								// Arrays are fetched in one order but passed to addTracks as
								// filenames, titles, descriptions, trackTypes.
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] filenames = res.getStringArray(filesResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copies the playlist-wide settings so the expanded playlist keeps
								// them.
								playlistExpander.titlePrefix = playlist.titlePrefix;
								playlistExpander.mimeType = playlist.mimeType;
								playlistExpander.descriptionPrefix = playlist.descriptionPrefix;
								playlistExpander.flags = playlist.flags;
								expandedPlaylist = playlistExpander.addTracks(
									filenames,titles,descriptions,trackTypes
								)
								.build();
							}//able to create expander
						}//got resources
					}//playlist exists
					// A cancel during the build wins even if build returned a playlist, which is
					// then dropped.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, activePlaylistId);
						return;
					} else if (expandedPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then the shared playlist is replaced and the
						// broadcast sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(Audio472452_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							Audio472452_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcast.putExtra(Audio472452_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}//there is a playlist
						// Runs on the same worker thread after the broadcast, so EXPANDED is
						// overwritten by SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand) savePlaylist(expandedPlaylist, filename);
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, activePlaylistId);
					}//cancelled, expanded or failed
				} else {
					// No current playlist exists, so the error broadcast has neither a filename
					// nor an id.
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}//playlist is okay
			} else if (ACTION_SAVE.equals(action)) {
				// With no current playlist or no filename, savePlaylist turns this into
				// ERROR_SAVING and an error broadcast.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(
					Audio472452_PlaylistManager.currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME)
				);
			}//save
		}//intent okay
	}//onHandleIntent

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			 if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}//cancel the loader if one exists
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}//cancel the expander if one exists
				// stopSelf leads to onDestroy, which cancels the loader and expander again unless
				// a save is in progress.
				this.stopSelf();
			}//cancel an ongoing load or expand
		}//have an intent
		// Every intent, CANCEL included, is still queued for onHandleIntent through the
		// superclass.
		return super.onStartCommand(intent, flags, startId);
	}//onStartCommand

	/**
	 * Assigned in onCreate; it delivers broadcasts only within this app's process.
	 */
	private LocalBroadcastManager broadcaster;
}

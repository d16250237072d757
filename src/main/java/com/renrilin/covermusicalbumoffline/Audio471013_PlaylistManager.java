/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the branch in onHandleIntent by intent action. Each step passes through setStatus, which
 * also stores the status in shared preferences, so the static checks such as isLoadingOrExpanding
 * can read it from any context without a service instance. The loaded or expanded playlist lives
 * in a static field that outlives each instance and is the input to the expand and save actions. A
 * cancel intent is acted on in onStartCommand on the main thread, so it can flag a loader or
 * expander that is already running on the worker.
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

/**
 * Loads and saves playlist data to and from file in background, expands playlists in background,
 * and stores the current playlist.
 * 
 * A successfully loaded or expanded playlist is stored into the {@link #currentPlaylist} and the
 * {@link AudioService} is notified.  Every outcome (loaded, not loaded, expanded, saved or error)
 * is reported through a local broadcast, and the current status is persisted in the shared
 * preferences named {@link #PREFS_ID}.
 * 
 * Cancellation is requested by starting the service with {@link #ACTION_CANCEL}.
 */
public class Audio471013_PlaylistManager extends IntentService
{
	/**
	 * Name of the preferences file that holds the status under the key STATUS; setStatus writes it
	 * and getStatus reads it.
	 */
	public static final String PREFS_ID="com.renrilin.covermusicalbumoffline.Audio471013.PlaylistManager";
	private static final String EXTRA_PREFIX="com.renrilin.covermusicalbumoffline.PlaylistManager.";
	/**
	 * ACTION_PREFIX and BROADCAST_PREFIX both come from getPrefix, so actions and broadcasts share
	 * one prefix and differ only in their action. or broadcast. part; extras use EXTRA_PREFIX
	 * instead.
	 */
	private static final String ACTION_PREFIX=getPrefix();
	public static final String ACTION_LOAD=ACTION_PREFIX+"action.LOAD";
	public static final String ACTION_EXPAND=ACTION_PREFIX+"action.EXPAND";
	public static final String ACTION_SAVE=ACTION_PREFIX+"action.SAVE";
	public static final String ACTION_CANCEL=ACTION_PREFIX+"action.CANCEL";
	private static final String BROADCAST_PREFIX=getPrefix();
	private static final String BROADCAST_PLAYLIST_LOADED=
			BROADCAST_PREFIX+"broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED=
			BROADCAST_PREFIX+"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED=
			BROADCAST_PREFIX+"broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED=
			BROADCAST_PREFIX+"broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR=BROADCAST_PREFIX+"broadcast.ERROR";
	/**
	 * Carries a PlaylistStatus name in the NOT_LOADED and ERROR broadcasts.
	 */
	public  static final String EXTRA_STATUS=EXTRA_PREFIX+"extra.STATUS";
	public  static final String EXTRA_FILENAME=EXTRA_PREFIX+"extra.FILENAME";
	public  static final String EXTRA_PLAYLIST_ID=EXTRA_PREFIX+"extra.PLAYLIST_ID";
	/**
	 * Zero or less turns off the age check in loadPlaylist.
	 */
	public  static final String EXTRA_MAX_AGE_MILLISECS=EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	/**
	 * These four resource ids name the string arrays that ACTION_EXPAND reads and passes to the
	 * expander's addTracks.
	 */
	public  static final String EXTRA_FILES_RES_ID=EXTRA_PREFIX+"extra.FILES_RES_ID";
	public  static final String EXTRA_TITLES_RES_ID=EXTRA_PREFIX+"extra.TITLES_RES_ID";
	public  static final String EXTRA_DESCRIPTIONS_RES_ID=EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	public  static final String EXTRA_TRACK_TYPES_RES_ID=EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	public  static final String EXTRA_SAVE_AFTER_EXPANDING=
			EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Last status set by this instance; broadcasts send it and onDestroy checks it. Volatile
	 * because onStartCommand and onDestroy run on the main thread while onHandleIntent runs on the
	 * worker.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Each load, save or expand replaces these; they are kept in fields so the main thread can
	 * cancel the one in flight.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set by a cancel request and never cleared in this class, so later load and expand intents
	 * handled by the same instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it survives the service instance; set by setCurrentPlaylist and by a successful
	 * load or expand.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * UNKNOWN only in memory; the stored status keeps what an earlier instance wrote until
	 * setStatus runs.
	 */
	public Audio471013_PlaylistManager() { super("Audio471013_PlaylistManager"); status = PlaylistStatus.UNKNOWN; }
	
	/**
	 * A max age of 0 disables the staleness check, so the file loads whatever its timestamp.
	 */
	static Intent createLoadIntent(Context ctx, String fileName)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio471013_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the playlist, or null when the load is cancelled, fails, finds the file stale or
	 * cannot find it; status records which, except for a cancel, which the caller reports.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) 
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		// FileNotFoundException is caught ahead of IOException, its superclass, so a missing file
		// reports NOT_FOUND rather than ERROR_LOADING.
		try
		{
			// Taken before load, so the file's age is measured against when loading started.
			long now = System.currentTimeMillis();
			loader.load(this, fileName);
			// A failed header read gives ERROR_LOADING; a cancelled one is reported by the caller.
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) return null;
			long fileAge = now - loader.timestamp;
			// Example: with a max age of 86400000 and a timestamp 90000000 ms old, the file is
			// STALE; a timestamp in the future gives a negative age and is STALE too.
			if (maxAgeMilliseconds > 0 
			&&  (fileAge < 0 || fileAge > maxAgeMilliseconds)) 
			{ setStatus(PlaylistStatus.STALE); return null; }
			// Reached only after the age check passes, so a stale file is never passed to
			// readPlaylist.
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before the caller stores it in currentPlaylist
			// and broadcasts LOADED.
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
		catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
		return playlist;
	}
	
	/**
	 * Reads the stored status rather than an instance field, so any ContextWrapper can ask;
	 * UNKNOWN if nothing was stored. valueOf throws IllegalArgumentException for a string that is
	 * not a constant name, though setStatus only writes name() values.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				ctxWrapper.getSharedPreferences(Audio471013_PlaylistManager.PREFS_ID,
												Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
														   PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Used while the static fields are initialized, which works because it reads no static field
	 * itself.
	 */
	public static String getPrefix()
	{
		return "com.renrilin.covermusicalbumoffline.Audio471013.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{ Audio471013_PlaylistManager.currentPlaylist = playlist; }
	
	/**
	 * Null or empty input gives ERROR_SAVING and an error broadcast; otherwise status goes SAVING,
	 * then SAVED with a SAVED broadcast carrying the file name.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName)) 
		{ setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(fileName, null); return; }
		setStatus(PlaylistStatus.SAVING);
		// Putting the saver in the loader field lets onStartCommand mark a save as cancelled too;
		// onDestroy leaves it alone while status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try 
		{
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
		catch (IOException e) 
		{ 
			e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); 
			broadcastError(fileName, null); 
			return;
		} 
	}
	
	/**
	 * The field is updated first, so a broadcast sent right after carries this value; commit()
	 * writes synchronously, so getStatus elsewhere sees it once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	/**
	 * Sends the current status as the reason, so callers set the status before calling; a null
	 * name or id is left out of the extras.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() { return Audio471013_PlaylistManager.currentPlaylist; }
	
	/**
	 * Each check reads the stored status, which keeps its last written value until the next
	 * setStatus, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{ return Audio471013_PlaylistManager.getStatus(ctxWrapper) == PlaylistStatus.EXPANDING; }
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = Audio471013_PlaylistManager.getStatus(ctxWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = Audio471013_PlaylistManager.getStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Set here because every branch of onHandleIntent may broadcast.
	 */
	@Override public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels a load in flight by setting the loader state directly, but not while status is
	 * SAVING; a pending or running expander is cancelled.
	 */
	@Override public void onDestroy() 
	{ 
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) 
		{ loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; /* cancel loading */ }
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null) return;
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action))
		{
			// Stored before the name check, so isLoadingOrExpanding reports it at once.
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent always
			// sends 0, which turns the check off.
			final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
															 86400000L);
			Playlist loadedPlaylist = null;
			if (fileName == null || "".equals(fileName)) 
			{ setStatus(PlaylistStatus.ERROR_LOADING); broadcastError(fileName, null); return; }
			loadedPlaylist = loadPlaylist(fileName, maxAgeMillisecs);
			// Checked after loadPlaylist returns, so a cancel that lands during the load replaces
			// its status with CANCELLED_LOADING and no LOADED broadcast is sent.
			if (cancelled || 
			(loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{ setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(fileName, null); return; }
			if (loadedPlaylist != null)
			{
				// Broadcast an action signifying that the playlist was loaded.
				if (loadedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Set here, after expanding and by setCurrentPlaylist; a failed load keeps the
					// previous playlist.
					currentPlaylist = loadedPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				// The loaded playlist could not be returned.  Report the status (why 
				// playlist was not loaded).  Note that the fileName was included with the
			    // extras.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action))
		{
			// Stored before any check, so isExpanding and isSavingOrExpanding report it while the
			// arrays are read.
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so a later setCurrentPlaylist call does not change this run.
			final Playlist playlist = currentPlaylist;
			if (playlist == null) { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null); return; }
			final String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			final int filesResId =
					intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId =
					intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId =
					intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId =
					intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null name passes the empty check, so the flag alone decides, and savePlaylist then
			// rejects the null name with ERROR_SAVING.
			final boolean saveAfterExpanding =
					(!"".equals(fileName) &&
					 intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			// A cancel before expansion starts ends here, reporting the source playlist's id.
			if (cancelled)
			{ setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlist.id); return; }
			else
			{
				final Resources resources = this.getResources();
				if (resources != null)
				{
					// The expander gets id and name here and description, author, imageUrl and
					// created below, all from the current playlist.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null)
					{
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] details = resources.getStringArray(descriptionsResId);
						final String[] types = resources.getStringArray(trackTypesResId);
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.created = playlist.created;
						expandedPlaylist = expander.addTracks(files, titles, details, types).build();
					}
				}
			}
			// Checked before the null test, so a cancelled expansion reports CANCELLED_EXPANDING
			// even when build returned nothing.
			if (expander != null && expander.isCancelled())
			{ setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId); return; }
			if (expandedPlaylist == null) { setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId); return; }
			// Status and AudioService are updated before the broadcast and before currentPlaylist
			// is replaced.
			setStatus(PlaylistStatus.EXPANDED);
			// Let the service know that the playlist was expanded
			AudioService.onPlaylistExpanded(expandedPlaylist);
			if (expandedPlaylist != null)
			{
				// Broadcast an action signifying that the playlist was expanded.
				if (expandedPlaylist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			// Runs after the EXPANDED broadcast, so listeners hear of the expansion first and then
			// of SAVED or an error.
			if (saveAfterExpanding) savePlaylist(expandedPlaylist, fileName);
		}
		else if (ACTION_SAVE.equals(action))
		{
			// Saves whatever currentPlaylist holds; the cancelled flag is not checked, and a null
			// playlist or name gives ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(Audio471013_PlaylistManager.currentPlaylist, 
						 intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action))
		{ 
			// Cancellation is handled in onStartCommand
			;
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * load or expand already running on the worker. The cancel intent still goes to super and
	 * later reaches onHandleIntent, which does nothing with it.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			// Cancel loading if it's in progress
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			// Cancel expanding if it's in in progress
			if (expander != null) expander.cancel();
			// Asks for the service to stop, which leads to onDestroy cancelling whatever is still
			// in flight.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through in-app local broadcasts. Progress is kept both in a
 * volatile field and in private SharedPreferences, so the static query helpers can read it from
 * other components. The static loadedPlaylist is the shared hand-off: a successful load publishes
 * it, expand reads it and replaces it with the expanded copy, and save writes whatever it holds,
 * so expand and save depend on an earlier load. Cancel intents are acted on in onStartCommand on
 * the main thread, where they set flags that the worker checks.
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

public class Audio472459_PlaylistManager extends IntentService
{
	/**
	 * getPrefix() is a static method returning a constant, so calling it during static
	 * initialisation is valid here.
	 */
	private static final String ACTION_PREFIX = getPrefix() + "action.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	// Extras use a prefix without the "Audio472459" part
	private static final String EXTRA_PREFIX = "com.renrilin.covermusicalbumoffline.PlaylistManager.extra.";
	/**
	 * Public keys that callers put on request intents, and that receivers read from the broadcasts
	 * this service sends.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Carries the name() of a PlaylistStatus, so receivers can rebuild it with valueOf.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = getPrefix() + "broadcast.";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * The preferences file is named after the prefix, and STATUS_PREF holds the name() of the
	 * latest status.
	 */
	private static final String PREFS_NAME = getPrefix();
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Static, so it outlives each service instance; the worker thread writes it and other
	 * components read it through getLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while the worker
	 * thread replaces and uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	private volatile boolean cancelled;

	// Initially set to UNKNOWN. Changed as appropriate.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
	 * use it.
	 */
	private LocalBroadcastManager broadcastManager;

	public Audio472459_PlaylistManager()
	{
		super("Audio472459_PlaylistManager");
	}

	/**
	 * Builds an explicit intent for this service; the caller must still pass it to startService.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero disables the age check, so any saved copy is accepted
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	public static String getPrefix()
	{
		return "com.renrilin.covermusicalbumoffline.Audio472459.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist newLoadedPlaylist)
	{
		loadedPlaylist = newLoadedPlaylist;
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expand replaces the loaded playlist
	 * and may end with a save.
	 */
	static boolean isBusyLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isBusySaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted value, so it reflects the last setStatus call even after the service has
	 * stopped; it returns UNKNOWN when nothing is stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_PREF))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one
				// day.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
					// Three cancel sources are checked; the expander may still be set from an
					// earlier expand handled by this same instance.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled()))
					{
						if (loadedPlaylist == null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
						else
						{
							if (loadedPlaylist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast is sent, so receivers that call
								// getLoadedPlaylist already see the new playlist.
								Audio472459_PlaylistManager.loadedPlaylist = loadedPlaylist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a concurrent setLoadedPlaylist cannot swap the playlist
				// partway through the expansion.
				final Playlist loadedPlaylist = Audio472459_PlaylistManager.loadedPlaylist;
				if (loadedPlaylist != null)
				{
					final String playlistId = loadedPlaylist.id;
					// Callers must supply all four resource ids: a missing extra leaves 0, which
					// getStringArray cannot resolve.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the follow-up save; a null filename still passes
					// here, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					} else
					{
						if (loadedPlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// The expander starts from the loaded playlist's id and name; the
								// metadata copied below keeps the expanded playlist describing the
								// same album.
								expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
								if (expander != null)
								{
									String[] audioFiles = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									expander.description = loadedPlaylist.description;
									expander.imageUrl = loadedPlaylist.imageUrl;
									expander.author = loadedPlaylist.author;
									expander.genre = loadedPlaylist.genre;
									// addTracks receives four parallel arrays, and build returns a
									// new Playlist rather than changing the loaded one.
									expandedPlaylist = expander.addTracks(audioFiles, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
					}

					// Checked after build, because a cancel from onStartCommand can land while
					// addTracks is still running.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							// Notify listeners inside this app about this event.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later ACTION_SAVE writes the
							// expanded version.
							Audio472459_PlaylistManager.loadedPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						if (saveAfterExpanding)
						{
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING before the next queued
							// intent runs.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the static playlist, which is null if nothing was loaded; savePlaylist
				// then reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/**
	 * Returns a playlist only when the load was not cancelled, did not fail and the file is fresh
	 * enough; otherwise it returns null, with status already set to STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Read before load(), so time spent loading does not count toward the file's age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// With maxAge 86,400,000 and a file saved one hour earlier, fileAge is
					// 3,600,000, so the file is read. A negative age, from a timestamp later than
					// now, counts as stale unless the age check is disabled.
					final long fileAge = now - loader.timestamp;
					if (maxAgeMillisecs <= 0
							|| (fileAge >= 0 && fileAge <= maxAgeMillisecs))
					{
						loadedPlaylist = loader.readPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so that a cancel in onStartCommand or onDestroy can reach
			// the save in progress.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					// Notify listeners inside this app about this event.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first for this instance's broadcasts, and commit writes synchronously, so
	 * readStatus elsewhere sees the new value once this returns.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus before this; a null filename
	 * or id is left off the broadcast.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy()
	{
		// A loader is left alone while the status is SAVING, so a save that is under way is not
		// marked cancelled during shutdown.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isLoading() || loader.isSaving()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null)
		{
			if (expander != null && (expander.isPending() || expander.isRunning()))
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// The worker thread reads this flag before it reports a load and before it starts
				// an expansion.
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}
		// The cancel intent is still queued here; onHandleIntent later receives it and does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Handles load, expand and save requests one at a time on the IntentService worker thread, while a
 * cancel request is acted on at once in onStartCommand on the main thread. Each step records a
 * PlaylistState both in the volatile status field and in private SharedPreferences, so static
 * helpers such as isExpanding can read progress from other components. The loaded or expanded
 * playlist is kept in a static field, and an expand or save request works on whatever an earlier
 * load, expand or setCurrentPlaylist left there. Outcomes go out as local broadcasts carrying
 * filename, playlist id or status extras. The cancelled flag, currentFile and currentExpander are
 * shared between the worker thread and onStartCommand/onDestroy.
 */
package com.pelverel.mobilelegendsmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.pelverel.mobilelegendsmp3.Playlist.PlaylistExpander;
import com.pelverel.mobilelegendsmp3.Playlist.PlaylistFile;
import com.pelverel.mobilelegendsmp3.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists on a background thread, using IntentService.
public class Audio324211_PlaylistManager extends IntentService
{
	/**
	 * Every action string is built from this prefix, and getActionPrefix hands it out so callers
	 * can match the actions.
	 */
	private static final String ACTION_PREFIX = "com.pelverel.mobilelegendsmp3.Audio324211.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.pelverel.mobilelegendsmp3.PlaylistManager.extra.";
	private static final String BROADCAST_PREFIX = "com.pelverel.mobilelegendsmp3.Audio324211.PlaylistManager.broadcast.";

	// Persistent preference keys
	private static final String MANAGER_PREFS_FILE = "com.pelverel.mobilelegendsmp3.Audio324211.PlaylistManager";
	/**
	 * The single key under which saveStatus writes the enum name and readStatus parses it back
	 * with valueOf.
	 */
	private static final String STATUS_PREF_KEY = "STATUS";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/**
	 * Cancel intents take effect in onStartCommand; when one later reaches onHandleIntent it does
	 * nothing.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Loading
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";							// Filename to load/save to
	/**
	 * When this extra is missing, onHandleIntent uses a one-day default; zero or a negative value
	 * turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";		// Max. age of playlist file in milliseconds, for load action
	
	// Expansion resources
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";							// Resource id for array of audio files
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; 						// Resource id for array of titles
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; 			// Resource id for array of descriptions
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; 			// Resource id for array of track types
	
	/**
	 * Ignored when the filename is the empty string, because that marks an expansion that is not
	 * saved.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";	// If true, save playlist after expanding
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";							// Status, for error broadcasts
	/**
	 * Added to loaded, expanded and error broadcasts so receivers can tell which playlist is
	 * meant.
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Written on the worker thread and also touched by onStartCommand and onDestroy on the main
	 * thread, so the volatile modifier makes the updates visible across the two threads.
	 */
	private volatile PlaylistFile currentFile;
	private volatile PlaylistExpander currentExpander;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last persisted status; broadcastError and the not-loaded broadcast
	 * report its name.
	 */
	private volatile PlaylistState status = PlaylistState.UNKNOWN;
	/**
	 * Static so it outlives a service instance: the IntentService stops when its queue empties,
	 * and a later expand or save request relies on the playlist still being here.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent or onStartCommand.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds a startService intent that loads the named file with no age limit.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio324211_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
		// onHandleIntent defaults to DateUtils.DAY_IN_MILLIS (one day).
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);					// Loading should ignore age
		return intent;
	}
	
	// Loads a playlist
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
	{
		// Stays null unless the file loads without error and passes the age check; null leads
		// onHandleIntent to send the not-loaded broadcast.
		Playlist playlist = null;
	
		currentFile = new PlaylistFile();
		
		if (currentFile != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when loading started.
				final long now = System.currentTimeMillis();
				currentFile.load(Audio324211_PlaylistManager.this, filename);
				
				// If the file still reports running or ended in ERROR, no status is saved here and
				// null is returned, so the status stays LOADING.
				if (!currentFile.isRunning() && currentFile.state != FileState.ERROR)
				{
					final long age = now - currentFile.lastModified;
					// Example: with a one-day limit of 86,400,000 ms, a file modified two hours
					// ago has an age of 7,200,000 and is accepted; a modification time in the
					// future gives a negative age and is treated as STALE.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						playlist = new Playlist(currentFile, Audio324211_PlaylistManager.this, (byte) 0);
						
						saveStatus(PlaylistState.FRESH);
						
						// AudioService hears of the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						saveStatus(PlaylistState.STALE);
					}
				}
			}
			catch (final FileNotFoundException e)
			{
				// This catch has to stay ahead of the IOException one, because
				// FileNotFoundException is a subclass and would otherwise be reported as
				// ERROR_LOADING.
				saveStatus(PlaylistState.NOT_FOUND);
			}
			catch (final IOException e)
			{
				e.printStackTrace();
				
				saveStatus(PlaylistState.ERROR_LOADING);
			}
		}
		
		return playlist;
	}			

	/**
	 * Reads the persisted status rather than a service field, so it works from any component. It
	 * returns UNKNOWN when nothing has been saved yet, and valueOf throws IllegalArgumentException
	 * if the stored name is not a constant.
	 */
	static PlaylistState readStatus(final ContextWrapper context)
	{
		PlaylistState status = PlaylistState.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences(MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			if (preferences.contains(STATUS_PREF_KEY))
			{
				final String statusName = preferences.getString(STATUS_PREF_KEY, PlaylistState.UNKNOWN.name());
				status = PlaylistState.valueOf(statusName);
			}
		}
		
		return status;
	}
	
	// Returns the action prefix, eg. "com.pelverel.mobilelegendsmp3.Audio324211.PlaylistManager."
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	// Sets the current playlist without saving it.
	static void setCurrentPlaylist(final Playlist playlist)
	{
		// The next successful load or expansion overwrites it.
		currentPlaylist = playlist;
	}
	
	// Saves a playlist to the given file.
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A missing playlist or a null or empty filename ends in ERROR_SAVING; broadcastError
		// leaves out a null filename.
		if (playlist == null || filename == null || "".equals(filename))
		{
			saveStatus(PlaylistState.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// onDestroy checks for SAVING, so a save in progress is not marked cancelled when the
		// service is destroyed.
		saveStatus(PlaylistState.SAVING);
			
		currentFile = new PlaylistFile(playlist);
		if (currentFile == null)
		{
			return;
		}
		
		try
		{
			DataOutputStream dataOutputStream = null;
			
			try
			{
				currentFile.state = FileState.SAVING;
				// openFileOutput with MODE_PRIVATE writes to the app's internal storage and
				// replaces any existing file of that name.
				dataOutputStream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
				currentFile.write(dataOutputStream);
				currentFile.state = FileState.SAVED;
			}
			catch (final IOException e)
			{
				currentFile.state = FileState.ERROR;
				// Rethrown to the outer catch, after the finally block below has flushed and
				// closed the stream.
				throw e;
			}
			finally
			{
				if (dataOutputStream != null)
				{
					try
					{
						// Flushing before closing pushes buffered bytes to the file. An
						// IOException here skips the SAVED status and ends in ERROR_SAVING;
						// the stream is closed all the same.
						try
						{
							dataOutputStream.flush();
						}
						finally
						{
							dataOutputStream.close();
						}
					}
					catch (final IOException e)
					{
						throw e;
					}
				}
			}
			
			// Reached only when write, flush and close all succeeded.
			saveStatus(PlaylistState.SAVED);
			
			// Broadcast that the playlist has been saved
			final Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(intent);
			return;
		}
		catch (final IOException e)
		{
			e.printStackTrace();
		}
		
		// Reached only through the outer IOException catch.
		saveStatus(PlaylistState.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * The field is set first, so a following broadcastError reports the new status; commit writes
	 * synchronously, so readStatus sees the value once this returns.
	 */
	private void saveStatus(final PlaylistState status)
	{
		this.status = status;
		
		final SharedPreferences preferences = getSharedPreferences(MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(STATUS_PREF_KEY, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers call saveStatus first, so EXTRA_STATUS carries the failure or cancel state that led
	 * to this broadcast.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	// Gets the current playlist
	static Playlist getCurrentPlaylist()
	{
		// Null until a load, an expansion or setCurrentPlaylist has stored a playlist.
		return currentPlaylist;
	}

	// Returns true if playlists are being expanded
	static boolean isExpanding(final ContextWrapper context)
	{	
		// The persisted status keeps its last value until the next saveStatus, even after the
		// service has stopped.
		return readStatus(context) == PlaylistState.EXPANDING;
	}
	
	// Returns true if a playlist is loading/expanding
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{	
		final PlaylistState status = readStatus(context);
		return status == PlaylistState.LOADING || status == PlaylistState.EXPANDING;
	}	

	// Returns true if a playlist is saving/expanding
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{	
		final PlaylistState status = readStatus(context);
		return status == PlaylistState.SAVING || status == PlaylistState.EXPANDING;
	}	

	public Audio324211_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super(Audio324211_PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Local broadcasts reach only receivers registered in this app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel a running file operation, unless saving is in progress
		if (status != PlaylistState.SAVING)
		{
			if (currentFile != null)
			{
				if (currentFile.state == FileState.LOADING ||
					currentFile.state == FileState.SAVING)
				{
					currentFile.state = FileState.CANCELLED;
				}
			}					
		}

		// The expander is cancelled whatever the status is, even while saving.
		if (currentExpander != null)
		{
			if (currentExpander.state == PlaylistExpander.ExpandState.EXPANDING ||
				currentExpander.state == PlaylistExpander.ExpandState.LOADING)
			{
				currentExpander.cancel();		
			}
		}			
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Persisted before the filename is checked, so even an invalid request reports
				// LOADING for a short time.
				saveStatus(PlaylistState.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
						
					// If cancelled, broadcast an error
					if (cancelled || (currentFile != null && currentFile.isRunning()) || (currentExpander != null && currentExpander.isCancelled()))
					{
						saveStatus(PlaylistState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							// Notify caller that this playlist has been loaded
							// Broadcast that the playlist has been loaded
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast so receivers calling getCurrentPlaylist
							// get this playlist.
							currentPlaylist = playlist;
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

							broadcastManager.sendBroadcast(notifyIntent);
						}
						else
						{
							// Notify caller that the playlist has not been loaded
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
							// when the file ended in ERROR without a status being saved.
							notifyIntent.putExtra(EXTRA_STATUS, status.name());
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(notifyIntent);
						}
					}
				}
				else
				{
					saveStatus(PlaylistState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				saveStatus(PlaylistState.EXPANDING);
				
				// A snapshot of the static field, so a concurrent setCurrentPlaylist does not
				// change the playlist during expansion.
				final Playlist playlist = currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				
				if (playlist != null)
				{
					playlistId = playlist.playlistId;
					
					// All four resource ids must be supplied: with the default 0, getStringArray
					// throws Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename counts as a create; a null filename leaves saving
					// possible, and savePlaylist then reports ERROR_SAVING.
					final boolean isCreate = "".equals(filename); 
					final boolean savePlaylist = isCreate ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancelled manager expands nothing; the cancel is reported below.
					if (!cancelled)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so onStartCommand or onDestroy can cancel it while
							// build runs.
							currentExpander = new PlaylistExpander(playlist.playlistId, playlist.title);
							if (currentExpander != null)
							{
								// Get resources
								final String[] filenames = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								
								// The expanded playlist takes its URL parts from the playlist
								// being expanded.
								currentExpander.baseUrl = playlist.baseUrl;
								currentExpander.prefix = playlist.prefix;
								currentExpander.tag = playlist.tag;
								currentExpander.suffix = playlist.suffix;
								
								expandedPlaylist = currentExpander
									.setResources(
										filenames, titles, descriptions, trackTypes)
									.build();
							}
						}
					}
						
					// If cancelled, broadcast an error
					if (cancelled || (currentExpander != null && currentExpander.isCancelled()))
					{
						saveStatus(PlaylistState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (expandedPlaylist != null)
						{
							// EXPANDED is persisted before AudioService is notified, and any save
							// afterwards moves the status on to SAVING and then SAVED or
							// ERROR_SAVING.
							saveStatus(PlaylistState.EXPANDED);
							
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							// Notify caller that this playlist expansion is complete
							// Broadcast that the playlist has been expanded
							final Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast so receivers see the expanded
							// playlist.
							currentPlaylist = expandedPlaylist;
							notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);

							broadcastManager.sendBroadcast(notifyIntent);
							
							if (savePlaylist)
							{
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							saveStatus(PlaylistState.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					// No current playlist means there is nothing to expand.
					saveStatus(PlaylistState.ERROR_EXPANDING);
					broadcastError(null, null);
				}			
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves whatever the static current playlist holds; if it is null, savePlaylist
				// reports ERROR_SAVING.
				saveStatus(PlaylistState.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here on the main thread, because onHandleIntent runs queued intents one by
			// one and would only see the cancel after the current task had finished.
			if (ACTION_CANCEL.equals(action))
			{
				// Cancel current task
				cancelled = true;
					
				// Cancel current task when loading or saving
				if (currentFile != null)
				{
					currentFile.state = FileState.CANCELLED;
				}
				
				// Cancel expansion
				if (currentExpander != null)
				{
					currentExpander.cancel();
				}			
				
				// Stopping leads to onDestroy, which also cancels the file and expander; the
				// intent is still passed to super below and queued.
				stopSelf();
			}
		}
		
		// Queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Loads an AudioCacheMap from a named file on the IntentService worker thread, hands it to
 * AudioCacheService, and reports the outcome as a local broadcast: loaded, cancelled, file not
 * found or error. The broadcasts copy the request's extras so receivers can match them to their
 * requests. A cancel intent is acted on in onStartCommand by cancelling the Cancellable shared
 * with the running load, and onDestroy cancels it too.
 */
package com.pelverel.mobilelegendsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioCacheLoader extends IntentService
{	
	/**
	 * EXTRA_FILENAME, built from this prefix, is read from requests and added again to the
	 * cancelled broadcast.
	 */
	private static final String EXTRA_PREFIX = "com.pelverel.mobilelegendsmp3.extra.";
	private static final String BROADCAST_PREFIX = "com.pelverel.mobilelegendsmp3.AudioCacheLoader.broadcast.";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	
	private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "LOADED";
	private static final String BROADCAST_FILE_NOT_FOUND = BROADCAST_PREFIX + "FILE_NOT_FOUND";
	private static final String BROADCAST_CANCELLED = BROADCAST_PREFIX + "CANCELLED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	private static final String ACTION_CANCEL = "com.pelverel.mobilelegendsmp3.AudioCacheLoader.action.CANCEL";
		
	/**
	 * Replaced for each load on the worker thread and read by onStartCommand and onDestroy on the
	 * main thread; it is null before the first load.
	 */
	private volatile Cancellable cancellable;
	private LocalBroadcastManager broadcastManager;
		
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
		
	@Override
	public void onDestroy()
	{
		if (cancellable != null)
		{
			cancellable.cancel();
			cancellable = null;
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		// A cancel was handled in onStartCommand; it is no load request.
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		
		if (filename != null && filename.length() > 0)
		{
			// A new flag for each request, so a cancel affects only the load that is running when
			// it arrives.
			cancellable = new CancellationFlag();
			try
			{
				final AudioCacheMap newAudioCacheMap = new AudioCacheMap(null);
				newAudioCacheMap.load(this, filename, cancellable);
				// A cancelled load's map is dropped rather than registered.
				if (cancellable.isCancelled())
				{
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(AudioCacheLoader.BROADCAST_CANCELLED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					if (intent != null)
					{
						broadcastIntent.putExtras(intent.getExtras());
					}
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				}
				
				// Registered under the filename before the loaded broadcast, so receivers can
				// already fetch it.
				AudioCacheService.putCacheMap(filename, newAudioCacheMap);
				
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(AudioCacheLoader.BROADCAST_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
				{
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (FileNotFoundException e)
			{
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(AudioCacheLoader.BROADCAST_FILE_NOT_FOUND);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				if (intent != null)
				{
					broadcastIntent.putExtras(intent.getExtras());
				}
				
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Fall through to broadcast error
			}
		}
		
		// Broadcast a load error
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(AudioCacheLoader.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		if (intent == null)
		{
			broadcastManager.sendBroadcast(broadcastIntent);
			return;
		}
		
		// putExtras(Intent) copies all of the request's extras into the broadcast.
		broadcastIntent.putExtras(intent);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (action != null)
			{
				// Only sets the flag; the load on the worker thread has to check it in order to
				// stop.
				if (action.equals(ACTION_CANCEL))
				{
					if (cancellable != null)
					{
						cancellable.cancel();
					}
				}
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}

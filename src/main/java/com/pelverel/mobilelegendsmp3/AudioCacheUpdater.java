package com.pelverel.mobilelegendsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: KEY becomes cached in
 * PATH's file within AUDIO_CACHE_FILENAME (the map in memory, else the file), and the file is
 * saved. Answers SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA_PREFIX = "com.pelverel.mobilelegendsmp3.extra.";
	private static final String BROADCAST_PREFIX = "com.pelverel.mobilelegendsmp3.AudioCacheUpdater.broadcast.";
	private static final String ACTION_SET_DOWNLOADED = "com.pelverel.mobilelegendsmp3.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String ACTION_CANCEL = "com.pelverel.mobilelegendsmp3.AudioCacheUpdater.action.CANCEL";
	private static final int NOTIFICATION_ID = 2;

	private volatile Cancellable cancellable;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync).build());
	}

	@Override
	public void onDestroy()
	{
		if (cancellable != null)
		{
			cancellable.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction()))
		{
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
		String result = "ERROR";
		if (filename != null && filename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
		{
			cancellable = new CancellationFlag();
			try
			{
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null)
				{
					map = new AudioCacheMap(null);
					try
					{
						map.load(this, filename, cancellable);
					}
					catch (FileNotFoundException e)
					{
						// A cache file not saved yet starts empty.
					}
				}
				if (!cancellable.isCancelled())
				{
					map.setFileName(key, new File(path).getName());
					map.setCached(key, true);
					map.setStatus(key, CacheItem.Status.DOWNLOADED);
					map.save(this, filename, cancellable);
				}
				result = cancellable.isCancelled() ? "CANCELLED" : "SAVED";
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		final Intent broadcastIntent = new Intent(BROADCAST_PREFIX + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(intent);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the main thread so the running update sees the cancel immediately.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			if (cancellable != null)
			{
				cancellable.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

}

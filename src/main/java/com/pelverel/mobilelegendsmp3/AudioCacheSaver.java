package com.pelverel.mobilelegendsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to that file, then answers
 * SAVED, CANCELLED or ERROR with the request's extras. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService
{
	static final String EXTRA_PREFIX = "com.pelverel.mobilelegendsmp3.extra.";

	private final String prefix;
	private final int notificationId;
	/** Recreated for each request, so a cancel aimed at an earlier one does not affect a later one. */
	volatile Cancellable cancellable;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver()
	{
		this("AudioCacheSaver", 1);
	}

	/**
	 * Actions and broadcasts are "com.pelverel.mobilelegendsmp3." + name + ".action." or
	 * ".broadcast." + NAME.
	 */
	AudioCacheSaver(final String name, final int notificationId)
	{
		super(name);
		this.prefix = "com.pelverel.mobilelegendsmp3." + name + ".";
		this.notificationId = notificationId;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Started with startForegroundService, so it must go to the foreground at once.
		startForeground(notificationId, new NotificationCompat.Builder(this, "audio_cache")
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
		if (isCancel(intent))
		{
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		cancellable = new CancellationFlag();
		answer(map != null ? save(map, filename) : "ERROR", intent);
	}

	/**
	 * Writes the map to the file and tells how that went: SAVED, CANCELLED or ERROR.
	 */
	final String save(final AudioCacheMap map, final String filename)
	{
		try
		{
			map.save(this, filename, cancellable);
			return cancellable.isCancelled() ? "CANCELLED" : "SAVED";
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return "ERROR";
		}
	}

	final void answer(final String result, final Intent request)
	{
		final Intent broadcastIntent = new Intent(prefix + "broadcast." + result);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtras(request);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	final boolean isCancel(final Intent intent)
	{
		return (prefix + "action.CANCEL").equals(intent.getAction());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here on the main thread so the running request sees the cancel immediately.
		if (intent != null && isCancel(intent))
		{
			if (cancellable != null)
			{
				cancellable.cancel();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}

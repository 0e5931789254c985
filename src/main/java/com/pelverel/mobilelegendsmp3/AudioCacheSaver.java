package com.pelverel.mobilelegendsmp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to that file, then answers
 * SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.pelverel.mobilelegendsmp3.extra.FILENAME";
	private static final String BROADCAST_PREFIX = "com.pelverel.mobilelegendsmp3.AudioCacheSaver.broadcast.";
	private static final String ACTION_CANCEL = "com.pelverel.mobilelegendsmp3.AudioCacheSaver.action.CANCEL";
	private static final int NOTIFICATION_ID = 1;

	private volatile Cancellable cancellable;
	private LocalBroadcastManager broadcastManager;

	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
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
		if (ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null)
		{
			cancellable = new CancellationFlag();
			try
			{
				map.save(this, filename, cancellable);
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
		// Handled here on the main thread so the running save sees the cancel immediately.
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

package com.pelverel.mobilelegendsmp3;

import android.content.Intent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the current one: KEY becomes cached in
 * PATH's file within AUDIO_CACHE_FILENAME (the map in memory, else the file), and the file is
 * saved. Answers SAVED, CANCELLED or ERROR with the request's extras; cancels as the saver does.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
	private static final String ACTION_SET_DOWNLOADED = "com.pelverel.mobilelegendsmp3.AudioCacheUpdater.action.SET_DOWNLOADED";

	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater", 2);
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
		if (filename == null || filename.length() == 0 || key == null || key.length() == 0 || path == null || path.length() == 0)
		{
			answer("ERROR", intent);
			return;
		}
		cancellable = new CancellationFlag();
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
			catch (IOException e)
			{
				e.printStackTrace();
				answer("ERROR", intent);
				return;
			}
		}
		map.setFileName(key, new File(path).getName());
		map.setCached(key, true);
		map.setStatus(key, CacheItem.Status.DOWNLOADED);
		answer(save(map, filename), intent);
	}

}

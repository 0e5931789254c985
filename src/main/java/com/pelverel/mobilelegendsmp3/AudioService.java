package com.pelverel.mobilelegendsmp3;

/**
 * Told by the playlist manager of each playlist that it loads or expands, and keeps the latest.
 * No player is part of this code.
 */
final class AudioService
{
	static volatile Playlist playlist;

	private AudioService()
	{
	}

	static void onPlaylistLoaded(final Playlist loaded)
	{
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded)
	{
		playlist = expanded;
	}
}

package com.pelverel.mobilelegendsmp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: where its tracks come from (base url, prefix and suffix), its tag and its tracks.
 */
class Playlist
{
	final String playlistId;
	final String title;
	final String baseUrl;
	final String prefix;
	final String tag;
	final String suffix;
	final List<Track> tracks;

	/**
	 * The playlist that the file read. The file holds all of it, so the context and flags add
	 * nothing.
	 */
	Playlist(final PlaylistFile file, final Context context, final byte flags)
	{
		this(file.playlistId, file.title, file.baseUrl, file.prefix, file.tag, file.suffix, file.tracks);
	}

	private Playlist(final String playlistId, final String title, final String baseUrl, final String prefix,
			final String tag, final String suffix, final List<Track> tracks)
	{
		this.playlistId = playlistId;
		this.title = title;
		this.baseUrl = baseUrl;
		this.prefix = prefix;
		this.tag = tag;
		this.suffix = suffix;
		this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
	}

	static final class Track
	{
		final String uri;
		final String title;
		final String description;
		final String type;

		Track(final String uri, final String title, final String description, final String type)
		{
			this.uri = uri;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * A playlist as it is stored in the app's private files.
	 */
	static class PlaylistFile
	{
		enum FileState { READY, LOADING, LOADED, SAVING, SAVED, CANCELLED, ERROR }

		/** Set to CANCELLED by another thread to stop a load. */
		volatile FileState state = FileState.READY;
		long lastModified;

		private String playlistId = "";
		private String title = "";
		private String baseUrl = "";
		private String prefix = "";
		private String tag = "";
		private String suffix = "";
		private final List<Track> tracks = new ArrayList<>();

		PlaylistFile()
		{
		}

		PlaylistFile(final Playlist playlist)
		{
			playlistId = playlist.playlistId;
			title = playlist.title;
			baseUrl = playlist.baseUrl;
			prefix = playlist.prefix;
			tag = playlist.tag;
			suffix = playlist.suffix;
			tracks.addAll(playlist.tracks);
		}

		boolean isRunning()
		{
			return state == FileState.LOADING || state == FileState.SAVING;
		}

		/**
		 * Reads the named file; a missing file throws FileNotFoundException. A cancel stops the
		 * reading between tracks.
		 */
		void load(final Context context, final String filename) throws IOException
		{
			state = FileState.LOADING;
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
			{
				lastModified = context.getFileStreamPath(filename).lastModified();
				playlistId = in.readUTF();
				title = in.readUTF();
				baseUrl = in.readUTF();
				prefix = in.readUTF();
				tag = in.readUTF();
				suffix = in.readUTF();
				tracks.clear();
				final int count = in.readInt();
				for (int i = 0; i < count && state != FileState.CANCELLED; i++)
				{
					tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
			}
			catch (final IOException e)
			{
				state = FileState.ERROR;
				throw e;
			}
			if (state == FileState.LOADING)
			{
				state = FileState.LOADED;
			}
		}

		void write(final DataOutputStream out) throws IOException
		{
			writeString(out, playlistId);
			writeString(out, title);
			writeString(out, baseUrl);
			writeString(out, prefix);
			writeString(out, tag);
			writeString(out, suffix);
			out.writeInt(tracks.size());
			for (final Track track : tracks)
			{
				writeString(out, track.uri);
				writeString(out, track.title);
				writeString(out, track.description);
				writeString(out, track.type);
			}
		}

		private static void writeString(final DataOutputStream out, final String value) throws IOException
		{
			out.writeUTF(value != null ? value : "");
		}
	}

	/**
	 * Builds a playlist's tracks from four string arrays of the same length: a track's uri is
	 * baseUrl + prefix + file + suffix, and its title, description and type stand at the same index.
	 */
	static class PlaylistExpander
	{
		enum ExpandState { LOADING, EXPANDING, EXPANDED, CANCELLED }

		final String playlistId;
		final String title;
		String baseUrl;
		String prefix;
		String tag;
		String suffix;
		volatile ExpandState state = ExpandState.LOADING;

		private volatile boolean cancelled;
		private String[] files;
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;

		PlaylistExpander(final String playlistId, final String title)
		{
			this.playlistId = playlistId;
			this.title = title;
		}

		PlaylistExpander setResources(final String[] files, final String[] titles, final String[] descriptions, final String[] trackTypes)
		{
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			return this;
		}

		/**
		 * The expanded playlist, or null when cancelled.
		 */
		Playlist build()
		{
			state = ExpandState.EXPANDING;
			final List<Track> tracks = new ArrayList<>();
			for (int i = 0; i < files.length; i++)
			{
				if (cancelled)
				{
					return null;
				}
				tracks.add(new Track(baseUrl + prefix + files[i] + suffix, titles[i], descriptions[i], trackTypes[i]));
			}
			state = ExpandState.EXPANDED;
			return new Playlist(playlistId, title, baseUrl, prefix, tag, suffix, tracks);
		}

		void cancel()
		{
			cancelled = true;
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled()
		{
			return cancelled;
		}
	}
}

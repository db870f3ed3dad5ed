/*
 * Playlist holds a playlist's header fields and its track list, and it has two builders.
 * PlaylistStore writes the fields in a fixed order with DataOutputStream and reads them back in
 * that same order. A load builds a new Playlist and keeps it only when the load was not cancelled.
 * PlaylistExpander appends tracks from parallel arrays and copies its header fields in at build.
 * Each builder keeps a volatile state, so another thread can cancel it while it works.
 */
package com.galronor.alwiansyah_offline;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore reads and writes it as an app's private file;
 * PlaylistExpander builds one from side-by-side arrays of track data.
 */
public class Playlist {

	/**
	 * A track's fields are final, so Track objects can be shared between playlists.
	 */
	public static final class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String trackType;

		Track(String file, String title, String description, String trackType) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	public String playlistId = "";
	public String name = "";
	public String collectionId = "";
	public String collectionType = "";
	public int collectionVersionCode;
	public int versionCode;
	public final List<Track> tracks = new ArrayList<>();

	/**
	 * Only the nested builders create an empty Playlist.
	 */
	private Playlist() {
	}

	/**
	 * The playlist that store has loaded.
	 */
	public Playlist(PlaylistStore store, Context context) {
		// store.playlist is set only by a load that was not cancelled or by
		// PlaylistStore(Playlist). On any other store it is null, and this line throws
		// NullPointerException.
		Playlist loaded = store.playlist;
		playlistId = loaded.playlistId;
		name = loaded.name;
		collectionId = loaded.collectionId;
		collectionType = loaded.collectionType;
		collectionVersionCode = loaded.collectionVersionCode;
		versionCode = loaded.versionCode;
		// The Track objects are shared, not copied; only the list is new.
		tracks.addAll(loaded.tracks);
	}

	/**
	 * Reads or writes a playlist as a private file: the time of saving, the playlist's fields,
	 * then its tracks. Setting state to CANCELLED from another thread stops a load.
	 */
	public static final class PlaylistStore {

		public enum StoreState {
			STARTED, RUNNING, FINISHED, CANCELLED, FAILED
		}

		/**
		 * This field is volatile so that a CANCELLED set on another thread is seen by the read
		 * loop.
		 */
		public volatile StoreState state = StoreState.STARTED;
		public long timestampMillis;
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, and IOException when it cannot
		 * be read.
		 */
		public void load(Context context, String filename) throws IOException {
			// Only STARTED moves to RUNNING. A store cancelled before load stays CANCELLED, and
			// its loop reads no tracks.
			if (state == StoreState.STARTED) {
				state = StoreState.RUNNING;
			}
			Playlist loaded = new Playlist();
			try (DataInputStream in = new DataInputStream(context.openFileInput(filename))) {
				timestampMillis = in.readLong();
				loaded.playlistId = in.readUTF();
				loaded.name = in.readUTF();
				loaded.collectionId = in.readUTF();
				loaded.collectionType = in.readUTF();
				loaded.collectionVersionCode = in.readInt();
				loaded.versionCode = in.readInt();
				// Cancellation is checked before each track. The header fields are read either
				// way, and the rest of the file is left unread.
				for (int count = in.readInt(); count > 0 && !isCancelled(); count--) {
					loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
			} catch (IOException e) {
				// FileNotFoundException is an IOException, so a missing file also sets FAILED,
				// even over CANCELLED, before it is rethrown.
				state = StoreState.FAILED;
				throw e;
			}
			// A cancelled load keeps the old playlist and state CANCELLED, but timestampMillis
			// already holds the file's value.
			if (!isCancelled()) {
				playlist = loaded;
				state = StoreState.FINISHED;
			}
		}

		public void save(Context context, String filename) throws IOException {
			// Unlike load, save sets RUNNING unconditionally. It needs a playlist from the
			// constructor or from an earlier load.
			state = StoreState.RUNNING;
			timestampMillis = System.currentTimeMillis();
			try (DataOutputStream out = new DataOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				// The write order must match load field for field. writeUTF throws on a null
				// string, and it throws UTFDataFormatException, an IOException that sets FAILED,
				// on one over 65535 encoded bytes.
				out.writeLong(timestampMillis);
				out.writeUTF(playlist.playlistId);
				out.writeUTF(playlist.name);
				out.writeUTF(playlist.collectionId);
				out.writeUTF(playlist.collectionType);
				out.writeInt(playlist.collectionVersionCode);
				out.writeInt(playlist.versionCode);
				out.writeInt(playlist.tracks.size());
				for (Track track : playlist.tracks) {
					out.writeUTF(track.file);
					out.writeUTF(track.title);
					out.writeUTF(track.description);
					out.writeUTF(track.trackType);
				}
			} catch (IOException e) {
				state = StoreState.FAILED;
				throw e;
			}
			state = StoreState.FINISHED;
		}
	}

	/**
	 * Builds a playlist from side-by-side arrays: track i is made of element i of each array.
	 * cancel() from another thread stops it.
	 */
	public static final class PlaylistExpander {

		public enum ExpandState {
			STARTED, RUNNING, FINISHED, CANCELLED
		}

		/**
		 * This field is volatile so that cancel() from another thread stops the addTracks loop.
		 */
		public volatile ExpandState state = ExpandState.STARTED;
		public String collectionId = "";
		public String collectionType = "";
		public int collectionVersionCode;
		public int versionCode;
		private final Playlist playlist = new Playlist();

		public PlaylistExpander(String playlistId, String name) {
			playlist.playlistId = playlistId;
			playlist.name = name;
		}

		public void cancel() {
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			// addTracks may be called several times, and each call appends to the same list.
			if (state == ExpandState.STARTED) {
				state = ExpandState.RUNNING;
			}
			// Only files.length is checked, so the other arrays must be at least as long. With
			// three files and two titles, two tracks are added and then i=2 throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		public Playlist build() {
			// The header fields are copied only here, so set them before calling build. Each call
			// returns the same Playlist object.
			playlist.collectionId = collectionId;
			playlist.collectionType = collectionType;
			playlist.collectionVersionCode = collectionVersionCode;
			playlist.versionCode = versionCode;
			// A cancelled expander still returns its partial playlist, so callers check
			// isCancelled.
			if (!isCancelled()) {
				state = ExpandState.FINISHED;
			}
			return playlist;
		}
	}
}

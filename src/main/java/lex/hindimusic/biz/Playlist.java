package lex.hindimusic.biz;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * An ordered list of audio items with a current track, a play order (sequential or shuffled) and a
 * repeat mode. Built by a PlaylistExpander from the track resource arrays, or by a PlaylistLoader
 * from the saved playlist file.
 */
public class Playlist {

	public enum PlaylistMode {
		SEQUENTIAL,
		SHUFFLE
	}

	public enum RepeatMode {
		OFF,
		ONE_TRACK,
		ALL_TRACKS
	}

	public enum UpdateMode {
		AUTOMATIC
	}

	/**
	 * Why the playlist moves on: MANUAL for the user's next button, AUTOMATIC when a track has
	 * finished playing. Only AUTOMATIC honours RepeatMode.ONE_TRACK.
	 */
	public enum AdvanceReason {
		MANUAL,
		AUTOMATIC
	}

	public String playlistId;
	public String name;
	public String description;
	public String details;
	public String folder;
	public String sourcePath;
	public String sourceType;
	public String activityClassName;
	public PlaylistMode playlistMode;
	public RepeatMode repeatMode;
	public UpdateMode updateMode;
	public List<AudioItem> items;
	/** A permutation of the item indexes, the play order in SHUFFLE mode. */
	public List<Integer> shuffledOrder;
	public AudioService.State playerState = AudioService.State.Stopped;
	/** When the items were read from the track arrays; kept through save and load. */
	final long builtAtMillis;
	private int currentIndex = -1;

	Playlist(PlaylistExpander expander) {
		this.playlistId = expander.playlistId;
		this.name = expander.name;
		// The expander's title becomes description and its description becomes details.
		this.description = expander.title;
		this.details = expander.description;
		this.folder = expander.folder;
		this.sourcePath = expander.sourcePath;
		this.activityClassName = expander.activityClassName;
		this.playlistMode = expander.playlistMode;
		this.repeatMode = expander.repeatMode;
		this.updateMode = expander.updateMode;
		// A copy, so later changes to the expander's tracks leave this playlist as it is.
		this.items = new ArrayList<>(expander.items);
		this.builtAtMillis = System.currentTimeMillis();
	}

	/**
	 * Builds the playlist that the loader read from the saved file. Content that does not match
	 * the saved form marks the loader FAILED and throws an IOException.
	 */
	public Playlist(PlaylistLoader loader, Context context) throws IOException {
		JSONObject json = loader.json;
		try {
			// JSONObject.put drops a key whose value is null, so fields saved as null are missing
			// in the file and read back as null here.
			this.playlistId = json.optString("playlistId", null);
			this.name = json.optString("name", null);
			this.description = json.optString("description", null);
			this.details = json.optString("details", null);
			this.folder = json.optString("folder", null);
			this.sourcePath = json.optString("sourcePath", null);
			this.sourceType = json.optString("sourceType", null);
			this.activityClassName = json.optString("activityClassName", null);
			// These three are required. A missing key throws JSONException, and an unknown name
			// makes valueOf throw IllegalArgumentException; both mark the loader FAILED.
			this.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
			this.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			this.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
			JSONArray itemsJson = json.getJSONArray("items");
			this.items = new ArrayList<>();
			for (int k = 0; k < itemsJson.length(); k++) {
				JSONObject item = itemsJson.getJSONObject(k);
				this.items.add(new AudioItem(item.optString("title", null), item.optString("artist", null),
						item.optString("album", null), item.optString("year", null), item.optString("uri", null),
						item.optString("description", null), AudioItem.Type.parse(item.getString("type"))));
			}
			// Optional. When it is absent, the order stays null and is made on first use in
			// SHUFFLE mode.
			JSONArray orderJson = json.optJSONArray("shuffledOrder");
			if (orderJson != null) {
				this.shuffledOrder = new ArrayList<>();
				for (int k = 0; k < orderJson.length(); k++) {
					this.shuffledOrder.add(orderJson.getInt(k));
				}
			}
		} catch (JSONException | IllegalArgumentException e) {
			loader.state = PlaylistLoader.LoaderState.FAILED;
			throw new IOException(e);
		}
		// Keeps the time from the saved file, so a reload does not reset it.
		this.builtAtMillis = loader.loadedAtMillis;
	}

	private JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		// The same key that load() reads; a file without it fails to load.
		json.put("loadedAtMillis", this.builtAtMillis);
		json.put("playlistId", this.playlistId);
		json.put("name", this.name);
		json.put("description", this.description);
		json.put("details", this.details);
		json.put("folder", this.folder);
		json.put("sourcePath", this.sourcePath);
		json.put("sourceType", this.sourceType);
		json.put("activityClassName", this.activityClassName);
		// name() is the form that valueOf reads back on load.
		json.put("playlistMode", this.playlistMode.name());
		json.put("repeatMode", this.repeatMode.name());
		json.put("updateMode", this.updateMode.name());
		JSONArray itemsJson = new JSONArray();
		for (AudioItem audioItem : this.items) {
			JSONObject item = new JSONObject();
			item.put("title", audioItem.title);
			item.put("artist", audioItem.artist);
			item.put("album", audioItem.album);
			item.put("year", audioItem.year);
			item.put("uri", audioItem.uri);
			item.put("description", audioItem.description);
			item.put("type", audioItem.type.name());
			itemsJson.put(item);
		}
		json.put("items", itemsJson);
		if (this.shuffledOrder != null) {
			json.put("shuffledOrder", new JSONArray(this.shuffledOrder));
		}
		return json;
	}

	/**
	 * Playlist keeps no state shared between instances, so there is nothing to check; callers
	 * call this before comparing two playlists.
	 */
	public static void verifyState() {
	}

	/**
	 * True when the playlist is built by the playlist manager and kept in the saved playlist file,
	 * false when it is built directly from the track arrays (bool resource
	 * Audio47594_playlist_expandable).
	 */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.Audio47594_playlist_expandable);
	}

	public int size() {
		// Null items count as an empty list, so every index method handles a playlist with no
		// items.
		return this.items == null ? 0 : this.items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	/** The item at index, or null when the index is not valid. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? this.items.get(index) : null;
	}

	/** The URI of the item at index, or null when the index is not valid. */
	public String getItemUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** The index of the current track, -1 when there is none. */
	public int getCurrentIndex() {
		return this.currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Not checked. An invalid index acts as no current track: getCurrentItem gives null and
		// advance starts at the first track.
		this.currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == this.currentIndex;
	}

	/** The current track, or null when there is none. */
	public AudioItem getCurrentItem() {
		return getItem(this.currentIndex);
	}

	/**
	 * Makes a new random play order of all items. The current track, if any, comes first, so every
	 * other track plays after it.
	 */
	public void shuffle() {
		List<Integer> order = new ArrayList<>();
		for (int k = 0; k < size(); k++) {
			order.add(k);
		}
		Collections.shuffle(order);
		if (isValidIndex(this.currentIndex)) {
			// Integer.valueOf makes this remove(Object). A plain int would remove by position
			// instead. Example: for 4 items with current 2, [3,0,2,1] becomes [2,3,0,1].
			order.remove(Integer.valueOf(this.currentIndex));
			order.add(0, this.currentIndex);
		}
		this.shuffledOrder = order;
	}

	/**
	 * Moves the current index to the next track of the play order (shuffled order in SHUFFLE
	 * mode). With no current track it moves to the first track of the order. With an AUTOMATIC
	 * reason and RepeatMode.ONE_TRACK the current track stays. After the last track it wraps to
	 * the first only with RepeatMode.ALL_TRACKS.
	 *
	 * @return true when the current index now names a track to play; false when the list is empty
	 *         or the end was reached without ALL_TRACKS (the index is left on the last track)
	 */
	public boolean advance(AdvanceReason reason) {
		int size = size();
		if (size == 0) {
			return false;
		}
		// A MANUAL advance moves on even with ONE_TRACK.
		if (reason == AdvanceReason.AUTOMATIC && this.repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(this.currentIndex)) {
			return true;
		}
		int position = positionOf(this.currentIndex);
		if (position == -1) {
			// No valid current track, so playback starts at the first track of the order.
			this.currentIndex = indexAt(0);
		} else if (position + 1 < size) {
			this.currentIndex = indexAt(position + 1);
		} else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
			this.currentIndex = indexAt(0);
		} else {
			// Example, SEQUENTIAL with 3 items and current 2: OFF returns false and stays on 2,
			// while ALL_TRACKS moves to 0.
			return false;
		}
		return true;
	}

	/**
	 * Moves the current index to the previous track of the play order. With no current track it
	 * moves to the first track of the order. Before the first track it wraps to the last only
	 * with RepeatMode.ALL_TRACKS.
	 *
	 * @return true when the current index now names a track to play; false when the list is empty
	 *         or the start was reached without ALL_TRACKS (the index is left on the first track)
	 */
	public boolean previous() {
		int size = size();
		if (size == 0) {
			return false;
		}
		int position = positionOf(this.currentIndex);
		if (position == -1) {
			// With no current track this also goes to the first track, not the last.
			this.currentIndex = indexAt(0);
		} else if (position > 0) {
			this.currentIndex = indexAt(position - 1);
		} else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
			this.currentIndex = indexAt(size - 1);
		} else {
			return false;
		}
		return true;
	}

	/** The shuffled order, made anew first when it is missing or outdated. */
	private List<Integer> shuffledOrder() {
		// A size mismatch means the items changed since the order was made. The new order puts the
		// current track first.
		if (this.shuffledOrder == null || this.shuffledOrder.size() != size()) {
			shuffle();
		}
		return this.shuffledOrder;
	}

	/** The place of an item index in the play order, -1 when the index is not valid. */
	private int positionOf(int index) {
		if (!isValidIndex(index)) {
			return -1;
		}
		return this.playlistMode == PlaylistMode.SHUFFLE ? shuffledOrder().indexOf(index) : index;
	}

	/** The item index at a place of the play order. */
	private int indexAt(int position) {
		// position must lie in 0..size-1. Every caller here passes such a value.
		return this.playlistMode == PlaylistMode.SHUFFLE ? shuffledOrder().get(position) : position;
	}

	/** True when other is a playlist with the same playlistId. */
	public boolean isSamePlaylist(Playlist other) {
		// Two playlists that both have a null playlistId also count as the same.
		return other != null && Objects.equals(this.playlistId, other.playlistId);
	}

	/**
	 * Reads and writes the saved playlist file (JSON, UTF-8). A loader made with no playlist loads;
	 * one made with a playlist saves it.
	 */
	public static class PlaylistLoader {

		public enum LoaderState {
			LOADING,
			LOADED,
			SAVING,
			SAVED,
			FAILED,
			CANCELLED
		}

		/** Set by the playlist manager from other threads to cancel or mark a save. */
		public volatile LoaderState state;
		/** When the loaded or saved playlist was built from the track arrays. */
		public long loadedAtMillis;
		private final Playlist playlist;
		JSONObject json;

		public PlaylistLoader() {
			this.playlist = null;
			this.state = LoaderState.LOADING;
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
			// Saved with the playlist's build time, which load() later restores.
			this.loadedAtMillis = playlist.builtAtMillis;
			this.state = LoaderState.SAVING;
		}

		/** True once cancelled: the loaded content must not become a playlist. */
		public boolean isFinished() {
			// Only CANCELLED counts. LOADED and FAILED do not.
			return this.state == LoaderState.CANCELLED;
		}

		/**
		 * Reads the app-private file written by write(). Throws FileNotFoundException when there is
		 * no such file; content that is not a saved playlist marks the loader FAILED and throws an
		 * IOException. A cancel during the read ends it without a result.
		 */
		public void load(Context context, String filename) throws IOException {
			// Opened before the try, so a missing file throws with the state still LOADING, not
			// FAILED.
			InputStream in = context.openFileInput(filename);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[8192];
				int count;
				// A cancel is seen before each read of up to 8192 bytes, and the bytes read so far
				// are then dropped.
				while (!isFinished() && (count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} catch (IOException e) {
				this.state = LoaderState.FAILED;
				throw e;
			} finally {
				in.close();
			}
			if (isFinished()) {
				return;
			}
			try {
				this.json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
				this.loadedAtMillis = this.json.getLong("loadedAtMillis");
			} catch (JSONException e) {
				this.state = LoaderState.FAILED;
				throw new IOException(e);
			}
			// A cancel that came during parsing keeps CANCELLED instead of being overwritten by
			// LOADED.
			if (!isFinished()) {
				this.state = LoaderState.LOADED;
			}
		}

		/** Writes the playlist given to the constructor as JSON (UTF-8). */
		public void write(DataOutputStream stream) throws IOException {
			try {
				// Needs a loader made with a playlist. The state is not changed here.
				stream.write(this.playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/**
	 * Builds a playlist from the parallel track arrays (files, titles, descriptions, types): one
	 * AudioItem per file, its type parsed by AudioItem.Type.parse.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState {
			/** The tracks are set directly, nothing to expand. */
			STATIC,
			/** Waiting for the playlist manager to expand it. */
			PENDING,
			EXPANDING,
			EXPANDED,
			CANCELLED
		}

		/** Read and cancelled by the playlist manager from the main thread while expanding. */
		public volatile ExpanderState state;
		public String playlistId;
		public String sourcePath;
		public String name;
		/** Becomes the playlist's description. */
		public String title;
		/** Becomes the playlist's details. */
		public String description;
		public String folder;
		public String activityClassName;
		public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public UpdateMode updateMode = UpdateMode.AUTOMATIC;
		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean cancelled;

		/** PENDING when the playlist is expandable (see Playlist.isExpandable), else STATIC. */
		public PlaylistExpander(Context context) {
			this.state = isExpandable(context) ? ExpanderState.PENDING : ExpanderState.STATIC;
		}

		public PlaylistExpander(String playlistId, String sourcePath) {
			this.playlistId = playlistId;
			this.sourcePath = sourcePath;
			this.state = ExpanderState.PENDING;
		}

		/** Replaces the tracks with one item per entry of the parallel arrays. */
		public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Every array must be at least files.length long. The old tracks are cleared first.
			this.items.clear();
			for (int k = 0; k < files.length; k++) {
				addTrack(files[k], titles[k], descriptions[k], types[k]);
			}
		}

		/**
		 * Like setTracks, while the state is EXPANDING: a cancel() stops it between two tracks
		 * and leaves the state CANCELLED; otherwise it ends EXPANDED.
		 */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Once cancelled, expand keeps the tracks and state as they are.
			if (this.cancelled) {
				return this;
			}
			this.state = ExpanderState.EXPANDING;
			this.items.clear();
			// A cancel mid-loop leaves only the tracks added so far.
			for (int k = 0; k < files.length && !this.cancelled; k++) {
				addTrack(files[k], titles[k], descriptions[k], types[k]);
			}
			// A cancel that comes after the last track still ends in CANCELLED.
			this.state = this.cancelled ? ExpanderState.CANCELLED : ExpanderState.EXPANDED;
			return this;
		}

		private void addTrack(String file, String title, String description, String type) {
			// artist, album and year are empty strings, not null, so they are saved and read back
			// as "".
			this.items.add(new AudioItem(title, "", "", "", file, description, AudioItem.Type.parse(type)));
		}

		public void cancel() {
			this.cancelled = true;
			this.state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}

		public Playlist build() {
			// The state is not checked: a cancelled expander builds a playlist from the tracks
			// added so far.
			return new Playlist(this);
		}
	}
}

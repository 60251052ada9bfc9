package ma.music.NCS.mp3;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's track list, with its current track and its shuffle and repeat modes. Its id is the
 * Builder's path, which also names the tracks' asset folder.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistKind {
		AUTOMATIC
	}

	public enum AdvanceReason {
		MANUAL
	}

	public String id;
	public String title;
	public String folder;
	public String description;
	public String artwork;
	public String category;
	public String source;
	public String ownerClassName;
	public PlaylistKind kind;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	private int currentIndex = -1;

	private Playlist(String id, String title, List<AudioItem> items) {
		this.id = id;
		this.title = title;
		this.folder = id;
		this.items = items;
	}

	/** Nothing is kept between comparisons, so there is nothing to reset before matches. */
	public static void prepare() {
	}

	/** True when a track of the arrays is a remote list that a playlist manager must expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources r = context.getResources();
		String[] types = r.getStringArray(typesRes);
		String[] files = r.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	public int size() {
		return items.size();
	}

	/** The item at the index, or null for an index out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** An index out of range leaves no current track. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index) {
		return index != -1 && index == currentIndex;
	}

	/** The index of this very item object, or -1. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUrl(String url) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).url.equals(url)) {
				return i;
			}
		}
		return -1;
	}

	public String getTrackUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	/** The same logical list: built for the same path. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** The same list with the same tracks in the same order. */
	public boolean matches(Playlist other) {
		return isSamePlaylist(other) && hasSameOrder(other);
	}

	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		currentIndex = indexOf(current);
	}

	/** Moves back one track; before the first it wraps to the last only when repeating all. */
	public void previous() {
		if (currentIndex > 0) {
			currentIndex--;
		} else if (!items.isEmpty()) {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
	}

	/** Moves on one track; past the last it wraps when repeating all, else leaves none current. */
	public void next(AdvanceReason reason) {
		if (currentIndex + 1 < items.size()) {
			currentIndex++;
		} else {
			currentIndex = repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty() ? 0 : -1;
		}
	}

	/**
	 * Builds a playlist from the resource arrays. A `playlist` track is a remote M3U list, which
	 * addTracks fetches and unfolds into its tracks.
	 */
	public static class Builder {

		public String path;
		public PlaylistKind kind = PlaylistKind.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String description;
		public String artwork;
		public String category;
		public String source;

		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private volatile boolean failed;
		private volatile HttpURLConnection connection;

		public Builder(Context context) {
			this(null, null);
			ownerClassName = context.getClass().getName();
		}

		public Builder(String id, String title) {
			this.path = id;
			this.title = title;
		}

		public Builder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources r = context.getResources();
			return addTracks(r.getStringArray(filesRes), r.getStringArray(titlesRes),
					r.getStringArray(descriptionsRes), r.getStringArray(typesRes));
		}

		/** Fetches remote lists over the network, so it runs on a worker thread for those. */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
					if (type == AudioItem.TrackType.PLAYLIST) {
						items.addAll(readM3u(files[i], descriptions[i]));
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			} catch (IOException e) {
				failed = !cancelled;
			} catch (RuntimeException e) {
				// A connection cut off by cancel() can fail inside the HTTP client.
				if (!cancelled) {
					throw e;
				}
			} finally {
				running = false;
			}
			return this;
		}

		/** `#EXTINF:-1,Title` marks a live stream; any other entry is a remote file. */
		private List<AudioItem> readM3u(String address, String description) throws IOException {
			URL base = new URL(address);
			HttpURLConnection c = (HttpURLConnection) base.openConnection();
			connection = c;
			c.setConnectTimeout(10000);
			c.setReadTimeout(10000);
			List<AudioItem> found = new ArrayList<AudioItem>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
				String line;
				String name = null;
				boolean live = false;
				while (!cancelled && (line = in.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("#EXTINF:")) {
						int comma = line.indexOf(',');
						live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
						name = comma < 0 ? null : line.substring(comma + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						found.add(new AudioItem(new URL(base, line).toString(), name != null ? name : line,
								description, live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.URL));
						name = null;
						live = false;
					}
				}
			} finally {
				c.disconnect();
				connection = null;
			}
			return found;
		}

		/** The playlist, or null when a remote list could not be read. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			Playlist playlist = new Playlist(path, title, new ArrayList<AudioItem>(items));
			playlist.kind = kind;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.source = source;
			return playlist;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		/** Called from another thread; a fetch in progress is cut off. */
		public void cancel() {
			cancelled = true;
			HttpURLConnection c = connection;
			if (c != null) {
				c.disconnect();
			}
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in the app's files folder, with the time it was
	 * saved.
	 */
	public static class PlaylistLoader {

		public enum CancelReason {
			NONE, CANCELLED
		}

		/** Set from another thread to stop a load. */
		public volatile CancelReason cancelReason = CancelReason.NONE;
		/** When the file was saved, in epoch milliseconds. */
		public long timestamp;

		private Playlist playlist;
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no file; a file it cannot parse fails. */
		public void load(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try {
				File file = context.getFileStreamPath(filename);
				if (!file.exists()) {
					throw new FileNotFoundException(file.getPath());
				}
				StringBuilder text = new StringBuilder();
				try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
					char[] buffer = new char[4096];
					int n;
					while (!isCancelled() && (n = in.read(buffer)) > 0) {
						text.append(buffer, 0, n);
					}
				}
				if (isCancelled()) {
					return;
				}
				JSONObject json = new JSONObject(text.toString());
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
					JSONObject t = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(t.getString("url"), t.optString("title", null),
							t.optString("description", null), AudioItem.TrackType.valueOf(t.getString("type")));
					item.artist = t.optString("artist", null);
					item.album = t.optString("album", null);
					item.year = t.optString("year", null);
					items.add(item);
				}
				Playlist p = new Playlist(json.optString("id", null), json.optString("title", null), items);
				p.folder = json.optString("folder", null);
				p.description = json.optString("description", null);
				p.artwork = json.optString("artwork", null);
				p.category = json.optString("category", null);
				p.source = json.optString("source", null);
				p.ownerClassName = json.optString("ownerClassName", null);
				p.kind = PlaylistKind.valueOf(json.getString("kind"));
				p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				p.setCurrentIndex(json.getInt("currentIndex"));
				timestamp = json.getLong("timestamp");
				playlist = p;
			} catch (JSONException | IllegalArgumentException e) {
				failed = true;
			} finally {
				running = false;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try {
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				timestamp = System.currentTimeMillis();
				JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("folder", playlist.folder).put("description", playlist.description)
						.put("artwork", playlist.artwork).put("category", playlist.category)
						.put("source", playlist.source).put("ownerClassName", playlist.ownerClassName)
						.put("kind", (playlist.kind != null ? playlist.kind : PlaylistKind.AUTOMATIC).name())
						.put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name())
						.put("currentIndex", playlist.currentIndex).put("timestamp", timestamp)
						.put("tracks", tracks);
				File file = context.getFileStreamPath(filename);
				File temp = new File(file.getPath() + ".tmp");
				try (Writer out = new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")) {
					out.write(json.toString());
				}
				if (!temp.renameTo(file)) {
					throw new IOException("Cannot write " + file);
				}
			} catch (JSONException e) {
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isCancelled() {
			return cancelReason == CancelReason.CANCELLED;
		}

		public boolean isPending() {
			return !started;
		}

		public boolean isRunning() {
			return running;
		}
	}
}

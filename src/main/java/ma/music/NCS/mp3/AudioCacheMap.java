package ma.music.NCS.mp3;

import android.content.Context;
import android.support.v4.util.AtomicFile;
import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The cache items by source address. Downloads go to one folder in the app's cache directory
 * (java.io.tmpdir on Android), which the system may clear; the screens' sync drops the saved flag of
 * files that are gone. A map is read from and written to a JSON file in the app's files folder.
 */
public class AudioCacheMap {

	/** Told when an item's file has been deleted, or could not be. */
	public interface DeleteListener {
		void onDelete(String fromUri, String path, boolean deleted);
	}

	/** Stands for "no cache yet". */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public DeleteListener deleteListener;
	/** Told of every change of an item. */
	public AudioCacheManager.AudioCacheListener statusListener;
	private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/** Takes over the other map's items, replacing its own for the same addresses. */
	public synchronized void merge(AudioCacheMap other) {
		synchronized (other) {
			items.putAll(other.items);
		}
	}

	public synchronized boolean isTracked(String uri) {
		return items.containsKey(uri);
	}

	/** The item of the address, or an empty one when it is not tracked. */
	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.CacheState getStatus(String uri) {
		return getItem(uri).state;
	}

	public boolean isCached(String uri) {
		return getItem(uri).saved;
	}

	public synchronized void setStatus(String uri, CacheItem.CacheState state) {
		change(uri).state = state;
		changed(uri);
	}

	public synchronized void setSaved(String uri, boolean saved) {
		change(uri).saved = saved;
		changed(uri);
	}

	public synchronized void setProgress(String uri, int progress) {
		change(uri).progress = progress;
		changed(uri);
	}

	public synchronized void setFilePath(String uri, String path) {
		change(uri).fileName = new File(path).getName();
		changed(uri);
	}

	/**
	 * The path of the file of a tracked address, or of a file name in the folder (the screens pass
	 * an item's fileName); "" when there is no file name.
	 */
	public synchronized String getFilePath(String uriOrName) {
		CacheItem item = items.get(uriOrName);
		String name = item != null ? item.fileName : uriOrName;
		return name.length() > 0 ? new File(getFolder(), name).getPath() : "";
	}

	public String getFolder() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/** A new file path in the folder for the address, with the address's extension. */
	public String createFilePath(String uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri);
		return new File(getFolder(), Integer.toHexString(uri.hashCode()) + "_"
				+ Long.toHexString(System.currentTimeMillis())
				+ (extension.length() > 0 ? "." + extension : "")).getPath();
	}

	private CacheItem change(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = new CacheItem();
			items.put(uri, item);
		}
		return item;
	}

	private void changed(String uri) {
		AudioCacheManager.AudioCacheListener listener = statusListener;
		if (listener != null) {
			listener.onItemStatus(uri, items.get(uri).state);
		}
	}

	/** Reads the map from the named file of the app's files folder. */
	public static AudioCacheMap read(Context context, String name) throws IOException, JSONException {
		JSONObject json = new JSONObject(new String(
				new AtomicFile(context.getFileStreamPath(name)).readFully(), "UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject o = json.getJSONObject(key);
			CacheItem item = map.change(key);
			item.saved = o.getBoolean("saved");
			item.fileName = o.getString("fileName");
			item.state = CacheItem.CacheState.valueOf(o.getString("state"));
			item.progress = o.getInt("progress");
		}
		return map;
	}

	/** Writes the map to the named file of the app's files folder, whole or not at all. */
	public void write(Context context, String name) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		synchronized (this) {
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				json.put(e.getKey(), new JSONObject().put("saved", item.saved).put("fileName", item.fileName)
						.put("state", item.state.name()).put("progress", item.progress));
			}
		}
		AtomicFile file = new AtomicFile(context.getFileStreamPath(name));
		FileOutputStream out = file.startWrite();
		try {
			out.write(json.toString().getBytes("UTF-8"));
			file.finishWrite(out);
		} catch (IOException e) {
			file.failWrite(out);
			throw e;
		}
	}
}

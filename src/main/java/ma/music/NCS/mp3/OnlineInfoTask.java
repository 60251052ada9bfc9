package ma.music.NCS.mp3;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's SHOUTCAST status page (7.html next to the stream's address) into a
 * StreamInfo: currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle.
 * A stream that has none gives StreamInfo.empty(), and a ResultListener also hears why.
 */
public class OnlineInfoTask extends InfoTask<String> {

	/** Result codes: the status page could not be reached; its answer held no status line. */
	public static final int UNREACHABLE = -1, NOT_STATUS = -3;

	private static final Pattern STATUS = Pattern.compile("<body>(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)</body>");

	/**
	 * Hears an OnlineInfoTask's outcome: on failure onError with the stream's address and the result
	 * code, then always onResult.
	 */
	public interface ResultListener extends InfoListener {

		void onError(String url, int code);

		void onResult(StreamInfo info);

		@Override
		default void onInfoFetched(Object info) {
			onResult((StreamInfo) info);
		}
	}

	private String url;
	private int code;

	public OnlineInfoTask(InfoListener listener) {
		super(listener);
	}

	@Override
	protected Object doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
			// SHOUTCAST servers send the status page only to browsers
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			page = "";
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
				page = in.hasNext() ? in.next() : "";
				in.close();
			}
			connection.disconnect();
		} catch (IOException e) {
			code = UNREACHABLE;
			return StreamInfo.empty();
		}
		Matcher m = STATUS.matcher(page);
		if (!m.find()) {
			code = NOT_STATUS;
			return StreamInfo.empty();
		}
		StreamInfo info = new StreamInfo();
		info.currentListeners = Integer.parseInt(m.group(1));
		info.status = Integer.parseInt(m.group(2));
		info.peakListeners = Integer.parseInt(m.group(3));
		info.maxListeners = Integer.parseInt(m.group(4));
		info.uniqueListeners = Integer.parseInt(m.group(5));
		info.bitrate = Integer.parseInt(m.group(6));
		info.songTitle = m.group(7);
		return info;
	}

	@Override
	protected void onPostExecute(Object info) {
		if (code < 0 && listener instanceof ResultListener) {
			((ResultListener) listener).onError(url, code);
		}
		super.onPostExecute(info);
	}
}

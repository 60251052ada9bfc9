/*
 * Fetches one file per queued request on the IntentService worker and reports each stage by local
 * broadcast carrying the request's own extras, so receivers can tell which address and path an
 * event concerns. Cancellation crosses threads through the synchronized cancelled set:
 * onStartCommand marks the address at once, the download loop checks it after every read, and the
 * CANCEL request's own turn on the worker removes the mark. A failed or cancelled download deletes
 * the file it had begun writing.
 */
package ma.music.NCS.mp3;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after the other, and broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each
 * with the request's extras. The CANCEL action stops the download of its FROM_URI.
 */
public class FileDownloader extends IntentService {

	private static final String CANCEL = "ma.music.NCS.mp3.FileDownloader.action.CANCEL";
	private static final String EXTRA = "ma.music.NCS.mp3.extra.";

	/** Addresses whose downloads are to stop. */
	private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/** A CANCEL is marked at once, since the worker may be busy with its download; its turn in the queue clears the mark. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		// The CANCEL request is queued behind the download it targets, so this runs after that
		// download ends and a later request for the same address starts unmarked.
		if (CANCEL.equals(intent.getAction())) {
			cancelled.remove(fromUri);
			return;
		}
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		HttpURLConnection connection = null;
		OutputStream out = null;
		try {
			// An existing file is refused unless OVERWRITE is set; out is still null then, so the
			// catch reports ERROR without deleting that file.
			if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
				throw new IOException(file + " exists");
			}
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(fromUri + ": " + connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			// String.valueOf turns a missing content type into "null"; only the media type before
			// any parameters is kept, e.g. "audio/mpeg; charset=x" gives "audio/mpeg".
			String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptable != null && unacceptable.contains(type)) {
				throw new IOException(fromUri + ": " + type);
			}
			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES may be -1.
			long total = connection.getContentLength();
			send(reply(intent, "DOWNLOADING"));
			InputStream in = connection.getInputStream();
			out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			long done = 0;
			long shown = 0;
			for (int n; (n = in.read(buffer)) > 0; ) {
				// The InterruptedIOException lands in the catch, which reports CANCELLED because
				// the mark is still present.
				if (cancelled.contains(fromUri)) {
					throw new InterruptedIOException();
				}
				out.write(buffer, 0, n);
				done += n;
				// shown starts at 0, so the first chunk always sends PROGRESS; after that at most
				// one every 500 ms, so the last count may not be sent before DOWNLOADED.
				if (System.currentTimeMillis() - shown >= 500) {
					shown = System.currentTimeMillis();
					send(reply(intent, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			out.close();
			send(reply(intent, "DOWNLOADED"));
		} catch (IOException e) {
			// A partly written file is removed
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
				file.delete();
			}
			// The mark decides the event, so an error raised during a cancelled download is
			// reported as CANCELLED.
			send(cancelled.contains(fromUri) ? reply(intent, "CANCELLED")
					: reply(intent, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent reply(Intent request, String event) {
		return new Intent("ma.music.NCS.mp3.FileDownloader.broadcast." + event)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
	}

	private void send(Intent reply) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}

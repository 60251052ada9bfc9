/*
 * Runs an HTTP server on the loopback address that serves files from stubs/www with byte ranges,
 * and serves a looping audio feed and a one-line status page for each stream in
 * streams.properties.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the remote file host (M3U lists and audio files, with Range for downloads) and the
 * SHOUTCAST-style live stream servers the app plays from: each stream of stubs/www/streams.properties
 * sends its file's audio over and over while a client stays, and its status page (7.html) tells the
 * listeners counted from its real connections, its settings and the song being sent.
 */
public class StubServer {

	/** The one port the app's data names. */
	public static final int PORT = 18080;

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final Path root = Paths.get("stubs/www").toAbsolutePath().normalize();
	private final Map<String, Stream> streams = new HashMap<>();
	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool();
	private volatile boolean running = true;

	/** A live stream: its settings and the listeners counted from its connections. */
	private static class Stream {
		Path file;
		String title;
		int bitrate, max, current, peak;
		final Set<InetAddress> unique = new HashSet<>();
	}

	private StubServer(int port) throws IOException {
		Properties settings = new Properties();
		try (Reader in = Files.newBufferedReader(root.resolve("streams.properties"))) {
			settings.load(in);
		}
		for (String key : settings.stringPropertyNames()) {
			if (!key.endsWith(".file")) continue;
			String name = key.substring(0, key.length() - 5);
			Stream s = new Stream();
			s.file = root.resolve(settings.getProperty(key));
			s.title = settings.getProperty(name + ".title", "");
			s.bitrate = Integer.parseInt(settings.getProperty(name + ".bitrate", "64"));
			s.max = Integer.parseInt(settings.getProperty(name + ".max", "32"));
			streams.put(name, s);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(threads);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} catch (IOException | InterruptedException e) {
				// the client went or the server stopped
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public static StubServer start(int port) throws IOException {
		return new StubServer(port);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url(String path) {
		return "http://localhost:" + port() + path;
	}

	/** Closes the port, every connection and the open streams. */
	public void stop() {
		running = false;
		server.stop(0);
		threads.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException, InterruptedException {
		String path = exchange.getRequestURI().getPath();
		String name = path.replaceAll("^/+|/+$", "");
		if (name.endsWith("/7.html") && streams.containsKey(name.substring(0, name.length() - 7))) {
			status(exchange, streams.get(name.substring(0, name.length() - 7)));
		} else if (streams.containsKey(name)) {
			stream(exchange, streams.get(name));
		} else {
			file(exchange, root.resolve(name).normalize());
		}
	}

	private void status(HttpExchange exchange, Stream s) throws IOException {
		String line;
		synchronized (s) {
			line = s.current + "," + (Files.isReadable(s.file) ? 1 : 0) + "," + s.peak + "," + s.max + ","
					+ s.unique.size() + "," + s.bitrate + "," + s.title;
		}
		byte[] body = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	/** Sends the file's bytes over and over at the stream's bitrate until the client or the server stops. */
	private void stream(HttpExchange exchange, Stream s) throws IOException, InterruptedException {
		byte[] audio = Files.readAllBytes(s.file);
		synchronized (s) {
			s.current++;
			s.peak = Math.max(s.peak, s.current);
			s.unique.add(exchange.getRemoteAddress().getAddress());
		}
		try {
			// Any Icy-MetaData request header is ignored and no icy-metaint header is sent, so
			// song titles never appear inside the audio bytes, unlike SHOUTCAST servers, which
			// insert metadata blocks when a client asks for them.
			exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
			exchange.getResponseHeaders().set("icy-name", s.title);
			exchange.getResponseHeaders().set("icy-br", String.valueOf(s.bitrate));
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = s.bitrate * 1000 / 8 / 10, at = 0;
			while (running) {
				int n = Math.min(chunk, audio.length - at);
				out.write(audio, at, n);
				out.flush();
				at = (at + n) % audio.length;
				Thread.sleep(100);
			}
		} finally {
			synchronized (s) {
				s.current--;
			}
		}
	}

	private void file(HttpExchange exchange, Path f) throws IOException {
		if (!f.startsWith(root) || !Files.isRegularFile(f)) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		String n = f.toString();
		exchange.getResponseHeaders().set("Content-Type", n.endsWith(".wav") ? "audio/x-wav"
				: n.endsWith(".m3u") ? "audio/x-mpegurl" : "application/octet-stream");
		exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
		long size = Files.size(f), from = 0, to = size - 1;
		int code = 200;
		String range = exchange.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		// Only a single range of the form first-last or first- matches here. A suffix range such
		// as bytes=-500, or a list of ranges, fails to match and gets the whole file with 200,
		// where a standard HTTP server answers with the last 500 bytes and 206.
		if (m != null && m.matches()) {
			from = Long.parseLong(m.group(1));
			if (!m.group(2).isEmpty()) to = Math.min(to, Long.parseLong(m.group(2)));
			if (from > to) {
				exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
				exchange.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + size);
		}
		long length = to - from + 1;
		if ("HEAD".equals(exchange.getRequestMethod())) {
			exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
			exchange.sendResponseHeaders(code, -1);
			return;
		}
		exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
		try (InputStream in = Files.newInputStream(f)) {
			in.skip(from);
			byte[] buf = new byte[8192];
			OutputStream out = exchange.getResponseBody();
			for (int r; length > 0 && (r = in.read(buf, 0, (int) Math.min(buf.length, length))) > 0; length -= r) {
				out.write(buf, 0, r);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("Stub server at " + server.url("/") + " serving " + server.root);
	}
}

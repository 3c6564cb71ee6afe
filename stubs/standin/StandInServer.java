// Stand-in for the game's servers: one small HTTP server on 127.0.0.1 serving the update, file,
// account, push and SDK paths the client builds from src/main/assets/config.properties.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Starts and stops the stand-in server. Everything it answers is computed from the request and
 * from the files under its root:
 * <pre>
 * root/apk/&lt;v&gt;/*.apk      full client packages (update type 1)
 * root/lib/&lt;v&gt;/*          library packages (update type 2)
 * root/res/&lt;v&gt;/*          resource packages (update type 3)
 * root/cdn/&lt;texture&gt;/**   loose resource files listed by the file list
 * root/push/&lt;info&gt;.txt     push alerts for one info value, one per line (UTF-8)
 * root/accounts.properties the account table (name=password), written by the server
 * </pre>
 * Paths: /update/check, /update/cdn, /update/filelist (302), /update/list, /files/..., /account/check/...,
 * /account/reg/..., /push, /sdk/ (SdkServer).
 */
public final class StandInServer {

	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	/** The path and query of each request the update and account paths received since the last start. */
	public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private static HttpServer server;
	private static ExecutorService executor;

	private StandInServer() {
	}

	/** Starts the server on 127.0.0.1:port (0 picks a free port), stopping a running one first. */
	public static synchronized void start(int port, File root) throws IOException {
		stop();
		requests.clear();
		File base = root.getCanonicalFile();
		base.mkdirs();
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		String host = "http://127.0.0.1:" + s.getAddress().getPort();
		s.createContext("/update/", new UpdateServer(base, host));
		s.createContext("/files/", ex -> serveFile(ex, base, ex.getRequestURI().getPath().substring("/files/".length())));
		s.createContext("/account/", new AccountServer(base));
		s.createContext("/push", ex -> push(ex, base));
		s.createContext("/sdk/", new SdkServer(base));
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		s.setExecutor(executor);
		s.start();
		server = s;
	}

	/** Stops the running server, if any. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
			executor = null;
		}
	}

	/** The port the running server listens on, or -1. */
	public static synchronized int getPort() {
		return server == null ? -1 : server.getAddress().getPort();
	}

	/**
	 * Serves root/relPath: 404 when missing or outside root, 206 for a "bytes=a-", "bytes=a-b" or
	 * "bytes=-n" Range, 416 for a range past the end, otherwise 200.
	 */
	static void serveFile(HttpExchange ex, File root, String relPath) throws IOException {
		try (ex) {
			File file = new File(root, relPath).getCanonicalFile();
			if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
				send(ex, 404, "text/plain", "not found: " + relPath);
				return;
			}
			long total = file.length();
			long from = 0;
			long to = total - 1;
			int code = 200;
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = range == null ? null : RANGE.matcher(range.trim());
			if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
				if (m.group(1).isEmpty()) {
					from = Math.max(0, total - Long.parseLong(m.group(2)));
				} else {
					from = Long.parseLong(m.group(1));
					if (!m.group(2).isEmpty())
						to = Math.min(to, Long.parseLong(m.group(2)));
				}
				if (from >= total || from > to) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
					send(ex, 416, "text/plain", "range not satisfiable");
					return;
				}
				code = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + total);
			}
			long length = to - from + 1;
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			if ("HEAD".equals(ex.getRequestMethod()) || length == 0) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(length));
				ex.sendResponseHeaders(code, -1);
				return;
			}
			ex.sendResponseHeaders(code, length);
			try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
				in.skipNBytes(from);
				byte[] buf = new byte[16 * 1024];
				long left = length;
				while (left > 0) {
					int n = in.read(buf, 0, (int) Math.min(buf.length, left));
					if (n < 0)
						break;
					out.write(buf, 0, n);
					left -= n;
				}
			}
		}
	}

	/** POST form field info: the alerts of root/push/&lt;info&gt;.txt as [{"alert":"..."}]. */
	private static void push(HttpExchange ex, File root) throws IOException {
		try (ex) {
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, "text/plain", "POST only");
				return;
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String info = parseForm(body).get("info");
			StringBuilder json = new StringBuilder("[");
			if (info != null && info.matches("[^/\\\\\0]+") && !info.equals("..") && !info.equals(".")) {
				File file = new File(new File(root, "push"), info + ".txt");
				if (file.isFile()) {
					for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
						line = line.replace("\ufeff", "").trim();
						if (line.isEmpty())
							continue;
						if (json.length() > 1)
							json.append(',');
						json.append("{\"alert\":").append(JSONObject.quote(line)).append('}');
					}
				}
			}
			send(ex, 200, "application/json; charset=UTF-8", json.append(']').toString());
		}
	}

	/** Decodes an application/x-www-form-urlencoded body or query (UTF-8); first value wins. */
	static Map<String, String> parseForm(String s) {
		Map<String, String> map = new HashMap<String, String>();
		if (s == null)
			return map;
		for (String pair : s.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			try {
				String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				map.putIfAbsent(k, v);
			} catch (IllegalArgumentException bad) {
				// a malformed pair is left out
			}
		}
		return map;
	}

	/** The absolute URL of a path on this server, its segments percent-encoded. */
	static String url(String host, String path) {
		try {
			URI h = URI.create(host);
			return new URI("http", null, h.getHost(), h.getPort(), path, null, null).toASCIIString();
		} catch (Exception e) {
			throw new IllegalArgumentException(path, e);
		}
	}

	static String xmlAttr(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The numbered subdirectories of dir that hold at least one file, ascending. */
	static List<Integer> versions(File dir) {
		List<Integer> list = new ArrayList<Integer>();
		File[] subs = dir.listFiles(sub -> sub.isDirectory() && sub.listFiles(File::isFile).length > 0);
		if (subs != null) {
			for (File sub : subs) {
				try {
					list.add(Integer.parseInt(sub.getName()));
				} catch (NumberFormatException notVersion) {
					// not a version directory
				}
			}
		}
		list.sort(null);
		return list;
	}

	/** Sends a whole UTF-8 body with the given status and content type. */
	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equals(ex.getRequestMethod()) || bytes.length == 0) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

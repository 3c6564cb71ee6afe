// Stand-in for the game's update server (part of the stand-in for the game's servers, see
// StandInServer): version check, cdn address and the resource file list.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * /update/check?lib=&amp;res=... answers the update XML computed from root/apk, root/lib and root/res;
 * /update/cdn answers the cdn element; /update/filelist?texture=... redirects (302) to
 * /update/list?texture=..., the list of root/cdn/&lt;texture&gt;/ as "md5\tpath" lines.
 */
final class UpdateServer implements HttpHandler {

	private final File root;
	private final String host;

	UpdateServer(File root, String host) {
		this.root = root;
		this.host = host;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StandInServer.requests.add(ex.getRequestURI().toString());
		try (ex) {
			String path = ex.getRequestURI().getPath();
			Map<String, String> query = StandInServer.parseForm(ex.getRequestURI().getRawQuery());
			switch (path) {
				case "/update/check":
					check(ex, query);
					break;
				case "/update/cdn":
					StandInServer.send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cdn url=\""
							+ StandInServer.xmlAttr(host + "/files/cdn") + "\"/>\n");
					break;
				case "/update/filelist":
					String texture = query.get("texture");
					if (!validName(texture)) {
						StandInServer.send(ex, 400, "text/plain", "bad texture");
						break;
					}
					ex.getResponseHeaders().set("Location", host + "/update/list?texture=" + texture);
					StandInServer.send(ex, 302, "text/plain", "");
					break;
				case "/update/list":
					list(ex, query.get("texture"));
					break;
				default:
					StandInServer.send(ex, 404, "text/plain", "unknown " + path);
			}
		}
	}

	private void check(HttpExchange ex, Map<String, String> query) throws IOException {
		int clientLib;
		int clientRes;
		try {
			clientLib = Integer.parseInt(query.get("lib"));
			clientRes = Integer.parseInt(query.get("res"));
		} catch (NumberFormatException bad) {
			StandInServer.send(ex, 400, "text/plain", "lib and res must be numbers");
			return;
		}
		File apkDir = new File(root, "apk");
		File libDir = new File(root, "lib");
		File resDir = new File(root, "res");
		List<Integer> apks = StandInServer.versions(apkDir);
		List<Integer> libs = StandInServer.versions(libDir);
		List<Integer> ress = StandInServer.versions(resDir);
		int newestLib = Stream.concat(apks.stream(), libs.stream()).max(Integer::compare).orElse(clientLib);
		int newestRes = ress.stream().max(Integer::compare).orElse(clientRes);

		StringBuilder files = new StringBuilder();
		for (int i = apks.size() - 1; i >= 0 && apks.get(i) > clientLib && files.length() == 0; i--) {
			for (String name : names(new File(apkDir, String.valueOf(apks.get(i))))) {
				if (name.endsWith(".apk")) {
					appendFile(files, apks.get(i), 1, "apk", name);
					break;
				}
			}
		}
		if (files.length() == 0) {
			for (int v : libs)
				if (v > clientLib)
					for (String name : names(new File(libDir, String.valueOf(v))))
						appendFile(files, v, 2, "lib", name);
			for (int v : ress)
				if (v > clientRes)
					for (String name : names(new File(resDir, String.valueOf(v))))
						appendFile(files, v, 3, "res", name);
		}
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<update need=\"" + (files.length() > 0) + "\">\n"
				+ "  <library newest=\"" + newestLib + "\" client=\"" + clientLib + "\"/>\n"
				+ "  <resource newest=\"" + newestRes + "\" client=\"" + clientRes + "\"/>\n"
				+ files + "</update>\n";
		StandInServer.send(ex, 200, "text/xml; charset=UTF-8", xml);
	}

	private void appendFile(StringBuilder files, int version, int type, String kind, String name) {
		String url = StandInServer.url(host, "/files/" + kind + "/" + version + "/" + name);
		files.append("  <file version=\"").append(version).append("\" type=\"").append(type).append("\" url=\"")
				.append(StandInServer.xmlAttr(url)).append("\"/>\n");
	}

	/** The regular files directly in dir, by name. */
	private static List<String> names(File dir) {
		File[] files = dir.listFiles(File::isFile);
		List<String> names = new ArrayList<String>();
		if (files != null)
			for (File f : files)
				names.add(f.getName());
		names.sort(null);
		return names;
	}

	private void list(HttpExchange ex, String texture) throws IOException {
		if (!validName(texture)) {
			StandInServer.send(ex, 400, "text/plain", "bad texture");
			return;
		}
		Path dir = new File(new File(root, "cdn"), texture).toPath();
		StringBuilder out = new StringBuilder();
		if (Files.isDirectory(dir)) {
			List<Path> paths;
			try (Stream<Path> walk = Files.walk(dir)) {
				paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			}
			for (Path p : paths) {
				String rel = dir.relativize(p).toString().replace(File.separatorChar, '/');
				out.append(md5(p)).append('\t').append(rel).append('\n');
			}
		}
		StandInServer.send(ex, 200, "text/plain; charset=UTF-8", out.toString());
	}

	private static String md5(Path p) throws IOException {
		try (InputStream in = Files.newInputStream(p)) {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[16 * 1024];
			for (int n; (n = in.read(buf)) > 0;)
				md.update(buf, 0, n);
			return String.format("%032x", new BigInteger(1, md.digest()));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static boolean validName(String name) {
		return name != null && name.matches("[A-Za-z0-9_.-]+") && !Arrays.asList(".", "..").contains(name);
	}
}

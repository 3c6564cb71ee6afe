// Stand-in for the server of the SDK HybridHttp belongs to (login, checkChannel, pay), mounted at /sdk/.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sydera.sdk.utils.Encrypt;
import com.sydera.sdk.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

import proj.util.EncryptUtil;

/**
 * HybridHttp's SDK server. The request body is ZipUtils.compress(Encrypt.encode(json).getBytes()),
 * json a flat object keyed a, b, c, ...; the answer body is Encrypt.encode(answer), answer being
 * {"error":"0"|"1","msg":...,"data":{...}} with string values. The last path segment picks the call,
 * so /sdk/login and /sdk/api.php/YeShen/login are the same:
 * <ul>
 * <li>login {a userid, b sign, c channel, d device, e gameid}: error "0" with data {userid,
 * player_account, logintime (epoch seconds), sign (MD5 of userid+account+logintime), player_pwd,
 * closed, is_binding} when the user and the channel are known and sign is {@link #loginSign}; else
 * error "1" with msg.</li>
 * <li>checkChannel {a channel}: error "0" with data {closed}; unknown channel: error "1".</li>
 * <li>pay {a gameid, b userid, c money, d productname, e orderid, f custom}: for a known user and a
 * positive integer money, error "0" with data {userid, payorer (new order number), money}, and the
 * order is appended to root/sdk/orders.txt; else error "1" with data {}.</li>
 * </ul>
 * Tables are files under root/sdk/, so every instance on the same root sees the same data:
 * channels.properties (name=closed), users.properties (userid=bound TAB account TAB password).
 */
public class SdkServer implements HttpHandler {
	private static final Object LOCK = new Object();
	private static final AtomicInteger orderSeq = new AtomicInteger();

	private final File dir;

	public SdkServer(File root) {
		this.dir = new File(root, "sdk");
	}

	/** Adds or replaces a channel; closed is 0 (open) or 1 (closed upstream). */
	public void addChannel(String name, int closed) {
		synchronized (LOCK) {
			Properties p = load("channels.properties");
			p.setProperty(name, String.valueOf(closed));
			store(p, "channels.properties");
		}
	}

	/** Adds or replaces a user; bound is 0 or 1. */
	public void addUser(String userid, String account, String password, int bound) {
		synchronized (LOCK) {
			Properties p = load("users.properties");
			p.setProperty(userid, bound + "\t" + account + "\t" + password);
			store(p, "users.properties");
		}
	}

	/** The orders answered so far: "payorer TAB gameid TAB userid TAB money TAB productname TAB orderid TAB custom". */
	public List<String> orders() {
		synchronized (LOCK) {
			try {
				File f = new File(dir, "orders.txt");
				return f.isFile() ? Files.readAllLines(f.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The sign login accepts: lower-case MD5 hex (EncryptUtil.MD5Purity) of userid + channel. */
	public static String loginSign(String userid, String channel) {
		return EncryptUtil.MD5Purity(userid + channel).toLowerCase();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			String call = path.substring(path.lastIndexOf('/') + 1);
			if (!"POST".equals(ex.getRequestMethod())) {
				send(ex, 405, "POST only");
				return;
			}
			Map<String, String> req;
			try {
				byte[] body = ZipUtils.decompress(ex.getRequestBody().readAllBytes());
				req = parse(Encrypt.decode(new String(body, StandardCharsets.UTF_8)));
			} catch (IOException | JSONException | RuntimeException bad) {
				send(ex, 400, "bad request body: " + bad);
				return;
			}
			String answer;
			synchronized (LOCK) {
				switch (call) {
					case "login": answer = login(req); break;
					case "checkChannel": answer = checkChannel(req); break;
					case "pay": answer = pay(req); break;
					default:
						send(ex, 404, "no such call: " + call);
						return;
				}
			}
			send(ex, 200, Encrypt.encode(answer));
		}
	}

	private String login(Map<String, String> req) {
		String userid = req.getOrDefault("a", "");
		String[] user = user(userid);
		String closed = load("channels.properties").getProperty(req.getOrDefault("c", ""));
		if (user == null)
			return answer("1", "unknown user", null);
		if (closed == null)
			return answer("1", "unknown channel", null);
		if (!loginSign(userid, req.get("c")).equalsIgnoreCase(req.getOrDefault("b", "")))
			return answer("1", "bad sign", null);
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("userid", userid);
		data.put("player_account", user[1]);
		data.put("logintime", time);
		data.put("sign", EncryptUtil.MD5Purity(userid + user[1] + time).toLowerCase());
		data.put("player_pwd", user[2]);
		data.put("closed", closed);
		data.put("is_binding", user[0]);
		return answer("0", "ok", data);
	}

	private String checkChannel(Map<String, String> req) {
		String closed = load("channels.properties").getProperty(req.getOrDefault("a", ""));
		if (closed == null)
			return answer("1", "unknown channel", null);
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("closed", closed);
		return answer("0", "ok", data);
	}

	private String pay(Map<String, String> req) {
		String userid = req.getOrDefault("b", "");
		String money = req.getOrDefault("c", "");
		if (user(userid) == null)
			return answer("1", "unknown user", null);
		if (!money.matches("[0-9]{1,18}") || Long.parseLong(money) <= 0)
			return answer("1", "bad money", null);
		String payorer = "PO" + System.currentTimeMillis() + String.format("%04d", orderSeq.incrementAndGet() % 10000);
		String line = String.join("\t", payorer, req.getOrDefault("a", ""), userid, money,
				req.getOrDefault("d", ""), req.getOrDefault("e", ""), req.getOrDefault("f", ""));
		try {
			dir.mkdirs();
			Files.write(new File(dir, "orders.txt").toPath(), (line.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			return answer("1", "order not kept: " + e, null);
		}
		Map<String, String> data = new LinkedHashMap<String, String>();
		data.put("userid", userid);
		data.put("payorer", payorer);
		data.put("money", String.valueOf(Long.parseLong(money)));
		return answer("0", "ok", data);
	}

	/** {bound, account, password} of a known user, or null. */
	private String[] user(String userid) {
		String v = load("users.properties").getProperty(userid);
		return v == null ? null : v.split("\t", 3);
	}

	private Properties load(String name) {
		Properties p = new Properties();
		File f = new File(dir, name);
		if (f.isFile()) {
			try (Reader r = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return p;
	}

	private void store(Properties p, String name) {
		dir.mkdirs();
		try (Writer w = Files.newBufferedWriter(new File(dir, name).toPath(), StandardCharsets.UTF_8)) {
			p.store(w, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String answer(String error, String msg, Map<String, String> data) {
		try {
			return new JSONObject().put("error", error).put("msg", msg)
					.put("data", new JSONObject(data == null ? new LinkedHashMap<String, String>() : data)).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The request's keys with their values as text. */
	private static Map<String, String> parse(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Iterator<String> keys = o.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, o.optString(key));
		}
		return map;
	}

	private static void send(HttpExchange ex, int code, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		ex.getResponseBody().write(b);
	}
}

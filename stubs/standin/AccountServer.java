// Stand-in for the game's account server (part of the stand-in for the game's servers, see
// StandInServer): login check and registration against a real account table.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Properties;

import org.json.JSONObject;

/**
 * /account/check/&lt;urlencoded name`pw&gt; and /account/reg/&lt;urlencoded name`pw`union&gt; (name and pw
 * both empty: one-tap registration with a generated name and password). Accounts live in
 * root/accounts.properties (name=password), read on every request so tests may seed it.
 * Answers {"rescode":"..."}: check 1 ok, 2 wrong password, 3 unknown name; reg 0 registered, 1
 * empty name, 2 empty password, 3 name taken, 6 no user_agent header, 7 union missing or not a
 * number, 8 name or password not 6-16 letters/digits, 9 anything else.
 */
final class AccountServer implements HttpHandler {

	private static final String VALID = "[A-Za-z0-9]{6,16}";
	private static final String ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789";

	private final File table;
	private final SecureRandom random = new SecureRandom();

	AccountServer(File root) {
		this.table = new File(root, "accounts.properties");
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		StandInServer.requests.add(ex.getRequestURI().toString());
		try (ex) {
			String path = ex.getRequestURI().getRawPath();
			String answer;
			if (path.startsWith("/account/check/"))
				answer = check(decode(path.substring("/account/check/".length())));
			else if (path.startsWith("/account/reg/"))
				answer = register(decode(path.substring("/account/reg/".length())),
						ex.getRequestHeaders().getFirst("user_agent"));
			else {
				StandInServer.send(ex, 404, "text/plain", "unknown " + path);
				return;
			}
			StandInServer.send(ex, 200, "application/json; charset=UTF-8", answer);
		}
	}

	private static String decode(String raw) {
		try {
			return URLDecoder.decode(raw, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException bad) {
			return null;
		}
	}

	private static String code(String rescode) {
		return "{\"rescode\":\"" + rescode + "\"}";
	}

	private synchronized String check(String arg) throws IOException {
		String[] parts = arg == null ? null : arg.split("`", -1);
		if (parts == null || parts.length != 2)
			return code("9");
		String pw = load().getProperty(parts[0]);
		if (pw == null)
			return code("3");
		return code(pw.equals(parts[1]) ? "1" : "2");
	}

	private synchronized String register(String arg, String userAgent) throws IOException {
		String[] parts = arg == null ? null : arg.split("`", -1);
		if (parts == null || parts.length > 3)
			return code("9");
		if (userAgent == null || userAgent.isEmpty())
			return code("6");
		if (parts.length < 3 || !parts[2].matches("-?\\d{1,18}"))
			return code("7");
		String name = parts[0];
		String pw = parts[1];
		Properties accounts = load();
		boolean oneTap = name.isEmpty() && pw.isEmpty();
		if (oneTap) {
			do {
				name = "u" + randomString(9);
			} while (accounts.containsKey(name));
			pw = randomString(8);
		} else if (name.isEmpty())
			return code("1");
		else if (pw.isEmpty())
			return code("2");
		else if (!name.matches(VALID) || !pw.matches(VALID))
			return code("8");
		else if (accounts.containsKey(name))
			return code("3");
		accounts.setProperty(name, pw);
		save(accounts);
		if (oneTap)
			return "{\"rescode\":\"0\",\"name\":" + JSONObject.quote(name) + ",\"pw\":"
					+ JSONObject.quote(pw) + "}";
		return code("0");
	}

	private String randomString(int length) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < length; i++)
			b.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
		return b.toString();
	}

	private Properties load() throws IOException {
		Properties p = new Properties();
		if (table.isFile())
			try (InputStream in = new FileInputStream(table)) {
				p.load(in);
			}
		return p;
	}

	private void save(Properties p) throws IOException {
		try (OutputStream out = new FileOutputStream(table)) {
			p.store(out, "stand-in account table: name=password");
		}
	}
}

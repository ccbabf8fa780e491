/*
 * Stand-in for the studio's push back end, which cannot be had here: a plain server on the JDK's
 * HttpServer that answers the scripts the plug-in calls (psgeturl.php, psregistrar.php, psgetdata.php,
 * psgetgroup.php, psgetpmdata.php) for any host, proxy-form requests included, from DATA_DIR:
 *   devices.txt  written by psregistrar.php, one registration a line: package;psuid;date;timeoffset
 *   pushes.txt   queued pushes: pushid;gamepackage;muid;title;text;url;version;flag;smallicon;group
 *   groups.txt   group;package, one package of a group a line
 *   news.txt     package;title;image;description (or fewer: package;title)
 * Run: java stubs/pushserver/PushServer.java PORT DATA_DIR
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushServer {
	// the key the plug-in signs its requests with (PSInit.secretKey, PSService.secretKey)
	static final String SECRET_KEY = "YOUR_SECRET_KEY";

	private final HttpServer server;
	private final Path dataDir;

	public PushServer(int port, Path dataDir) throws IOException {
		this.dataDir = Files.createDirectories(dataDir);
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parseQuery(exchange.getRequestURI().getQuery());
		StringBuilder body = new StringBuilder();
		int status = 200;
		switch (path.substring(path.lastIndexOf('/') + 1)) {
		case "psgeturl.php":
			body.append("http://localhost:").append(getPort()).append("/PushScripts/");
			break;
		case "psregistrar.php":
			if (!signed(query, "packagename", "psuid", "date", "timeoffset")) { status = 403; break; }
			String device = query.get("packagename") + ";" + query.get("psuid") + ";" + query.get("date") + ";" + query.get("timeoffset") + "\n";
			Files.write(dataDir.resolve("devices.txt"), device.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			body.append("ok");
			break;
		case "psgetdata.php":
			if (!signed(query, "psaid", "pslocale")) { status = 403; break; }
			// the client drops the answer's first character, and the last one of each field but the integers 0 and 7
			for (String[] push : rows("pushes.txt", 10)) {
				for (int i = 0; i < 10; i++) {
					body.append(i == 0 ? "" : ";").append(push[i]).append(i == 0 || i == 7 ? "" : " ");
				}
				body.append("\n");
			}
			if (body.length() > 0) { body.insert(0, '\n'); }
			break;
		case "psgetgroup.php":
			if (!signed(query, "psaid", "psgroup")) { status = 403; break; }
			for (String[] member : rows("groups.txt", 2)) {
				if (member[0].equals(query.get("psgroup"))) { body.append(member[1]).append("\n"); }
			}
			if (body.length() > 0) { body.insert(0, '\n'); }
			break;
		case "psgetpmdata.php":
			// q is the store page of the game: ...details?id=PACKAGE; each line loses its last character, the image also its first two
			String store = query.getOrDefault("q", "");
			String gamepackage = store.substring(store.indexOf("id=") + 3);
			for (String[] news : rows("news.txt", 2)) {
				if (news[0].equals(gamepackage)) {
					// a row may stop early: only the lines it has are sent
					String[] lines = news[1].split(";", 3);
					for (int i = 0; i < lines.length; i++) {
						body.append(i == 1 ? "//" : "").append(lines[i]).append(" \n");
					}
					break;
				}
			}
			break;
		default:
			status = 404;
		}
		send(exchange, status, body.toString());
	}

	private boolean signed(Map<String, String> query, String... names) {
		StringBuilder signedText = new StringBuilder();
		for (String name : names) {
			if (!query.containsKey(name)) {
				return false;
			}
			signedText.append(query.get(name));
		}
		return md5(signedText + SECRET_KEY).equals(query.get("hash"));
	}

	private List<String[]> rows(String file, int fields) throws IOException {
		List<String[]> rows = new ArrayList<>();
		Path data = dataDir.resolve(file);
		if (Files.exists(data)) {
			for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
				String[] row = line.split(";", fields);
				if (row.length == fields) { rows.add(row); }
			}
		}
		return rows;
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> values = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) { values.put(pair.substring(0, eq), pair.substring(eq + 1)); }
			}
		}
		return values;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		PushServer server = new PushServer(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("push back end stand-in on http://localhost:" + server.getPort() + "/, data in " + args[1]);
	}
}

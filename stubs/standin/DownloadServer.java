package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Cutting Board download server that utility/UpdateClient asks (DownloadUrl preference).
 * <p>It answers from the versions it is given (download-versions.txt beside it, or the file named as the second
 * argument), one "version|message" a line:</p>
 * <ul>
 * <li>{@code GET /} (or {@code /?current=V}): the newest version on its first line, its message on the next;
 * with {@code current}, only versions newer than V are considered and an empty answer means none.</li>
 * <li>{@code GET /cuttingboard_v<version>.zip}: an update package of a listed version (404 otherwise).</li>
 * </ul>
 * Start: {@code java -cp "target/cuttingboard-1.0.0.jar:target/lib/*" standin.DownloadServer PORT [VERSIONS_FILE]}
 */
public final class DownloadServer {
	public static final String versions_c = "download-versions.txt";
	private static final String packagePrefix_c = "/cuttingboard_v";
	private static final String packageExtension_c = ".zip";

	/** A release offered by the server. */
	public record Release(String version, String message) { }

	private DownloadServer() {}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		List<Release> releases = args.length > 1 ? read(Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) : load();
		start(port, releases);
		System.out.println("Download stand-in on http://localhost:" + port + "/ offering " + releases.size() + " versions");
	}

	/** Starts the server on localhost with the shipped versions file; port 0 picks a free port. */
	public static HttpServer start(int port) throws IOException { return start(port, load()); }

	public static HttpServer start(int port, List<Release> releases) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> answer(exchange, releases));
		server.start();
		return server;
	}

	static List<Release> load() throws IOException {
		try (InputStream is = DownloadServer.class.getResourceAsStream(versions_c)) {
			if (is == null) throw new IOException("Missing " + versions_c);
			return read(Arrays.asList(new String(is.readAllBytes(), StandardCharsets.UTF_8).split("\\R")));
		}
	}

	static List<Release> read(List<String> lines) {
		List<Release> releases = new ArrayList<>();
		for (String line : lines) {
			String l = line.strip();
			if (l.isEmpty() || l.startsWith("#")) continue;
			int bar = l.indexOf('|');
			releases.add(bar < 0 ? new Release(l, "") : new Release(l.substring(0, bar).strip(), l.substring(bar + 1).strip()));
		}
		return releases;
	}

	/** Compares dotted numeric versions ("1.10.0" > "1.9.2"); a missing part counts as 0. */
	static int compare(String a, String b) {
		String[] x = a.split("[.-]"), y = b.split("[.-]");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int c = Integer.compare(part(x, i), part(y, i));
			if (c != 0) return c;
		}
		return 0;
	}

	private static int part(String[] parts, int i) {
		try { return i < parts.length ? Integer.parseInt(parts[i]) : 0; }
		catch (NumberFormatException e) { return 0; }
	}

	/** The newest release, above the current version when one is given. */
	static Optional<Release> newest(List<Release> releases, String current) {
		return releases.stream()
				.filter(r -> current == null || compare(r.version(), current) > 0)
				.max((r, s) -> compare(r.version(), s.version()));
	}

	private static void answer(HttpExchange exchange, List<Release> releases) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String current = query != null && query.startsWith("current=") ? query.substring("current=".length()) : null;
		if (!"GET".equals(exchange.getRequestMethod())) {
			send(exchange, 405, "text/plain", new byte[0]);
		} else if (path.startsWith(packagePrefix_c) && path.endsWith(packageExtension_c)) {
			String version = path.substring(packagePrefix_c.length(), path.length() - packageExtension_c.length());
			Optional<Release> release = releases.stream().filter(r -> r.version().equals(version)).findFirst();
			if (release.isPresent()) send(exchange, 200, "application/zip", zip(release.get()));
			else send(exchange, 404, "text/plain", ("No package for version " + version).getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/") || path.isEmpty()) {
			String text = newest(releases, current).map(r -> r.version() + "\n" + r.message() + "\n").orElse("");
			send(exchange, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	/** The update package of a release: its notes in a directory named after the version. */
	private static byte[] zip(Release release) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
			zos.putNextEntry(new ZipEntry("cuttingboard_v" + release.version() + "/RELEASE.txt"));
			zos.write((release.version() + "\n" + release.message() + "\n").getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
	}
}

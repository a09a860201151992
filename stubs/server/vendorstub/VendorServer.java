/*
 * Stands in for the vendor's API server (tv.vendor.example, tv.corp.vendor.example), which can't
 * be had. It listens on 127.0.0.1:80 (the app's URLs carry no port; stubs/hosts points the names
 * here) and answers only from files in a data folder, served as stored:
 *   /api/app/?action=get_product_by_package&package=P          -> product-P.json
 *   /api/app/?action=get_app_list_by_subject_name_id&name_id=N -> subject-N.json
 *   /api/app/?action=get_weather                               -> weather.json
 *   /api/app/?action=get_client_ip                             -> client-ip.json
 *   any other path, e.g. /files/app.apk                        -> <data>/files/app.apk
 * Anything the folder has no file for is a 404.
 */
package vendorstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VendorServer {
	private final File dataDir;
	private HttpServer server;
	private ExecutorService executor;

	public VendorServer(File dataDir) {
		this.dataDir = dataDir;
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.setExecutor(executor = Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		if (server == null) return;
		server.stop(0);
		executor.shutdownNow();
		server = null;
	}

	private void handle(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			boolean api = "/api/app/".equals(path) || "/api/app".equals(path);
			send(ex, api ? record(query(ex.getRequestURI().getRawQuery())) : inside(path));
		}
	}

	/** The record file for an API call, or null for a call the app doesn't make. */
	private File record(Map<String, String> q) {
		switch (q.getOrDefault("action", "")) {
		case "get_product_by_package": return named("product-", q.get("package"));
		case "get_app_list_by_subject_name_id": return named("subject-", q.get("name_id"));
		case "get_weather": return new File(dataDir, "weather.json");
		case "get_client_ip": return new File(dataDir, "client-ip.json");
		default: return null;
		}
	}

	private File named(String prefix, String key) {
		boolean plain = key != null && !key.isEmpty() && !key.startsWith(".") && !key.matches(".*[/\\\\].*");
		return plain ? new File(dataDir, prefix + key + ".json") : null;
	}

	/** The file under the data folder for a path, or null when the path leaves the folder. */
	private File inside(String path) throws IOException {
		File root = dataDir.getCanonicalFile();
		File f = new File(root, path).getCanonicalFile();
		return f.toPath().startsWith(root.toPath()) ? f : null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void send(HttpExchange ex, File file) throws IOException {
		boolean found = file != null && file.isFile();
		byte[] body = found ? Files.readAllBytes(file.toPath()) : "404\n".getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", found ? type(file.getName()) : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(found ? 200 : 404, "HEAD".equals(ex.getRequestMethod()) ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			if (!"HEAD".equals(ex.getRequestMethod())) out.write(body);
		}
	}

	private static String type(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".json")) return "application/json; charset=utf-8";
		if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".gif")) return "image/gif";
		return "application/octet-stream";
	}

	/** Runs the server alone: java vendorstub.VendorServer <data folder> */
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("usage: java vendorstub.VendorServer <data folder>");
			System.exit(2);
		}
		VendorServer s = new VendorServer(new File(args[0]));
		s.start();
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("vendor stand-in on 127.0.0.1:80, serving " + new File(args[0]).getAbsolutePath());
	}
}

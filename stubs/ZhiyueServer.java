/*
 * Stand-in for the app's content server, not the real one: serves each app's clips and articles
 * from JSON files. Run it as `java stubs/ZhiyueServer.java PORT DATA_DIR`; it answers, on
 * localhost only, GET /clips?app=ID with DATA_DIR/ID/clips.json and GET /articles?app=ID with
 * DATA_DIR/ID/articles.json, and 404 when the file is missing.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ZhiyueServer {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}

	public static HttpServer start(int port, final File dataDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			String name = exchange.getRequestURI().getPath().substring(1);
			String app = null;
			String query = exchange.getRequestURI().getQuery();
			for (String param : query == null ? new String[0] : query.split("&")) {
				if (param.startsWith("app=")) {
					app = param.substring(4);
				}
			}
			File file = new File(new File(dataDir, String.valueOf(app)), name + ".json");
			boolean found = exchange.getRequestMethod().equals("GET") && app != null
					&& (name.equals("clips") || name.equals("articles")) && file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}

/*
 * Stand-in for the server that hosts the app's tracks (not reachable here): a small HTTP file
 * server on loopback that serves the files of one folder by name, with a content type from
 * each file's extension. Whoever starts it gives it its port (0 for any free one) and folder;
 * the placeholder tracks beside this file are the ones the shipped playlist names.
 */
package trackserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public final class TrackServer {
	private final HttpServer server;

	public TrackServer(int port, final File folder) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			try {
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					return;
				}
				exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	private static String contentType(String name) {
		if (name.endsWith(".wav")) return "audio/wav";
		if (name.endsWith(".mp3")) return "audio/mpeg";
		if (name.endsWith(".html")) return "text/html";
		return "application/octet-stream";
	}

	/** The base URL of the served folder, ending in a slash. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}

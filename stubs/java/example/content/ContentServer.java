/*
 * Stand-in for the maker's content server (content.example) and for the site that the app's
 * reachability check asks for (www.google.com): serves the files under one folder, stubs/www, over
 * HTTP on port 80 of this machine. The JVM's jdk.net.hosts.file setting, pointed at stubs/hosts,
 * sends both names here.
 */
package example.content;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ContentServer {

	public static HttpServer start(final File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(root, exchange.getRequestURI().getPath());
				if (file.isDirectory()) {
					file = new File(file, "index.html");
				}
				if (file.isFile()) {
					byte[] body = Files.readAllBytes(file.toPath());
					// Plain bytes, as a server that labels no file type sends them.
					exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}

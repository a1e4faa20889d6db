/*
 * JUnit rule that starts an HTTP server on a folder when a test asks, and stops it after that
 * test.
 */
package com.telvono;

import com.sun.net.httpserver.HttpServer;

import example.content.ContentServer;

import java.io.File;
import java.io.IOException;

import org.junit.rules.ExternalResource;

/** Serves a folder through the content-server stand-in during one test. */
public class StandInServer extends ExternalResource {
	static final File WWW = new File(System.getProperty("stubs.dir"), "www");
	HttpServer server;

	void start(File root) throws IOException {
		server = ContentServer.start(root);
	}

	@Override
	protected void after() {
		if (server != null) {
			// A delay of 0 stops the server without waiting for open exchanges.
			server.stop(0);
		}
	}
}

/*
 * Test plumbing: serveUpdate runs a JDK HttpServer that answers every path with one fixed body and
 * sets nono.update.url, which the update check reads, and waitUntil polls a condition while
 * draining the main looper, where the check posts its result.
 */
package com.wb.cooling;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** Shared by the tests: a local update server and waiting for the update thread's answer. */
final class Helpers {

	private static HttpServer server;

	/** Serves body at a free port on 127.0.0.1 and points the update check at it. */
	static void serveUpdate(final String body) throws IOException {
		// Only one server lives at a time; a second call replaces the first.
		stopServer();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		System.setProperty("nono.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	static void stopServer() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Runs the main looper until condition holds, for up to 10 s. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of a 25 ms sleep make the cap; idling each round runs what the background
		// thread has posted.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

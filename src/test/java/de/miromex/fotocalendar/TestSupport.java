package de.miromex.fotocalendar;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import server.CalendarServer;

/**
 * Shared by the tests: the stand-in calendar server, started once per run, and waiting for work
 * that the app does on its own threads.
 */
public final class TestSupport {
	private static CalendarServer server;

	private TestSupport() {
	}

	/**
	 * Starts the stand-in server on the loopback address and points RestClient at it, before
	 * RestClient reads the setting.
	 */
	public static synchronized CalendarServer server() throws IOException {
		if (server == null) {
			server = CalendarServer.start(0);
			System.setProperty("calendar.server", server.getBaseUrl());
		}
		return server;
	}

	/**
	 * Runs the main looper until the condition holds; fails after 20 seconds.
	 */
	public static void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in time");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}

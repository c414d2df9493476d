package com.calribex.bolh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stubserver.StubServer;

/** The server stand-in for a test class, with these task lines: the app reaches it as its HTTP proxy. */
final class StandIn extends ExternalResource {

	/**
	 * Task lines in StubServer's format, email|title|big_title|text|link|id.
	 */
	private final String[] tasks;
	private HttpServer server;

	StandIn(String... tasks) {
		this.tasks = tasks;
	}

	@Override
	protected void before() throws IOException {
		// StubServer reads the file while starting, so it can be deleted right after.
		Path file = Files.createTempFile("tasks", ".txt");
		Files.write(file, Arrays.asList(tasks));
		// Port 0 takes any free port.
		server = StubServer.start(0, file);
		Files.delete(file);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@Override
	protected void after() {
		server.stop(0);
	}

	/** Registers a user at the stand-in and returns the key that its login answers. */
	static String addUser(String email, String password) throws IOException {
		get("http://app.board-service.example/auth/appregister?email=" + email + "&nickname=tester&password1=" + password + "&password2=" + password + "&town=0");
		return login(email, password);
	}

	static String login(String email, String password) throws IOException {
		return get("http://app.board-service.example/auth/applogin?login_email=" + email + "&login_password=" + password);
	}

	private static String get(String url) throws IOException {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs the main looper until the app's background work has done what is asked, at most 10 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give the 10 s; idling runs what background threads posted to the
		// main looper.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never held.
		assertTrue(done.getAsBoolean());
	}
}

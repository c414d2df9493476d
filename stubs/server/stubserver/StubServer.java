/*
 * Stand-in for the app's two HTTP servers, app.board-service.example (login, registration) and
 * app.pushtasks.example (tasks for notifications), which can't be had here. It keeps registered users
 * in memory and hands out the tasks of a text file, one task a line: email|title|big_title|text|link|id.
 * The app reaches it as an HTTP proxy: set http.proxyHost=127.0.0.1 and http.proxyPort=PORT.
 * Start: java stubs/server/stubserver/StubServer.java PORT TASKFILE
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class StubServer {

	private final Map<String, Map<String, String>> users = new HashMap<>(); // email -> the registration's fields and key
	private final List<String> tasks;

	private StubServer(Path taskFile) throws IOException {
		tasks = new ArrayList<>(Files.readAllLines(taskFile, StandardCharsets.UTF_8));
	}

	public static HttpServer start(int port, Path taskFile) throws IOException {
		StubServer stub = new StubServer(taskFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/auth/appregister", ex -> answer(ex, stub.register(query(ex))));
		server.createContext("/auth/applogin", ex -> answer(ex, stub.login(query(ex))));
		server.createContext("/users/getusertask/", ex -> answer(ex, stub.tasks(ex.getRequestURI().getPath().substring("/users/getusertask/".length()))));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println("stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
	}

	private synchronized String register(Map<String, String> q) {
		if (users.containsKey(q.get("email"))) return "ошибка: пользователь с таким email уже зарегистрирован";
		if (!q.get("password1").equals(q.get("password2"))) return "ошибка: пароли не совпадают";
		q.put("key", UUID.randomUUID().toString().replace("-", ""));
		users.put(q.get("email"), q);
		return "Вы зарегистрированы, " + q.get("nickname") + " (город " + q.get("town") + "). Теперь войдите.";
	}

	private synchronized String login(Map<String, String> q) {
		Map<String, String> user = users.get(q.get("login_email"));
		return user != null && user.get("password1").equals(q.get("login_password")) ? user.get("key") : "";
	}

	// the tasks of the key's user not handed yet; each is handed once
	private synchronized String tasks(String key) {
		StringBuilder answer = new StringBuilder();
		for (Iterator<String> it = tasks.iterator(); it.hasNext(); ) {
			String[] task = it.next().split("\\|", 2);
			Map<String, String> user = users.get(task[0]);
			if (task.length == 2 && user != null && user.get("key").equals(key)) {
				answer.append(answer.length() > 0 ? "/*/" : "").append(task[1]);
				it.remove();
			}
		}
		return answer.toString();
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		return q;
	}

	private static void answer(HttpExchange ex, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}

/*
 * Stand-in for the Boxcar push-notification service, which these machines can't reach.
 * It takes the notification POST that AktorBoxcarAPI sends (form fields user_credentials
 * and notification[title]), refuses a wrong access token with 401, and prints and keeps
 * each notification it accepts.
 *
 * Start: java stubs/BoxcarStandIn.java <port> <token>
 * URL for the server's boxcar.url setting: http://127.0.0.1:<port>/api/notifications
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoxcarStandIn {

	/** the titles of the accepted notifications */
	public final List<String> notifications = new CopyOnWriteArrayList<String>();
	private final String token;

	public BoxcarStandIn(int port, String token) throws IOException {
		this.token = token;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/api/notifications", this::notification);
		server.start();
		System.out.println("Boxcar stand-in on http://127.0.0.1:" + port + "/api/notifications");
	}

	private void notification(HttpExchange exchange) throws IOException {
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		int status;
		String answer;
		if (!token.equals(form.get("user_credentials"))) {
			status = 401;
			answer = "{\"error\": \"wrong access token\"}";
		} else if (form.get("notification[title]") == null) {
			status = 422;
			answer = "{\"error\": \"notification[title] missing\"}";
		} else {
			notifications.add(form.get("notification[title]"));
			System.out.println("Boxcar notification #" + notifications.size() + ": " + form.get("notification[title]"));
			status = 201;
			answer = "{\"id\": " + notifications.size() + "}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	public static void main(String[] args) throws IOException {
		new BoxcarStandIn(Integer.parseInt(args[0]), args[1]);
	}
}

/*
 * Stand-in for the LAN power strip with four sockets, which these machines don't have.
 * It answers what Powersocket sends to the strip's web page, the socket states kept in memory:
 *   POST /login.html  pw=<password>   logs in; the page shows the states as "var ctl = [1,0,1,0];"
 *   POST /            ctl1..ctl4=0|1  switches those sockets while logged in
 *   GET  /login.html                  logs out
 * Not logged in, every page is the login page, without states. It prints each switch.
 *
 * Start: java stubs/PowerStripStandIn.java <port> <password>
 * Register it with the ip 127.0.0.1:<port>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class PowerStripStandIn {

	private final String password;
	private final int[] ctl = new int[4];
	private boolean loggedIn = false;

	public PowerStripStandIn(int port, String password) throws IOException {
		this.password = password;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::page);
		server.start();
		System.out.println("Power strip stand-in on 127.0.0.1:" + port);
	}

	private synchronized void page(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		boolean post = "POST".equals(exchange.getRequestMethod());
		if (exchange.getRequestURI().getPath().equals("/login.html")) {
			loggedIn = post && ("pw=" + password).equals(URLDecoder.decode(body, StandardCharsets.UTF_8));
		} else if (post && loggedIn) {
			for (String field : body.split("&")) {
				String[] kv = field.split("=", 2);
				if (kv.length == 2 && kv[0].matches("ctl[1-4]")) {
					ctl[kv[0].charAt(3) - '1'] = kv[1].equals("1") ? 1 : 0;
					System.out.println("Socket " + kv[0].charAt(3) + " switched " + (kv[1].equals("1") ? "on" : "off"));
				}
			}
		}
		String html = loggedIn
				? "<html><script>var ctl = [" + ctl[0] + "," + ctl[1] + "," + ctl[2] + "," + ctl[3] + "];</script><body>Sockets</body></html>"
				: "<html><body><form method=\"post\" action=\"/login.html\"><input type=\"password\" name=\"pw\"/></form></body></html>";
		byte[] answer = html.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		exchange.sendResponseHeaders(200, answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		new PowerStripStandIn(Integer.parseInt(args[0]), args[1]);
	}
}

/*
 * Drives the server end to end over HTTP. Before all tests it starts a BoxcarStandIn and the
 * BrainApplication server on free ports, and points boxcar.url, boxcar.token and brain.db at them
 * through system properties. brain.db is read when a server starts, the boxcar settings when a
 * notification is sent. Most tests share that server and its database, so each test uses its own
 * ids. Power strips are PowerStripStandIn instances on their own ports, registered by JSON, and
 * droppingStrip gives one that cuts the connection when asked to switch. A few tests call trigger
 * and actor classes directly.
 */
package edu.daltalia.brainbox;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import edu.daltalia.brainbox.outputs.AktorBoxcarAPI;
import edu.daltalia.brainbox.outputs.Powersocket;
import edu.daltalia.triggers.TriggerEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.Component;

import stubs.BoxcarStandIn;
import stubs.PowerStripStandIn;

/**
 * The jobs of the server, run through BrainApplication as main starts it, over real HTTP.
 */
class BrainApplicationTest {

	/**
	 * JUnit's temporary directory, which holds the db files of the run.
	 */
	@TempDir
	static File dir;
	static int port;
	static Component server;
	static BoxcarStandIn boxcar;
	static HttpClient http = HttpClient.newHttpClient();

	/**
	 * Binding port 0 lets the system pick a free port; its number is returned after the socket
	 * closes.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// brain.db must be set before startServer, because the application reads it when it
		// starts.
		int boxcarPort = freePort();
		boxcar = new BoxcarStandIn(boxcarPort, "token");
		System.setProperty("boxcar.url", "http://127.0.0.1:" + boxcarPort + "/api/notifications");
		System.setProperty("boxcar.token", "token");
		System.setProperty("brain.db", new File(dir, "brain.db4o").getPath());
		port = freePort();
		server = BrainApplication.startServer(port);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	static HttpResponse<String> get(int port, String path) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	static HttpResponse<String> post(int port, String path, String type, String body) throws Exception {
		return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Asserts a 200 status and names the path in the failure message.
	 */
	static String get(String path) throws Exception {
		HttpResponse<String> response = get(port, path);
		assertEquals(200, response.statusCode(), path);
		return response.body();
	}

	static HttpResponse<String> postJson(String path, String json) throws Exception {
		return post(port, path, "application/json", json);
	}

	/** registers a strip on a new stand-in and answers its id */
	static String registerStrip(String id, String password) throws Exception {
		// The strip always expects the password secret. Passing another one registers a strip
		// whose login will fail.
		int stripPort = freePort();
		new PowerStripStandIn(stripPort, "secret");
		postJson("/powersockets", "{\"id\": \"" + id + "\", \"ip\": \"127.0.0.1:" + stripPort + "\", \"password\": \"" + password + "\"}");
		return id;
	}

	/** a strip that logs in and out, but drops the connection when asked to switch; answers its port */
	static int droppingStrip() throws Exception {
		// A raw socket lets the handler drop a connection instead of answering it.
		ServerSocket server = new ServerSocket(0);
		Thread thread = new Thread(() -> {
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String request = in.readLine();
					int length = 0;
					// Headers run up to the empty line. content-length: is 15 characters, so
					// substring(15) is the value, and the body is skipped before answering.
					for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
						if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
					}
					in.skip(length);
					if (request.startsWith("POST / ")) {
						// Linger on with timeout 0 makes the close reset the connection, so the
						// switch POST gets no answer at all.
						socket.setSoLinger(true, 0);
					} else {
						// Content-Length 20 is exactly the length of the body var ctl =
						// [0,0,0,0];, all sockets off. Login, logout and every other request get
						// this page.
						socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 20\r\nConnection: close\r\n\r\nvar ctl = [0,0,0,0];".getBytes());
					}
				} catch (Exception e) {
					// Any error, including a failed accept, ends the loop and the thread.
					return;
				}
			}
		});
		// Daemon, so the endless loop does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	/**
	 * The strip's JSON carries a states array with one entry per socket, for example [1,0,1,0].
	 */
	static String states(String powerid) throws Exception {
		return new JSONObject(get("/powersockets/" + powerid)).getJSONArray("states").toString();
	}

	@Test
	void startStopAndRestartKeepEverything() throws Exception {
		// This test uses its own db file and port, so the restart reopens exactly what was written
		// here. The shared server opened its file earlier and is not affected.
		System.setProperty("brain.db", new File(dir, "restart.db4o").getPath());
		int ownPort = freePort();
		Component own = BrainApplication.startServer(ownPort);
		// Two readings for r1 give a history of two, and the last value comes back as 22.0.
		post(ownPort, "/sensors", "application/json", "{\"id\": \"r1\", \"value\": 20.5}");
		post(ownPort, "/sensors", "application/json", "{\"id\": \"r1\", \"value\": 22}");
		post(ownPort, "/powersockets", "application/json", "{\"id\": \"rp\", \"ip\": \"127.0.0.1:1\", \"password\": \"pw\"}");
		post(ownPort, "/triggers", "application/json", "{\"id\": \"rt\", \"sensorid\": \"r1\", \"aktorid\": \"rp\", \"limit\": 30, \"direction\": 1, \"actionstring\": [\"1\",\"\"]}");
		// Stopping closes the db file, so the second start can open it again.
		own.stop();

		own = BrainApplication.startServer(ownPort);
		try {
			JSONObject sensor = new JSONObject(get(ownPort, "/sensors/r1").body());
			assertEquals(2, sensor.getJSONArray("history").length());
			assertEquals("22.0", sensor.getString("input"));
			// Exactly rp is listed, since this file holds nothing from the other tests.
			assertEquals("[\"rp\"]", get(ownPort, "/powersockets").body());
			JSONObject trigger = new JSONObject(get(ownPort, "/triggers/rt").body());
			assertEquals("rp", trigger.getString("aktorid"));
			assertEquals("[\"1\",\"\"]", trigger.getJSONArray("actionstring").toString());
		} finally {
			own.stop();
		}
	}

	@Test
	void postedReadingsKeepTheLastTenValues() throws Exception {
		assertEquals(200, postJson("/sensors", "{\"id\": \"s1\", \"value\": 0, \"location\": \"Keller\", \"type\": \"temp\"}").statusCode());
		// Together with the first reading this makes twelve values, 0 to 11. The history keeps
		// ten, so 0 and 1 drop out and the oldest kept value is 2.0.
		for (int i = 1; i <= 11; i++) {
			Thread.sleep(2);
			postJson("/sensors", "{\"id\": \"s1\", \"value\": " + i + "}");
		}
		JSONObject sensor = new JSONObject(get("/sensors/s1"));
		assertEquals("11.0", sensor.getString("input"));
		// The type from the first post is kept, even though the later posts leave it out.
		assertEquals("temp", sensor.getString("type"));
		assertEquals(10, sensor.getJSONArray("history").length());
		assertEquals(2.0, sensor.getJSONArray("history").getJSONObject(0).getDouble("value"));
	}

	@Test
	void badJsonAnswers422() throws Exception {
		// Truncated JSON and a non-numeric limit are both answered with 422.
		assertEquals(422, postJson("/sensors", "{\"id\": ").statusCode());
		assertEquals(422, postJson("/triggers", "{\"id\": \"x\", \"limit\": \"high\"}").statusCode());
	}

	@Test
	void readSensors() throws Exception {
		// This sensor has no value, and its comment holds escaped quotes; both must round-trip
		// through the list and the single item.
		postJson("/sensors", "{\"id\": \"s2\", \"comment\": \"no \\\"value\\\" yet\"}");
		postJson("/sensors", "{\"id\": \"s3\", \"value\": 1}");
		String list = get("/sensors");
		assertTrue(list.contains("\"s2\"") && list.contains("\"s3\""), list);
		assertEquals("no \"value\" yet", new JSONObject(get("/sensors/s2")).getString("comment"));
	}

	@Test
	void registerAndUpdatePowerStripByJson() throws Exception {
		postJson("/powersockets", "{\"id\": \"j1\", \"ip\": \"127.0.0.1:1\", \"password\": \"pw\", \"comment\": \"Flur\"}");
		postJson("/powersockets", "{\"id\": \"j1\", \"comment\": \"\\\"Kueche\\\"\\nlinks\"}");
		// Counting by split: ["x","j1"] split on "j1" gives two parts, so one occurrence, and a
		// second copy would give three parts.
		assertEquals(1, get("/powersockets").split("\"j1\"").length - 1);
		JSONObject strip = new JSONObject(get("/powersockets/j1"));
		assertEquals("\"Kueche\"\nlinks", strip.getString("comment"));
		assertEquals("127.0.0.1:1", strip.getString("ip"));
		// a new strip needs ip and password
		assertEquals(422, postJson("/powersockets", "{\"id\": \"j2\", \"ip\": \"127.0.0.1:1\"}").statusCode());
	}

	@Test
	void registerPowerStripByForm() throws Exception {
		// The form page must offer the password field that the POST below uses.
		assertTrue(get("/config/powersocket").contains("name=\"power_pw\""));
		String form = "application/x-www-form-urlencoded";
		HttpResponse<String> created = post(port, "/config/powersocket", form, "power_id=f1&power_ip=127.0.0.1%3A1&power_pw=pw&power_comment=Bad");
		assertEquals(201, created.statusCode());
		assertEquals("OK: f1", created.body());
		assertEquals("Bad", new JSONObject(get("/powersockets/f1")).getString("comment"));
		// a known id is updated, not stored twice
		post(port, "/config/powersocket", form, "power_id=f1&power_ip=127.0.0.1%3A2&power_pw=pw");
		assertEquals(1, get("/powersockets").split("\"f1\"").length - 1);
		assertEquals("127.0.0.1:2", new JSONObject(get("/powersockets/f1")).getString("ip"));

		// Without power_pw the form route answers 400, where the JSON route answers 422 for a
		// missing password.
		assertEquals(400, post(port, "/config/powersocket", form, "power_id=f2&power_ip=127.0.0.1%3A1").statusCode());
	}

	@Test
	void readPowerStripsWithLiveStates() throws Exception {
		// A fresh strip has all four sockets off.
		registerStrip("g1", "secret");
		assertTrue(get("/powersockets").contains("\"g1\""));
		assertEquals("[0,0,0,0]", states("g1"));
	}

	@Test
	void switchSockets() throws Exception {
		registerStrip("w1", "secret");
		// on [1,3] and off [2] turn sockets 1 and 3 on, which gives [1,0,1,0].
		assertEquals("{\"result\": \"success\"}", postJson("/powersockets/w1", "{\"on\": [1,3], \"off\": [2]}").body());
		assertEquals("[1,0,1,0]", states("w1"));

		// w2 sends the password wrong to a strip that expects secret, so its login fails and the
		// answer body holds an error. An unknown id and a strip that drops the connection give an
		// error body as well.
		registerStrip("w2", "wrong");
		assertTrue(postJson("/powersockets/w2", "{\"on\": [1], \"off\": []}").body().contains("\"error\""));
		assertTrue(postJson("/powersockets/unknown", "{\"on\": [1], \"off\": []}").body().contains("\"error\""));
		postJson("/powersockets", "{\"id\": \"w3\", \"ip\": \"127.0.0.1:" + droppingStrip() + "\", \"password\": \"secret\"}");
		assertTrue(postJson("/powersockets/w3", "{\"on\": [1], \"off\": []}").body().contains("\"error\""));
	}

	@Test
	void setUpTriggers() throws Exception {
		postJson("/sensors", "{\"id\": \"ts\"}");
		postJson("/powersockets", "{\"id\": \"tp\", \"ip\": \"127.0.0.1:1\", \"password\": \"pw\"}");
		// A full trigger: above 5 on sensor ts, actor tp, with action entries 1 and 2.
		assertEquals(200, postJson("/triggers", "{\"id\": \"t1\", \"sensorid\": \"ts\", \"aktorid\": \"tp\", \"limit\": 5, \"direction\": 1, \"flapping\": 0.5, \"actionstring\": [\"1\",\"2\"], \"description\": \"warm\"}").statusCode());
		// an update changes only what it names
		assertEquals(200, postJson("/triggers", "{\"id\": \"t1\", \"limit\": 7, \"description\": \"\\\"sehr\\\" warm\"}").statusCode());
		// There is still one t1. The fields the update left out keep their earlier values, and the
		// limit comes back as 7.0.
		assertEquals(1, get("/triggers").split("\"t1\"").length - 1);
		JSONObject trigger = new JSONObject(get("/triggers/t1"));
		assertEquals("ts", trigger.getString("sensorid"));
		assertEquals("7.0", trigger.getString("limit"));
		assertEquals("tp", trigger.getString("aktorid"));
		assertEquals("\"sehr\" warm", trigger.getString("description"));
		assertEquals("[\"1\",\"2\"]", trigger.getJSONArray("actionstring").toString());
		// A trigger with only an aktorid and no sensor is accepted too.
		assertEquals(200, postJson("/triggers", "{\"id\": \"t2\", \"aktorid\": \"boxcar\"}").statusCode());
		// an unknown id answers the list, as for sensors and strips
		assertTrue(get("/triggers/unknown").contains("\"t1\""));
	}

	@Test
	void readingPastTheLimitSwitchesThePowerStrip() throws Exception {
		// a1 starts with sockets 1 and 3 on, that is [1,0,1,0].
		registerStrip("a1", "secret");
		postJson("/powersockets/a1", "{\"on\": [1,3], \"off\": []}");
		postJson("/sensors", "{\"id\": \"sa\"}");
		// The actionstring holds the on list and the off list: switch socket 2 on, and 1 and 3
		// off.
		postJson("/triggers", "{\"id\": \"ta\", \"sensorid\": \"sa\", \"aktorid\": \"a1\", \"limit\": 25, \"direction\": 1, \"actionstring\": [\"2\",\"1,3\"]}");
		// tn names an actor id for which nothing is stored, with the same limit; the reading of 26
		// must still be answered with 200.
		postJson("/triggers", "{\"id\": \"tn\", \"sensorid\": \"sa\", \"aktorid\": \"none\", \"limit\": 25, \"direction\": 1}");
		// 24 is not above 25, so nothing switches.
		postJson("/sensors", "{\"id\": \"sa\", \"value\": 24}");
		assertEquals("[1,0,1,0]", states("a1"));
		// 26 is above 25, so socket 2 goes on and sockets 1 and 3 go off.
		assertEquals(200, postJson("/sensors", "{\"id\": \"sa\", \"value\": 26}").statusCode());
		assertEquals("[0,1,0,0]", states("a1"));
	}

	@Test
	void readingPastTheLimitSendsBoxcarNotification() throws Exception {
		postJson("/sensors", "{\"id\": \"sb\"}");
		// Direction -1 with limit 10: the reading 12 sends nothing, and 9 sends the title Zu kalt!
		// to the Boxcar listener.
		postJson("/triggers", "{\"id\": \"tb\", \"sensorid\": \"sb\", \"aktorid\": \"boxcar\", \"limit\": 10, \"direction\": -1, \"actionstring\": [\"Zu kalt!\"]}");
		postJson("/sensors", "{\"id\": \"sb\", \"value\": 12}");
		assertFalse(boxcar.notifications.contains("Zu kalt!"));
		postJson("/sensors", "{\"id\": \"sb\", \"value\": 9}");
		assertTrue(boxcar.notifications.contains("Zu kalt!"));
	}

	@Test
	void boxcarRefusesWrongToken() {
		// The token is read on each call, so this call gets a 401 from BoxcarStandIn. The finally
		// block restores the token for the tests that follow.
		System.setProperty("boxcar.token", "wrong");
		try {
			assertFalse(new AktorBoxcarAPI("boxcar", "refused").fireAction(List.of("refused")));
			assertFalse(boxcar.notifications.contains("refused"));
		} finally {
			System.setProperty("boxcar.token", "token");
		}
	}

	@Test
	void shouldFireInItsDirection() {
		// Limit 20: direction 1 fires strictly above it, direction 0 strictly below it, and 20.0
		// itself fires neither.
		TriggerEvent above = new TriggerEvent("up", null, null);
		above.setLimit(20.0);
		above.setDirection(1);
		assertTrue(above.shouldFire(20.5));
		assertFalse(above.shouldFire(20.0));
		TriggerEvent below = new TriggerEvent("down", null, null);
		below.setLimit(20.0);
		below.setDirection(0);
		assertTrue(below.shouldFire(19.5));
		assertFalse(below.shouldFire(20.0));
	}

	@Test
	void powersocketActionNeedsOnAndOffList() {
		// A one-entry action list has no off list, so fireAction answers false.
		assertFalse(new Powersocket("x", "127.0.0.1:1", "pw").fireAction(List.of("1")));
	}
}

// Stand-in for the game's server (every endpoint APIHandler calls) and for the crash-report server
// (ErrorDispatcher's report POST): a plain in-memory HTTP server on 127.0.0.1, started by the
// launcher and the tests. It keeps users, messages, uploaded pictures and crash reports in memory
// and answers each call from what it was sent.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {

	/** One request as it arrived. */
	public static class Received {
		public final String method;
		public final String path;
		public final Map<String, String> query;
		public final String body;

		Received(String method, String path, Map<String, String> query, String body) {
			this.method = method;
			this.path = path;
			this.query = query;
			this.body = body;
		}
	}

	private static class Failure extends Exception {
		final int status;

		Failure(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}

	private static final String[] USER_TEXT = {"name", "email", "facebookEmail", "password", "pictureUrl", "fbId"};
	private static final String[] USER_FLAGS = {"registered", "reported", "allowRandom", "allowPush", "allowEmail"};
	private static final String[] MESSAGE_FIELDS = {"messageBody", "difficulty", "timeLimit", "timestamp", "shape", "complete", "reported", "random", "singlePlayer"};

	private final HttpServer server;
	private final String base;
	// Users as they go out; messages with "fromKey" / "toKey" in place of the embedded users.
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	private final Map<String, JSONObject> messages = new LinkedHashMap<String, JSONObject>();
	private final Map<String, byte[]> pictures = new HashMap<String, byte[]>();
	private final List<String> crashReports = new ArrayList<String>();
	private final Map<String, Received> lastRequests = new HashMap<String, Received>();
	private final Random random = new Random();
	private int nextId = 1;

	private GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", exchange -> handle(exchange));
	}

	public static GameServer start() throws IOException {
		GameServer gameServer = new GameServer();
		gameServer.server.start();
		return gameServer;
	}

	public void stop() {
		server.stop(0);
	}

	/** The root APIHandler.URL_ROOT stands for: "http://127.0.0.1:PORT/". */
	public String apiUrl() {
		return base;
	}

	/** Where crash reports are posted. */
	public String reportUrl() {
		return base + "error";
	}

	/** Copies of every stored user, oldest first. */
	public synchronized List<JSONObject> users() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			for (JSONObject user : users.values())
				list.add(new JSONObject(user.toString()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	/** Every stored message as it goes out, oldest first. */
	public synchronized List<JSONObject> messages() {
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			for (JSONObject message : messages.values())
				list.add(new JSONObject(messageOut(message).toString()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	public synchronized List<String> crashReports() {
		return new ArrayList<String>(crashReports);
	}

	/** The last request to a path such as "user" or "message", or null. */
	public synchronized Received lastRequest(String path) {
		return lastRequests.get(path);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().substring(1);
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			byte[] data = exchange.getRequestBody().readAllBytes();
			String body = new String(data, StandardCharsets.UTF_8);
			String method = exchange.getRequestMethod();
			lastRequests.put(path, new Received(method, path, query, body));

			Object answer;
			String route = method + " " + path;
			if (route.equals("POST user"))
				answer = postUser(query, new JSONObject(body));
			else if (route.equals("GET reset"))
				answer = reset(query);
			else if (route.equals("GET messages/from"))
				answer = messagesOf("fromKey", query.get("userKey"));
			else if (route.equals("GET messages/to"))
				answer = messagesOf("toKey", query.get("userKey"));
			else if (route.equals("GET message"))
				answer = messageOut(known(messages, query.get("messageKey")));
			else if (route.equals("POST message"))
				answer = postMessage(new JSONObject(body));
			else if (route.equals("GET user/random"))
				answer = randomUser(query.get("userKey"));
			else if (route.equals("GET change"))
				answer = known(users, query.get("key")).put("password", query.get("password"));
			else if (route.equals("GET change_name"))
				answer = known(users, query.get("key")).put("name", query.get("name"));
			else if (route.equals("GET upload_picture"))
				answer = base + "upload?key=" + known(users, query.get("key")).getString("key");
			else if (route.equals("POST upload"))
				answer = upload(known(users, query.get("key")), exchange.getRequestHeaders().getFirst("Content-Type"), data);
			else if (method.equals("GET") && pictures.containsKey(path)) {
				send(exchange, 200, "image/jpeg", pictures.get(path));
				return;
			}
			else if (route.equals("POST error")) {
				crashReports.add(body);
				answer = "";
			}
			else
				throw new Failure(404, "no such call: " + route);

			if (answer instanceof String)
				send(exchange, 200, "text/plain; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Failure failure) {
			send(exchange, failure.status, "text/plain; charset=utf-8", failure.getMessage().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(exchange, 400, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery == null)
			return query;
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return query;
	}

	private static JSONObject known(Map<String, JSONObject> store, String key) throws Failure {
		JSONObject found = key == null ? null : store.get(key);
		if (found == null)
			throw new Failure(404, "unknown key: " + key);
		return found;
	}

	// ---- users

	private JSONObject findUser(String field, String value) {
		if (value == null || value.isEmpty())
			return null;
		for (JSONObject user : users.values())
			if (user.optString(field).equalsIgnoreCase(value))
				return user;
		return null;
	}

	/** A new user with a fresh key, the fields taken from what was sent. */
	private JSONObject newUser(JSONObject from, boolean registered) throws Exception {
		JSONObject user = new JSONObject();
		String key = "user" + (nextId++);
		user.put("key", key);
		for (String field : USER_TEXT)
			user.put(field, "");
		user.put("pushIdAndroid", new JSONArray());
		user.put("reported", false);
		user.put("allowRandom", true);
		user.put("allowPush", true);
		user.put("allowEmail", true);
		copyUser(user, from);
		user.put("registered", registered);
		users.put(key, user);
		return user;
	}

	/** Every user field that was sent, except the key. */
	private static void copyUser(JSONObject user, JSONObject from) throws Exception {
		for (String field : USER_TEXT)
			user.put(field, from.optString(field, user.optString(field)));
		for (String field : USER_FLAGS)
			user.put(field, from.optBoolean(field, user.optBoolean(field)));
		JSONArray pushIds = from.optJSONArray("pushIdAndroid");
		if (pushIds != null)
			user.put("pushIdAndroid", pushIds);
	}

	private JSONObject postUser(Map<String, String> query, JSONObject body) throws Exception {
		if ("true".equals(query.get("newUser"))) {
			JSONObject user = findUser("email", body.optString("email"));
			if (user == null)
				return newUser(body, true);
			if (user.optBoolean("registered"))
				throw new Failure(409, "email already registered");
			// An invited user claims the account
			user.put("name", body.optString("name"));
			user.put("password", body.optString("password"));
			return user.put("registered", true);
		}
		if ("true".equals(query.get("facebook"))) {
			String fbId = body.optString("fbId");
			JSONObject owner = findUser("fbId", fbId);
			JSONObject user = users.get(body.optString("key"));
			if (user != null) {
				// Link Facebook to an existing account
				if (owner != null && owner != user)
					throw new Failure(409, "fbId belongs to another user");
				user.put("fbId", fbId);
				user.put("facebookEmail", body.optString("facebookEmail"));
				if (body.optString("name").length() > 0)
					user.put("name", body.optString("name"));
				return user.put("registered", true);
			}
			if (owner == null)
				return newUser(body, true);
			if (!owner.optBoolean("registered")) {
				copyUser(owner, body);
				owner.put("registered", true);
			}
			return owner;
		}
		if ("true".equals(query.get("update"))) {
			JSONObject user = known(users, body.optString("key"));
			copyUser(user, body);
			return user;
		}
		// Login: email and password hash (and the key, when one was sent)
		String email = body.optString("email");
		String key = body.optString("key");
		for (JSONObject user : users.values()) {
			if (user.optBoolean("registered") && user.optString("email").equalsIgnoreCase(email)
					&& user.optString("password").equals(body.optString("password"))
					&& (key.isEmpty() ? !email.isEmpty() : key.equals(user.optString("key"))))
				return user;
		}
		throw new Failure(401, "wrong email or password");
	}

	private JSONObject reset(Map<String, String> query) throws Exception {
		JSONObject user = findUser("email", query.get("email"));
		if (user == null)
			throw new Failure(404, "unknown email");
		return user.put("password", query.get("hash"));
	}

	private JSONObject randomUser(String userKey) throws Failure {
		List<JSONObject> candidates = new ArrayList<JSONObject>();
		for (JSONObject user : users.values())
			if (user.optBoolean("registered") && user.optBoolean("allowRandom") && !user.optString("key").equals(userKey))
				candidates.add(user);
		if (candidates.isEmpty())
			throw new Failure(404, "no random user");
		return candidates.get(random.nextInt(candidates.size()));
	}

	private JSONObject upload(JSONObject user, String contentType, byte[] data) throws Exception {
		// multipart/form-data with one file part: its bytes run from the blank line after the
		// part's headers to the next boundary
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		String text = new String(data, StandardCharsets.ISO_8859_1);
		int partStart = text.indexOf(boundary);
		int start = text.indexOf("\r\n\r\n", partStart) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		if (partStart < 0 || start < 4 || end < 0)
			throw new Failure(400, "no file part");
		String path = "picture/" + user.getString("key") + "-" + (nextId++) + ".jpg";
		pictures.put(path, Arrays.copyOfRange(data, start, end));
		return user.put("pictureUrl", base + path);
	}

	// ---- messages

	private JSONObject messageOut(JSONObject stored) throws Exception {
		JSONObject message = new JSONObject(stored.toString());
		message.remove("fromKey");
		message.remove("toKey");
		message.put("fromUser", users.get(stored.optString("fromKey")));
		message.put("toUser", users.get(stored.optString("toKey")));
		return message;
	}

	private JSONArray messagesOf(String field, String userKey) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject message : messages.values())
			if (message.optString(field).equals(userKey))
				found.add(message);
		// Newest first: by timestamp, and later stored first among equal ones
		Collections.reverse(found);
		found.sort((a, b) -> Double.compare(b.optDouble("timestamp", 0), a.optDouble("timestamp", 0)));
		JSONArray array = new JSONArray();
		for (JSONObject message : found)
			array.put(messageOut(message));
		return array;
	}

	/** A sent user by key, else fbId, else email; a new unregistered user when none matches. */
	private JSONObject resolveUser(JSONObject sent) throws Exception {
		if (sent == null)
			return null;
		JSONObject user = users.get(sent.optString("key"));
		if (user == null)
			user = findUser("fbId", sent.optString("fbId"));
		if (user == null)
			user = findUser("email", sent.optString("email"));
		return user != null ? user : newUser(sent, false);
	}

	private JSONObject postMessage(JSONObject body) throws Exception {
		String key = body.optString("key");
		JSONObject message;
		if (key.isEmpty()) {
			key = "message" + (nextId++);
			message = new JSONObject().put("key", key);
			JSONObject from = resolveUser(body.optJSONObject("fromUser"));
			JSONObject to = resolveUser(body.optJSONObject("toUser"));
			message.put("fromKey", from == null ? null : from.getString("key"));
			message.put("toKey", to == null ? null : to.getString("key"));
			messages.put(key, message);
		}
		else
			message = known(messages, key);
		for (String field : MESSAGE_FIELDS)
			if (body.has(field))
				message.put(field, body.get(field));
		return messageOut(message);
	}
}

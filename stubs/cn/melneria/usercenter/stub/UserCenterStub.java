package cn.melneria.usercenter.stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the remote user center, which can't be had here: a small working user center on a
 * loopback port, for the tests and the example. It keeps the users of stubs/users.txt and what it
 * is sent, and serves, as POST forms, exactly the URLs that UcHttpClient calls. The user whose
 * session cookie comes with a request is the one logged in.
 */
public class UserCenterStub {
	public static final String SESSION_COOKIE = "session";

	/** Users by id: id, userName, nickName, activated, locked, session cookie value. */
	final Map<Long, String[]> users = new HashMap<Long, String[]>();
	/** What was sent, each as its form with title, content and resource decoded. */
	public final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> appMessages = new ArrayList<Map<String, String>>();
	public final List<Map<String, String>> feeds = new ArrayList<Map<String, String>>();
	final HttpServer server;

	public UserCenterStub() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/users.txt"), java.nio.charset.StandardCharsets.UTF_8)) {
			if (!line.startsWith("#")) {
				String[] user = line.split(",");
				users.put(Long.valueOf(user[0]), user);
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** Base url, to hand to UcHttpClient.setUcServer. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Session cookie value of the user with this id. */
	public String session(long id) {
		return users.get(id)[5];
	}

	void serve(HttpExchange exchange) throws IOException {
		Map<String, String> form = readForm(exchange);
		String[] user = users.get(Long.valueOf(form.getOrDefault("uid", "0")));
		String reply;
		switch (exchange.getRequestURI().getPath()) {
		case "/action/message/sendone.jsp":
			String[] sender = null;
			for (String[] u : users.values()) {
				if (u[5].equals(sessionOf(exchange))) {
					sender = u;
				}
			}
			if (sender == null) {
				reply = retReply(1, "not logged in");
			} else {
				form.put("senderId", sender[0]);
				reply = store(messages, form, "receiverId");
			}
			break;
		case "/action/message/sendappmsg.jsp":
			reply = store(appMessages, form, "receiverId");
			break;
		case "/action/feed/create.jsp":
			if (!users.containsKey(Long.valueOf(form.get("creatorId")))) {
				reply = new JSONObject().put("status", 1).put("desc", "no such creator").toString();
			} else {
				feeds.add(form);
				reply = new JSONObject().put("status", 0).toString();
			}
			break;
		case "/intf/getUser.jsp":
			reply = user == null ? "{\"id\":0}" : new JSONObject().put("id", Long.parseLong(user[0])).put("userName", user[1]).put("nickName", user[2]).toString();
			break;
		case "/intf/activate.jsp":
			if (user != null) {
				user[3] = "true";
			}
			reply = String.valueOf(user != null);
			break;
		case "/intf/isActivate.jsp":
			reply = String.valueOf(user != null && Boolean.parseBoolean(user[3]));
			break;
		case "/intf/isLocked.jsp":
			reply = String.valueOf(user != null && Boolean.parseBoolean(user[4]));
			break;
		default:
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	String store(List<Map<String, String>> list, Map<String, String> form, String receiverField) {
		if (!users.containsKey(Long.valueOf(form.get(receiverField)))) {
			return retReply(2, "no such receiver");
		}
		list.add(form);
		return retReply(0, "sent");
	}

	static String retReply(int retCode, String retInfo) {
		return new JSONObject().put("retCode", retCode).put("retInfo", retInfo).toString();
	}

	static String sessionOf(HttpExchange exchange) {
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", new ArrayList<String>())) {
			for (String pair : header.split(";")) {
				String[] nameValue = pair.trim().split("=", 2);
				if (nameValue[0].equals(SESSION_COOKIE) && nameValue.length == 2) {
					return nameValue[1].replace("\"", "");
				}
			}
		}
		return null;
	}

	/** The client url-encodes title, content and resource before the form encoding: they are decoded twice. */
	static Map<String, String> readForm(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
		for (String pair : (body == null ? "" : body).split("&")) {
			String[] nameValue = pair.split("=", 2);
			if (nameValue.length == 2) {
				String value = URLDecoder.decode(nameValue[1], "UTF-8");
				boolean encodedTwice = nameValue[0].equals("title") || nameValue[0].equals("content") || nameValue[0].equals("resource");
				form.put(nameValue[0], encodedTwice ? URLDecoder.decode(value, "UTF-8") : value);
			}
		}
		return form;
	}
}

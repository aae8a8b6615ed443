package discord;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.dv8tion.jda.api.utils.data.DataArray;
import net.dv8tion.jda.api.utils.data.DataObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for Discord, not the service: on 127.0.0.1 it serves the REST calls and the gateway that
 * the bot makes through JDA, for one bot token and the users named at start, and prints what it is
 * sent. Start: DiscordStandIn PORT TOKEN USER_ID:NAME... Typed line: react USER_ID MESSAGE_ID EMOJI.
 */
public class DiscordStandIn extends WebSocketServer {
	private final HttpServer http;
	private final String token;
	private final String botId;
	private final Map<String, DataObject> users = new ConcurrentHashMap<>();
	private final Map<String, String> channels = new ConcurrentHashMap<>(); // channel id -> user id
	private final Map<String, DataObject> messages = new ConcurrentHashMap<>();
	/**
	 * IDs count up from a 19-digit start, so they fit the 17-or-more-digit pattern that handle
	 * routes by, but unlike Discord's snowflakes they hold no timestamp.
	 */
	private final AtomicLong ids = new AtomicLong(1_000_000_000_000_000_000L);
	private final AtomicInteger sequence = new AtomicInteger();
	private final CountDownLatch started = new CountDownLatch(1);

	public DiscordStandIn(int port, String token, String... users) throws IOException, InterruptedException {
		super(new InetSocketAddress("127.0.0.1", 0));
		this.token = token;
		this.botId = String.valueOf(ids.incrementAndGet());
		this.users.put(botId, user(botId, "AuthBot").put("bot", true));
		for (String user : users) {
			String[] idAndName = user.split(":", 2);
			this.users.put(idAndName[0], user(idAndName[0], idAndName[1]));
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.start();
		start();
		started.await();
	}

	public static void main(String[] args) throws Exception {
		DiscordStandIn discord = new DiscordStandIn(Integer.parseInt(args[0]), args[1], Arrays.copyOfRange(args, 2, args.length));
		System.out.println("[Discord] up: api_url=" + discord.apiUrl() + " bot_token=" + args[1] + ". Type: react USER_ID MESSAGE_ID EMOJI");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			String[] words = line.trim().split(" +");
			if (words.length == 4 && words[0].equals("react")) {
				discord.react(words[1], words[2], words[3]);
			} else {
				System.out.println("[Discord] Type: react USER_ID MESSAGE_ID EMOJI");
			}
		}
		System.exit(0);
	}

	public String apiUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void close() throws InterruptedException {
		http.stop(0);
		stop();
	}

	private static DataObject user(String id, String name) {
		return DataObject.empty().put("id", id).put("username", name).put("discriminator", "0");
	}

	private static DataObject error(String message, int code) {
		return DataObject.empty().put("message", message).put("code", code);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = Arrays.stream(exchange.getRequestURI().getPath().split("/")).filter(part -> !part.isEmpty()).toArray(String[]::new);
		String route = exchange.getRequestMethod() + " " + String.join("/", path).replaceAll("\\d{17,}", "*");
		DataObject body = exchange.getRequestMethod().equals("POST") ? DataObject.fromJson(exchange.getRequestBody()) : null;
		int status = 200;
		DataObject response = null;
		if (route.equals("GET gateway")) {
			response = DataObject.empty().put("url", "ws://127.0.0.1:" + getPort());
		} else if (!("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			status = 401;
			response = error("401: Unauthorized", 0);
		} else if (route.equals("GET users/@me")) {
			response = users.get(botId);
		} else if (route.equals("GET users/*")) {
			response = users.get(path[1]);
		} else if (route.equals("POST users/@me/channels")) {
			String userId = body.getString("recipient_id");
			if (users.containsKey(userId)) {
				String channelId = channels.entrySet().stream().filter(entry -> entry.getValue().equals(userId)).map(Map.Entry::getKey)
						.findFirst().orElseGet(() -> String.valueOf(ids.incrementAndGet()));
				channels.put(channelId, userId);
				response = DataObject.empty().put("id", channelId).put("type", 1).put("recipients", DataArray.empty().add(users.get(userId)));
			}
		} else if (route.equals("POST channels/*/messages") && channels.containsKey(path[1])) {
			String id = String.valueOf(ids.incrementAndGet());
			response = DataObject.empty().put("id", id).put("channel_id", path[1]).put("type", 0).put("author", users.get(botId))
					.put("content", body.getString("content", "")).put("mentions", DataArray.empty()).put("mention_roles", DataArray.empty());
			messages.put(id, response);
			String reply = body.optObject("message_reference").map(reference -> " in reply to " + reference.getString("message_id")).orElse("");
			System.out.println("[Discord] message " + id + " to " + users.get(channels.get(path[1])).getString("username") + reply + ":\n"
					+ response.getString("content"));
		} else if (route.equals("GET channels/*/messages/*")) {
			response = messages.get(path[3]);
		} else if (route.matches("PUT channels/\\*/messages/\\*/reactions/[^/]+/@me") && messages.containsKey(path[3])) {
			status = 204;
			react(botId, path[3], path[5]);
		} else {
			System.out.println("[Discord] not served: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
		}
		if (status == 200 && response == null) {
			boolean aboutUser = path[0].equals("users");
			status = 404;
			// Every other miss, including a post to an unknown channel, gets Unknown Message
			// 10008, where Discord answers Unknown Channel 10003 for channels.
			response = aboutUser ? error("Unknown User", 10013) : error("Unknown Message", 10008);
		}
		byte[] bytes = response == null ? new byte[0] : response.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	/** A user reacts to a message; the bot gets MESSAGE_REACTION_ADD through the gateway. */
	public void react(String userId, String messageId, String emoji) {
		DataObject message = messages.get(messageId);
		// Only the two sides of a direct message see it.
		if (message == null || !userId.equals(botId) && !userId.equals(channels.get(message.getString("channel_id")))) {
			System.out.println("[Discord] user " + userId + " cannot see message " + messageId);
			return;
		}
		System.out.println("[Discord] " + users.get(userId).getString("username") + " reacted " + emoji + " to message " + messageId);
		// Goes to every open gateway connection, identified or not, while Discord dispatches only
		// to sessions that got READY.
		broadcast(event("MESSAGE_REACTION_ADD", DataObject.empty().put("user_id", userId).put("channel_id", message.getString("channel_id"))
				.put("message_id", messageId).put("message_author_id", botId).put("emoji", DataObject.empty().put("name", emoji))));
	}

	private String event(String type, DataObject data) {
		return DataObject.empty().put("op", 0).put("t", type).put("s", sequence.incrementAndGet()).put("d", data).toString();
	}

	@Override
	public void onOpen(WebSocket connection, ClientHandshake handshake) {
		connection.send(DataObject.empty().put("op", 10).put("d", DataObject.empty().put("heartbeat_interval", 41250)).toString());
	}

	@Override
	public void onMessage(WebSocket connection, String text) {
		DataObject payload = DataObject.fromJson(text);
		// Only heartbeat and identify are answered; a resume (op 6) gets no reply, unlike Discord.
		if (payload.getInt("op") == 1) {
			connection.send("{\"op\":11}");
		} else if (payload.getInt("op") == 2 && !token.equals(payload.getObject("d").getString("token"))) {
			connection.close(4004, "Authentication failed");
		} else if (payload.getInt("op") == 2) {
			System.out.println("[Discord] bot connected to the gateway");
			// This READY lacks fields Discord sends, such as resume_gateway_url and application.
			connection.send(event("READY", DataObject.empty().put("v", 10).put("user", users.get(botId)).put("guilds", DataArray.empty())
					.put("private_channels", DataArray.empty()).put("session_id", String.valueOf(ids.incrementAndGet()))));
		}
	}

	@Override
	public void onClose(WebSocket connection, int code, String reason, boolean remote) {
		System.out.println("[Discord] bot disconnected from the gateway");
	}

	@Override
	public void onError(WebSocket connection, Exception e) {
		e.printStackTrace();
	}

	@Override
	public void onStart() {
		started.countDown();
	}
}

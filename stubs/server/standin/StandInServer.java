/*
 * Stand-in for the maker's game and ad servers, which can't be had: one plain HTTP server on
 * port 80 of this machine, answering from stubs/server/games.json. The hosts file stubs/hosts
 * points the servers' names at 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {
	private static final Path DATA = Paths.get("stubs", "server");
	private static final Pattern ICON = Pattern.compile(".*/games/(\\d+)_(\\w+)/graphics_src/icon\\.png");
	private static HttpServer server;

	/** Starts the server once; a server already bound to port 80 is taken to be this one. */
	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", StandInServer::serve);
		server.start();
	}

	private static void serve(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
			params.putAll(params(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			JSONObject data = new JSONObject(new String(Files.readAllBytes(DATA.resolve("games.json")), StandardCharsets.UTF_8));
			List<JSONObject> games = new ArrayList<>();
			for (int i = 0; i < data.getJSONArray("games").length(); i++) {
				JSONObject game = data.getJSONArray("games").getJSONObject(i);
				game.put("downloadUrl", "market://details?id=" + game.getString("packageName"));
				games.add(game);
			}
			JSONObject game = find(games, params.get("game_id"));
			Matcher icon = ICON.matcher(path);
			JSONObject iconGame = icon.matches() ? find(games, icon.group(1)) : null;
			if (path.endsWith("/getCategory.php")) {
				send(exchange, "application/json", categories(data.getJSONArray("categories"), games).toString());
			} else if (path.endsWith("/getFreebies18GameList.php")) {
				send(exchange, "application/json", new JSONArray(gameList(games, params)).toString());
			} else if (path.endsWith("/getRecommend3.php")) {
				JSONObject other = null;
				for (JSONObject candidate : games) {
					if (other == null && candidate != game) {
						other = candidate;
					}
				}
				if (other == null) {
					notFound(exchange);
				} else {
					send(exchange, "application/json", other.toString());
				}
			} else if (path.endsWith("/game.php") && game != null) {
				String title = game.getString("title");
				send(exchange, "text/html", "<html><head><title>" + title + "</title></head><body><h1>" + title
						+ "</h1></body></html>");
			} else if (iconGame != null && iconGame.getString("game_name_short").equals(icon.group(2))) {
				send(exchange, "image/png", Files.readAllBytes(DATA.resolve("icon.png")));
			} else {
				notFound(exchange);
			}
		} catch (JSONException e) {
			throw new IOException(e);
		} finally {
			exchange.close();
		}
	}

	/** Every category in every language, with the number of games in it; position 0 counts all. */
	private static JSONArray categories(JSONArray categories, List<JSONObject> games) throws JSONException {
		for (int pos = 0; pos < categories.length(); pos++) {
			int count = 0;
			for (JSONObject game : games) {
				if (pos == 0 || game.getInt("category") == pos) {
					count++;
				}
			}
			categories.getJSONObject(pos).put("count", count);
		}
		return categories;
	}

	/** The games of category pos (0 = all), in the order sortBy asks for. */
	private static List<JSONObject> gameList(List<JSONObject> games, Map<String, String> params) throws JSONException {
		int pos = params.containsKey("pos") ? Integer.parseInt(params.get("pos")) : 0;
		List<JSONObject> list = new ArrayList<>();
		String sortBy = String.valueOf(params.get("sortBy"));
		if (sortBy.equals("history")) {
			for (String id : String.valueOf(params.get("playedGameString")).split(",")) {
				JSONObject game = find(games, id);
				if (game != null) {
					list.add(game);
				}
			}
		} else {
			list.addAll(games);
		}
		list.removeIf(game -> pos != 0 && game.optInt("category") != pos);
		if (sortBy.equals("top")) {
			list.sort(Comparator.comparingInt((JSONObject game) -> game.optInt("stars")).reversed());
		} else if (sortBy.equals("latest")) {
			list.sort(Comparator.comparing((JSONObject game) -> game.optString("date")).reversed());
		}
		return list;
	}

	private static JSONObject find(List<JSONObject> games, String id) throws JSONException {
		for (JSONObject game : games) {
			if (game.getString("game_id").equals(id)) {
				return game;
			}
		}
		return null;
	}

	private static Map<String, String> params(String encoded) throws IOException {
		Map<String, String> params = new HashMap<>();
		if (encoded == null || encoded.isEmpty()) {
			return params;
		}
		for (String pair : encoded.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, String type, String body) throws IOException {
		send(exchange, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		exchange.sendResponseHeaders(404, -1);
	}
}

/*
 * Stand-in for the online danmaku API server, which cannot be reached here: a small HTTP server on
 * 127.0.0.1 that serves the API paths the app calls, under any path prefix, and computes every
 * answer from catalogue.json beside this file. The app reaches it as a user's own server, through
 * provider-save with type custom.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DanmakuServer {
    private final HttpServer server;
    private final JSONArray animes;

    /** Starts on the given port of 127.0.0.1, or on a free one for 0. */
    public DanmakuServer(int port) throws Exception {
        try (InputStream input = DanmakuServer.class.getResourceAsStream("catalogue.json")) {
            animes = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("animes");
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int code = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            int at = path.indexOf("/api/v2/");
            String route = at < 0 ? "" : path.substring(at + 8);
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (route.equals("search/episodes")) answer = search(query.get("anime"), query.get("episode"), true);
            else if (route.equals("search/anime")) answer = search(query.get("keyword"), null, false);
            else if (route.equals("match") && "POST".equals(exchange.getRequestMethod()))
                answer = match(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            else if (route.startsWith("bangumi/")) answer = bangumi(route.substring(8));
            else if (route.startsWith("comment/")) answer = comments(route.substring(8));
            else { code = 404; answer = failure("Not found: " + path); }
        } catch (Exception error) {
            code = 400;
            answer = failure(String.valueOf(error.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static JSONObject failure(String message) {
        try {
            return new JSONObject().put("success", false).put("errorCode", 404).put("errorMessage", message);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static JSONObject episode(JSONObject anime, JSONObject episode) throws Exception {
        return new JSONObject().put("animeId", anime.getLong("animeId")).put("animeTitle", anime.getString("animeTitle"))
            .put("episodeId", episode.getLong("episodeId")).put("episodeTitle", episode.getString("episodeTitle"))
            .put("episodeNumber", episode.getInt("number"));
    }

    /** Titles containing the name (ignoring case), with their episodes of that number when given. */
    private JSONObject search(String name, String number, boolean withEpisodes) throws Exception {
        JSONArray found = new JSONArray();
        String needle = String.valueOf(name).toLowerCase(Locale.ROOT);
        for (int i = 0; i < animes.length(); i++) {
            JSONObject anime = animes.getJSONObject(i);
            if (!anime.getString("animeTitle").toLowerCase(Locale.ROOT).contains(needle)) continue;
            JSONArray episodes = anime.getJSONArray("episodes"), listed = new JSONArray();
            for (int e = 0; e < episodes.length(); e++) {
                JSONObject episode = episodes.getJSONObject(e);
                if (number == null || number.isEmpty() || number.equals(String.valueOf(episode.getInt("number")))) listed.put(episode(anime, episode));
            }
            JSONObject entry = new JSONObject().put("animeId", anime.getLong("animeId")).put("animeTitle", anime.getString("animeTitle"))
                .put("type", anime.getString("type")).put("episodeCount", episodes.length());
            if (withEpisodes && listed.length() > 0) found.put(entry.put("episodes", listed));
            else if (!withEpisodes) found.put(entry);
        }
        return new JSONObject().put("success", true).put("hasMore", false).put("animes", found);
    }

    /** By file hash first; else by a title in the file name and the first number after it. */
    private JSONObject match(JSONObject body) throws Exception {
        String hash = body.optString("fileHash"), fileName = body.optString("fileName").toLowerCase(Locale.ROOT);
        JSONArray matches = new JSONArray();
        for (int i = 0; i < animes.length(); i++) {
            JSONObject anime = animes.getJSONObject(i);
            JSONArray episodes = anime.getJSONArray("episodes");
            for (int e = 0; e < episodes.length(); e++)
                if (!hash.isEmpty() && hash.equalsIgnoreCase(episodes.getJSONObject(e).optString("hash"))) matches.put(episode(anime, episodes.getJSONObject(e)));
        }
        if (matches.length() == 0) for (int i = 0; i < animes.length(); i++) {
            JSONObject anime = animes.getJSONObject(i);
            int at = fileName.indexOf(anime.getString("animeTitle").toLowerCase(Locale.ROOT));
            if (at < 0) continue;
            Matcher number = Pattern.compile("(\\d+)").matcher(fileName.substring(at + anime.getString("animeTitle").length()));
            JSONArray episodes = anime.getJSONArray("episodes");
            if (number.find()) for (int e = 0; e < episodes.length(); e++)
                if (episodes.getJSONObject(e).getInt("number") == Integer.parseInt(number.group(1))) matches.put(episode(anime, episodes.getJSONObject(e)));
        }
        return new JSONObject().put("success", true).put("isMatched", matches.length() == 1).put("matches", matches);
    }

    private JSONObject bangumi(String id) throws Exception {
        for (int i = 0; i < animes.length(); i++) {
            JSONObject anime = animes.getJSONObject(i);
            if (!id.equals(String.valueOf(anime.getLong("animeId")))) continue;
            JSONArray episodes = anime.getJSONArray("episodes"), listed = new JSONArray();
            for (int e = 0; e < episodes.length(); e++) listed.put(episode(anime, episodes.getJSONObject(e)));
            return new JSONObject().put("success", true).put("bangumi", new JSONObject().put("animeId", anime.getLong("animeId"))
                .put("animeTitle", anime.getString("animeTitle")).put("type", anime.getString("type")).put("episodes", listed));
        }
        return failure("No anime " + id);
    }

    /** Each comment's p is "time,mode,colour,user" as the API gives it. */
    private JSONObject comments(String id) throws Exception {
        for (int i = 0; i < animes.length(); i++) {
            JSONArray episodes = animes.getJSONObject(i).getJSONArray("episodes");
            for (int e = 0; e < episodes.length(); e++) {
                JSONObject episode = episodes.getJSONObject(e);
                if (!id.equals(String.valueOf(episode.getLong("episodeId")))) continue;
                JSONArray source = episode.getJSONArray("comments"), comments = new JSONArray();
                for (int c = 0; c < source.length(); c++) {
                    JSONArray comment = source.getJSONArray(c);
                    comments.put(new JSONObject().put("cid", episode.getLong("episodeId") * 100 + c)
                        .put("p", String.format(Locale.US, "%.2f,1,16777215,[stub]", comment.getDouble(0))).put("m", comment.getString(1)));
                }
                return new JSONObject().put("count", comments.length()).put("comments", comments);
            }
        }
        return failure("No episode " + id);
    }
}

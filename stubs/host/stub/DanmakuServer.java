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

/**
 * Loads the catalogue once in the constructor and serves every request through one handler, which
 * takes the route after /api/v2/, decodes the query into a map and dispatches to episode search,
 * title search, file matching, title lookup or comment listing. Each answer is built fresh from
 * the shared catalogue array, which is only read after construction. Any exception, including an
 * unknown route, becomes status 404 with a JSON body whose success is false, while a title or
 * episode id that matches nothing gets the same kind of failure body with status 200. The server
 * runs from construction until stop.
 */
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
            String path = exchange.getRequestURI().getPath(), raw = exchange.getRequestURI().getRawQuery();
            if (!path.contains("/api/v2/")) throw new IllegalArgumentException("Not found: " + path);
            String route = path.substring(path.indexOf("/api/v2/") + 8);
            Map<String, String> query = new HashMap<>();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            if (route.equals("search/episodes")) answer = find(query.get("anime"), query.get("episode"), true);
            else if (route.equals("search/anime")) answer = find(query.get("keyword"), null, false);
            else if (route.equals("match")) answer = match(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            else if (route.startsWith("bangumi/")) answer = bangumi(route.substring(8));
            else if (route.startsWith("comment/")) answer = comments(route.substring(8));
            else throw new IllegalArgumentException("Not found: " + path);
        } catch (Exception error) {
            code = 404;
            answer = failure(error.getMessage());
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static JSONObject failure(String message) {
        JSONObject failure = new JSONObject();
        try {
            failure.put("success", false).put("errorMessage", message);
        } catch (Exception impossible) { }
        return failure;
    }

    private static JSONObject episode(JSONObject anime, JSONObject episode) throws Exception {
        return new JSONObject().put("animeId", anime.getLong("animeId")).put("animeTitle", anime.getString("animeTitle"))
            .put("episodeId", episode.getLong("episodeId")).put("episodeTitle", episode.getString("episodeTitle"))
            .put("episodeNumber", episode.getInt("number"));
    }

    /** The title with its episodes; only those of that number when one is given. */
    private static JSONObject title(JSONObject anime, String number) throws Exception {
        JSONArray episodes = anime.getJSONArray("episodes"), listed = new JSONArray();
        for (int e = 0; e < episodes.length(); e++)
            if (number == null || number.isEmpty() || number.equals(String.valueOf(episodes.getJSONObject(e).getInt("number")))) listed.put(episode(anime, episodes.getJSONObject(e)));
        return new JSONObject().put("animeId", anime.getLong("animeId")).put("animeTitle", anime.getString("animeTitle"))
            .put("type", anime.getString("type")).put("episodeCount", episodes.length()).put("episodes", listed);
    }

    /** Titles that contain the name, ignoring case. */
    private JSONObject find(String name, String number, boolean withEpisodes) throws Exception {
        JSONArray found = new JSONArray();
        for (int i = 0; i < animes.length(); i++) {
            JSONObject anime = animes.getJSONObject(i);
            if (!anime.getString("animeTitle").toLowerCase(Locale.ROOT).contains(String.valueOf(name).toLowerCase(Locale.ROOT))) continue;
            JSONObject entry = title(anime, number);
            if (!withEpisodes) entry.remove("episodes");
            if (!withEpisodes || entry.getJSONArray("episodes").length() > 0) found.put(entry);
        }
        return new JSONObject().put("success", true).put("hasMore", false).put("animes", found);
    }

    /** By file hash first; else by a title in the file name and the first number after it. */
    private JSONObject match(JSONObject body) throws Exception {
        String hash = body.optString("fileHash"), fileName = body.optString("fileName").toLowerCase(Locale.ROOT);
        JSONArray matches = new JSONArray();
        for (int pass = 0; pass < 2 && matches.length() == 0; pass++) for (int i = 0; i < animes.length(); i++) {
            JSONObject anime = animes.getJSONObject(i);
            JSONArray episodes = anime.getJSONArray("episodes");
            String title = anime.getString("animeTitle").toLowerCase(Locale.ROOT);
            int at = fileName.indexOf(title);
            Matcher number = Pattern.compile("(\\d+)").matcher(at < 0 ? "" : fileName.substring(at + title.length()));
            boolean named = pass == 1 && number.find();
            for (int e = 0; e < episodes.length(); e++) {
                JSONObject episode = episodes.getJSONObject(e);
                if (pass == 0 ? !hash.isEmpty() && hash.equalsIgnoreCase(episode.optString("hash")) : named && episode.getInt("number") == Integer.parseInt(number.group(1)))
                    matches.put(episode(anime, episode));
            }
        }
        return new JSONObject().put("success", true).put("isMatched", matches.length() == 1).put("matches", matches);
    }

    private JSONObject bangumi(String id) throws Exception {
        for (int i = 0; i < animes.length(); i++)
            if (id.equals(String.valueOf(animes.getJSONObject(i).getLong("animeId")))) return new JSONObject().put("success", true).put("bangumi", title(animes.getJSONObject(i), null));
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
                for (int c = 0; c < source.length(); c++) comments.put(new JSONObject().put("cid", episode.getLong("episodeId") * 100 + c)
                    .put("p", String.format(Locale.US, "%.2f,1,16777215,[stub]", source.getJSONArray(c).getDouble(0))).put("m", source.getJSONArray(c).getString(1)));
                return new JSONObject().put("count", comments.length()).put("comments", comments);
            }
        }
        return failure("No episode " + id);
    }
}

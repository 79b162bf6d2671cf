/*
 * Stand-in for the YouTube Data API v3 service, for runs and tests on this machine (the real
 * service can't be reached from here). Serves, on 127.0.0.1, what the app's YouTube client asks
 * for, from a JSON data file (see stubs-server/youtube-data.json):
 *   GET /youtube/v3/channels       part, id (comma separated) or forUsername, key
 *   GET /youtube/v3/playlistItems  part, playlistId, pageToken, maxResults, key
 *   GET /youtube/v3/search         part, q (every word in the title or description), pageToken,
 *                                  maxResults, key; results are videos
 *   GET /vi/VIDEO_ID/NAME.png      solid-colour PNG thumbnails (default, hqdefault,
 *                                  maxresdefault), made on the fly
 * Lists are paged (maxResults 0..50, default 5; nextPageToken; pageInfo.totalResults and
 * resultsPerPage). fields is accepted and ignored. The data file's "keys" object gives each API
 * key's state: "ok", "quotaExceeded" or "accessNotConfigured"; any other or missing key is
 * keyInvalid. Errors come back as the service's JSON error body (error.code, error.message,
 * error.errors[].reason / domain / message): keyInvalid 400, quotaExceeded 403,
 * accessNotConfigured 403, playlistNotFound 404, playlistItemsNotAccessible 403 (a playlist
 * marked "private"), invalidPageToken 400, notFound 404.
 *
 * Run: YouTubeStandInServer DATA_FILE PORT. In a test: start(dataFile, port) (port 0 picks a free
 * one, see getPort()), then stop().
 */
package org.velreria.app07.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class YouTubeStandInServer {

    private static final int DEFAULT_MAX_RESULTS = 5;
    private static final int MAX_MAX_RESULTS = 50;
    private static final String PAGE_TOKEN_PREFIX = "PT";

    private final JSONObject mData;
    private final HttpServer mServer;

    private YouTubeStandInServer(JSONObject data, int port) throws IOException {
        mData = data;
        // Binding to the loopback address keeps the server off other interfaces, and a backlog of
        // 0 leaves the queue length to the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Contexts match by path prefix, so every path under /youtube/v3/ reaches handleApi, which
        // answers names it does not know with notFound.
        mServer.createContext("/youtube/v3/", this::handleApi);
        mServer.createContext("/vi/", this::handleThumbnail);
        // The server starts in the constructor, so start() returns a server that is already
        // accepting requests.
        mServer.start();
    }

    /**
     * Reads the data file and starts serving on 127.0.0.1.
     *
     * @param data JSON data file.
     * @param port Port to listen on, 0 for any free one.
     * @return The running server.
     */
    public static YouTubeStandInServer start(File data, int port) throws IOException {
        // The whole file is decoded as UTF-8 before parsing; a read failure propagates as the
        // IOException itself.
        String text = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
        try {
            // Wrapping JSONException lets callers handle a bad file and a busy port (thrown by
            // HttpServer.create) through the one IOException.
            return new YouTubeStandInServer(new JSONObject(text), port);
        } catch (JSONException e) {
            throw new IOException("Bad data file " + data, e);
        }
    }

    /**
     * @return The port the server listens on.
     */
    public int getPort() {
        // With port 0 this reports the port the system picked, which a test must read before
        // building request URLs.
        return mServer.getAddress().getPort();
    }

    /**
     * Stops serving and frees the port.
     */
    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still in progress.
        mServer.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: YouTubeStandInServer DATA_FILE PORT");
            System.exit(2);
        }
        // A non-numeric PORT makes Integer.parseInt throw out of main.
        YouTubeStandInServer server = start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("YouTube stand-in serving http://127.0.0.1:" + server.getPort()
                + "/youtube/v3/ from " + args[0]);
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            // For example, /youtube/v3/search gives "search", while /youtube/v3/search/x gives
            // "search/x", which is not in the list and so gets 404.
            String resource = exchange.getRequestURI().getPath().substring("/youtube/v3/".length());
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            JSONObject response;
            // The resource is checked before the key, so a wrong path gets 404 even when the key
            // is bad.
            if (!Arrays.asList("channels", "playlistItems", "search").contains(resource)) {
                response = error(404, "notFound", "global", "Not Found");
            } else {
                // checkKey returns null only for an "ok" key; any error body it returns is sent
                // without touching the resource data.
                response = checkKey(query.get("key"));
                if (response == null) {
                    if (resource.equals("channels")) {
                        response = channels(query);
                    } else if (resource.equals("playlistItems")) {
                        response = playlistItems(query, base);
                    } else {
                        response = search(query, base);
                    }
                }
            }
            // The HTTP status is read back from error.code, so the status line and the JSON body
            // always agree; a success is 200.
            int status = response.has("error") ? response.getJSONObject("error").getInt("code") : 200;
            send(exchange, status, "application/json; charset=UTF-8",
                    response.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // A data file entry missing a required field (e.g. a video without "id") ends here as
            // a plain-text 500, not as a service error body.
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @return The error for the key, or null when the key may be used.
     */
    private JSONObject checkKey(String key) throws JSONException {
        JSONObject keys = mData.optJSONObject("keys");
        // A missing key parameter or a data file without "keys" leaves state null, which falls
        // through to keyInvalid.
        String state = (key == null || keys == null) ? null : keys.optString(key, null);
        if ("ok".equals(state)) {
            return null;
        } else if ("quotaExceeded".equals(state)) {
            return error(403, "quotaExceeded", "youtube.quota", "The request cannot be completed"
                    + " because you have exceeded your quota.");
        } else if ("accessNotConfigured".equals(state)) {
            return error(403, "accessNotConfigured", "usageLimits", "Access Not Configured."
                    + " YouTube Data API has not been used in this project or it is disabled.");
        }
        return error(400, "keyInvalid", "usageLimits",
                "API key not valid. Please pass a valid API key.");
    }

    private JSONObject channels(Map<String, String> query) throws JSONException {
        // Ids are split on commas as given; the loop walks the data file, so items come in data
        // file order, not in id order.
        List<String> ids = query.containsKey("id")
                ? Arrays.asList(query.get("id").split(",")) : new ArrayList<>();
        String forUsername = query.get("forUsername");
        String part = query.getOrDefault("part", "");
        JSONArray items = new JSONArray();
        JSONArray channels = mData.optJSONArray("channels");
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            // A channel is kept when either its id is listed or its forUsername equals the
            // parameter, so both parameters together give the union.
            if (!ids.contains(channel.getString("id"))
                    && (forUsername == null || !forUsername.equals(channel.optString("forUsername")))) {
                continue;
            }
            JSONObject item = new JSONObject()
                    .put("kind", "youtube#channel")
                    .put("id", channel.getString("id"));
            // part is tested by substring, so "snippet,contentDetails" yields both sections, and a
            // missing part yields items with only kind and id.
            if (part.contains("snippet")) {
                item.put("snippet", new JSONObject().put("title", channel.optString("title")));
            }
            if (part.contains("contentDetails")) {
                JSONObject related = new JSONObject();
                // A channel without "uploads" still gets contentDetails, with an empty
                // relatedPlaylists object.
                if (channel.has("uploads")) {
                    related.put("uploads", channel.getString("uploads"));
                }
                item.put("contentDetails", new JSONObject().put("relatedPlaylists", related));
            }
            items.put(item);
        }
        // Channel lists are not paged: totalResults is the match count and resultsPerPage is
        // always 5, whatever the count.
        return new JSONObject()
                .put("kind", "youtube#channelListResponse")
                .put("pageInfo", new JSONObject()
                        .put("totalResults", items.length())
                        .put("resultsPerPage", DEFAULT_MAX_RESULTS))
                .put("items", items);
    }

    private JSONObject playlistItems(Map<String, String> query, String base)
            throws JSONException {
        String playlistId = query.get("playlistId");
        JSONObject playlist = null;
        JSONArray playlists = mData.optJSONArray("playlists");
        // The loop does not stop at a match, so the last playlist with that id wins; a missing
        // playlistId matches none and gives playlistNotFound.
        for (int i = 0; playlists != null && i < playlists.length(); i++) {
            if (playlists.getJSONObject(i).getString("id").equals(playlistId)) {
                playlist = playlists.getJSONObject(i);
            }
        }
        if (playlist == null) {
            return error(404, "playlistNotFound", "youtube.playlistItem", "The playlist"
                    + " identified with the request's playlistId parameter cannot be found.");
        }
        // Privacy is checked only after the playlist is found, so an unknown id gives 404 rather
        // than 403.
        if (playlist.optBoolean("private")) {
            return error(403, "playlistItemsNotAccessible", "youtube.playlistItem", "The request"
                    + " is not properly authorized to retrieve the specified playlist.");
        }
        List<JSONObject> videos = new ArrayList<>();
        JSONArray videoIds = playlist.getJSONArray("videos");
        for (int i = 0; i < videoIds.length(); i++) {
            // Ids with no entry in "videos" are skipped, so positions and totalResults count only
            // the videos found.
            JSONObject video = video(videoIds.getString(i));
            if (video != null) {
                videos.add(video);
            }
        }
        return page(query, base, videos, "youtube#playlistItemListResponse", playlistId);
    }

    private JSONObject search(Map<String, String> query, String base) throws JSONException {
        // For example, q " Cat  Video " becomes ["cat", "video"]; a missing or blank q becomes
        // [""], which every text contains, so every video matches.
        String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<JSONObject> videos = new ArrayList<>();
        JSONArray all = mData.optJSONArray("videos");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject video = all.getJSONObject(i);
            String text = (video.optString("title") + " " + video.optString("description"))
                    .toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : words) {
                // Matching is by substring in lower case, so "cat" also matches "Category"; every
                // word must appear.
                matches &= text.contains(word);
            }
            if (matches) {
                videos.add(video);
            }
        }
        return page(query, base, videos, "youtube#searchListResponse", null);
    }

    /**
     * Builds one page of playlist items (playlistId given) or search results (playlistId null).
     */
    private JSONObject page(Map<String, String> query, String base, List<JSONObject> videos,
                            String kind, String playlistId) throws JSONException {
        int maxResults = DEFAULT_MAX_RESULTS;
        int offset = 0;
        try {
            if (query.containsKey("maxResults")) {
                // Only the upper bound is applied, e.g. 80 becomes 50; a non-numeric maxResults
                // throws the same NumberFormatException and so also answers invalidPageToken.
                maxResults = Math.min(MAX_MAX_RESULTS, Integer.parseInt(query.get("maxResults")));
            }
            String pageToken = query.get("pageToken");
            if (pageToken != null && !pageToken.isEmpty()) {
                if (!pageToken.startsWith(PAGE_TOKEN_PREFIX)) {
                    // A token without the prefix is routed into the same catch as a bad number.
                    throw new NumberFormatException(pageToken);
                }
                // For example, "PT10" gives offset 10; an offset past the end yields an empty
                // items array, not an error.
                offset = Integer.parseInt(pageToken.substring(PAGE_TOKEN_PREFIX.length()));
            }
        } catch (NumberFormatException e) {
            return error(400, "invalidPageToken", "youtube.parameter",
                    "The request specifies an invalid page token.");
        }
        String part = query.getOrDefault("part", "");
        JSONArray items = new JSONArray();
        // For example, 12 videos, the default of 5 and PT10 give end = min(12, 15) = 12, so items
        // 10 and 11 are returned and no next token follows.
        int end = Math.min(videos.size(), offset + maxResults);
        for (int i = offset; i < end; i++) {
            JSONObject video = videos.get(i);
            String videoId = video.getString("id");
            JSONObject resourceId = new JSONObject()
                    .put("kind", "youtube#video")
                    .put("videoId", videoId);
            // publishedAt is read with getString, so a video without it ends as a 500; the other
            // fields default to "".
            JSONObject snippet = new JSONObject()
                    .put("publishedAt", video.getString("publishedAt"))
                    .put("channelId", video.optString("channelId"))
                    .put("title", video.optString("title"))
                    .put("description", video.optString("description"))
                    .put("thumbnails", thumbnails(base, video));
            JSONObject item = new JSONObject();
            if (playlistId != null) {
                // The item id joins playlist and video id, and position is the index in the whole
                // list, so the second page of 5 starts at position 5.
                item.put("kind", "youtube#playlistItem").put("id", playlistId + "." + videoId);
                snippet.put("playlistId", playlistId).put("position", i)
                        .put("resourceId", resourceId);
                if (part.contains("contentDetails")) {
                    item.put("contentDetails", new JSONObject().put("videoId", videoId));
                }
            } else {
                // A search result's id is the resourceId object, not a string as for playlist
                // items.
                item.put("kind", "youtube#searchResult").put("id", resourceId);
            }
            if (part.contains("snippet")) {
                item.put("snippet", snippet);
            }
            items.put(item);
        }
        JSONObject response = new JSONObject().put("kind", kind);
        // A next token exists only while items remain, e.g. 12 videos at offset 0 with 5 per page
        // give "PT5".
        if (end < videos.size()) {
            response.put("nextPageToken", PAGE_TOKEN_PREFIX + end);
        }
        return response
                .put("pageInfo", new JSONObject()
                        .put("totalResults", videos.size())
                        .put("resultsPerPage", maxResults))
                .put("items", items);
    }

    private JSONObject thumbnails(String base, JSONObject video) throws JSONException {
        // These URLs use the /vi/VIDEO_ID/NAME.png form that handleThumbnail splits, so a change
        // in one needs the same change in the other.
        String prefix = base + "/vi/" + video.getString("id") + "/";
        JSONObject thumbnails = new JSONObject()
                .put("default", thumbnail(prefix + "default.png", 120, 90))
                .put("high", thumbnail(prefix + "hqdefault.png", 480, 360));
        // The maxres entry is listed only when the video has "maxres": true, though
        // handleThumbnail serves maxresdefault.png for any known video.
        if (video.optBoolean("maxres")) {
            thumbnails.put("maxres", thumbnail(prefix + "maxresdefault.png", 1280, 720));
        }
        return thumbnails;
    }

    private static JSONObject thumbnail(String url, int width, int height) throws JSONException {
        return new JSONObject().put("url", url).put("width", width).put("height", height);
    }

    /**
     * A linear scan of "videos" where the first match wins; a null id matches nothing and gives
     * null.
     */
    private JSONObject video(String id) throws JSONException {
        JSONArray videos = mData.optJSONArray("videos");
        for (int i = 0; videos != null && i < videos.length(); i++) {
            if (videos.getJSONObject(i).getString("id").equals(id)) {
                return videos.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Serves /vi/VIDEO_ID/NAME.png as a PNG of the video's "color" (or one made from its id).
     */
    private void handleThumbnail(HttpExchange exchange) throws IOException {
        // For example, "/vi/abc/default.png" splits into ["", "vi", "abc", "default.png"]; only
        // this four-part form is served, and other depths get 404.
        String[] path = exchange.getRequestURI().getPath().split("/");
        Map<String, int[]> sizes = new HashMap<>();
        sizes.put("default.png", new int[]{120, 90});
        sizes.put("hqdefault.png", new int[]{480, 360});
        sizes.put("maxresdefault.png", new int[]{1280, 720});
        JSONObject video = null;
        try {
            // The video must exist in the data file's "videos"; a JSONException from a bad entry
            // is treated as not found.
            video = path.length == 4 ? video(path[2]) : null;
        } catch (JSONException e) {
            // Served as not found below.
        }
        // Only the three known file names have a size, so a name like mqdefault.png gets 404.
        int[] size = path.length == 4 ? sizes.get(path[3]) : null;
        if (video == null || size == null) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String color = video.optString("color", "");
        // "#ff8800" parses as hex to 0xff8800; without a leading "#", the id's hashCode gives a
        // colour that stays fixed for that id.
        int rgb = color.startsWith("#")
                ? Integer.parseInt(color.substring(1), 16) : video.optString("id").hashCode();
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[size[0] * size[1]];
        // Masking to 24 bits keeps only the RGB channels, so a negative hashCode still gives a
        // valid colour.
        Arrays.fill(pixels, rgb & 0xffffff);
        // The scanline stride equals the width because the pixel array is one packed row after
        // another.
        image.setRGB(0, 0, size[0], size[1], pixels, 0, size[0]);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The PNG is encoded into memory first, so send knows the exact body length before writing
        // headers.
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static JSONObject error(int code, String reason, String domain, String message)
            throws JSONException {
        // The message is repeated in the top level and in errors[0], the shape the client's error
        // parsing reads.
        return new JSONObject().put("error", new JSONObject()
                .put("code", code)
                .put("message", message)
                .put("errors", new JSONArray().put(new JSONObject()
                        .put("message", message)
                        .put("domain", domain)
                        .put("reason", reason))));
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                // Pairs without '=' or with an empty name are skipped; "key=" is kept with an
                // empty value.
                if (equals > 0) {
                    // putIfAbsent makes the first of repeated parameters win, and URLDecoder turns
                    // '+' into a space, so q=cat+video gives two words.
                    query.putIfAbsent(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // The body is built in full before this call, so the exact length is declared rather than
        // a streamed response.
        exchange.sendResponseHeaders(status, body.length);
        // Closing the response stream completes the exchange; try-with-resources does that even if
        // the write fails.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Stand-in for the app's admin and content servers (not available here): a small HTTP server on
 * this machine answering the server contract from data.json, computing each reply from the data
 * it holds (users and tokens it creates, the device count against max_devices, entries by
 * position, categories, pages and searches), and serving the files under media/. Started
 * in-process by the start command and the tests, on a free port of 127.0.0.1. data.json may set
 * segment_delay_ms and mp4_delay_ms, a wait before each .ts segment or .mp4 file, to make a
 * download slow.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class StubServer {

    private static final int PAGE_SIZE = 20;

    /** The data the replies are computed from; a test may change it between requests. */
    public final JsonObject data;
    /** The paths asked for, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final File media;
    private final HttpServer server;
    private final Map<String, JsonObject> devices = new HashMap<>();
    private final Map<String, JsonObject> tokens = new HashMap<>();

    public StubServer(File dir) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        media = new File(dir, "media");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** http://127.0.0.1:port/ */
    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        requests.add(path);
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod())) {
            params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        try {
            if (path.startsWith("media/")) {
                if (path.endsWith(".ts") && data.has("segment_delay_ms")) Thread.sleep(data.get("segment_delay_ms").getAsLong());
                if (path.endsWith(".mp4") && data.has("mp4_delay_ms")) Thread.sleep(data.get("mp4_delay_ms").getAsLong());
                file(exchange, new File(media, path.substring(6)));
                return;
            }
            JsonElement reply = route(path, params);
            if (reply == null) send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            else send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | InterruptedException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JsonElement route(String path, Map<String, String> params) {
        switch (path) {
            case "api/app/config":
                JsonObject config = new JsonObject();
                JsonObject app = data.getAsJsonObject("app_config").deepCopy();
                if (app.has("splash") && !app.get("splash").getAsString().isEmpty()) app.addProperty("splash", abs(app.get("splash").getAsString()));
                config.add("app_config", app);
                return ok(config);
            case "api/app/custom":
                return ok(data.get("custom"));
            case "api/user/autologon":
                return autologon(params.getOrDefault("device_id", ""), "1".equals(params.get("login")));
            case "api/user/index":
                JsonObject user = tokens.get(params.getOrDefault("token", ""));
                return user == null ? fail("请先登录") : ok(userinfo(user));
            case "api/advertisement/list":
                JsonArray entries = new JsonArray();
                for (JsonElement entry : data.getAsJsonArray("advertisements")) {
                    if (entry.getAsJsonObject().get("position").getAsString().equals(params.get("position"))) entries.add(entry);
                }
                return ok(entries);
            case "api/source/list":
                JsonArray sources = new JsonArray();
                for (JsonElement element : data.getAsJsonArray("sources")) {
                    JsonObject source = element.getAsJsonObject();
                    JsonObject item = new JsonObject();
                    item.add("id", source.get("id"));
                    item.add("name", source.get("name"));
                    item.add("type", source.get("type"));
                    item.addProperty("url", source.has("url") ? abs(source.get("url").getAsString()) : base() + "config/" + source.get("id").getAsInt());
                    sources.add(item);
                }
                return sources.size() == 0 ? fail("暂无可用片源") : ok(sources);
            case "notice":
                return ok(data.get("notices"));
            case "release.json":
                JsonObject release = data.getAsJsonObject("release").deepCopy();
                release.addProperty("url", abs(release.get("url").getAsString()));
                return release;
            case "rank":
                JsonArray rank = new JsonArray();
                JsonObject ranks = data.getAsJsonObject("rank");
                if (ranks.has(params.getOrDefault("cat", ""))) {
                    for (JsonElement element : ranks.getAsJsonArray(params.get("cat"))) {
                        JsonObject entry = element.getAsJsonObject().deepCopy();
                        entry.addProperty("cover", abs(entry.get("cover").getAsString()));
                        rank.add(entry);
                    }
                }
                JsonObject rankReply = new JsonObject();
                rankReply.add("data", rank);
                return rankReply;
        }
        if (path.startsWith("config/")) return config(path.substring(7));
        if (path.startsWith("cms/")) return cms(path.substring(4), params);
        return null;
    }

    private JsonElement autologon(String device, boolean login) {
        JsonObject user = devices.get(device);
        boolean full = devices.size() >= data.get("max_devices").getAsInt();
        if (user == null && (full || device.isEmpty())) return full ? fail("设备登陆数量超过上限") : fail("缺少设备号");
        if (!login) {
            if (user != null) return ok(new JsonObject(), "设备已注册");
            user = new JsonObject();
            user.addProperty("id", devices.size() + 1);
            user.addProperty("device_id", device);
            devices.put(device, user);
            return ok(new JsonObject(), "注册成功");
        }
        if (user == null) return fail("设备未注册");
        if (user.has("token")) tokens.remove(user.get("token").getAsString());
        String token = UUID.randomUUID().toString();
        user.addProperty("token", token);
        tokens.put(token, user);
        return ok(userinfo(user), "登录成功");
    }

    private static JsonObject userinfo(JsonObject user) {
        JsonObject data = new JsonObject();
        data.add("userinfo", user);
        return data;
    }

    private JsonElement config(String id) {
        for (JsonElement element : data.getAsJsonArray("sources")) {
            JsonObject source = element.getAsJsonObject();
            if (!source.get("id").getAsString().equals(id)) continue;
            JsonObject config = new JsonObject();
            JsonArray sites = new JsonArray();
            for (JsonElement key : source.getAsJsonArray("sites")) {
                JsonObject site = new JsonObject();
                site.add("key", key);
                site.add("name", data.getAsJsonObject("sites").getAsJsonObject(key.getAsString()).get("name"));
                site.addProperty("api", base() + "cms/" + key.getAsString());
                sites.add(site);
            }
            config.add("sites", sites);
            JsonArray lives = new JsonArray();
            for (JsonElement live : source.has("lives") ? source.getAsJsonArray("lives") : new JsonArray()) {
                JsonObject item = live.getAsJsonObject().deepCopy();
                item.addProperty("url", abs(item.get("url").getAsString()));
                lives.add(item);
            }
            config.add("lives", lives);
            return config;
        }
        return null;
    }

    /** MacCMS-style: ac=class, or ac=videolist with t and pg, ids, or wd. */
    private JsonElement cms(String key, Map<String, String> params) {
        JsonObject site = data.getAsJsonObject("sites").getAsJsonObject(key);
        if (site == null) return null;
        JsonObject reply = new JsonObject();
        if ("class".equals(params.get("ac"))) {
            reply.add("class", site.get("categories"));
            return reply;
        }
        List<String> ids = params.containsKey("ids") ? Arrays.asList(params.get("ids").split(",")) : null;
        JsonArray matched = new JsonArray();
        for (JsonElement element : site.getAsJsonArray("vods")) {
            JsonObject vod = element.getAsJsonObject();
            boolean match = ids != null ? ids.contains(vod.get("vod_id").getAsString())
                    : params.containsKey("wd") ? vod.get("vod_name").getAsString().contains(params.get("wd"))
                    : !params.containsKey("t") || vod.get("type_id").getAsString().equals(params.get("t"));
            if (match) matched.add(vod(vod));
        }
        int page = Math.max(1, Integer.parseInt(params.getOrDefault("pg", "1")));
        JsonArray list = new JsonArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(matched.size(), page * PAGE_SIZE); i++) list.add(matched.get(i));
        reply.addProperty("page", page);
        reply.addProperty("pagecount", Math.max(1, (matched.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        reply.addProperty("total", matched.size());
        reply.add("list", list);
        return reply;
    }

    private JsonObject vod(JsonObject source) {
        JsonObject vod = source.deepCopy();
        vod.addProperty("vod_pic", abs(vod.get("vod_pic").getAsString()));
        StringBuilder play = new StringBuilder();
        for (String episode : vod.get("vod_play_url").getAsString().split("#")) {
            String[] parts = episode.split("\\$", 2);
            if (play.length() > 0) play.append('#');
            play.append(parts[0]).append('$').append(abs(parts[1]));
        }
        vod.addProperty("vod_play_url", play.toString());
        return vod;
    }

    private String abs(String url) {
        return url.isEmpty() || url.startsWith("http") ? url : base() + url;
    }

    private static JsonObject ok(JsonElement data) {
        return ok(data, "ok");
    }

    private static JsonObject ok(JsonElement data, String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 1);
        reply.addProperty("msg", msg);
        reply.add("data", data);
        return reply;
    }

    private static JsonObject fail(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", 0);
        reply.addProperty("msg", msg);
        return reply;
    }

    private void file(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : name.endsWith(".m3u") ? "audio/x-mpegurl"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
        byte[] body = Files.readAllBytes(file.toPath());
        if (name.endsWith(".m3u")) body = absolute(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        send(exchange, 200, type, body);
    }

    /** A live list with each relative channel address made absolute. */
    private String absolute(String m3u) {
        StringBuilder out = new StringBuilder();
        for (String line : m3u.split("\n")) out.append(line.startsWith("#") ? line : abs(line)).append('\n');
        return out.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

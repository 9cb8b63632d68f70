// Stand-in for the app's own server (sync-host, checklist-host, api.sightings, wildlife-records and field-notes hosts): a small local HTTP server on 127.0.0.1.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import common.base.app.http.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers every request the app makes, on data it keeps: users, announcements and photo lists from
 * stubs/server/data.json; per user, in memory for this run, the favourites and checklists the app
 * sends. Files are served by their path under stubs/server/files/. A bad or unknown code gets 401.
 */
public class LocalServer {
    public static final String DIRECTORY = "stubs/server";

    private final HttpServer server;
    private final Path files;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final Map<String, Set<String>> deletedFavorites = new HashMap<>();
    private final Map<String, JSONArray> checklists = new HashMap<>();
    private final JSONArray notifications;
    private final JSONObject photos;
    private int nextChecklistId = 1001;

    private LocalServer(int port) throws IOException {
        Path dir = Paths.get(DIRECTORY);
        files = dir.resolve("files").toAbsolutePath().normalize();
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(dir.resolve("data.json")), StandardCharsets.UTF_8));
            JSONArray userList = data.getJSONArray("Users");
            for (int i = 0; i < userList.length(); i++) {
                JSONObject user = userList.getJSONObject(i);
                String code = (String) user.remove("code");
                users.put(code, user);
                favorites.put(code, new LinkedHashSet<String>());
                deletedFavorites.put(code, new LinkedHashSet<String>());
                checklists.put(code, new JSONArray());
            }
            JSONObject seeded = data.getJSONObject("Checklists");
            for (String code : users.keySet()) {
                JSONArray list = seeded.optJSONArray(code);
                for (int i = 0; list != null && i < list.length(); i++) {
                    checklists.get(code).put(list.getJSONObject(i));
                }
            }
            notifications = data.getJSONArray("Notifications");
            photos = data.getJSONObject("Photos");
        } catch (JSONException e) {
            throw new IOException("Bad " + DIRECTORY + "/data.json", e);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static LocalServer start(int port) throws IOException {
        LocalServer localServer = new LocalServer(port);
        localServer.server.start();
        return localServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    /**
     * Points HttpTask (birdsinfo.server) and the files the app opens itself (the http proxy) at this
     * server. https goes to it too, where its CONNECT is refused, so nothing leaves this machine.
     */
    public void useForApp() {
        System.setProperty(HttpTask.SERVER_PROPERTY, getBaseUrl());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(getPort()));
        }
        System.clearProperty("http.nonProxyHosts");
    }

    public void stop() {
        server.stop(0);
        System.clearProperty(HttpTask.SERVER_PROPERTY);
        for (String scheme : new String[]{"http", "https"}) {
            System.clearProperty(scheme + ".proxyHost");
            System.clearProperty(scheme + ".proxyPort");
        }
    }

    /** The favourite record ids the server holds for the user with this code, in the order they came. */
    public synchronized List<String> getFavorites(String code) {
        return new ArrayList<>(favorites.get(code));
    }

    /** The checklists (with their Records) the server holds for the user with this code. */
    public synchronized JSONArray getChecklists(String code) {
        try {
            return new JSONArray(checklists.get(code).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String route = path.replaceAll("/+$", "");
            if (route.endsWith("/Checklist/Set")) {
                JSONObject body = new JSONObject(readBody(exchange.getRequestBody()));
                query.put("code", body.optString("code"));
                query.put("checklist", body.optString("checklist"));
            }
            String code = query.get("code");
            boolean needsUser = route.contains("/User/") || route.contains("/Checklist/");
            if (needsUser && (code == null || !users.containsKey(code))) {
                send(exchange, 401, "application/json", "{\"Message\":\"Unknown user\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Object answer;
            if (route.endsWith("/User/Login")) {
                answer = users.get(code);
            } else if (route.endsWith("/User/Favorites/Delete")) {
                List<String> ids = splitIds(query.get("favorites"));
                favorites.get(code).removeAll(ids);
                deletedFavorites.get(code).addAll(ids);
                answer = new JSONArray(ids);
            } else if (route.endsWith("/User/Favorites/Set")) {
                List<String> ids = splitIds(query.get("favorites"));
                favorites.get(code).addAll(ids);
                deletedFavorites.get(code).removeAll(ids);
                // The ids deleted on the server, which the app then purges locally.
                answer = new JSONArray(deletedFavorites.get(code));
            } else if (route.endsWith("/Checklist/Delete")) {
                List<String> ids = splitIds(query.get("checklistidlist"));
                JSONArray kept = new JSONArray();
                JSONArray list = checklists.get(code);
                for (int i = 0; i < list.length(); i++) {
                    if (!ids.contains(list.getJSONObject(i).optString("CheckListId"))) kept.put(list.get(i));
                }
                checklists.put(code, kept);
                answer = new JSONArray(ids);
            } else if (route.endsWith("/Checklist/Get")) {
                answer = checklists.get(code);
            } else if (route.endsWith("/Checklist/Set")) {
                answer = new JSONArray().put(storeChecklist(code, new JSONObject(query.get("checklist"))));
            } else if (route.endsWith("/Global/Notifications/Get")) {
                answer = notifications;
            } else if (route.endsWith("/Record/Photos/Get")) {
                JSONArray list = photos.optJSONArray(String.valueOf(query.get("recordid")));
                answer = list == null ? new JSONArray() : list;
            } else {
                sendFile(exchange, path);
                return;
            }
            send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A CheckListId of -1 gets a new server id; a known id replaces the stored checklist. */
    private JSONObject storeChecklist(String code, JSONObject checklist) throws JSONException {
        String id = checklist.optString("CheckListId", "-1");
        if ("-1".equals(id) || id.isEmpty()) {
            id = String.valueOf(nextChecklistId++);
        }
        checklist.put("CheckListId", id);
        JSONArray list = checklists.get(code);
        JSONArray updated = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            if (!id.equals(list.getJSONObject(i).optString("CheckListId"))) updated.put(list.get(i));
        }
        updated.put(checklist);
        checklists.put(code, updated);
        return checklist;
    }

    private void sendFile(HttpExchange exchange, String path) throws IOException {
        Path file = files.resolve(path.replaceAll("^/+", "")).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static List<String> splitIds(String ids) {
        List<String> list = new ArrayList<>();
        if (ids == null) return list;
        for (String id : Arrays.asList(ids.split(","))) {
            if (!id.trim().isEmpty() && !"0".equals(id.trim())) list.add(id.trim());
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
        LocalServer localServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8123);
        System.out.println(localServer.getBaseUrl());
        Thread.currentThread().join();
    }
}

/*
 * Stand-in for the Google Drive server (not available here): a small HTTP server on this machine
 * that serves the part of the Drive v3 files API that the app's sync calls, for the app-data folder:
 *   GET    /drive/v3/files?spaces=appDataFolder&q=..&fields=..&pageSize=..&pageToken=..   list
 *          (q: "modifiedTime > '<RFC 3339>'" and "name = '<name>'" joined by "or"; "" lists all)
 *   GET    /drive/v3/files/ID?alt=media                                                  content
 *   DELETE /drive/v3/files/ID                                                            delete
 *   POST   /upload/drive/v3/files?uploadType=resumable (metadata), then PUT the content   create
 *   PATCH  /upload/drive/v3/files/ID?uploadType=resumable (or POST with
 *          X-HTTP-Method-Override: PATCH), then PUT the content                           update
 * Files are kept in memory while it runs. Requests without a bearer token get 401; unknown ids
 * 404; a q it does not understand 400. Errors have the Drive JSON error form.
 * Run: java -cp "target/classes:$(cat target/cp.txt)" driveserver.DriveServer [port]; the app finds it
 * through the system property mydiary.drive.url=http://127.0.0.1:PORT/
 */
package driveserver;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {
    private static final Pattern CLAUSE = Pattern.compile("\\s*(modifiedTime|name)\\s*(>|=)\\s*'([^']*)'\\s*");

    private final HttpServer server;
    private final Map<String, JsonObject> files = new LinkedHashMap<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final Map<String, JsonObject> pendingUploads = new HashMap<>();
    private long nextId = 1;
    private long lastModified;

    public DriveServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        DriveServer driveServer = new DriveServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        driveServer.start();
        System.out.println("Drive stand-in on " + driveServer.getUrl());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The root URL to give the app (mydiary.drive.url). */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) {
                method = override;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            // Any value starting with "Bearer " is accepted; the real Drive API also answers 401
            // to expired or invalid tokens.
            if (auth == null || !auth.startsWith("Bearer ")) {
                sendError(exchange, 401, "Login Required");
            } else if (path.equals("/drive/v3/files") && method.equals("GET")) {
                list(exchange, query);
            } else if (path.startsWith("/drive/v3/files/")) {
                String id = path.substring("/drive/v3/files/".length());
                if (!files.containsKey(id)) {
                    sendError(exchange, 404, "File not found: " + id);
                } else if (method.equals("DELETE")) {
                    files.remove(id);
                    contents.remove(id);
                    send(exchange, 204, null, null);
                } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    send(exchange, 200, "application/octet-stream", contents.get(id));
                } else if (method.equals("GET")) {
                    sendJson(exchange, 200, files.get(id));
                } else {
                    sendError(exchange, 405, "Method not allowed");
                }
            } else if (path.startsWith("/upload/drive/v3/files")) {
                upload(exchange, method, path.substring("/upload/drive/v3/files".length()), query);
            } else {
                sendError(exchange, 404, "Not found");
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, "Bad request: " + e.getMessage());
        }
    }

    private void upload(HttpExchange exchange, String method, String idPath, Map<String, String> query) throws IOException {
        String uploadId = query.get("upload_id");
        // The whole content must arrive in one PUT. Drive also takes it in chunks with
        // Content-Range, answering 308 until the last chunk, which this server never does.
        if (uploadId != null && method.equals("PUT")) {
            JsonObject pending = pendingUploads.remove(uploadId);
            if (pending == null) {
                sendError(exchange, 404, "Upload not found");
                return;
            }
            String id = pending.has("id") ? pending.get("id").getAsString() : String.valueOf(nextId++);
            JsonObject file = files.containsKey(id) ? files.get(id) : new JsonObject();
            for (Map.Entry<String, JsonElement> field : pending.entrySet()) {
                file.add(field.getKey(), field.getValue());
            }
            file.addProperty("id", id);
            file.addProperty("kind", "drive#file");
            // Times only move forward, so a query on the last time seen never misses a change.
            lastModified = Math.max(System.currentTimeMillis(), lastModified + 1);
            // Any modifiedTime sent in the metadata is overwritten, whereas Drive keeps a
            // modifiedTime the client gives on create or update.
            file.addProperty("modifiedTime", new DateTime(false, lastModified, 0).toStringRfc3339());
            files.put(id, file);
            contents.put(id, readBody(exchange));
            sendJson(exchange, 200, file);
        } else if ("resumable".equals(query.get("uploadType")) && (method.equals("POST") || method.equals("PATCH"))) {
            byte[] body = readBody(exchange);
            JsonObject metadata = body.length == 0 ? new JsonObject()
                    : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            if (idPath.startsWith("/")) {
                String id = idPath.substring(1);
                if (!files.containsKey(id)) {
                    sendError(exchange, 404, "File not found: " + id);
                    return;
                }
                metadata.addProperty("id", id);
            } else if (!metadata.has("parents")) {
                // A new file without parents gets an empty list, so it appears only in listings
                // made without spaces=appDataFolder. Drive would instead place it in the root of
                // My Drive and list that folder's id.
                metadata.add("parents", new JsonArray());
            }
            String pendingId = "u" + (nextId++);
            pendingUploads.put(pendingId, metadata);
            exchange.getResponseHeaders().add("Location", getUrl() + "upload/drive/v3/files" + idPath
                    + "?uploadType=resumable&upload_id=" + pendingId);
            send(exchange, 200, null, null);
        } else {
            sendError(exchange, 400, "Unsupported upload");
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException {
        String spaces = query.get("spaces");
        String q = query.get("q");
        List<JsonObject> matches = new ArrayList<>();
        for (JsonObject file : files.values()) {
            boolean inAppData = file.getAsJsonArray("parents").toString().contains("\"appDataFolder\"");
            if (inAppData == "appDataFolder".equals(spaces) && matches(file, q)) {
                matches.add(file);
            }
        }
        int pageSize = query.containsKey("pageSize") ? Integer.parseInt(query.get("pageSize")) : 100;
        int start = query.containsKey("pageToken") ? Integer.parseInt(query.get("pageToken")) : 0;
        int end = Math.min(matches.size(), start + pageSize);
        // With no fields, or no files(...) part, every stored property is returned, whereas Drive
        // v3 returns only a default set of file properties. Top-level names such as nextPageToken
        // are never filtered here.
        String fileFields = fileFields(query.get("fields"));
        JsonArray page = new JsonArray();
        for (JsonObject file : matches.subList(start, end)) {
            JsonObject item = new JsonObject();
            for (Map.Entry<String, JsonElement> field : file.entrySet()) {
                if (fileFields == null || ("," + fileFields + ",").contains("," + field.getKey() + ",")) {
                    item.add(field.getKey(), field.getValue());
                }
            }
            page.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("files", page);
        if (end < matches.size()) {
            // The token is just the index of the next match as text; Drive's page tokens are
            // opaque strings that callers must pass back unchanged.
            result.addProperty("nextPageToken", String.valueOf(end));
        }
        sendJson(exchange, 200, result);
    }

    /** The field names inside "files(...)" of a fields parameter, or null for all fields. */
    private static String fileFields(String fields) {
        if (fields == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("files\\(([^)]*)\\)").matcher(fields);
        return matcher.find() ? matcher.group(1).replace(" ", "") : null;
    }

    private static boolean matches(JsonObject file, String q) {
        if (q == null || q.trim().isEmpty()) {
            return true;
        }
        boolean result = false;
        for (String clause : q.split(" or ")) {
            Matcher matcher = CLAUSE.matcher(clause);
            if (!matcher.matches()) {
                throw new IllegalArgumentException("Invalid query: " + clause);
            }
            if (matcher.group(1).equals("name") && matcher.group(2).equals("=")) {
                result |= matcher.group(3).equals(file.get("name").getAsString());
            } else if (matcher.group(1).equals("modifiedTime") && matcher.group(2).equals(">")) {
                result |= DateTime.parseRfc3339(file.get("modifiedTime").getAsString()).getValue()
                        > DateTime.parseRfc3339(matcher.group(3)).getValue();
            } else {
                throw new IllegalArgumentException("Invalid query: " + clause);
            }
        }
        return result;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /**
     * The body has only code and message, while Drive's error body also has an errors list giving
     * domain and reason.
     */
    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(exchange, code, body);
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject body) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().add("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}

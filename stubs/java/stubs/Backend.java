/*
 * Stand-in for the app's home-server backend: a small HTTPS server on this machine doing the real
 * work of the backend API (pairing, status figures of this machine, alert rules, and files, uploads
 * and publish actions in the folder it is given). It prints its pairing code when it starts.
 * Usage: java stubs.Backend FOLDER PORT KEYSTORE (the key made by stubs/keys).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Backend {
    /** An HTTP status with its message, ending a request. */
    static final class Status extends Exception {
        final int code;
        Status(int code, String message) { super(message); this.code = code; }
    }

    static final class Upload {
        final String id = UUID.randomUUID().toString();
        File directory, part;
        String name;
        long size, offset;
    }

    public final File folder;
    public final String code;
    final HttpsServer server;
    private final long codeExpires = System.currentTimeMillis() + 30 * 60_000L;
    private final Set<String> tokens = new HashSet<>();
    private final Deque<Long> failures = new ArrayDeque<>();
    private final Map<String, Upload> uploads = new HashMap<>(), uploadRequests = new HashMap<>();
    private final Map<String, JSONObject> actions = new HashMap<>();
    private final Map<String, String> finishRequests = new HashMap<>();
    private final ExecutorService publisher = Executors.newSingleThreadExecutor();
    private JSONObject rules;

    public Backend(File folder, int port, File keystore) throws Exception {
        this.folder = folder.getCanonicalFile();
        Files.createDirectories(new File(this.folder, ".uploads").toPath());
        code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
        rules = new JSONObject().put("temperature", 75).put("memory", 90).put("disk", 90).put("watch", new JSONArray());
        server = https(port, keystore);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("配对码 " + code + " 端口 " + server.getAddress().getPort());
    }

    public static void main(String[] args) throws Exception {
        new Backend(new File(args[0]), Integer.parseInt(args[1]), new File(args[2]));
    }

    public int port() { return server.getAddress().getPort(); }

    static HttpsServer https(int port, File keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) { store.load(input, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newFixedThreadPool(4));
        return server;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject result;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) { result = route(exchange, body); }
        } catch (Status failure) {
            status = failure.code;
            result = new JSONObject();
            try { result.put("error", failure.getMessage()); } catch (Exception ignored) { }
        } catch (Exception failure) {
            status = 400;
            result = new JSONObject();
            try { result.put("error", String.valueOf(failure.getMessage())); } catch (Exception ignored) { }
        }
        send(exchange, status, "application/json", result.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject route(HttpExchange exchange, String body) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) query.put(pair.split("=", 2)[0], pair.split("=", 2).length > 1 ? pair.split("=", 2)[1] : "");
        String call = method + " " + path;
        if (call.equals("GET /api/connection")) return new JSONObject().put("app", "pi-console").put("protocol", 1);
        if (call.equals("POST /api/pair")) return pair(new JSONObject(body).getString("code"));
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) throw new Status(401, "unauthorized");
        switch (call) {
            case "GET /api/status": return status();
            case "GET /api/backup": return new JSONObject().put("schema", 1).put("alert_rules", rules);
            case "POST /api/backup": return backup(new JSONObject(body));
            case "POST /api/files/list": return list(new JSONObject(body));
            case "POST /api/files/stat": return stat(file(new JSONObject(body), "path"));
            case "POST /api/files/read": return read(new JSONObject(body));
            case "POST /api/files/upload": return start(new JSONObject(body));
            case "GET /api/files/upload": return upload(upload(query.get("id")));
            case "POST /api/files/append": return append(upload(query.get("id")), Long.parseLong(query.get("offset")), new JSONObject(body));
            case "POST /api/files/finish": return finish(new JSONObject(body));
            case "GET /api/actions": {
                JSONObject action = actions.get(query.get("id"));
                if (action == null) throw new Status(404, "no such action");
                return action;
            }
            default: throw new Status(404, "not found");
        }
    }

    private JSONObject pair(String given) throws Exception {
        long now = System.currentTimeMillis();
        while (!failures.isEmpty() && failures.peekFirst() < now - 60_000) failures.removeFirst();
        if (failures.size() >= 5) throw new Status(429, "too many attempts");
        if (!code.equals(given) || now > codeExpires) {
            failures.addLast(now);
            throw new Status(401, "wrong or expired code");
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.add(token);
        return new JSONObject().put("token", token);
    }

    private static String read(String path) {
        try { return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim(); }
        catch (IOException missing) { return ""; }
    }

    private JSONObject status() throws Exception {
        String[] load = read("/proc/loadavg").split(" ");
        long total = 0, available = 0;
        for (String line : read("/proc/meminfo").split("\n")) {
            String[] parts = line.split("\\s+");
            if (parts[0].equals("MemTotal:")) total = Long.parseLong(parts[1]);
            if (parts[0].equals("MemAvailable:")) available = Long.parseLong(parts[1]);
        }
        String temperature = read("/sys/class/thermal/thermal_zone0/temp");
        return new JSONObject().put("hostname", read("/proc/sys/kernel/hostname"))
                .put("uptime", Double.parseDouble(read("/proc/uptime").split(" ")[0]))
                .put("load", Double.parseDouble(load[0]))
                .put("memory", total == 0 ? 0 : Math.round((total - available) * 1000.0 / total) / 10.0)
                .put("disk", Math.round((folder.getTotalSpace() - folder.getUsableSpace()) * 1000.0 / folder.getTotalSpace()) / 10.0)
                .put("temperature", temperature.isEmpty() ? JSONObject.NULL : Double.parseDouble(temperature) / 1000);
    }

    private JSONObject backup(JSONObject value) throws Exception {
        JSONObject given = value.getJSONObject("alert_rules");
        if (value.getInt("schema") != 1 || !(given.get("temperature") instanceof Number) || !(given.get("memory") instanceof Number)
                || !(given.get("disk") instanceof Number)) throw new Status(400, "bad rules");
        given.getJSONArray("watch");
        rules = given;
        return new JSONObject().put("ok", true);
    }

    /** A path inside the folder; only the root "default" exists. */
    private File file(JSONObject body, String key) throws Exception {
        String path = body.getString(key);
        if (!"default".equals(body.getString("root")) || path.startsWith("/") || path.contains("..") || path.contains("\\")) throw new Status(400, "bad path");
        File file = new File(folder, path).getCanonicalFile();
        if (!file.toPath().startsWith(folder.toPath())) throw new Status(400, "bad path");
        return file;
    }

    private JSONObject list(JSONObject body) throws Exception {
        File[] files = file(body, "path").listFiles();
        if (files == null) throw new Status(404, "no such folder");
        JSONArray entries = new JSONArray();
        for (File file : files) {
            if (!file.getName().startsWith(".")) entries.put(new JSONObject().put("name", file.getName()).put("dir", file.isDirectory()).put("size", file.length()));
        }
        return new JSONObject().put("entries", entries);
    }

    private static String ticket(File file) { return file.length() + "-" + file.lastModified(); }

    private JSONObject stat(File file) throws Exception {
        if (!file.isFile()) throw new Status(404, "文件不存在");
        return new JSONObject().put("size", file.length()).put("ticket", ticket(file));
    }

    private JSONObject read(JSONObject body) throws Exception {
        File file = file(body, "path");
        if (!file.isFile()) throw new Status(404, "文件不存在");
        if (!ticket(file).equals(body.getString("ticket"))) throw new Status(409, "file changed");
        long offset = body.getLong("offset"), size = file.length();
        if (offset < 0 || offset > size) throw new Status(400, "bad offset");
        byte[] data = new byte[(int) Math.min(128 * 1024, size - offset)];
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) { input.seek(offset); input.readFully(data); }
        return new JSONObject().put("offset", offset).put("size", size)
                .put("data", Base64.getEncoder().encodeToString(data)).put("eof", offset + data.length == size);
    }

    private JSONObject start(JSONObject body) throws Exception {
        Upload known = uploadRequests.get(body.getString("request"));
        if (known != null) return upload(known);
        Upload upload = new Upload();
        upload.directory = file(body, "directory");
        upload.name = body.getString("name");
        if (!upload.name.matches("[^/\\\\]{1,255}") || upload.name.startsWith(".")) throw new Status(400, "bad name");
        upload.size = body.getLong("size");
        upload.part = new File(folder, ".uploads/" + upload.id);
        Files.write(upload.part.toPath(), new byte[0]);
        uploads.put(upload.id, upload);
        uploadRequests.put(body.getString("request"), upload);
        return upload(upload);
    }

    private Upload upload(String id) throws Exception {
        Upload upload = uploads.get(id);
        if (upload == null) throw new Status(404, "no such upload");
        return upload;
    }

    private static JSONObject upload(Upload upload) throws Exception {
        return new JSONObject().put("id", upload.id).put("offset", upload.offset).put("size", upload.size);
    }

    private JSONObject append(Upload upload, long offset, JSONObject body) throws Exception {
        if (offset != upload.offset) throw new Status(409, "wrong offset");
        byte[] data = Base64.getDecoder().decode(body.getString("data"));
        if (upload.offset + data.length > upload.size) throw new Status(400, "too long");
        Files.write(upload.part.toPath(), data, java.nio.file.StandardOpenOption.APPEND);
        upload.offset += data.length;
        return new JSONObject().put("offset", upload.offset);
    }

    /** Queues the publish action: the SHA-256 is checked, then the file moves to directory/name. */
    private JSONObject finish(JSONObject body) throws Exception {
        String request = body.getString("request");
        if (finishRequests.containsKey(request)) return new JSONObject().put("action", finishRequests.get(request));
        for (JSONObject action : actions.values()) {
            if (action.getString("state").matches("queued|running")) throw new Status(429, "busy");
        }
        Upload upload = upload(body.getString("id"));
        String sha256 = body.getString("sha256"), id = UUID.randomUUID().toString();
        JSONObject action = new JSONObject().put("state", "queued").put("message", "");
        actions.put(id, action);
        finishRequests.put(request, id);
        publisher.execute(() -> publish(upload, sha256, action));
        return new JSONObject().put("action", id);
    }

    private void publish(Upload upload, String sha256, JSONObject action) {
        try {
            synchronized (this) { action.put("state", "running"); }
            Thread.sleep(200);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest(Files.readAllBytes(upload.part.toPath()))) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
            String state = "failed", message = "SHA-256 不匹配";
            if (upload.offset == upload.size && hex.toString().equals(sha256)) {
                Files.createDirectories(upload.directory.toPath());
                Files.move(upload.part.toPath(), new File(upload.directory, upload.name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                state = "success";
                message = "已发布";
            }
            synchronized (this) { action.put("state", state).put("message", message); }
        } catch (Exception error) {
            synchronized (this) { try { action.put("state", "failed").put("message", String.valueOf(error.getMessage())); } catch (Exception ignored) { } }
        }
    }
}

/*
 * Stand-in for the release feed on GitHub's hosts: GitHub's releases API shape for the app's
 * feed, and its asset downloads, with github.com answering 302 to objects.githubusercontent.com.
 * Releases come from a folder, one folder a tag holding release.json (draft, prerelease, body,
 * versionCode); each release's APK is built when the stand-in starts, by aapt, from a manifest for
 * package dev.melnevio with that versionCode, and each asset's size and sha256 digest are computed
 * from its bytes when the feed is asked for. It listens on port 443 of this machine: a hosts file
 * (-Djdk.net.hosts.file) sends those host names here.
 * Usage: java stubs.Feed RELEASES WORKDIR KEYSTORE FRAMEWORK_RES [PORT]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Feed {
    static final String REPO = "/repos/example-owner/pi-console/releases";
    static final String DOWNLOADS = "/example-owner/pi-console/releases/download/";
    final File releases, work;
    final HttpServer server;

    public Feed(File releases, File work, File keystore, String frameworkRes, int port) throws Exception {
        this.releases = releases;
        this.work = work;
        for (File release : list(releases)) build(release, frameworkRes);
        server = Backend.https(port, keystore);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        new Feed(new File(args[0]), new File(args[1]), new File(args[2]), args[3], args.length > 4 ? Integer.parseInt(args[4]) : 443);
    }

    private static File[] list(File folder) {
        File[] files = folder.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static String version(File release) { return release.getName().replaceFirst("^v", ""); }

    /** The APK asset of a release, in the work folder. */
    public File apk(String tag) { return new File(work, tag + "/pi-console-" + tag.replaceFirst("^v", "") + ".apk"); }

    private void build(File release, String frameworkRes) throws Exception {
        JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(release, "release.json").toPath()), StandardCharsets.UTF_8));
        File apk = apk(release.getName()), manifest = new File(apk.getParentFile(), "AndroidManifest.xml");
        Files.createDirectories(apk.getParentFile().toPath());
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"dev.melnevio\""
                + " android:versionCode=\"" + info.getInt("versionCode") + "\" android:versionName=\"" + version(release) + "\">"
                + "<uses-sdk android:minSdkVersion=\"26\" android:targetSdkVersion=\"34\"/><application/></manifest>").getBytes(StandardCharsets.UTF_8));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I", frameworkRes, "-F", apk.getPath())
                .inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed for " + release);
    }

    private JSONArray feed() throws Exception {
        JSONArray result = new JSONArray();
        for (File release : list(releases)) {
            JSONObject info = new JSONObject(new String(Files.readAllBytes(new File(release, "release.json").toPath()), StandardCharsets.UTF_8));
            File apk = apk(release.getName());
            StringBuilder digest = new StringBuilder("sha256:");
            for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))) digest.append(String.format(Locale.ROOT, "%02x", b & 255));
            JSONObject asset = new JSONObject().put("name", apk.getName()).put("size", apk.length()).put("digest", digest)
                    .put("browser_download_url", "https://github.com" + DOWNLOADS + release.getName() + "/" + apk.getName());
            result.put(new JSONObject().put("tag_name", release.getName()).put("name", release.getName())
                    .put("draft", info.optBoolean("draft")).put("prerelease", info.optBoolean("prerelease"))
                    .put("body", info.optString("body")).put("assets", new JSONArray().put(asset)));
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":443$", "");
        String path = exchange.getRequestURI().getPath();
        try {
            if (host.equals("api.github.com") && path.equals(REPO)) {
                Backend.send(exchange, 200, "application/json", feed().toString().getBytes(StandardCharsets.UTF_8));
            } else if (host.equals("github.com") && path.startsWith(DOWNLOADS)) {
                exchange.getResponseHeaders().set("Location", "https://objects.githubusercontent.com/" + path.substring(DOWNLOADS.length()));
                Backend.send(exchange, 302, "text/plain", new byte[0]);
            } else {
                String[] parts = path.substring(1).split("/");
                File asset = parts.length == 2 ? apk(parts[0]) : null;
                if (!host.equals("objects.githubusercontent.com") || asset == null || !asset.getName().equals(parts[1]) || !asset.isFile()) {
                    Backend.send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    Backend.send(exchange, 200, "application/octet-stream", Files.readAllBytes(asset.toPath()));
                }
            }
        } catch (Exception error) {
            Backend.send(exchange, 500, "text/plain", String.valueOf(error).getBytes(StandardCharsets.UTF_8));
        }
    }
}

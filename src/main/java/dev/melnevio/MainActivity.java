/*
 * The start: a WebView page built with Ui, whose one JavaScript interface, App, reaches every job.
 * Each App method takes strings and returns JSON text; a failure is {"ok":false,"error":message}.
 * Results that come later reach the page as window.NAME&&window.NAME(...) scripts.
 */
package dev.melnevio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts the page in a WebView and exposes one bridge object to it; each page request reaches
 * profiles, the server, app shortcuts, backups, desktop input, updates or transfers through that
 * object. Every bridge method wraps its job in run, which turns the result or failure into JSON
 * text. Jobs that touch views or pickers go through onUi, so they run on the UI thread while the
 * bridge call waits. Activity results go to BackupTransfer first and then to TransferBridge, and
 * later results reach the page through push.
 */
public final class MainActivity extends Activity {
    private WebView web;
    private DesktopInput desktop;
    private BackupTransfer backup;
    private TransferBridge transfers;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = Ui.column(this);
        root.setBackgroundColor(Ui.BG);
        setContentView(root);
        try {
            // Building a WebView throws when the device has no usable WebView. The activity then
            // shows only a message card, and web, desktop, backup and transfers stay null, which
            // is why the callbacks below check for null.
            web = new WebView(this);
        } catch (Exception error) {
            LinearLayout card = Ui.card(this);
            Ui.add(card, Ui.text(this, "无法加载页面：此设备缺少可用的 WebView", 16, Ui.TEXT, true));
            Ui.add(root, card);
            return;
        }
        web.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        Ui.add(root, web);
        web.getSettings().setJavaScriptEnabled(true);
        desktop = new DesktopInput(this, web);
        backup = new BackupTransfer(this);
        try {
            // The transfer bridge recovers its saved queue while it is constructed; a failure
            // there propagates out of onCreate as an IllegalStateException.
            transfers = new TransferBridge(this, new TransferStore(new File(getFilesDir(), "transfers")));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
        // The interface is added before the page loads, because WebView exposes an added object
        // only to pages loaded after the call.
        web.addJavascriptInterface(new Bridge(), "App");
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override
    protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // BackupTransfer sees the result first; only when it does not claim the result does
        // TransferBridge get it.
        if (backup != null && !backup.result(request, code, data)) transfers.result(request, code, data);
    }

    @Override
    public void onWindowFocusChanged(boolean focused) {
        super.onWindowFocusChanged(focused);
        if (desktop != null) desktop.focusChanged(focused);
    }

    @Override
    protected void onDestroy() {
        if (backup != null) backup.close();
        if (transfers != null) transfers.close();
        super.onDestroy();
    }

    void backupEvent(String type, JSONObject payload) {
        // JSONObject.quote turns type into a JavaScript string literal, so push receives only
        // ready literals.
        push("backupEvent", JSONObject.quote(type), payload);
    }

    /**
     * Calls window.NAME with the given JavaScript literals, if the page defines it.
     */
    void push(String name, Object... values) {
        StringBuilder args = new StringBuilder();
        // Values are joined with commas exactly as given, so each must already be a JavaScript
        // literal. For example, push("f", "\"a\"", 1) produces window.f&&window.f("a",1), and the
        // && guard skips the call when the page has not defined f.
        for (Object value : values) args.append(args.length() == 0 ? "" : ",").append(value);
        // Bridge calls and the transfer worker run off the UI thread, but evaluateJavascript has
        // to run on it.
        runOnUiThread(() -> web.evaluateJavascript("window." + name + "&&window." + name + "(" + args + ")", null));
    }

    /**
     * Runs on the UI thread and waits for the result there.
     */
    private <T> T onUi(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        // runOnUiThread runs the task at once when the caller is already on the UI thread, and
        // otherwise posts it. get then blocks the calling thread until the task ends.
        runOnUiThread(task);
        try {
            return task.get();
        } catch (java.util.concurrent.ExecutionException error) {
            // The job's own exception is rethrown unwrapped, so run reports its message rather
            // than the ExecutionException wrapper.
            throw error.getCause() instanceof Exception ? (Exception) error.getCause() : error;
        }
    }

    private static String error(String message) {
        try {
            return new JSONObject().put("ok", false).put("error", message).toString();
        } catch (Exception ignored) {
            return "{\"ok\":false}";
        }
    }

    /**
     * Runs a job and returns its JSON text, {"ok":true} when it has none; server calls word
     * their failures through ProbeRules.apiError.
     */
    private static String run(boolean server, Callable<Object> job) {
        try {
            Object result = job.call();
            // Calling toString lets a job return either a JSONObject or a ready JSON string.
            return result == null ? "{\"ok\":true}" : result.toString();
        } catch (Exception failure) {
            // A failure with no message reads as "null" here.
            return error(server ? ProbeRules.apiError(failure) : String.valueOf(failure.getMessage()));
        }
    }

    /**
     * These methods run on a WebView background thread, not the UI thread; they take only strings
     * and return the JSON text that run produces.
     */
    final class Bridge {
        @JavascriptInterface public String probe(String address) { return run(false, () -> ConnectionProbe.run(address)); }
        @JavascriptInterface public String profiles() { return run(false, () -> ProfileBridge.list(MainActivity.this)); }

        @JavascriptInterface public String saveProfile(String id, String name, String url) {
            return run(false, () -> new JSONObject().put("ok", true)
                    .put("id", ServerSettings.save(MainActivity.this, id, name, url).id));
        }

        @JavascriptInterface public String activateProfile(String id) {
            return run(false, () -> { ServerSettings.activate(MainActivity.this, id); return null; });
        }

        @JavascriptInterface public String removeProfile(String id) {
            return run(false, () -> { ServerSettings.remove(MainActivity.this, id, transfers.store); return null; });
        }

        @JavascriptInterface public String pair(String code) {
            return run(false, () -> {
                ServerSettings.Snapshot snapshot = ServerSettings.snapshot(MainActivity.this);
                // The outer run reports a snapshot failure with its raw message, while the inner
                // run words server failures through ProbeRules.apiError. The inner result is
                // already JSON text, which the outer run passes on unchanged.
                return run(true, () -> { StatusClient.pair(MainActivity.this, snapshot, code); return null; });
            });
        }

        @JavascriptInterface public String unpair() {
            return run(false, () -> { SecretStore.clear(MainActivity.this); return null; });
        }

        /** An empty body reads the active profile's settings. */
        @JavascriptInterface public String settings(String body) {
            // A non-empty body must parse as a JSON object; otherwise the parse error's message
            // comes back as the failure.
            return run(false, () -> ProfileBridge.settings(MainActivity.this, body.isEmpty() ? null : new JSONObject(body)));
        }

        @JavascriptInterface public String status(String id) { return run(false, () -> ProfileBridge.status(MainActivity.this, id)); }

        @JavascriptInterface public String request(String method, String path, String body) {
            return run(false, () -> {
                ServerSettings.Snapshot snapshot = ServerSettings.snapshot(MainActivity.this);
                return run(true, () -> StatusClient.request(snapshot, method, path, body));
            });
        }

        @JavascriptInterface public String apps() {
            return run(false, () -> new JSONObject().put("apps", AppStore.json(new AppStore(MainActivity.this).load())));
        }

        @JavascriptInterface public String saveApps(String json) {
            // BackupTransfer.apps turns the page's array into entries before they are saved.
            return run(false, () -> { new AppStore(MainActivity.this).save(BackupTransfer.apps(new JSONArray(json))); return null; });
        }

        @JavascriptInterface public String exportSettings(String ui) {
            // These run on the UI thread through onUi, and a failure thrown there still returns to
            // the page as JSON.
            return run(false, () -> onUi(() -> { backup.exportSettings(new JSONObject(ui)); return null; }));
        }

        @JavascriptInterface public String importSettings() {
            return run(false, () -> onUi(() -> { backup.importSettings(); return null; }));
        }

        @JavascriptInterface public String applyBackup() { return run(false, () -> { backup.apply(); return null; }); }

        @JavascriptInterface public String desktopSession(String id) {
            return run(false, () -> onUi(() -> { desktop.setSession(id); return null; }));
        }

        @JavascriptInterface public String desktopRegion(String json) {
            return run(false, () -> onUi(() -> { desktop.setRegion(new JSONObject(json)); return null; }));
        }

        @JavascriptInterface public String readClipboard() { return run(false, () -> onUi(desktop::readClipboard)); }
        @JavascriptInterface public String writeClipboard(String text) { return run(false, () -> onUi(() -> desktop.writeClipboard(text))); }

        /** The result reaches the page through window.desktopProbeResult. */
        @JavascriptInterface public String desktopProbe(String geometry) {
            return run(false, () -> onUi(() -> {
                // The capture finishes later and its callback pushes the result, while this call
                // returns {"ok":true} as soon as the capture has started.
                DesktopProbe.capture(MainActivity.this, web, new JSONObject(geometry), result -> push("desktopProbeResult", result));
                return null;
            }));
        }

        @JavascriptInterface public String checkUpdate(String prerelease) {
            // Boolean.parseBoolean reads only "true", in any letter case, as true; any other text,
            // null included, means false.
            return run(false, () -> UpdateManager.check(MainActivity.this, Boolean.parseBoolean(prerelease)));
        }

        @JavascriptInterface public String updateState() { return run(false, () -> UpdateManager.state(MainActivity.this)); }

        @JavascriptInterface public String downloadUpdate(String version) {
            return run(false, () -> { UpdateManager.download(MainActivity.this, version); return null; });
        }

        @JavascriptInterface public String installUpdate() {
            return run(false, () -> onUi(() -> { UpdateManager.install(MainActivity.this); return null; }));
        }

        @JavascriptInterface public String transfers() { return run(false, transfers::list); }

        @JavascriptInterface public String upload(String root, String directory) {
            // The picker starts on the UI thread, and the picked document arrives later through
            // onActivityResult.
            return run(false, () -> onUi(() -> { transfers.pickUpload(root, directory); return null; }));
        }

        @JavascriptInterface public String download(String root, String path, String size, String name) {
            // size arrives as text; a non-numeric value makes Long.parseLong fail, and the page
            // gets that failure as an error.
            return run(false, () -> onUi(() -> { transfers.pickDownload(root, path, Long.parseLong(size), name); return null; }));
        }

        /**
         * These act on the queue directly from the bridge thread; a running job notices a pause or
         * cancel at its next check.
         */
        @JavascriptInterface public String pauseTransfer(String id) { return run(false, () -> { transfers.pause(id); return null; }); }
        @JavascriptInterface public String resumeTransfer(String id) { return run(false, () -> { transfers.resume(id); return null; }); }
        @JavascriptInterface public String cancelTransfer(String id) { return run(false, () -> { transfers.cancel(id); return null; }); }
        @JavascriptInterface public String removeTransfer(String id) { return run(false, () -> { transfers.remove(id); return null; }); }
    }
}

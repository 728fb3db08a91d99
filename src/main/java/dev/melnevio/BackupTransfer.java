/*
 * Backs up and restores the app's settings through files the user picks with the system document
 * picker. exportSettings or importSettings checks preconditions, snapshots the current server
 * session and opens the picker, and the activity then passes the picker's answer to result().
 * result() runs the file work on a single background thread. An export combines the saved app
 * entries, the requested theme and frequency, and the server's alert rules from GET /api/backup
 * into one validated JSON file. An import validates the file, keeps it as pending with its session
 * and emits a preview; apply() later posts the server part and then saves the local settings.
 */
package dev.melnevio;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupTransfer {
    private final MainActivity activity;

    /**
     * A single thread runs the queued tasks one at a time, in the order they are queued.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker thread clears it in its finally block, while busy() reads it
     * from the calling thread.
     */
    private volatile boolean busy = false;
    /**
     * True from the moment a picker is launched until result() handles its answer, so busy() also
     * blocks new work while the picker is open.
     */
    private boolean selecting = false;
    /**
     * Theme and frequency captured by exportSettings. The export worker writes them into the file,
     * and result() uses the fact that ui is set when it checks a picker answer.
     */
    private JSONObject ui;
    private JSONObject pending;
    /**
     * Server snapshot taken when a picker opens. server() refuses to talk to the server once the
     * stored server no longer matches it.
     */
    private ServerSettings.Snapshot session;
    /**
     * Snapshot that belongs to the previewed import. apply() requires it to still match before it
     * posts anything.
     */
    private ServerSettings.Snapshot pendingSession;

    BackupTransfer(MainActivity activity) { this.activity = activity; }

    boolean busy() { return busy || selecting; }

    /**
     * Shared precondition for every entry point: no task or picker may be in progress, and
     * SecretStore must return a non-empty value.
     */
    private void check() throws Exception {
        if (busy()) throw new Exception("已有备份任务进行中");
        if (SecretStore.read(activity).isEmpty()) throw new Exception("请先配对手机");
    }

    void exportSettings(JSONObject requestedUi) throws Exception {
        check();
        session = ServerSettings.snapshot(activity);
        // Anything BackupRules.ui throws for the requested theme or frequency propagates here,
        // before selecting is set and before any picker opens.
        BackupRules.ui(requestedUi.getString("theme"), requestedUi.getInt("frequency"));
        ui = requestedUi;
        // Set before launching so that a second request is refused. If the launch throws, it is
        // reset so busy() does not stay true with no picker open.
        selecting = true;
        try {
            activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json")
                    .putExtra(Intent.EXTRA_TITLE, "pi-console-settings.json"), 51);
        } catch (Exception error) {
            selecting = false;
            throw error;
        }
    }

    void importSettings() throws Exception {
        check();
        session = ServerSettings.snapshot(activity);
        // Dropping the previous preview means apply() only runs on a file that was read after this
        // picker opened.
        pending = null;
        selecting = true;
        try {
            // Any MIME type is accepted here because validate() rejects the content later if it is
            // not a valid backup.
            activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 52);
        } catch (Exception error) {
            selecting = false;
            throw error;
        }
    }

    /**
     * Fails with an IOException when there is no snapshot, its token is empty, or
     * ServerSettings.current reports that the active server or pairing has changed since the
     * picker opened.
     */
    private JSONObject server(String method, String body) throws Exception {
        if (session == null || session.token.isEmpty() ||
                !ServerSettings.current(activity, session)) throw new java.io.IOException("服务器已切换或配对已移除");
        return new JSONObject(StatusClient.request(session, method, "/api/backup", body));
    }

    /**
     * A matching key count plus a presence check for each name means the object has exactly these
     * keys. For example, keys name, url, inline and extra give a count of 4 against 3 names and
     * are rejected.
     */
    private static void exact(JSONObject object, String... names) throws Exception {
        if (object.length() != names.length) throw new java.io.IOException("备份包含不支持的字段");
        for (String name : names) if (!object.has(name)) {
            throw new java.io.IOException("备份缺少字段：" + name);
        }
    }

    /**
     * Shared by validation and by apply(). The list may hold at most 40 entries. Each entry needs
     * exactly name, url and inline, a name of 1 to 64 characters, and a real JSON boolean for
     * inline. Each URL is passed through UrlRules.validate.
     */
    static List<AppStore.Entry> apps(JSONArray values) throws Exception {
        if (values.length() > 40) throw new java.io.IOException("最多恢复 40 个应用入口");
        List<AppStore.Entry> result = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject value = values.getJSONObject(index);
            exact(value, "name", "url", "inline");
            String name = value.getString("name");
            if (name.isEmpty() || name.length() > 64 || !(value.get("inline") instanceof Boolean)) {
                throw new java.io.IOException("应用入口格式无效");
            }
            result.add(new AppStore.Entry(name, UrlRules.validate(value.getString("url")), value.getBoolean("inline")));
        }
        return result;
    }

    /**
     * Checks the whole backup structure: four top-level keys with schema 1 and the expected kind,
     * the app section, and the server section with schema 1. The alert rules need temperature,
     * memory, disk and watch, may also hold the two sample counts, and may hold nothing else.
     */
    private static void validate(JSONObject value) throws Exception {
        exact(value, "schema", "kind", "app", "server");
        if (value.getInt("schema") != 1 || !"pi-console-settings".equals(value.getString("kind"))) {
            throw new java.io.IOException("不支持的备份格式");
        }
        JSONObject app = value.getJSONObject("app");
        exact(app, "apps", "theme", "frequency");
        BackupRules.ui(app.getString("theme"), app.getInt("frequency"));
        apps(app.getJSONArray("apps"));
        JSONObject server = value.getJSONObject("server");
        exact(server, "schema", "alert_rules");
        if (server.getInt("schema") != 1) throw new java.io.IOException("服务器备份版本不支持");
        JSONObject rules = server.getJSONObject("alert_rules");
        for (String name : new String[]{"temperature", "memory", "disk", "watch"}) {
            if (!rules.has(name)) throw new java.io.IOException("备份缺少规则字段");
        }
        Iterator<String> keys = rules.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!Arrays.asList("temperature", "memory", "disk", "watch",
                    "debounce_samples", "recovery_samples").contains(key)) {
                throw new java.io.IOException("备份包含未知规则字段");
            }
        }
        for (String key : new String[]{"debounce_samples", "recovery_samples"}) {
            // The instanceof check rejects values such as 3.0 or "3" that getInt would otherwise
            // coerce. With it in place, only whole numbers from 1 to 20 pass.
            if (rules.has(key) && (!(rules.get(key) instanceof Integer) ||
                    rules.getInt(key) < 1 || rules.getInt(key) > 20)) {
                throw new java.io.IOException("告警采样次数无效");
            }
        }
        for (String name : new String[]{"temperature", "memory", "disk"}) {
            // Threshold values must be JSON numbers. A numeric string that getDouble would parse
            // is rejected.
            if (!(rules.get(name) instanceof Number)) {
                throw new java.io.IOException("阈值类型无效");
            }
        }
        BackupRules.thresholds(rules.getDouble("temperature"),
                rules.getDouble("memory"), rules.getDouble("disk"));
        JSONArray watch = rules.getJSONArray("watch");
        Set<String> units = new HashSet<>();
        for (int index = 0; index < watch.length(); index += 1) {
            String unit = watch.getString(index);
            // A unit must start with a lowercase letter, use only lowercase letters, digits or
            // hyphens, and be at most 32 characters long. When the same unit appears twice, the
            // second add returns false and the entry is rejected.
            if (!unit.matches("[a-z][a-z0-9-]{0,31}") || !units.add(unit)) {
                throw new java.io.IOException("监控对象无效");
            }
        }
    }

    /**
     * Returns false for request codes other than 51 and 52 so the activity can route them
     * elsewhere. Every answer to 51 or 52 is consumed here, including stale and cancelled ones.
     */
    boolean result(int request, int code, Intent data) {
        if (request != 51 && request != 52) return false;
        if (!PendingDocumentRequest.accepts(request, selecting, ui != null)) {
            // A create-document picker has already made the file by the time it returns OK. A
            // stale export therefore deletes that file so no empty backup is left behind.
            if (request == 51 && code == android.app.Activity.RESULT_OK && data != null && data.getData() != null) {
                try {
                    android.provider.DocumentsContract.deleteDocument(
                            activity.getContentResolver(), data.getData());
                } catch (Exception ignored) { }
            }
            Toast.makeText(activity, "备份文件选择已失效，请重新选择", Toast.LENGTH_LONG).show();
            activity.backupEvent("result", message(false, "备份文件选择已失效，请重新选择"));
            selecting = false;
            return true;
        }
        selecting = false;
        if (code != android.app.Activity.RESULT_OK || data == null || data.getData() == null) {
            activity.backupEvent("result", message(false, "已取消备份文件选择"));
            return true;
        }
        Uri target = data.getData();
        // Set before queueing so that busy() stays true without a gap until the worker's finally
        // block clears it.
        busy = true;
        executor.execute(() -> {
            try {
                if (request == 51) {
                    JSONArray values = new JSONArray();
                    for (AppStore.Entry entry : new AppStore(activity).load()) {
                        values.put(new JSONObject().put("name", entry.name)
                                .put("url", entry.url).put("inline", entry.inline));
                    }
                    JSONObject app = new JSONObject().put("apps", values)
                            .put("theme", ui.getString("theme")).put("frequency", ui.getInt("frequency"));
                    JSONObject backup = new JSONObject().put("schema", 1)
                            .put("kind", "pi-console-settings").put("app", app)
                            .put("server", server("GET", ""));
                    // The export is checked with the same rules as an import, so a file that
                    // import would refuse is never written.
                    validate(backup);
                    byte[] payload = backup.toString(2).getBytes("UTF-8");
                    BackupRules.encodedSize(payload.length);
                    // The "wt" mode opens the file for writing and truncates it, so any previous
                    // contents are replaced.
                    try (OutputStream output = activity.getContentResolver().openOutputStream(target, "wt")) {
                        if (output == null) throw new java.io.IOException("无法写入备份文件");
                        output.write(payload);
                    }
                    activity.backupEvent("result", message(true, "配置备份已保存"));
                } else {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    try (InputStream input = activity.getContentResolver().openInputStream(target)) {
                        if (input == null) throw new java.io.IOException("无法读取备份");
                        byte[] chunk = new byte[4096];
                        int read;
                        while ((read = input.read(chunk)) != -1) {
                            // The cap is checked before each chunk is appended. For example, with
                            // 63488 bytes already stored, a further 4096-byte chunk makes 67584,
                            // which is over 65536 and throws.
                            if (output.size() + read > 65536) {
                                throw new java.io.IOException("备份文件不能超过 64 KiB");
                            }
                            output.write(chunk, 0, read);
                        }
                    }
                    JSONObject value = new JSONObject(new String(output.toByteArray(), "UTF-8"));
                    validate(value);
                    // The file and the session it was read under are stored together, so apply()
                    // can refuse a preview that belongs to a server that is no longer active.
                    pending = value;
                    pendingSession = session;
                    JSONObject app = value.getJSONObject("app");
                    activity.backupEvent("preview", new JSONObject()
                            .put("apps", app.getJSONArray("apps").length())
                            .put("theme", app.getString("theme")).put("frequency", app.getInt("frequency"))
                            .put("rules", value.getJSONObject("server").getJSONObject("alert_rules")));
                }
            } catch (Exception error) {
                // A failed export deletes the file the picker created, so no partial or empty
                // backup remains.
                if (request == 51) {
                    try {
                        android.provider.DocumentsContract.deleteDocument(activity.getContentResolver(), target);
                    } catch (Exception ignored) { }
                }
                activity.backupEvent("result", message(false, "备份操作失败：" + error.getMessage()));
            } finally {
                busy = false;
            }
        });
        return true;
    }

    /**
     * The preview is validated again and session is switched to the preview's snapshot, so
     * server() checks the same server the file was previewed against.
     */
    void apply() throws Exception {
        check();
        if (pending == null) throw new java.io.IOException("请先选择并预览备份文件");
        if (pendingSession == null ||
                !ServerSettings.current(activity, pendingSession)) {
            throw new java.io.IOException("备份预览属于其他服务器，请重新选择文件");
        }
        session = pendingSession;
        JSONObject value = pending;
        validate(value);
        busy = true;
        executor.execute(() -> {
            // Records whether the server POST succeeded. If saving locally fails afterwards, the
            // message tells the user that the server rules were already changed.
            int step = 0;
            try {
                server("POST", value.getJSONObject("server").toString());
                step = 1;
                JSONObject app = value.getJSONObject("app");
                new AppStore(activity).save(apps(app.getJSONArray("apps")));
                ProfileBridge.settings(activity, new JSONObject().put("profile", session.profile)
                        .put("theme", app.getString("theme")).put("frequency", app.getInt("frequency")));
                // Cleared only after everything succeeds. After a failure the same preview can be
                // applied again.
                pending = null;
                activity.backupEvent("result", new JSONObject().put("ok", true).put("message", "配置已恢复")
                        .put("settings", new JSONObject().put("theme", app.getString("theme"))
                                .put("frequency", app.getInt("frequency"))));
            } catch (Exception error) {
                activity.backupEvent("result", message(false, step == 0
                        ? "恢复失败：" + error.getMessage()
                        : "服务器告警规则已更新，手机配置保存未确认：" + error.getMessage()));
            } finally {
                busy = false;
            }
        });
    }

    /**
     * Android's JSONObject.put is declared to throw, so this helper falls back to an empty object
     * to let callers build an event without handling that exception.
     */
    private JSONObject message(boolean ok, String value) {
        try { return new JSONObject().put("ok", ok).put("message", value); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Stops new tasks from being accepted. A task that is already queued or running still
     * completes.
     */
    void close() { executor.shutdown(); }
}

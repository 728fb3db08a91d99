/*
 * Joins TransferEngine to the page, the server and the phone's documents: it is the engine's Remote
 * (the backend's files API through StatusClient) and its Host (the queue in TransferStore, the
 * picked documents, and the pause, cancel and server checks). One worker thread runs the jobs.
 */
package dev.melnevio;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts uploads and downloads from the page. It builds a job tied to the active profile and
 * server, opens a document picker, and on the picker's result saves the job and hands it to one
 * worker thread. That worker runs TransferEngine with this object as both Remote and Host. Remote
 * calls go to the job's own profile through StatusClient, and Host calls store jobs in
 * TransferStore and push each saved state to the page. Pause and cancel only record a stop in
 * stops; check turns that stop into an exception, which the worker maps to the matching status.
 */
final class TransferBridge implements TransferEngine.Remote, TransferEngine.Host {
    private final MainActivity activity;
    final TransferStore store;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** Jobs handed to the worker and not yet ended there. */
    private final Set<String> active = ConcurrentHashMap.newKeySet();
    /** The status that a pause or cancel asked for, by job id. */
    private final Map<String, String> stops = new ConcurrentHashMap<>();
    /**
     * This is the job whose picker is open. result takes it once, and a second pick made before
     * the first returns replaces it.
     */
    private TransferEngine.Job picking;

    TransferBridge(MainActivity activity, TransferStore store) throws Exception {
        this.activity = activity;
        this.store = store;
        store.recover();
    }

    private TransferEngine.Job job(String kind, long size, String root) throws Exception {
        // Taking a snapshot fails when no profile is active or its credential cannot be read, so
        // in that case no picker opens.
        ServerSettings.Snapshot snapshot = ServerSettings.snapshot(activity);
        TransferEngine.Job job = new TransferEngine.Job(UUID.randomUUID().toString(), kind, size);
        job.profile = snapshot.profile;
        job.server = snapshot.endpoint.canonical;
        job.root = root;
        return job;
    }

    void pickUpload(String root, String directory) throws Exception {
        TransferEngine.Job job = job("upload", 0, root);
        job.directory = directory;
        activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 53);
        // picking is set after the picker starts; the result arrives later on the UI thread, where
        // the bridge also runs this method through onUi.
        picking = job;
    }

    void pickDownload(String root, String path, long size, String name) throws Exception {
        TransferEngine.Job job = job("download", size, root);
        job.path = path;
        job.name = name;
        activity.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, name), 54);
        picking = job;
    }

    /**
     * Takes the picked document for the job the picker was opened for, and queues it.
     */
    void result(int request, int code, Intent data) {
        TransferEngine.Job picked = picking;
        // Codes 53 and 54 are the upload and download pickers. Any other result is left alone, and
        // a result with no pending job is dropped.
        if ((request != 53 && request != 54) || picked == null) return;
        // The pending job is cleared before the result code is checked, so a cancelled picker
        // discards it.
        picking = null;
        if (code != Activity.RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        try {
            TransferEngine.Job job = picked;
            if (request == 53) {
                // The read grant is persisted so the document can still be opened when the job
                // runs again later.
                activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try (Cursor cursor = activity.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null)) {
                    // Column 1 is SIZE; a document whose provider gives no size is refused,
                    // because start sends the upload's size to the server.
                    if (cursor == null || !cursor.moveToFirst() || cursor.isNull(1)) throw new IOException("无法读取所选文件的大小");
                    // A new Job with the picked job's id carries the document's size and display
                    // name, and the fields fixed at pick time are copied onto it.
                    job = new TransferEngine.Job(picked.id, "upload", cursor.getLong(1));
                    job.name = cursor.getString(0);
                }
                job.profile = picked.profile;
                job.server = picked.server;
                job.root = picked.root;
                job.directory = picked.directory;
            } else {
                activity.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            job.uri = uri.toString();
            // grantUri is set to the same uri that the permission was taken on.
            job.grantUri = job.uri;
            save(job);
            submit(job);
        } catch (Exception error) {
            // A failure at this point reaches the page as a transferEvent with ok set to false,
            // and no job is queued.
            activity.push("transferEvent", message(error.getMessage()));
        }
    }

    private void submit(TransferEngine.Job job) {
        // A stop left from an earlier run is cleared first, or the new run would stop at its first
        // check.
        stops.remove(job.id);
        // The id is marked active before the worker takes it, so pause and cancel accept the job
        // even while it waits in the queue.
        active.add(job.id);
        worker.execute(() -> {
            try {
                TransferEngine.run(job, this, this);
            } catch (Exception error) {
                String stop = stops.get(job.id);
                // A stop recorded for the job decides how it ends: none gives failed with the
                // error's message, "paused" gives paused, and anything else gives cancelled.
                job.status = stop == null ? "failed" : stop;
                job.message = stop == null ? String.valueOf(error.getMessage()) : stop.equals("paused") ? "已暂停" : "已取消";
                // If saving the final state fails, the job keeps the last state it saved.
                try { save(job); } catch (Exception ignored) { }
            } finally {
                active.remove(job.id);
            }
        });
    }

    String list() throws Exception {
        ServerSettings.Snapshot snapshot = ServerSettings.snapshot(activity);
        JSONArray jobs = new JSONArray();
        // Only jobs of the active profile at its current server are listed.
        for (TransferEngine.Job job : store.list(snapshot.profile, snapshot.endpoint.canonical)) jobs.put(json(job));
        return new JSONObject().put("transfers", jobs).toString();
    }

    void pause(String id) throws Exception {
        if (!active.contains(id)) throw new IOException("任务未在进行");
        // The pause is only recorded; the running job sees it at its next check and ends as
        // paused.
        stops.put(id, "paused");
    }

    /** A paused or failed job runs again on the same ids, so the server resumes it. */
    void resume(String id) throws Exception {
        TransferEngine.Job job = store.get(id);
        // A job still marked active, or with any status other than paused or failed, is refused.
        if (active.contains(id) || !Arrays.asList("paused", "failed").contains(job.status)) throw new IOException("只能继续已暂停或失败的任务");
        job.status = "queued";
        job.message = "等待传输";
        save(job);
        submit(job);
    }

    void cancel(String id) throws Exception {
        TransferEngine.Job job = store.get(id);
        // A running job is only asked to stop; its worker sets cancelled once check throws.
        if (active.contains(id)) {
            stops.put(id, "cancelled");
            return;
        }
        // A job that is not running can be cancelled only while it is paused or failed.
        if (!Arrays.asList("paused", "failed").contains(job.status)) throw new IOException("任务已结束");
        job.status = "cancelled";
        job.message = "已取消";
        save(job);
    }

    /** Only an ended job is removed, with its staged data. */
    void remove(String id) throws Exception {
        TransferEngine.Job job = store.get(id);
        if (active.contains(id) || !Arrays.asList("completed", "cancelled", "failed").contains(job.status)) {
            throw new IOException("请先取消或等待任务结束");
        }
        store.remove(job);
    }

    /** The jobs under way stop as a pause does, so only a resumed job runs again. */
    void close() {
        for (String id : active) stops.put(id, "paused");
        // shutdownNow interrupts the running job and drops those still waiting. Because the stop
        // is recorded first, the worker saves the running job as paused.
        worker.shutdownNow();
    }

    private static JSONObject json(TransferEngine.Job job) throws Exception {
        return new JSONObject().put("id", job.id).put("kind", job.kind).put("name", job.name)
                .put("root", job.root).put("directory", job.directory).put("path", job.path)
                .put("size", job.size).put("offset", job.offset).put("status", job.status).put("message", job.message);
    }

    private static JSONObject message(String text) {
        try { return new JSONObject().put("ok", false).put("message", text); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    private JSONObject call(TransferEngine.Job job, String method, String path, JSONObject body) throws Exception {
        // The snapshot is taken of the job's own profile, not the active one, and its server must
        // still match the one fixed when the job was made; if the profile's url was edited, the
        // job ends.
        ServerSettings.Snapshot snapshot = ServerSettings.snapshot(activity, job.profile);
        if (!snapshot.endpoint.canonical.equals(job.server)) throw new IOException("服务器已切换，任务未继续");
        // A null body becomes empty text, so StatusClient sends no body.
        return new JSONObject(StatusClient.request(snapshot, method, path, body == null ? "" : body.toString()));
    }

    private JSONObject file(TransferEngine.Job job) throws Exception {
        return new JSONObject().put("root", job.root).put("path", job.path);
    }

    @Override public TransferEngine.Stat stat(TransferEngine.Job job) throws Exception {
        JSONObject stat = call(job, "POST", "/api/files/stat", file(job));
        // The ticket is the one stat returned, and read sends it back with every offset.
        return new TransferEngine.Stat(stat.getLong("size"), stat.getString("ticket"));
    }

    @Override public TransferEngine.Chunk read(TransferEngine.Job job, long offset) throws Exception {
        JSONObject chunk = call(job, "POST", "/api/files/read", file(job).put("ticket", job.ticket).put("offset", offset));
        return new TransferEngine.Chunk(chunk.getLong("offset"), chunk.getLong("size"),
                Base64.getDecoder().decode(chunk.getString("data")), chunk.getBoolean("eof"));
    }

    private static TransferEngine.Upload upload(JSONObject value) throws Exception {
        return new TransferEngine.Upload(value.getString("id"), value.getLong("offset"), value.getLong("size"));
    }

    @Override public TransferEngine.Upload start(TransferEngine.Job job) throws Exception {
        return upload(call(job, "POST", "/api/files/upload", new JSONObject().put("root", job.root)
                .put("directory", job.directory).put("name", job.name).put("size", job.size).put("request", job.startRequest)));
    }

    @Override public TransferEngine.Upload status(TransferEngine.Job job) throws Exception {
        return upload(call(job, "GET", "/api/files/upload?id=" + job.uploadId, null));
    }

    @Override public long append(TransferEngine.Job job, long offset, byte[] data, int len) throws Exception {
        // Only the first len bytes of the buffer are sent, base64 encoded, and the returned offset
        // is where the server now stands.
        String encoded = Base64.getEncoder().encodeToString(Arrays.copyOf(data, len));
        return call(job, "POST", "/api/files/append?id=" + job.uploadId + "&offset=" + offset,
                new JSONObject().put("data", encoded)).getLong("offset");
    }

    @Override public String finish(TransferEngine.Job job) throws Exception {
        try {
            return call(job, "POST", "/api/files/finish", new JSONObject().put("id", job.uploadId)
                    .put("sha256", job.sha256).put("request", job.finishRequest)).getString("action");
        } catch (ProbeRules.HttpFailure failure) {
            // A 429 becomes RateLimited so the engine can tell a busy server from a failure; any
            // other status is rethrown unchanged.
            if (failure.status == 429) throw new TransferEngine.RateLimited();
            throw failure;
        }
    }

    @Override public TransferEngine.Action action(TransferEngine.Job job) throws Exception {
        JSONObject action = call(job, "GET", "/api/actions?id=" + job.actionId, null);
        return new TransferEngine.Action(action.getString("state"), action.optString("message", ""));
    }

    /**
     * Stops a job that was paused or cancelled, or whose profile is no longer the active one at
     * the same server.
     */
    @Override public void check(TransferEngine.Job job) throws Exception {
        String stop = stops.get(job.id);
        // A recorded stop is checked first, so a pause takes effect even when the server has also
        // changed.
        if (stop != null) throw new IOException(stop.equals("paused") ? "已暂停" : "已取消");
        ServerSettings.Snapshot snapshot = ServerSettings.snapshot(activity);
        // Unlike call, this compares the job with the active profile, so switching to another
        // profile stops running jobs.
        if (!snapshot.profile.equals(job.profile) || !snapshot.endpoint.canonical.equals(job.server)) {
            throw new IOException("服务器已切换，任务未继续");
        }
    }

    @Override public void save(TransferEngine.Job job) throws Exception {
        store.save(job);
        activity.push("transferEvent", json(job));
    }

    @Override public InputStream source(TransferEngine.Job job) throws Exception {
        return activity.getContentResolver().openInputStream(Uri.parse(job.uri));
    }

    @Override public File stage(TransferEngine.Job job) { return store.stage(job); }

    @Override public void publish(TransferEngine.Job job, File staged) throws Exception {
        // "wt" opens the target for writing and truncates it first, so a longer earlier file
        // leaves no tail behind.
        try (OutputStream output = activity.getContentResolver().openOutputStream(Uri.parse(job.uri), "wt")) {
            if (output == null) throw new IOException("无法写入所选位置");
            Files.copy(staged.toPath(), output);
        }
        // The staged file is deleted only after the copy has finished and the output has closed
        // without error.
        Files.delete(staged.toPath());
    }
}

/*
 * Runs transfer jobs end to end through AppRun. Each test queues an upload or download with
 * run.call, hands a local file to run.pick after run.drain, and polls the list from
 * run.json("transfers") until a status appears. Published bytes are checked in the Backend
 * server's folder. What a job has saved is read through a TransferStore over the app's
 * files/transfers folder.
 */
package dev.melnevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 14: uploads and downloads through TransferBridge against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRun.Web.class, AppRun.Packages.class})
public class TransferJobsTest {
    // Fixed seeds give the same bytes on every run, and distinct seeds give each test different
    // content.
    private static byte[] bytes(int size, long seed) {
        byte[] data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private static JSONObject job(AppRun run) throws Exception {
        return run.json("transfers").getJSONArray("transfers").getJSONObject(0);
    }

    // Matches the status text exactly, and only ever on the first entry of the list.
    private static void until(AppRun run, String status) throws Exception {
        run.until(() -> job(run).getString("status").equals(status));
    }

    /** A phone file holding the data, its upload into the directory under way. */
    private static File uploading(AppRun run, byte[] data, String directory) throws Exception {
        File phone = Files.createTempFile("phone", ".bin").toFile();
        Files.write(phone.toPath(), data);
        run.call("upload", "default", directory);
        run.drain();
        run.pick(phone);
        // A positive offset means some bytes have reached the server, so a pause or teardown that
        // follows lands mid-upload rather than before the upload starts.
        run.until(() -> job(run).getLong("offset") > 0);
        return phone;
    }

    @Test
    public void fileUploadsAndDownloadsByteIdentical() throws Exception {
        AppRun run = new AppRun().paired();
        File phone = Files.createTempFile("phone", ".bin").toFile(), copy = Files.createTempFile("copy", ".bin").toFile();
        // This is 307207 bytes. Backend.read serves at most 131072 bytes a call, so reading it
        // back takes chunks of 131072, 131072 and a short 45063.
        byte[] data = bytes(300 * 1024 + 7, 1);
        Files.write(phone.toPath(), data);
        run.call("upload", "default", "up1");
        run.drain();
        run.pick(phone);
        until(run, "completed");
        // Backend.publish moves a finished upload to its directory under the upload's name, so the
        // copy sits at up1/<phone file name>.
        File published = new File(AppRun.backend.folder, "up1/" + phone.getName());
        assertArrayEquals(data, Files.readAllBytes(published.toPath()));

        // The arguments are the server path, the expected size in bytes and the local name. The
        // test expects this job to follow the upload, at index 1.
        run.call("download", "default", "up1/" + phone.getName(), String.valueOf(data.length), "copy.bin");
        run.drain();
        run.pick(copy);
        run.until(() -> run.json("transfers").getJSONArray("transfers").getJSONObject(1).getString("status").equals("completed"));
        assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
        String id = job(run).getString("id");
        assertTrue(run.json("removeTransfer", id).getBoolean("ok"));
        assertEquals(1, run.json("transfers").getJSONArray("transfers").length());

        // missing.bin is not in the server folder, so Backend's stat and read answer 404. The job
        // must fail with the message carrying that code.
        run.call("download", "default", "missing.bin", "5", "m.bin");
        run.drain();
        run.pick(copy);
        run.until(() -> run.json("transfers").getJSONArray("transfers").getJSONObject(1).getString("status").equals("failed"));
        assertEquals("请求失败（404），请检查服务器状态", run.json("transfers").getJSONArray("transfers").getJSONObject(1).getString("message"));
    }

    @Test
    public void pausedUploadResumesFromTheServerOffset() throws Exception {
        AppRun run = new AppRun().paired();
        // At 6291456 bytes, the pause lands before the end; the offset check below confirms it.
        byte[] data = bytes(6 * 1024 * 1024, 2);
        File phone = uploading(run, data, "up2");
        String id = job(run).getString("id");
        assertTrue(run.json("pauseTransfer", id).getBoolean("ok"));
        until(run, "paused");
        // Removal of a paused job is refused with only an error.
        assertEquals("请先取消或等待任务结束", run.json("removeTransfer", id).getString("error"));
        TransferEngine.Job paused = new TransferStore(new File(run.activity.getFilesDir(), "transfers")).get(id);
        // Backend advances an upload's offset only on accepted appends. Equality shows the saved
        // job holds exactly the server's position, so resume neither resends nor skips bytes.
        JSONObject server = run.json("request", "GET", "/api/files/upload?id=" + paused.uploadId, "");
        assertEquals(paused.offset, server.getLong("offset"));
        assertTrue(paused.offset < data.length);

        assertTrue(run.json("resumeTransfer", id).getBoolean("ok"));
        until(run, "completed");
        assertArrayEquals(data, Files.readAllBytes(new File(AppRun.backend.folder, "up2/" + phone.getName()).toPath()));
    }

    @Test
    public void uploadUnderADestroyedActivityPausesAndResumesInANewOne() throws Exception {
        AppRun run = new AppRun().paired();
        byte[] data = bytes(6 * 1024 * 1024, 5);
        File phone = uploading(run, data, "up3");
        String id = job(run).getString("id");
        // Robolectric's controller tears the activity down while the upload is running.
        run.controller.pause().stop().destroy();
        TransferStore store = new TransferStore(new File(run.activity.getFilesDir(), "transfers"));
        run.until(() -> store.get(id).message.equals("已暂停"));
        assertEquals("paused", store.get(id).status);

        run.start();
        assertTrue(run.json("resumeTransfer", id).getBoolean("ok"));
        until(run, "completed");
        assertArrayEquals(data, Files.readAllBytes(new File(AppRun.backend.folder, "up3/" + phone.getName()).toPath()));
    }

    @Test
    public void changedServerFileRestartsTheDownload() throws Exception {
        AppRun run = new AppRun().paired();
        File server = new File(AppRun.backend.folder, "changing.bin"), copy = Files.createTempFile("copy", ".bin").toFile();
        byte[] first = bytes(6 * 1024 * 1024, 3), second = bytes(first.length, 4);
        Files.write(server.toPath(), first);
        run.call("download", "default", "changing.bin", String.valueOf(first.length), "c.bin");
        run.drain();
        run.pick(copy);
        run.until(() -> job(run).getLong("offset") > 0);
        String id = job(run).getString("id");
        run.call("pauseTransfer", id);
        until(run, "paused");
        Files.write(server.toPath(), second);
        // Backend's ticket is length and last-modified time joined by a dash. With equal lengths,
        // only the time makes it differ, and Backend.read then answers 409 for the old ticket.
        // Moving the time 5000 ms ahead keeps it distinct on coarse-grained file times.
        assertTrue(server.setLastModified(server.lastModified() + 5000));
        run.call("resumeTransfer", id);
        until(run, "completed");
        // An exact match with the second content shows no bytes of the first were kept.
        assertArrayEquals(second, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void jobLeftRunningIsPausedWhenTheAppStarts() throws Exception {
        AppRun run = new AppRun();
        run.servers();
        TransferStore store = new TransferStore(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "transfers"));
        TransferEngine.Job job = new TransferEngine.Job("00000000-0000-0000-0000-000000000002", "upload", 10);
        // A job saved as running before start must come back paused with its own message.
        job.status = "running";
        store.save(job);
        run.start();
        assertEquals("paused", store.get(job.id).status);
        assertEquals("应用已重新启动，请确认后继续", store.get(job.id).message);
        // A paused job can still be cancelled, and the store reflects it at once.
        assertTrue(run.json("cancelTransfer", job.id).getBoolean("ok"));
        assertEquals("cancelled", store.get(job.id).status);
    }
}

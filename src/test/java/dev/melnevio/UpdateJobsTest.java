/*
 * Runs the update flow against AppRun.feed. checkUpdate picks a release for the stable or
 * prerelease channel, downloadUpdate fetches and verifies it while the helper polls updateState,
 * and installUpdate passes the APK to the installer by a content URI. Install is refused until a
 * download is ready and installs are allowed; a signer mismatch or altered bytes end the download
 * failed.
 */
package dev.melnevio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 15 to 17: the release feed stand-in through check, download, verify and install. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRun.Web.class, AppRun.Packages.class})
public class UpdateJobsTest {
    private static JSONObject download(AppRun run, String version) throws Exception {
        assertTrue(run.json("downloadUpdate", version).getBoolean("ok"));
        // The service publishes its state just before its worker ends.
        run.until(() -> !run.json("updateState").getString("state").equals("downloading") && !UpdateService.running.get());
        // A fresh read after the wait gives the final state and message of that download.
        return run.json("updateState");
    }

    @Test
    public void checkPicksTheNewestReleaseOfTheChannel() throws Exception {
        AppRun run = new AppRun().start();
        JSONObject stable = run.json("checkUpdate", "false");
        // false keeps to stable releases; true below admits the prerelease beta.
        assertEquals("v1.2.0", stable.getString("version"));
        // Feed reports an asset's size as the APK file's length.
        assertEquals(AppRun.feed.apk("v1.2.0").length(), stable.getLong("bytes"));
        assertEquals("v1.3.0-beta.1", run.json("checkUpdate", "true").getString("version"));
        // The last check named the beta, so v1.2.0 must be checked again first.
        assertEquals("请先重新检查官方更新", run.json("downloadUpdate", "v1.2.0").getString("error"));
    }

    @Test
    public void verifiedUpdateIsHandedToTheInstaller() throws Exception {
        AppRun run = new AppRun().start();
        run.call("checkUpdate", "false");
        assertEquals("请先完成更新下载与校验", run.json("installUpdate").getString("error"));
        assertEquals("ready", download(run, "v1.2.0").getString("state"));
        run.drain();
        assertEquals("请允许此 App 安装更新，然后再次点击安装", run.json("installUpdate").getString("error"));
        // Without install permission, the settings screen for unknown sources is queued first.
        assertTrue(run.drain().get(0).startsWith("activity " + Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES));
        run.step("allow-installs");
        assertTrue(run.json("installUpdate").getBoolean("ok"));
        assertEquals("activity " + Intent.ACTION_VIEW + " content://dev.melnevio.updates/apk -1", run.drain().get(0));
        try (InputStream served = run.activity.getContentResolver().openInputStream(Uri.parse("content://dev.melnevio.updates/apk"))) {
            assertArrayEquals(Files.readAllBytes(AppRun.feed.apk("v1.2.0").toPath()), served.readAllBytes());
        }
    }

    @Test
    public void downloadThatFailsVerificationEndsFailed() throws Exception {
        AppRun run = new AppRun().start();
        // Feed computes the sha256 digest from the APK when the feed is fetched, here.
        run.call("checkUpdate", "true");
        run.step("signer\tother");
        assertEquals("更新签名与当前安装不兼容；请保留原签名或有效签名轮换证明", download(run, "v1.3.0-beta.1").getString("message"));
        run.step("signer\tsame");
        File apk = AppRun.feed.apk("v1.3.0-beta.1");
        byte[] original = Files.readAllBytes(apk.toPath()), changed = original.clone();
        // Changing the last byte after the check leaves the advertised digest on the old bytes
        // while Feed serves the new ones.
        changed[changed.length - 1] ^= 1;
        Files.write(apk.toPath(), changed);
        try {
            JSONObject state = download(run, "v1.3.0-beta.1");
            assertEquals("failed", state.getString("state"));
            assertEquals("更新 SHA256 校验失败", state.getString("message"));
        } finally {
            Files.write(apk.toPath(), original);
        }
        assertFalse(UpdateManager.apk(run.activity).exists());
    }
}

package dev.melnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 1 to 7 through MainActivity's App object, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRun.Web.class, AppRun.Packages.class})
public class ServerJobsTest {
    @Test
    public void probeChecksTheAddressAndTheServer() throws Exception {
        AppRun run = new AppRun().start();
        JSONObject ok = run.json("probe", AppRun.server());
        assertTrue(ok.getBoolean("ok"));
        assertEquals("address", run.json("probe", "http://" + AppRun.server().substring(8)).getString("code"));
        // Port 1 on localhost is expected to refuse, giving code connect.
        assertEquals("connect", run.json("probe", "https://localhost:1").getString("code"));
    }

    @Test
    public void profilesAreSavedSwitchedEditedAndRemoved() throws Exception {
        AppRun run = new AppRun().paired();
        String home = run.json("profiles").getString("active");
        // Mixed-case host and a trailing slash, to show normalisation in the saved URL.
        String office = run.json("saveProfile", "", "办公室", "https://Office.example:8443/pi/").getString("id");
        JSONObject list = run.json("profiles");
        // Saving a new profile leaves the active one unchanged.
        assertEquals(home, list.getString("active"));
        assertEquals("https://office.example:8443/pi", list.getJSONArray("profiles").getJSONObject(1).getString("url"));
        assertTrue(list.getJSONArray("profiles").getJSONObject(0).getBoolean("paired"));
        // This address is refused, so the reply has no id.
        assertFalse(run.json("saveProfile", "", "坏", "http://x").has("id"));

        run.call("activateProfile", office);
        assertEquals(office, run.json("profiles").getString("active"));
        run.call("activateProfile", home);
        // A trailing slash counts as the same URL.
        run.call("saveProfile", home, "家里", AppRun.server() + "/");
        assertTrue("same url keeps the credential", run.json("profiles").getJSONArray("profiles").getJSONObject(0).getBoolean("paired"));
        run.call("saveProfile", home, "家里", "https://127.0.0.1:" + AppRun.backend.port());
        assertFalse("a changed url drops the credential", run.json("profiles").getJSONArray("profiles").getJSONObject(0).getBoolean("paired"));

        // A saved transfer job tied to office, while office is not the active profile.
        TransferEngine.Job job = new TransferEngine.Job("00000000-0000-0000-0000-000000000001", "download", 1);
        job.profile = office;
        new TransferStore(new java.io.File(run.activity.getFilesDir(), "transfers")).save(job);
        // Removing office is refused while that job is stored for it.
        assertTrue(run.json("removeProfile", office).getString("error").startsWith("请先切换到此服务器"));
        // Removing the active profile succeeds and makes office, the only one left, active.
        assertTrue(run.json("removeProfile", home).getBoolean("ok"));
        assertEquals(office, run.json("profiles").getString("active"));
        assertEquals(1, run.json("profiles").getJSONArray("profiles").length());
    }

    @Test
    public void legacyServerBecomesTheFirstProfileWithItsCredential() throws Exception {
        AppRun run = new AppRun().start();
        // Saving first means the Keystore key under the alias loaded below exists.
        SecretStore.save(run.activity, "other", "x");
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        SecretKey key = (SecretKey) store.getKey("pi-console-pairing", null);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] sealed = cipher.doFinal("legacy-token".getBytes(StandardCharsets.UTF_8));
        // The older single-server layout: a mixed-case URL, with the credential stored as Base64
        // IV, a colon, and Base64 ciphertext.
        run.activity.getSharedPreferences("paired", Context.MODE_PRIVATE).edit()
                .putString("server", "https://Pi.Local/api-root").putString("credential",
                        Base64.getEncoder().encodeToString(cipher.getIV()) + ":" + Base64.getEncoder().encodeToString(sealed)).commit();
        // Reading profiles turns that entry into the first profile, lowercasing the host.
        JSONObject profile = run.json("profiles").getJSONArray("profiles").getJSONObject(0);
        assertEquals("https://pi.local/api-root", profile.getString("url"));
        assertTrue(profile.getBoolean("active") && profile.getBoolean("paired"));
        // The migrated credential decrypts to the original token.
        assertEquals("legacy-token", ServerSettings.snapshot(run.activity).token);
    }

    @Test
    public void pairingKeepsTheTokenEncryptedAndUnpairDropsIt() throws Exception {
        AppRun run = new AppRun().start();
        run.call("saveProfile", "", "家里", AppRun.server());
        // A wrong code gives the same message as a 401 from pairing.
        assertEquals(ProbeRules.pairingError(401), run.json("pair", "wrong").getString("error"));
        assertEquals("请先配对当前服务器", run.json("request", "GET", "/api/status", "").getString("error"));
        assertTrue(run.json("pair", AppRun.code()).getBoolean("ok"));
        String id = run.json("profiles").getString("active");
        // The credential is kept in preferences named after the profile id.
        String stored = run.activity.getSharedPreferences("paired-" + id, Context.MODE_PRIVATE).getString("credential", "");
        String token = SecretStore.read(run.activity);
        // Stored with a v2: prefix and never as plain text; the decrypted token is 32 characters
        // long.
        assertTrue(stored.startsWith("v2:") && !stored.contains(token) && token.length() == 32);
        assertTrue(run.json("request", "GET", "/api/status", "").has("hostname"));
        run.call("unpair");
        assertEquals("", SecretStore.read(run.activity));
    }

    @Test
    public void pageSettingsAreSavedForTheActiveProfileOnly() throws Exception {
        AppRun run = new AppRun().paired();
        String id = run.json("profiles").getString("active");
        JSONObject saved = run.json("settings", new JSONObject().put("profile", id).put("theme", "light").put("frequency", 10).toString());
        assertEquals("light", saved.getString("theme"));
        // A profile id other than the active one is refused.
        assertEquals("服务器已切换，设置未保存", run.json("settings", "{\"profile\":\"old\",\"theme\":\"dark\",\"frequency\":5}").getString("error"));
        assertEquals("主题无效", run.json("settings", "{\"profile\":\"" + id + "\",\"theme\":\"red\",\"frequency\":5}").getString("error"));
        // An empty argument reads the settings back: the frequency of 10 outlived both refused
        // saves.
        assertEquals(10, run.json("settings", "").getInt("frequency"));
    }

    @Test
    public void statusTellsWhetherEachProfileIsOnline() throws Exception {
        AppRun run = new AppRun().paired();
        String home = run.json("profiles").getString("active");
        String dead = run.json("saveProfile", "", "离线", "https://localhost:1").getString("id");
        // Status is asked per profile id; the one on port 1 is reported offline.
        assertTrue(run.json("status", home).getBoolean("online"));
        assertFalse(run.json("status", dead).getBoolean("online"));
    }

    @Test
    public void appShortcutsAreSavedAndChecked() throws Exception {
        AppRun run = new AppRun().start();
        // The a/.. segment is removed on save.
        assertTrue(run.json("saveApps", "[{\"name\":\"相册\",\"url\":\"http://pi.local:8080/a/../photos\",\"inline\":true}]").getBoolean("ok"));
        assertEquals("http://pi.local:8080/photos", run.json("apps").getJSONArray("apps").getJSONObject(0).getString("url"));
        // assertNotEquals also passes when ok is absent, so the form of the refusal is left open.
        assertNotEquals(true, run.json("saveApps", "[{\"name\":\"x\",\"url\":\"ftp://pi.local\",\"inline\":false}]").opt("ok"));
        // The unknown field more is refused.
        assertEquals("备份包含不支持的字段", run.json("saveApps", "[{\"name\":\"x\",\"url\":\"http://a\",\"inline\":false,\"more\":1}]").getString("error"));
        // Neither refused save replaced the saved list.
        assertEquals(1, run.json("apps").getJSONArray("apps").length());
    }
}

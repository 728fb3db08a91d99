package dev.melnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 8 to 10: export, import with preview, and restore, through picked files. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRun.Web.class, AppRun.Packages.class})
public class BackupJobsTest {
    /** The last backupEvent script the app ran, after background work ends. */
    private static String last(AppRun run) throws Exception {
        // A one-element array, because the lambda below can only capture an effectively final
        // variable.
        String[] found = {""};
        run.until(() -> {
            // drain clears what it returns, so each poll sees only new scripts; the latest
            // matching one wins.
            for (String script : run.drain()) if (script.startsWith("window.backupEvent")) found[0] = script;
            return !found[0].isEmpty();
        });
        return found[0];
    }

    @Test
    public void settingsAreExportedImportedAndRestored() throws Exception {
        AppRun run = new AppRun().paired();
        run.call("saveApps", "[{\"name\":\"相册\",\"url\":\"http://pi.local/photos\",\"inline\":true}]");
        File file = Files.createTempFile("backup", ".json").toFile();
        // Export is accepted with a theme and a frequency of 7 seconds; the file itself is only
        // written after the picker is answered.
        assertTrue(run.json("exportSettings", "{\"theme\":\"light\",\"frequency\":7}").getBoolean("ok"));
        run.drain();
        run.pick(file);
        assertTrue(last(run).contains("配置备份已保存"));
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertEquals(75, saved.getJSONObject("server").getJSONObject("alert_rules").getInt("temperature"));
        assertEquals("light", saved.getJSONObject("app").getString("theme"));

        // The file is edited, temperature 66 and no apps, so that a successful restore shows up as
        // changed values below.
        saved.getJSONObject("server").getJSONObject("alert_rules").put("temperature", 66);
        saved.getJSONObject("app").put("apps", new org.json.JSONArray());
        Files.write(file.toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        // Applying with no previewed file is refused.
        assertEquals("请先选择并预览备份文件", run.json("applyBackup").getString("error"));
        run.call("importSettings");
        run.drain();
        run.pick(file);
        // The preview reports the edited file: 0 apps, the light theme and a frequency of 7.
        assertTrue(last(run).contains("\"preview\",{\"apps\":0,\"theme\":\"light\",\"frequency\":7"));
        run.call("applyBackup");
        assertTrue(last(run).contains("配置已恢复"));
        // The restored rule reached the backend: its own backup endpoint now reports 66.
        assertEquals(66, run.json("request", "GET", "/api/backup", "").getJSONObject("alert_rules").getInt("temperature"));
        assertEquals(0, run.json("apps").getJSONArray("apps").length());
        assertEquals("light", run.json("settings", "").getString("theme"));
    }

    @Test
    public void exportNeedsPairingAndAValidPageSetting() throws Exception {
        AppRun run = new AppRun().start();
        run.call("saveProfile", "", "家里", AppRun.server());
        assertEquals("请先配对手机", run.json("exportSettings", "{\"theme\":\"dark\",\"frequency\":5}").getString("error"));
        run.call("pair", AppRun.code());
        assertEquals("刷新频率需为 1 到 60 秒", run.json("exportSettings", "{\"theme\":\"dark\",\"frequency\":0}").getString("error"));
        // The refused exports left no page script and started no picker.
        assertTrue(run.drain().isEmpty());
    }

    @Test
    public void importRefusesUnknownFieldsAndStalePickerResults() throws Exception {
        AppRun run = new AppRun().paired();
        File file = Files.createTempFile("backup", ".json").toFile();
        // Valid except for the extra field inside alert_rules, which import must reject.
        Files.write(file.toPath(), ("{\"schema\":1,\"kind\":\"pi-console-settings\",\"app\":{\"apps\":[],\"theme\":\"dark\",\"frequency\":5},"
                + "\"server\":{\"schema\":1,\"alert_rules\":{\"temperature\":70,\"memory\":80,\"disk\":80,\"watch\":[],\"extra\":1}}}")
                .getBytes(StandardCharsets.UTF_8));
        run.call("importSettings");
        run.drain();
        run.pick(file);
        assertTrue(last(run).contains("备份包含未知规则字段"));

        // A second export result, after the first was handled, is stale: its new file is deleted.
        run.call("exportSettings", "{\"theme\":\"dark\",\"frequency\":5}");
        run.drain();
        run.pick(Files.createTempFile("first", ".json").toFile());
        last(run);
        // The same request code is fed to onActivityResult again after the first result was
        // handled, with no picker open.
        run.activity.onActivityResult(51, android.app.Activity.RESULT_OK, new android.content.Intent()
                .setData(android.provider.DocumentsContract.buildDocumentUri(stubs.Documents.AUTHORITY, file.getAbsolutePath())));
        assertTrue(last(run).contains("备份文件选择已失效"));
        assertFalse(file.exists());
    }
}

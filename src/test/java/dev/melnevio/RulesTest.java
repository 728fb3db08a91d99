/*
 * Checks the plain rule helpers without Robolectric: settings and threshold bounds, the backup
 * size cap, shortcut URL checks, and when a picker result is accepted. Each helper throws
 * IllegalArgumentException on bad input, and some tests also check its message.
 */
package dev.melnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the settings, backup and shortcut jobs rest on. */
public class RulesTest {
    @Test
    public void backupRulesBoundSettingsThresholdsAndSize() {
        // 60 is accepted as the top frequency; 61 is rejected.
        BackupRules.ui("system", 60);
        assertThrows(IllegalArgumentException.class, () -> BackupRules.ui("dark", 61));
        BackupRules.thresholds(30, 100, 1);
        // NaN fails every comparison, so it is rejected with the temperature message.
        assertEquals("温度阈值需为 30 到 110 ℃", assertThrows(IllegalArgumentException.class, () -> BackupRules.thresholds(Double.NaN, 50, 50)).getMessage());
        assertThrows(IllegalArgumentException.class, () -> BackupRules.thresholds(70, 50, 100.5));
        // 65536 bytes, exactly 64 KiB, passes; one byte more fails.
        BackupRules.encodedSize(65536);
        assertEquals("备份文件不能超过 64 KiB", assertThrows(IllegalArgumentException.class, () -> BackupRules.encodedSize(65537)).getMessage());
    }

    @Test
    public void shortcutUrlsAreHttpWithAHostAndNoAccount() {
        // Normalising removes the x/.. segment.
        assertEquals("https://pi.local/app", UrlRules.validate("https://pi.local/x/../app"));
        // In turn: wrong scheme, an account part, a leading space, no host, a file scheme.
        for (String bad : new String[]{"javascript:alert(1)", "http://user@pi.local/", " http://pi.local", "http:///path", "file:///etc/passwd"}) {
            assertThrows(bad, IllegalArgumentException.class, () -> UrlRules.validate(bad));
        }
    }

    @Test
    public void pickerResultCountsOnlyForAnOpenSelection() {
        // Only these two of the four combinations are accepted.
        assertTrue(PendingDocumentRequest.accepts(51, true, true));
        assertTrue(PendingDocumentRequest.accepts(52, true, false));
        assertFalse(PendingDocumentRequest.accepts(51, true, false));
        assertFalse(PendingDocumentRequest.accepts(52, false, true));
    }
}

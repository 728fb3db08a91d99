/*
 * Tests the desktop page's native side: hardware keys and mouse events turned into page scripts,
 * the clipboard, and the painted-area probe. Input goes through AppRun.key and AppRun.mouse, and
 * the scripts the page is sent are read back with drain. Events reach the page only with a desktop
 * session set; the mouse must also fall inside the set region, and keys need window focus.
 */
package dev.melnevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Jobs 11 to 13: hardware input, clipboard and the painted-area probe on the desktop page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRun.Web.class, AppRun.Packages.class})
public class DesktopJobsTest {
    @Test
    public void keysAndMouseReachThePageForTheSessionAndRegion() throws Exception {
        AppRun run = new AppRun().start();
        // Clears the startup scripts, so the emptiness checks below see only what input caused.
        run.drain();
        run.key(KeyEvent.KEYCODE_A);
        assertTrue("nothing is sent without a session", run.drain().isEmpty());
        run.call("desktopSession", "desk-1");
        run.key(KeyEvent.KEYCODE_A);
        List<String> sent = run.drain();
        // AppRun.key sends a down and then an up; KEYCODE_A arrives as keysym 97, the lowercase a,
        // tagged with the session.
        assertEquals("window.desktopNativeInput&&window.desktopNativeInput({\"type\":\"key\",\"keysym\":97,\"down\":true,\"session\":\"desk-1\"})", sent.get(0));
        assertTrue(sent.get(1).contains("\"down\":false"));

        run.call("desktopRegion", "{\"left\":0.5,\"top\":0,\"right\":1,\"bottom\":1}");
        // Buttons 0 makes a move at x 10, which lies in the left half that the region excludes.
        run.mouse(10, 10, 0);
        assertTrue("outside the region", run.drain().isEmpty());
        int width = run.web().getWidth();
        // The width comes from the layout frame that AppRun.Web keeps. A press at three quarters
        // of it is reported as x 0.75, a fraction of the whole view rather than of the region.
        run.mouse(width * 0.75f, 10, 1);
        assertTrue(run.drain().get(0).contains("\"type\":\"mouse\",\"x\":0.75"));
        // Left 0.6 past right 0.5 is rejected.
        assertEquals("Invalid desktop bounds", run.json("desktopRegion", "{\"left\":0.6,\"top\":0,\"right\":0.5,\"bottom\":1}").getString("error"));

        // Losing focus sends a reset, and later keys are dropped.
        run.step("focus\tfalse");
        assertTrue(run.drain().get(0).contains("\"type\":\"reset\""));
        run.key(KeyEvent.KEYCODE_A);
        assertTrue("nothing is sent without focus", run.drain().isEmpty());
    }

    @Test
    public void clipboardIsReadAndWrittenWithinItsLimit() throws Exception {
        AppRun run = new AppRun().start();
        assertEquals("请先连接远程桌面", run.json("readClipboard").getString("error"));
        run.call("desktopSession", "desk-1");
        assertTrue(run.json("writeClipboard", "你好").getBoolean("ok"));
        assertEquals("你好", run.json("readClipboard").getString("text"));
        // 6000 characters is under 16384, yet the write is refused; in UTF-8 each of these
        // characters takes three bytes, 18000 in all.
        assertEquals("剪贴板文字最多 16 KiB", run.json("writeClipboard", "字".repeat(6000)).getString("error"));
        // The refused write left the earlier text in place.
        assertEquals("你好", run.json("readClipboard").getString("text"));
    }

    @Test
    public void probeReportsWhetherTheAreaIsPainted() throws Exception {
        AppRun run = new AppRun().start();
        run.drain();
        run.call("desktopProbe", "{\"cssWidth\":320,\"cssHeight\":400,\"x\":0,\"y\":0,\"width\":100,\"height\":100}");
        String script = run.drain().get(0);
        // The argument JSON is cut from the first parenthesis at or after index 40 up to the
        // closing one at the end of the script.
        JSONObject result = new JSONObject(script.substring(script.indexOf("(", 40) + 1, script.length() - 1));
        assertTrue(result.getBoolean("available"));
        assertEquals(100, result.getJSONArray("columns").getJSONObject(0).getInt("transparent"));
        // x 300 plus width 100 reaches 400, past the CSS width of 320.
        run.call("desktopProbe", "{\"cssWidth\":320,\"cssHeight\":400,\"x\":300,\"y\":0,\"width\":100,\"height\":100}");
        assertTrue(run.drain().get(0).contains("\"reason\":\"invalid-geometry\""));
    }
}

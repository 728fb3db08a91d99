/*
 * Starts MainActivity under Robolectric and does the host's part that Robolectric lacks, and no
 * more: the Keystore and documents provider stand-ins, pickers answered with real files, hardware
 * key and mouse events, services the app starts run as Android would, and the installed and
 * downloaded APKs' signers. The tests drive the app through it; `bash stubs/run SCRIPT` runs a
 * script of tab-separated lines: call NAME ARG..., pick PATH, cancel, key CODE, mouse X Y BUTTONS,
 * focus true|false, wait SECONDS, signer same|other, allow-installs. $CODE and $SERVER stand for
 * the backend stand-in's pairing code and address, $JOB for the last transfer the page was told of,
 * $PROFILE for the id that the last saveProfile call returned.
 */
package dev.melnevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import stubs.Backend;
import stubs.Documents;
import stubs.Feed;
import stubs.KeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppRun.Web.class, AppRun.Packages.class})
public class AppRun {
    static final File STUBS = new File(System.getProperty("stubs.dir", "target/stubs"));
    static final Signature INSTALLED = new Signature("0102030405"), OTHER = new Signature("0a0b0c0d0e");

    /**
     * Keeps every script the app runs in the page, in order; takes the frame that layout gives it,
     * as Android's WebView does (Robolectric's keeps none).
     */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        static final List<String> scripts = new ArrayList<>();
        @RealObject private WebView self;

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            ReflectionHelpers.setField(android.view.View.class, self, "mLeft", left);
            ReflectionHelpers.setField(android.view.View.class, self, "mTop", top);
            ReflectionHelpers.setField(android.view.View.class, self, "mRight", right);
            ReflectionHelpers.setField(android.view.View.class, self, "mBottom", bottom);
            return true;
        }

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            synchronized (scripts) { scripts.add(script); }
            super.evaluateJavascript(script, callback);
        }
    }

    /** Reads an archive's package info from the file, as Robolectric does, and adds its signer. */
    @Implements(className = "android.app.ApplicationPackageManager")
    public static class Packages extends ShadowApplicationPackageManager {
        static Signature archiveSigner = INSTALLED;

        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            if (info != null) info.signingInfo = signing(archiveSigner);
            return info;
        }
    }

    static Backend backend;
    static Feed feed;
    MainActivity activity;
    Object app;
    private ShadowActivity.IntentForResult picker;
    private String lastJob = "", lastProfile = "";
    org.robolectric.android.controller.ActivityController<MainActivity> controller;

    static SigningInfo signing(Signature signer) {
        SigningInfo info = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info).setSignatures(new Signature[]{signer});
        return info;
    }

    /**
     * The backend and feed stand-ins run once a process, on folders of their own, unless the
     * script run started them as processes of their own (backend.url and backend.code).
     */
    static synchronized void servers() throws Exception {
        if (backend != null || System.getProperty("backend.url") != null) return;
        File data = Files.createTempDirectory("backend").toFile();
        backend = new Backend(data, 0, new File(STUBS, "server.p12"));
        feed = new Feed(new File("stubs/releases"), Files.createTempDirectory("feed").toFile(), new File(STUBS, "server.p12"),
                "/usr/share/android-framework-res/framework-res.apk", 443);
    }

    static String server() { return System.getProperty("backend.url", backend == null ? "" : "https://localhost:" + backend.port()); }

    static String code() { return System.getProperty("backend.code", backend == null ? "" : backend.code); }

    AppRun start() throws Exception {
        servers();
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new KeyStoreProvider());
        ProviderInfo info = new ProviderInfo();
        info.authority = Documents.AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Documents.class).create(info);
        Packages.archiveSigner = INSTALLED;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signingInfo = signing(INSTALLED);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = shadowOf(web()).getJavascriptInterface("App");
        return this;
    }

    WebView web() { return find(activity.getWindow().getDecorView()); }

    private static WebView find(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int index = 0; index < ((android.view.ViewGroup) view).getChildCount(); index++) {
                WebView found = find(((android.view.ViewGroup) view).getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Started, with a profile for the backend stand-in, paired by its code. */
    AppRun paired() throws Exception {
        start();
        call("saveProfile", "", "家里", server());
        call("pair", code());
        return this;
    }

    JSONObject json(String name, String... args) throws Exception { return new JSONObject(call(name, args)); }

    /** Waits up to ten seconds for the condition, running the main looper meanwhile. */
    void until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) waitFor(0.02);
        if (!condition.call()) throw new AssertionError("timed out");
    }

    String call(String name, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        String result = (String) app.getClass().getMethod(name, types).invoke(app, (Object[]) args);
        idle();
        return result;
    }

    /** Answers the open document picker with a real file, or with no file. */
    void pick(File file) {
        ShadowActivity.IntentForResult open = picker;
        picker = null;
        shadowOf(activity).callOnActivityResult(open.requestCode, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                file == null ? null : new Intent().setData(DocumentsContract.buildDocumentUri(Documents.AUTHORITY, file.getAbsolutePath())));
        idle();
    }

    void key(int code) {
        long now = SystemClock.uptimeMillis();
        // Robolectric's WebView drops key events before the view's key listener; Android's hands
        // them on to it.
        android.view.View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.callInstanceMethod(web(), "getListenerInfo"), "mOnKeyListener");
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            listener.onKey(web(), code, new KeyEvent(now, now, action, code, 0, 0, 1, 0, 0, InputDevice.SOURCE_KEYBOARD));
        }
        idle();
    }

    void mouse(float x, float y, int buttons) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.x = x;
        coords.y = y;
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, buttons == 0 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN, 1,
                new MotionEvent.PointerProperties[]{properties}, new MotionEvent.PointerCoords[]{coords}, 0, buttons, 1, 1, 1, 0,
                InputDevice.SOURCE_MOUSE, 0);
        web().dispatchTouchEvent(event);
        idle();
    }

    /** Lets background work end, running the services that the app starts meanwhile. */
    void waitFor(double seconds) throws Exception {
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        do {
            idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<android.app.Service> type = (Class<android.app.Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException error) {
                throw new IllegalStateException(error);
            }
        }
    }

    /** The scripts the app ran in the page and the activities it started since the last look. */
    List<String> drain() {
        List<String> out = new ArrayList<>();
        synchronized (Web.scripts) {
            for (String script : Web.scripts) {
                java.util.regex.Matcher job = java.util.regex.Pattern.compile("^window\\.transferEvent.*?\"id\":\"([0-9a-f-]{36})\"").matcher(script);
                if (job.find()) lastJob = job.group(1);
            }
            out.addAll(Web.scripts);
            Web.scripts.clear();
        }
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            String action = String.valueOf(started.intent.getAction());
            if (action.endsWith("OPEN_DOCUMENT") || action.endsWith("CREATE_DOCUMENT")) picker = started;
            out.add("activity " + action + " " + started.intent.getData() + " " + started.requestCode);
        }
        return out;
    }

    String step(String line) throws Exception {
        String[] f = line.replace("$CODE", code()).replace("$SERVER", server()).replace("$JOB", lastJob)
                .replace("$PROFILE", lastProfile).split("\t", -1);
        switch (f[0]) {
            case "call":
                String result = call(f[1], java.util.Arrays.copyOfRange(f, 2, f.length));
                if (f[1].equals("saveProfile")) lastProfile = new JSONObject(result).optString("id", lastProfile);
                return result;
            case "pick": pick(new File(f[1])); return "picked " + f[1];
            case "cancel": pick(null); return "cancelled";
            case "key": key(Integer.parseInt(f[1])); return "key " + f[1];
            case "mouse": mouse(Float.parseFloat(f[1]), Float.parseFloat(f[2]), Integer.parseInt(f[3])); return "mouse";
            case "focus": activity.onWindowFocusChanged(Boolean.parseBoolean(f[1])); idle(); return "focus " + f[1];
            case "wait": waitFor(Double.parseDouble(f[1])); return "waited";
            case "signer": Packages.archiveSigner = f[1].equals("same") ? INSTALLED : OTHER; return "signer " + f[1];
            case "allow-installs": shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true); return "installs allowed";
            default: throw new IllegalArgumentException("unknown command " + f[0]);
        }
    }

    @Test
    public void run() throws Exception {
        start();
        for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            System.out.println(step(line));
            for (String out : drain()) System.out.println("  " + out);
        }
    }

    public static void main(String[] args) {
        System.setProperty("script", args[0]);
        org.junit.runner.Result result = JUnitCore.runClasses(AppRun.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

/*
 * Bridges physical keyboard and mouse input from an Android WebView to a remote-desktop page, and
 * lets that page use the system clipboard. Listeners on the view feed key and mouse, which filter
 * events and turn them into keysyms or region-relative coordinates through DesktopKeys and
 * DesktopPointer. emit then pushes each result as JSON into the page's window.desktopNativeInput.
 * The session and focused fields gate everything: with no session or no focus, events pass through
 * unconsumed and clipboard calls throw. Changing the session or losing focus runs release, so the
 * remote side sees held keys come up.
 */
package dev.melnevio;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class DesktopInput {
    /**
     * Limit applied both in UTF-16 chars and in UTF-8 bytes, 16384 each.
     */
    private static final int MAX_CLIPBOARD = 16 * 1024;
    private final Activity activity;
    private final WebView web;
    private final DesktopKeys.Pressed pressed = new DesktopKeys.Pressed();
    /**
     * Stays empty until setSession assigns one; emit drops every event while it is empty.
     */
    private String session = "";
    private boolean focused = true;
    private final DesktopPointer pointer = new DesktopPointer();

    DesktopInput(Activity activity, WebView web) {
        this.activity = activity;
        this.web = web;
        // Each listener returns its handler's result, so an event the handler declines goes on to
        // the WebView's normal handling; touch events also go through mouse, which takes only
        // mouse-sourced ones.
        web.setOnKeyListener((view, code, event) -> key(event));
        web.setOnGenericMotionListener((view, event) -> mouse(event));
        web.setOnTouchListener((view, event) -> mouse(event));
    }

    void setSession(String session) {
        if (session == null || session.length() > 128)
            throw new IllegalArgumentException("Invalid desktop session");
        // release runs before the field changes, so the key-ups and the reset are tagged with the
        // old session; setting the same session again keeps the held keys.
        if (!this.session.equals(session)) {
            release();
            this.session = session;
        }
    }

    void setRegion(JSONObject json) throws Exception {
        pointer.set(json.getDouble("left"), json.getDouble("top"), json.getDouble("right"), json.getDouble("bottom"));
    }

    void focusChanged(boolean focused) {
        // Losing focus first sends key-ups for held keys and ends any drag, since no further
        // key-ups are taken while unfocused.
        if (!focused) release();
        this.focused = focused;
    }

    private void emit(JSONObject event) {
        if (session.isEmpty()) return;
        try {
            event.put("session", session);
            // The event object is inserted as a JSON literal argument; the && guard makes the
            // script do nothing when the page has not defined the handler, and any failure is
            // dropped.
            web.evaluateJavascript("window.desktopNativeInput&&window.desktopNativeInput(" + event + ")", null);
        } catch (Exception ignored) {
        }
    }

    private void keyEvent(int keysym, boolean down) {
        try {
            emit(new JSONObject().put("type", "key").put("keysym", keysym).put("down", down));
        } catch (Exception ignored) {
        }
    }

    private void release() {
        pointer.reset();
        // Sends a key-up for each key still down, in the order the keys were pressed, then a reset
        // message.
        for (int keysym : pressed.release()) keyEvent(keysym, false);
        try {
            emit(new JSONObject().put("type", "reset"));
        } catch (Exception ignored) {
        }
    }

    private boolean key(KeyEvent event) {
        // Soft-keyboard and Back events are left to the system by returning false.
        if (session.isEmpty() || !focused || event.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD || event.getKeyCode() == KeyEvent.KEYCODE_BACK) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP) return false;
        // Alt, Ctrl and Meta are masked out so a chord such as Ctrl+C still yields the character
        // 'c' rather than a control code or 0, while Shift still changes the character.
        int unicode = event.getUnicodeChar(event.getMetaState() & ~(KeyEvent.META_ALT_MASK
                | KeyEvent.META_CTRL_MASK | KeyEvent.META_META_MASK));
        int keysym = DesktopKeys.keysym(event.getKeyCode(), unicode);
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keysym == 0) return false;
            // Pressed.down returns the keysym stored at the first press, so auto-repeat downs
            // resend the same key.
            keyEvent(pressed.down(event.getKeyCode(), keysym), true);
        } else {
            // The release uses the keysym stored at press time: Shift+A records 'A', and if Shift
            // is let go first the up still sends 'A', not 'a'. An up with no recorded press falls
            // back to the computed keysym and is declined when that is 0.
            int released = pressed.up(event.getKeyCode(), keysym);
            if (released == 0) return false;
            keyEvent(released, false);
        }
        return true;
    }

    private boolean mouse(MotionEvent event) {
        if (session.isEmpty() || !focused || !event.isFromSource(InputDevice.SOURCE_MOUSE)) return false;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP
                && action != MotionEvent.ACTION_MOVE && action != MotionEvent.ACTION_HOVER_MOVE
                && action != MotionEvent.ACTION_SCROLL && action != MotionEvent.ACTION_BUTTON_PRESS
                && action != MotionEvent.ACTION_BUTTON_RELEASE && action != MotionEvent.ACTION_CANCEL) return false;
        // Coordinates are divided by the view size below, so events before layout are skipped.
        if (web.getWidth() <= 0 || web.getHeight() <= 0) return false;
        // A cancel reports no buttons so that any drag ends on the remote side.
        int buttons = action == MotionEvent.ACTION_CANCEL ? 0 : event.getButtonState();
        // Positions go in as fractions of the view, e.g. x 540 in a 1080-wide view is 0.5; null
        // means outside the region with no drag, so the event passes through.
        double[] point = pointer.sample(event.getX() / web.getWidth(), event.getY() / web.getHeight(), buttons);
        if (point == null) return false;
        try {
            // Scroll amounts are filled in only for scroll actions and are 0 for every other
            // action.
            emit(new JSONObject().put("type", "mouse").put("x", point[0]).put("y", point[1])
                    .put("buttons", buttons)
                    .put("wheel", action == MotionEvent.ACTION_SCROLL ? event.getAxisValue(MotionEvent.AXIS_VSCROLL) : 0.0)
                    .put("horizontal", action == MotionEvent.ACTION_SCROLL ? event.getAxisValue(MotionEvent.AXIS_HSCROLL) : 0.0));
        } catch (Exception ignored) {
        }
        return true;
    }

    static String checkedClipboard(String text) {
        // The char count is checked first: every UTF-16 char encodes to at least one UTF-8 byte,
        // so a string over the limit in chars is rejected without encoding. A text of 6000
        // three-byte characters, 18000 bytes, fails the byte check.
        if (text == null || text.length() > MAX_CLIPBOARD
                || text.getBytes(StandardCharsets.UTF_8).length > MAX_CLIPBOARD)
            throw new IllegalArgumentException("剪贴板文字最多 16 KiB");
        return text;
    }

    private void requireSession() {
        if (session.isEmpty() || !focused) throw new IllegalStateException("请先连接远程桌面");
    }

    JSONObject readClipboard() throws Exception {
        requireSession();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        String text = "";
        // No clipboard service, no clip, or a first item without text all leave the text empty.
        if (clipboard != null && clipboard.hasPrimaryClip()) {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null)
                text = clip.getItemAt(0).getText().toString();
        }
        // Clipboard text over the limit makes this call throw rather than be truncated.
        return new JSONObject().put("text", checkedClipboard(text));
    }

    JSONObject writeClipboard(String text) throws Exception {
        requireSession();
        // Checked before the clipboard is touched, so oversized text leaves the clipboard
        // unchanged.
        checkedClipboard(text);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) throw new IllegalStateException("剪贴板不可用");
        clipboard.setPrimaryClip(ClipData.newPlainText("Pi Console desktop", text));
        return new JSONObject().put("ok", true);
    }
}

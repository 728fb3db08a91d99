/*
 * Maps Android key codes and characters to keysym integers and tracks which keysym each physical
 * key sent. keysym handles named keys by table and printable characters by code point. Pressed
 * remembers the value chosen on key-down so the matching key-up, or a bulk release, sends that
 * same value.
 */
package dev.melnevio;

import android.view.KeyEvent;

import java.util.LinkedHashMap;

final class DesktopKeys {
    static int keysym(int keyCode, int unicode) {
        // F1 through F12 are consecutive key codes and map to consecutive values, so F1 gives
        // 0xffbe and F3 gives 0xffc0.
        if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) return 0xffbe + keyCode - KeyEvent.KEYCODE_F1;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back yields 0, which callers treat as unmapped.
                return 0;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 0xff51;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 0xff52;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 0xff53;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 0xff54;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                return 0xff0d;
            case KeyEvent.KEYCODE_DEL:
                return 0xff08;
            case KeyEvent.KEYCODE_TAB:
                return 0xff09;
            case KeyEvent.KEYCODE_ESCAPE:
                return 0xff1b;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                return 0xffff;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                return 0xffe3;
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                return 0xffe4;
            case KeyEvent.KEYCODE_CAPS_LOCK:
                return 0xffe5;
            case KeyEvent.KEYCODE_SCROLL_LOCK:
                return 0xff14;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                return 0xffe1;
            case KeyEvent.KEYCODE_SHIFT_RIGHT:
                return 0xffe2;
            case KeyEvent.KEYCODE_ALT_LEFT:
                return 0xffe9;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                return 0xffea;
            case KeyEvent.KEYCODE_SYSRQ:
                return 0xff61;
            case KeyEvent.KEYCODE_BREAK:
                return 0xff13;
            case KeyEvent.KEYCODE_MOVE_HOME:
                return 0xff50;
            case KeyEvent.KEYCODE_MOVE_END:
                return 0xff57;
            case KeyEvent.KEYCODE_PAGE_UP:
                return 0xff55;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return 0xff56;
            case KeyEvent.KEYCODE_INSERT:
                return 0xff63;
            case KeyEvent.KEYCODE_META_LEFT:
                return 0xffeb;
            case KeyEvent.KEYCODE_META_RIGHT:
                return 0xffec;
            case KeyEvent.KEYCODE_MENU:
                return 0xff67;
            default:
                // Control characters below 32, values past the last Unicode code point and
                // surrogate halves have no keysym and return 0.
                if (unicode < 32 || unicode > 0x10ffff || (unicode >= 0xd800 && unicode <= 0xdfff))
                    return 0;
                // Characters up to 0xff keep their code point; higher ones get 0x01000000 set,
                // e.g. 'é' 0xe9 stays 0xe9 and '€' 0x20ac becomes 0x010020ac.
                return unicode <= 0xff ? unicode : 0x01000000 | unicode;
        }
    }

    static final class Pressed {
        /**
         * Keyed by Android key code in insertion order, so release lists keys in the order they
         * went down.
         */
        private final LinkedHashMap<Integer, Integer> keys = new LinkedHashMap<>();

        int down(int keyCode, int keysym) {
            // putIfAbsent keeps the first keysym when auto-repeat sends more downs for the same
            // key.
            keys.putIfAbsent(keyCode, keysym);
            return keys.get(keyCode);
        }

        int up(int keyCode, int keysym) {
            Integer pressed = keys.remove(keyCode);
            // A key with no recorded press returns the caller's keysym unchanged.
            return pressed == null ? keysym : pressed;
        }

        int size() {
            return keys.size();
        }

        int[] release() {
            // Copies the values and then clears the map, so a second call returns an empty array.
            int[] result = new int[keys.size()];
            int i = 0;
            for (int keysym : keys.values()) result[i++] = keysym;
            keys.clear();
            return result;
        }
    }
}

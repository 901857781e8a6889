// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Keypad), which only the handset
// has. A device key code holds the key's character in its upper 16 bits.
package net.rim.device.api.ui;

public final class Keypad {

    public static int key(int keycode) {
        return keycode >>> 16;
    }

    public static int keycode(char character, int status) {
        return character << 16 | status & 0xffff;
    }

    public static char map(int keycode) {
        return (char) key(keycode);
    }

    public static char map(int keycode, int status) {
        return map(keycode);
    }
}

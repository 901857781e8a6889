/*
 * Provides a full-screen canvas base for the platform. The constructor reads the device name and
 * OS version, picks a screen size and key flags per model, creates the back buffer, loads soft-key
 * images and registers for key, trackwheel, system and global events. keyDown and keyUp track one
 * pending key and translate codes through getKey and mapKey. They act on volume and system keys
 * themselves and pass the rest to keyPressed and keyReleased. Backlight, USB and global events
 * become hideNotify or showNotify calls. paint renders drawContent into the buffer and copies it
 * to the screen, and most state is static and shared.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.control.VolumeControl;

import net.rim.device.api.compress.GZIPInputStream;
import net.rim.device.api.system.Application;
import net.rim.device.api.system.DeviceInfo;
import net.rim.device.api.system.GlobalEventListener;
import net.rim.device.api.system.KeyListener;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.system.TrackwheelListener;
import net.rim.device.api.ui.Keypad;
import net.rim.device.api.ui.UiApplication;

public abstract class BaseCanvas extends Canvas implements GlobalEventListener, KeyListener, SystemListener2, TrackwheelListener {

    public static int lastKeyCode = -1;
    public Image backBuffer = null;
    public Graphics backGraphics = null;
    /**
     * Returned by the trackwheel, keyChar, keyRepeat and keyStatus handlers to tell the platform
     * whether the event counts as handled; the constructor sets it per model.
     */
    public static boolean consumeInput = false;
    /**
     * Picks the soft-key crop in loadSoftKeyImages. When it and largeKeys are both false, mapKey
     * turns raw 71 and '#' into other codes and '@' into -7.
     */
    public static boolean compactKeys = true;
    public static boolean altKeyMap = true;
    public static boolean trackwheelAsKeys = false; // trackwheel click/roll are sent as number keys
    /**
     * When false, drawImageRegion hands every call straight to drawRegion. When true,
     * untransformed regions are drawn by clipping and drawing the whole image.
     */
    public static boolean clipDraw = true;

    public static int screenHeight;
    public static int screenWidth;
    public static int deviceModel;
    public static boolean batteryChanged = false;
    public static boolean batteryLow = false;
    public static boolean powerOffFlag = false;
    public static boolean trackwheelRolled = false;

    static {
        // Defaults that hold until the constructor picks per-model values; deviceModel is
        // overwritten there from the device name.
        screenHeight = 240;
        screenWidth = 320;
        deviceModel = 88;
    }

    public static String deviceName;

    // FPS display
    public static boolean showFps = false;
    static int fpsLogCapacity = 4;
    /**
     * Strings drawn one per row by drawFps; the row count also sets the height of the overlay
     * band.
     */
    static Vector fpsLog = new Vector(fpsLogCapacity);
    /**
     * Time of the previous drawFps call, used to measure the frame length.
     */
    static long lastFrameTime;

    /**
     * Built from characters 0 and 2 of the OS version, so "4.7.0" gives 47. eventOccurred ignores
     * every event when this is above 47.
     */
    public static int softwareMajor; // OS version digits

    /**
     * Raw key code compared in keyDown and keyUp; pressing it starts the 500 ms window that
     * swallows the next different key.
     */
    public final int KEY_MIDDLE;
    public static boolean stateFlag = false;

    public BaseCanvas() {
        super();
        KEY_MIDDLE = 1114112;

        deviceName = DeviceInfo.getDeviceName();
        // The model is the first two digits of the device name, so "9000" gives 90. parseInt
        // throws if the name does not start with two digits, and construction then fails.
        deviceModel = Integer.parseInt(deviceName.substring(0, 2));
        String softwareVersion = DeviceInfo.getSoftwareVersion();
        softwareMajor = Integer.parseInt(String.valueOf(softwareVersion.charAt(0)) + String.valueOf(softwareVersion.charAt(2)));

        if (deviceModel == 91) {
            // Model 91 is treated as 82 from here on, including the later event, multi-tap and
            // getGameAction checks.
            deviceModel = 82;
        }
        // per-model screen size and key layout
        if (deviceModel == 87)
        {
            compactKeys = false;
            altKeyMap = false;
            trackwheelAsKeys = false;
            clipDraw = true;

        } else if (deviceModel == 83) {
            compactKeys = true;
            altKeyMap = true;
            trackwheelAsKeys = false;
            clipDraw = false;
            consumeInput = true;

        } else if (deviceModel == 81) {
            consumeInput = true;
            screenHeight = 260;
            screenWidth = 240;
            compactKeys = true;
            altKeyMap = true;
            trackwheelAsKeys = false;
            clipDraw = true;
        } else if (deviceName.equals("9020") || deviceModel == 97) {
            screenHeight = 360;
            screenWidth = 480;
            compactKeys = true;
            altKeyMap = true;
            trackwheelAsKeys = false;
            clipDraw = true ;
            consumeInput = true;
        } else if (deviceName.equals("9000")) {
            screenHeight = 320;
            screenWidth = 480;
            compactKeys = true;
            altKeyMap = true;
            trackwheelAsKeys = false;
            clipDraw = false;
            consumeInput = false;
        } else if (deviceModel == 90) {
            screenHeight = 320;
            screenWidth = 480;
            compactKeys = false;
            altKeyMap = true;
            trackwheelAsKeys = false;
            clipDraw = false;
            consumeInput = false;
        } else if (deviceModel == 89) {
            screenHeight = 360;
            screenWidth = 480;
            compactKeys = true;
            altKeyMap = true;
            trackwheelAsKeys = false;
            clipDraw = true;
            consumeInput = true;

        } else if (deviceModel == 82) {
            screenHeight = 320;
            screenWidth = 240;
            compactKeys = true;
            altKeyMap = true;
            trackwheelAsKeys = false;
            clipDraw = false;
            consumeInput = true;

        } else if (deviceModel == 96) {
            screenHeight = 360;
            screenWidth = 480;
            compactKeys = true;
            altKeyMap = true;
            trackwheelAsKeys = false;
            clipDraw = false;
            consumeInput = true;

        } else if (deviceModel == 85 || deviceModel == 93) {

            // Within models 85 and 93, only the name "9360" gets the 480x360 layout; every other
            // name gets 320x240.
            if (deviceName.equals("9360")) {
                screenHeight = 360;
                screenWidth = 480;
                compactKeys = true;
                altKeyMap = true;
                trackwheelAsKeys = false;
                clipDraw = true;
                consumeInput = true;

            } else {
                screenHeight = 240;
                screenWidth = 320;
                compactKeys = true;
                altKeyMap = true;
                trackwheelAsKeys = false;
                clipDraw = false;
                consumeInput = true;
            }

        } else {
            // Unknown models take the canvas's own reported size, and consumeInput keeps whatever
            // value it already had.
            screenHeight = getHeight();
            screenWidth = getWidth();
            compactKeys = true;
            altKeyMap = true;
            trackwheelAsKeys = false;
            clipDraw = true;

        }

        // The buffer is sized from the values chosen above, and paint copies it at 0,0 whatever
        // the canvas's real size.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        Application.getApplication().addKeyListener(this);
        Application.getApplication().addTrackwheelListener(this);
        Application.getApplication().addSystemListener(this);
        Application.getApplication().addGlobalEventListener(this);

        // Must run after the flags are set, because the crops it picks depend on compactKeys and
        // largeKeys.
        loadSoftKeyImages();

    }


    public void batteryGood() {
        batteryLow = false;
    }

    public void batteryLow() {
        batteryLow = true;
    }

    public void batteryStatusChange(int param) {
        batteryChanged = true;
    }

    public void powerOff() {
        powerOffFlag = true;
    }

    public void powerUp() {
        powerOffFlag = false;
    }

    public void backlightStateChange(boolean backlight) {
        // Nothing happens unless the application is in the foreground and its active screen has
        // focus. Backlight off then pauses through hideNotify, and backlight on resumes through
        // showNotify.
        if (!Application.getApplication().isForeground() || !UiApplication.getUiApplication().getActiveScreen().isFocus()) return;
        if (!backlight) {
            hideNotify();
        } else {
            if (backlight && Application.getApplication().isForeground()) {
                showNotify();
            }
        }

    }

    public void cradleMismatch(boolean param) {
    }

    public void fastReset() {
    }

    public void powerOffRequested(int reason) {
        powerOffFlag = true;
    }

    public void usbConnectionStateChange(int status) {
        // On models 90, 82 and 85, a status of 1 while in the foreground calls hideNotify and then
        // showNotify, in that order, to restart the screen's shown state.
        if ((deviceModel == 90 || deviceModel == 82 || deviceModel == 85)
                && status == 1
                && Application.getApplication().isForeground()) {
            hideNotify();
            showNotify();
        }
    }

    //*********************** display *****************************//
    public void paint(Graphics g) {
        try {
            // Waits 2 ms before every frame; any interruption is ignored.
            Thread.sleep((long) 2);
        } catch (Throwable e) {
        }
        // A fresh Graphics is taken each frame, so a clip or translation left by drawContent does
        // not carry into the next frame.
        backGraphics = backBuffer.getGraphics();
        drawContent(backGraphics);
        g.drawImage(backBuffer, 0, 0, 0);

        // The overlay is drawn on the screen Graphics after the copy, so it sits on top and never
        // enters the buffer.
        if (showFps) drawFps(g);
    }

    /**
     * Subclasses override this to draw a frame into the buffer; the empty default leaves the
     * previous frame's pixels in place.
     */
    public void drawContent(Graphics g) {

    }

    /**
     * Fixed identifiers matched against eventId in eventOccurred.
     */
    public static long eventIdA = -1270659756336956134L;
    public static long eventIdB = -8246942408779309615L;
    public static long eventIdC = 945659952435832745L;

    public void eventOccurred(long eventId, int eventType, int description, Object data1, Object data2) {
        // On models 81 and 82, the eventIdC event with type and description 0 is dropped and the
        // rest go to handleSystemEvent. Other models show on eventIdA, hide on eventIdB when in
        // the foreground, and otherwise hide on type 1 and show on types 2 or 0.
        if (softwareMajor > 47) return;
        if (shouldSkipEvents() && !Application.getApplication().isForeground()) {
            return;
        }
        if (deviceModel == 81 || deviceModel == 82) {
            if (eventId == eventIdC && eventType == 0 && description == 0) {
                return;
            }
            handleSystemEvent(eventType, description, Application.getApplication().isForeground());

        } else {
            if (eventId == eventIdA) {
                showNotify();
            } else if (eventId == eventIdB) {
                if (Application.getApplication().isForeground()) {
                    hideNotify();
                }
            } else {
                if (eventType == 1) {
                    if (Application.getApplication().isForeground()) {
                        hideNotify();
                    }
                } else if (eventType == 2 || eventType == 0) {
                    showNotify();
                }
            }
        }
    }

    //~~~~~~System Event
    public boolean shouldSkipEvents() {
        return false;
    }

    public void handleSystemEvent(int eventType, int description, boolean isForeground) {
        // Type 1 with description 0 hides on any model; the show cases apply only to models 81 and
        // 82 while in the foreground.
        if (eventType == 1 && description == 0) {
            hideNotify();
        } else if (deviceModel == 81 || deviceModel == 82) {
            if ((eventType == 0 && description == 0
                    || eventType == 2 && description == 0
                    || eventType == 2 && description == 1)
                    && isForeground) {
                showNotify();
            }
            else if ((eventType == 0 && description == 0
                    || eventType == 2 && description == 0
            ) && isForeground) {
                showNotify();
            }
        }
    }

    /**
     * event handler: trackwheel click/unclick/rolled
     */
    public boolean trackwheelClick(int status, int time) {
        // When trackwheelAsKeys is set, a click acts as a press of key 5 and is reported handled;
        // otherwise the result is consumeInput.
        if (trackwheelAsKeys) {
            keyPressed(KEY_NUM5);
            return true;
        }
        return consumeInput;
    }

    public boolean trackwheelRoll(int amount, int status, int time) {
        if (trackwheelAsKeys) {
            // Rolling back acts as key 2 and rolling forward as key 8. A zero amount sends no key,
            // and no matching release is sent for either.
            if (amount < 0)
            {
                keyPressed(KEY_NUM2);
                trackwheelRolled = true;
            } else if (amount > 0)
            {
                keyPressed(KEY_NUM8);
                trackwheelRolled = true;
            }
        }
        return consumeInput;
    }

    public boolean trackwheelUnclick(int status, int time) {
        if (trackwheelAsKeys) {
            keyReleased(KEY_NUM5);
        }
        return consumeInput;
    }

    /*
     * ***********************keyboard **************************** *
     */
    // maps the device key to the codes used internally: -7, -6, 2000 and 2001
    int getKey(int code) {
        // Four raw keys are replaced by the internal codes -7, 2001, -6 and 2000 that the handlers
        // below test for; every other key passes through unchanged.
        int key = Keypad.key(code);

        if (key == 27) return -7;

        if (key == 18) return 2001;
        else if (key == 4098) return -6;
        else if (key == 17) return 2000;
        return key;
    }

    public boolean handleVolumeKey(int key) {
        // Called only from keyUp, so volume changes on release, 10 points per step.
        if (key == 4096) {
            raiseVolume(10);
            return true;
        } else if (key == 4097) {
            lowerVolume(10);
            return true;
        }
        return false;

    }

    /**
     * Returns true to mark a key as used without sending it to keyPressed or keyReleased. Code 273
     * is swallowed only on models 90 and 83, and 2001 also sends the application to the background
     * and pauses it.
     */
    public boolean handleSystemKey(int keyCode) {
        if ((deviceModel == 90 || deviceModel == 83) && keyCode == 273) {
            return true;
        } else if (keyCode == 19) {
            return true;
        } else if (keyCode == 2001) {
            Application.getApplication().requestBackground(); // hide
            hideNotify();
            return true;
        } else if (keyCode == 2000) {
            return true;
        }
        return false;
    }

    /**
     * keyUp returns the negation of this, so 2000 and 2001 are reported unhandled and still reach
     * the platform.
     */
    public boolean isSoftKeyCode(int keyCode) {
        boolean gotoBack = false;
        if (keyCode == 2001) {
            gotoBack = true;
        } else if (keyCode == 2000) {
            gotoBack = true;
        }
        return gotoBack;
    }

    public static int volumeLevel = 100;

    public void raiseVolume(int delta) {
        // The level is clamped to 0..100, so a raise from 95 gives 100. It is stored in
        // SoundManager.baseVolume before the current player is touched, and any exception from the
        // player calls is ignored.
        volumeLevel += delta;
        if (volumeLevel > 100)
            volumeLevel = 100;
        SoundManager.baseVolume = volumeLevel;
        try {
            if (GameScreen.imagesLoaded) {
                for (int k = 0; k <= 7; k++) {
                    ((VolumeControl) SoundManager.currentPlayer.getControl("VolumeControl")).setLevel(SoundManager.volumes[k]);
                }

            }
            if(GameScreen.optionA){
                for (int k = 8; k < 33; k++) {
                    SoundManager.setVolume(k, 100);
                    ((VolumeControl) SoundManager.currentPlayer.getControl("VolumeControl")).setLevel(SoundManager.volumes[k]);
                }
            }
        } catch (Exception e) {
        }
    }

    public void lowerVolume(int delta) {
        // Clamps at 0, so lowering from 5 gives 0; otherwise it mirrors raiseVolume, including
        // ignoring exceptions from the player calls.
        volumeLevel -= delta;
        if (volumeLevel < 0)
            volumeLevel = 0;
        SoundManager.baseVolume = volumeLevel;
        try {
            if (GameScreen.imagesLoaded) {
                for (int k = 0; k <= 7; k++) {
                    SoundManager.setVolume(k, 100);
                    ((VolumeControl) SoundManager.currentPlayer.getControl("VolumeControl")).setLevel(SoundManager.volumes[k]);
                }

            }
            if(GameScreen.optionA){
                for (int k = 8; k < 33; k++) {
                    SoundManager.setVolume(k, 100);
                    ((VolumeControl) SoundManager.currentPlayer.getControl("VolumeControl")).setLevel(SoundManager.volumes[k]);
                }
            }
        } catch (Exception e) {
        }
    }

    ///~~~~~~~~~~~~~~~~~~~Key
    public static char lastMappedChar;
    private static long lastKeyTime = 0;
    private static char lastCycleChar = 0;
    /**
     * Each group starts with the character Keypad.map gives for a key; the later characters are
     * reached by tapping the same key again within 1500 ms.
     */
    static final char[][] multiTapKeys = new char[][]{{'Q', 'W'}, {'E', 'R', '1'}, {'T', 'Y', '2'}, {'U', 'I', '3'}, {'O', 'P'},
            {'A', 'S'}, {'D', 'F', '4'}, {'G', 'H', '5'}, {'J', 'K', '6'}, {'L'}, {'Z', 'X'},
            {'C', 'V', '7'}, {'B', 'N', '8'}, {'M', '9'}, {' ', '0'}};
    public static boolean cycleChanged = true;
    private static int lastKeyGroup = 0;

    /**
     * Set when the -7 key goes down and reset to -1 on its release; keyRepeat compares it with the
     * clock.
     */
    public static long keyHeldSince = -1L;
    /**
     * Raw code of the key that is down, or -1 when none is. Only one key is tracked at a time.
     */
    public static int pendingKeyCode = -1;
    public static long keyDownTime = System.currentTimeMillis();
    public static boolean centerKeyDown = false;
    public static boolean centerKeyConsumed = false;

    /**
     * Finds the group whose first character is ch and returns ch unchanged if there is none. Taps
     * 1500 ms or more apart restart at ch, and quicker taps advance past lastCycleChar with
     * wraparound. For example, E taps at 0, 400, 800 and 1200 ms return E, R, 1, then E again. A
     * quick tap on another group does not find lastCycleChar there, so it gives that group's first
     * character. cycleChanged reports a new group or a restart.
     */
    private static char cycleMultiTap(char ch) {
        int cycleCounter = 0;
        int keyGroup = -1;
        long eventTime = System.currentTimeMillis();
        cycleChanged = false;
        for (int k = 0; k < multiTapKeys.length; k++) {
            if (ch == multiTapKeys[k][0])
                keyGroup = k;
        }

        if (keyGroup == -1) {
            return ch;
        }

        if (lastKeyGroup != keyGroup) {
            cycleChanged = true;
        }
        lastKeyGroup = keyGroup;

        // See how long since the last keypress to decide whether
        // to cycle chars or not.
        if ((eventTime - lastKeyTime) >= 1500) {
            cycleChanged = true;
            lastCycleChar = ch;
            lastKeyTime = eventTime;
            return ch;
        } else {
            // Loop forward to find out where we currently are.
            while (cycleCounter < (multiTapKeys[keyGroup].length - 1)) {
                if (lastCycleChar == multiTapKeys[keyGroup][cycleCounter])
                    break;
                else
                    cycleCounter++;
            }

            if (cycleCounter >= (multiTapKeys[keyGroup].length - 1))
                cycleCounter = 0;
            else
                cycleCounter++;

            lastCycleChar = multiTapKeys[keyGroup][cycleCounter];
            lastKeyTime = eventTime;
            return lastCycleChar;
        }
    }

    public static char lastKeyChar;

    public boolean keyDown(int keyCode, int time) {
        // Of the four special raw keys, 27 is voided to -1 when the active screen lacks focus. Key
        // 17 pauses the screen and returns false so the platform also acts on it.
        if ((Keypad.key(keyCode) == 17) || (Keypad.key(keyCode) == 4098)
                || (Keypad.key(keyCode) == 27) || (Keypad.key(keyCode) == 18)) {
            if (Keypad.key(keyCode) == 27) {
                if (!UiApplication.getUiApplication().getActiveScreen().isFocus()) {
                    keyCode = -1;
                }
            }

            if (Keypad.key(keyCode) == 17) {
                hideNotify();
                return false;
            }
        }

        if (keyCode == KEY_MIDDLE) {
            // The center key is not passed on; only its press time is kept.
            keyDownTime = System.currentTimeMillis();
            centerKeyDown = true;
            return false;

        } else {
            // A different key pressed within 500 ms of the center key is swallowed. Its keyUp then
            // finds no pending key, returns false and clears the flag.
            if (centerKeyDown && (System.currentTimeMillis() - keyDownTime) <= 500) {
                centerKeyDown = false;
                centerKeyConsumed = true;
                return true;
            }
        }

        // a key is still down: release it first
        if (BaseCanvas.pendingKeyCode != -1) {
            keyUp(BaseCanvas.pendingKeyCode, time);
            return true;
        }

        BaseCanvas.pendingKeyCode = keyCode;
        // used for easy (multi-tap) text input on some devices
        lastMappedChar = Keypad.map(keyCode);
        lastKeyChar = (char) Keypad.key(keyCode);
        if (BaseCanvas.deviceModel == 81 || BaseCanvas.deviceModel == 82) {
            lastMappedChar = cycleMultiTap(lastMappedChar);
        }

        keyCode = getKey(keyCode);
        // A code of -1 is reported unhandled, as is a system key. The -7 key starts the hold timer
        // before being mapped and pressed.
        if (keyCode != -1) {
            if (!handleSystemKey(keyCode)) {
                if (keyCode == -7) {
                    keyHeldSince = System.currentTimeMillis();
                }
                keyPressed(mapKey(keyCode));
                return true;
            }
            return false;
        }
        return false;
    }


    public boolean keyUp(int keyCode, int time) {
        // Center-key releases are ignored, matching keyDown, which never sets a pending key for
        // them.
        if (keyCode == KEY_MIDDLE) {
            return false;
        }
        // A keyUp with no matching tracked keyDown (such as a swallowed press) is ignored, and it
        // ends the swallow.
        if (pendingKeyCode == -1) {
            centerKeyConsumed = false;
            return false;
        }
        pendingKeyCode = -1; // resets last keydown code

        if (centerKeyConsumed) {
            centerKeyConsumed = false;
            return true;
        }
        lastMappedChar = '\uffff';
        keyCode = getKey(keyCode);
        if (keyCode != -1) {
            // Volume keys act here, on release, and skip keyReleased. Releasing -7 stops the hold
            // timer so keyRepeat cannot background the application afterwards.
            if (!handleVolumeKey(keyCode) && !handleSystemKey(keyCode)) {
                if (keyCode == -7) {
                    keyHeldSince = -1;
                }
                keyCode = mapKey(keyCode);
                keyReleased(keyCode);
            }
            return !isSoftKeyCode(keyCode);
        }

        return false;
    }

    public boolean keyChar(char key, int status, int time) {
        return consumeInput;
    }

    public boolean keyRepeat(int keyCode, int time) {
        // holding the key for more than 1.5 s sends the application to the background
        if (getKey(keyCode) == -7) {
            if (keyHeldSince != -1 && System.currentTimeMillis() - keyHeldSince > 1500) {
                Application.getApplication().requestBackground(); // hide
                hideNotify();
            }
        }
        return consumeInput;
    }

    public boolean keyStatus(int keyCode, int time) {
        return consumeInput;
    }


    protected int mapKey(int keyCode) {
        // Fixed raw values come first. Raw 36 falls through to the 71 test unless largeKeys is
        // set, and returns KEY_POUND only when compactKeys and largeKeys are both false.
        if (keyCode == 8) {
            return -9;
        }

        // convert keyCode to standard keyCode as defined in Canvas
        switch (keyCode) {
            case 1:
                return KEY_NUM1;
            case 2:
                return KEY_NUM4;
            case 5:
                return KEY_NUM6;
            case 6:
                return KEY_NUM8;
            case 36:
                if (BaseCanvas.largeKeys) {
                    return -7;
                }
                // falls through
            case 71:
                if (!BaseCanvas.compactKeys && !BaseCanvas.largeKeys) {
                    return KEY_POUND;
                }
                break;
            default:
                break;
        }


        // Looks up the character for the key under status 257. Digits, '*' and '#' become Canvas
        // key constants, so a key giving '5' returns KEY_NUM5; any other key keeps its code.
        switch (Keypad.map(Keypad.keycode((char) keyCode, 0), 257)) {
            case '\n':
                if (BaseCanvas.largeKeys)
                    return -6;
                break;
            case '#':
                if (!BaseCanvas.compactKeys && !BaseCanvas.largeKeys)
                    return -6;
                return KEY_POUND;
            case '*':
                return KEY_STAR;
            case '0':
                return KEY_NUM0;
            case '1':
                return KEY_NUM1;
            case '2':
                return KEY_NUM2;
            case '3':
                return KEY_NUM3;
            case '4':
                return KEY_NUM4;
            case '5':
                return KEY_NUM5;
            case '6':
                return KEY_NUM6;
            case '7':
                return KEY_NUM7;
            case '8':
                return KEY_NUM8;
            case '9':
                return KEY_NUM9;
            case '@':
                if (!BaseCanvas.compactKeys && !BaseCanvas.largeKeys)
                    return -7;
                return keyCode;
            default:
                break;
        }
        return keyCode;
    }

    public static Image softKeyLeft;
    public static Image softKeyRight;
    public static Image arrowLeft;
    public static Image arrowRight;
    public static Image dotImage;
    public static Image scrollUp;
    public static Image scrollDown;
    public static Image[] iconImages;

    public static void loadSoftKeyImages() {
        try {
            // Every image is cropped from one sheet, and scrollUp reuses the large-key left
            // soft-key rectangle. A failure is printed, and any image not yet assigned keeps its
            // earlier value.
            Image tmpImage = Image.createImage("/icon_softkey.png");
            if (largeKeys) {
                softKeyLeft = Image.createImage(tmpImage, 37, 30, 11, 18, Sprite.TRANS_NONE);
                softKeyRight = Image.createImage(tmpImage, 25, 30, 11, 18, Sprite.TRANS_NONE);
            } else if (BaseCanvas.compactKeys) {
                softKeyLeft = Image.createImage(tmpImage, 1, 15, 19, 14, Sprite.TRANS_NONE);
                softKeyRight = Image.createImage(tmpImage, 22, 15, 19, 14, Sprite.TRANS_NONE);
            } else {
                softKeyLeft = Image.createImage(tmpImage, 1, 30, 11, 18, Sprite.TRANS_NONE);
                softKeyRight = Image.createImage(tmpImage, 13, 30, 11, 18, Sprite.TRANS_NONE);
            }
            arrowLeft = Image.createImage(tmpImage, 0, 49, 17, 24, Sprite.TRANS_NONE);
            arrowRight = Image.createImage(tmpImage, 17, 49, 17, 24, Sprite.TRANS_NONE);

            scrollUp = Image.createImage(tmpImage, 37, 30, 11, 18, Sprite.TRANS_NONE);
            scrollDown = Image.createImage(tmpImage, 37, 49, 11, 18, Sprite.TRANS_NONE);
            dotImage = Image.createImage(tmpImage, 1, 106, 15, 14, Sprite.TRANS_NONE);

            iconImages = new Image[3];
            iconImages[0] = Image.createImage(tmpImage, 1, 74, 31, 31, Sprite.TRANS_NONE);
            iconImages[1] = Image.createImage(tmpImage, 33, 74, 24, 24, Sprite.TRANS_NONE);
            iconImages[2] = Image.createImage(tmpImage, 33, 99, 18, 18, Sprite.TRANS_NONE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static int mode1 = 1, mode2 = 2, mode3 = 3, mode4 = 4,
            mode5 = 5, mode6 = 6, mode7 = 7, mode8 = 8;

    public static boolean largeKeys = false;

    public static void drawImageRegion(Graphics g, Image image, int x1, int y1,
                                       int width, int height, int Trans, int x2, int y2, int mode) {
        // Transformed regions, and every region when clipDraw is false, go straight to drawRegion.
        if (!clipDraw) {
            g.drawRegion(image, x1, y1, width, height, Trans, x2, y2, mode);
            return;
        }

        if (Trans != Sprite.TRANS_NONE) {
            g.drawRegion(image, x1, y1, width, height, Trans, x2, y2, mode);
            return;
        }

        // adjust relative to horizontal anchor offset
        switch (mode) {
            case Graphics.HCENTER | Graphics.TOP: {
                // A centered top anchor is turned into a top-left one by moving x left by half the
                // width, so the clip below lines up with the region.
                x2 -= width / 2;
                mode = 0;
                break;
            }
            default:
                break;
        }

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is cut to the target rectangle and the whole image is drawn shifted by (x2-x1,
        // y2-y1), so region pixel (x1,y1) lands at (x2,y2). For a 30x40 region at (10,20) drawn at
        // (100,50), the image goes to (90,30) and only 100..130 by 50..90 shows. The old clip is
        // restored afterwards.
        setClipRect(g, x2, y2, width, height);
        g.drawImage(image, x2 - x1, y2 - y1, mode);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static void setClipRect(Graphics g, int x0, int y0, int w, int h) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Intersects the current clip with the rectangle. A clip of (0,0,240,320) and a rectangle
        // of (200,300,100,50) give (200,300,40,20).
        g.setClip(Math.max(clipX, x0), Math.max(clipY, y0),
                Math.min(clipX + clipWidth, x0 + w) - Math.max(clipX, x0),
                Math.min(clipY + clipHeight, y0 + h) - Math.max(clipY, y0));
    }

    public static void drawPixels(Graphics g, int[] rgbData, int offset,
                                  int scanlength, int x, int y, int w, int h, boolean processAlpha) {
        // When x or y is negative, the origin is moved there, the pixels are drawn at 0,0 and the
        // move is undone, leaving the Graphics translation as it was.
        if (x >= 0 && y >= 0) {
            g.drawRGB(rgbData, offset, scanlength, x, y, w, h, processAlpha);
        } else {
            g.translate(x, y);
            g.drawRGB(rgbData, offset, scanlength, 0, 0, w, h, processAlpha);
            g.translate(-x, -y);
        }
    }

    public static void drawFps(Graphics g) {
        // The frame length is the time since the previous call, and a zero length is treated as 1
        // ms. For example, 50 ms shows "FPS: 20".
        long lenF = System.currentTimeMillis() - lastFrameTime;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int ucolor = g.getColor();
        Font uniFont = g.getFont();
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // The clip is cut to one row per log entry, at least one row, so the full-screen black
        // fill only blanks that band.
        g.setClip(0, 0, screenWidth, (font.getHeight() + 2) * (fpsLog.size() == 0 ? 1 : fpsLog.size()));
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0xffffff);
        if (fpsLog.size() > 0) {
            for (int k = 0; k < fpsLog.size(); k++) {
                g.drawString((String) fpsLog.elementAt(k), 0, k * (font.getHeight() + 2), 0);
            }
        }

        //Draw current FPS beside the times
        g.setColor(0xaa);
        int coloumnWidth = 20;
        g.fillRect(coloumnWidth, 0, screenWidth, (font.getHeight() + 2));
        g.setColor(0xffff00);
        g.drawString("FPS: " + (1000l / (lenF == 0 ? 1 : lenF)), coloumnWidth + 2, 0, 0);

        // Clip, colour and font are restored so the caller's drawing state is unchanged.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        g.setColor(ucolor);
        g.setFont(uniFont);


        // Stamped after drawing, so the next reading includes the overlay's own drawing time.
        lastFrameTime = System.currentTimeMillis();
    }

    public int getGameAction(int code) {
        if (BaseCanvas.deviceModel == 81 || BaseCanvas.deviceModel == 82) {
            // On models 81 and 82, '0' gives no game action and '5' gives FIRE, before the Canvas
            // default mapping applies.
            if (code == '0') return 0;
            else if (code == '5') return FIRE;
        }
        return super.getGameAction(code);
    }

    /**
     * Extracts a gzipped file
     *
     * @return ByteArrayInputStream
     */
    public static InputStream gunzip(InputStream inStream) {

        try {
            // The stream is rewound first, so it must support reset. Any exception, here or while
            // reading, returns null and leaves the input unclosed.
            inStream.reset();

            DataInputStream in = null;
            InputStream data = null;
            byte[] buffer = null;
            in = new DataInputStream(new GZIPInputStream(inStream, 250000));
            // The buffer holds the stream to its end: available() may report less than the rest.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole uncompressed content is read one byte at a time into memory before the
            // input is closed.
            for (int b = in.read(); b != -1; b = in.read()) {
                out.write(b);
            }
            buffer = out.toByteArray();
            data = new ByteArrayInputStream(buffer);
            buffer = null;
            in = null;

            // Close the original stream.
            inStream.close();
            inStream = null;
            return data;

        } catch (Exception ex) {
        }
        return null;

    }


}

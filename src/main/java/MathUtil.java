import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine base of GameScreen: start and lifecycle, the game thread and frame loop, frame
 * timing, key state, graphics helpers, fixed-point and angle maths, random numbers, resource
 * packs and their readers, the string table, record stores and logging.
 *
 * Pack format (a resource "/N"; every number is big-endian, as DataInputStream reads it):
 *   u16 count                     number of entries
 *   u32 offset[count + 1]         start of entry i, counted from the first byte after this
 *                                 table; offset[count] is the total length of the entries
 *   entries                       back to back, entry i = bytes offset[i] .. offset[i + 1] - 1
 * An entry is either read as a stream (openEntry, then readByte u8, readShort u16, readInt s32,
 * skip) or taken whole (getResource: its bytes; loadData: its bytes as s16 values).
 * Pack /1 (loadTables): entry 0 = sine, entry 1 = cosine, each fullTurn (4096) s16 values,
 * value i = round(4096 * sin|cos(2 * PI * i / fullTurn)).
 * Sound pack SOUND_PACK: entry i = sound i as a WAV file (contentType).
 *
 * Language pack format (the resource "/" + getLanguagePack(n), "/lang0" for language 0): a pack
 * whose entries 0, 1 and 2 are the string groups that loadStrings(path, group) reads. A group is
 *   u16 firstId, u16 count, count x (u16 byteLength, byteLength bytes of text in the encoding
 *   set by setEncoding, UTF-8 by default)
 * and gives the strings firstId .. firstId + count - 1 of the one id space getString reads.
 */
public abstract class MathUtil extends BaseCanvas implements Runnable {

    /** The MIDlet (getAppProperty, platformRequest), its display and the running canvas. */
    static MIDlet midlet;
    static Display display;
    static MathUtil canvas;

    // Device screen size at class load. BaseCanvas sizes the screen per device model only in its
    // constructor, so a first canvas is built here before the static readers need the size.
    static {
        new BaseCanvas() {
        };
    }

    static int width = screenWidth;
    static int height = screenHeight;
    /** The canvas runs full screen, so nothing covers its top. */
    static final int topInset = 0;

    //*********************** lifecycle and frame loop *****************************//

    /** Frame loop and TickLoop run while this is set; shutdown clears it. */
    static boolean running = false;
    /** Set by pause(): the loop keeps its thread but runs no frames. */
    static boolean suspended = false;
    /** Frames per second the loop aims at; GameScreen lowers it on slow devices. */
    static int frameRate = 20;
    /** Cleared with the lower frame rate on slow devices; nothing in the tree reads it. */
    static boolean smoothScroll = true;
    /** 1 while the loading screen runs (frames follow without the frame-rate wait), else -1. */
    static int renderMode = -1;
    /** Raised when the canvas is shown again, so every screen redraws in full; one frame long. */
    static boolean forceRedraw = false;

    /** The frame the game draws into; drawContent puts it on screen. */
    static Image frameImage;
    static Graphics frameGraphics;
    /** The Graphics every drawing call uses: the frame, or a target set by setGraphics. */
    static Graphics graphics;
    /** The colour last set through setColor, with its alpha byte. */
    static int color;

    MathUtil(Object midlet, Object display) {
        MathUtil.midlet = (MIDlet) midlet;
        MathUtil.display = (Display) display;
        canvas = this;
        frameImage = Image.createImage(screenWidth, screenHeight);
        frameGraphics = frameImage.getGraphics();
        graphics = frameGraphics;
        setFullScreenMode(true);
        MathUtil.display.setCurrent(this);
    }

    /** GameScreen's per-frame input step; it runs update(). */
    public abstract void pollKeys();

    /** GameScreen's per-frame paint step (onStop). */
    public abstract void updateTick();

    /** Starts the frame loop and the once-a-second TickLoop. */
    public void initialize() {
        running = true;
        lastFrameMs = System.currentTimeMillis();
        new Thread(this).start();
        new Thread(new TickLoop()).start();
    }

    public void resume() {
        suspended = false;
        lastFrameMs = System.currentTimeMillis();
        display.setCurrent(this);
    }

    public void pause() {
        suspended = true;
    }

    /** Ends the frame loop and TickLoop and drops the open pack. */
    protected void shutdown() {
        running = false;
        closePack();
    }

    /** Ends the MIDlet: destroyApp (which shuts the engine down), then notifyDestroyed. */
    static void exitApp() {
        ((GloftASGM) midlet).destroyApp(true);
        midlet.notifyDestroyed();
    }

    /**
     * The main menu's link: UrlSupportLauncher, on a thread of its own, hands the descriptor's
     * URL-SUPPORT to the platform and ends the MIDlet; the address the caller names is not used.
     */
    static void openUrl(String url) {
        new Thread(new UrlSupportLauncher((Game) canvas)).start();
    }

    /** The frame loop: input and update, paint into the frame, then show it. */
    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!suspended) {
                try {
                    latchKeys();
                    pollKeys();
                    updateTick();
                } catch (Exception e) {
                    log("frame: " + e);
                    e.printStackTrace();
                }
                forceRedraw = false;
                repaint();
                serviceRepaints();
            }
            long rest = renderMode == 1 ? 1 : 1000 / frameRate - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** The loading screen sets 1 on entry and -1 on exit. */
    static void setRenderMode(int mode) {
        renderMode = mode;
    }

    /** Called by TickLoop once a second: logs the frames of the last second for the FPS display. */
    static void tick() {
        int frames = frameCounter - tickFrames;
        tickFrames = frameCounter;
        framesPerSecond = frames;
        if (fpsLog.size() >= fpsLogCapacity) {
            fpsLog.removeElementAt(0);
        }
        fpsLog.addElement(frames + " fps");
    }

    static int tickFrames;
    static int framesPerSecond;

    /** The frames of the last whole second (the debug overlay shows it). */
    static int debugCounter() {
        return framesPerSecond;
    }

    /** BaseCanvas paints its back buffer through this: the frame the game drew goes on it. */
    public void drawContent(Graphics g) {
        g.drawImage(frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify() {
        forceRedraw = true;
    }

    /** The canvas is hidden (or loses focus): the game is paused until it is shown again. */
    protected void hideNotify() {
        GameScreen.paused = true;
    }

    //*********************** frame timing *****************************//

    /** Milliseconds of the last frame. */
    static int frameDelta;
    /** Frames run since the start. */
    static int frameCounter;
    static long lastFrameMs;

    /** Called once per frame by GameScreen.update: measures the frame and counts it. */
    static void updateFrameTiming() {
        long now = System.currentTimeMillis();
        frameDelta = (int) (now - lastFrameMs);
        lastFrameMs = now;
        frameCounter++;
    }

    //*********************** keys *****************************//

    // Key indices 0..63 live as bits of a long. Codes map to indices through mapKey; an unmapped
    // code with a game action gives index 1 up, 2 down, 3 left, 4 right or 5 fire.
    static int[] mapCodes = new int[64];
    static int[] mapIndices = new int[64];
    static boolean[] mapKept = new boolean[64];
    static int mapCount;
    static long keysHeld;
    static long keysPending;
    static long keysPressed;
    static final Object keyLock = new Object();

    /** Maps a key code to a key index; a kept mapping survives clearKeyMap. */
    static void mapKey(boolean keep, int keyCode, int index) {
        int i = 0;
        while (i < mapCount && mapCodes[i] != keyCode) {
            i++;
        }
        if (i == mapCount) {
            mapCount++;
        }
        mapCodes[i] = keyCode;
        mapIndices[i] = index;
        mapKept[i] = keep;
    }

    /** Drops every mapping that was not made with keep set. */
    static void clearKeyMap() {
        int n = 0;
        for (int i = 0; i < mapCount; i++) {
            if (mapKept[i]) {
                mapCodes[n] = mapCodes[i];
                mapIndices[n] = mapIndices[i];
                mapKept[n] = true;
                n++;
            }
        }
        mapCount = n;
    }

    int keyIndex(int keyCode) {
        for (int i = 0; i < mapCount; i++) {
            if (mapCodes[i] == keyCode) {
                return mapIndices[i];
            }
        }
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 5;
            }
        } catch (Exception e) {
        }
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            synchronized (keyLock) {
                keysHeld |= 1L << index;
                keysPending |= 1L << index;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int index = keyIndex(keyCode);
        if (index >= 0) {
            synchronized (keyLock) {
                keysHeld &= ~(1L << index);
            }
        }
    }

    /** At the start of a frame: the keys pressed since the last frame become this frame's. */
    static void latchKeys() {
        synchronized (keyLock) {
            keysPressed = keysPending;
            keysPending = 0;
        }
    }

    /** Whether the key is held down now. */
    static boolean isKeyDown(int index) {
        return (keysHeld & 1L << index) != 0;
    }

    /** Whether the key was pressed since the last frame. */
    static boolean isKeyPressed(int index) {
        return (keysPressed & 1L << index) != 0;
    }

    static boolean isKeyDown(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            if (isKeyDown(indices[i])) {
                return true;
            }
        }
        return false;
    }

    static boolean isKeyPressed(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            if (isKeyPressed(indices[i])) {
                return true;
            }
        }
        return false;
    }

    /** The lowest key index pressed this frame, or -1. */
    static int getPressedKey() {
        for (int i = 0; i < 64; i++) {
            if (isKeyPressed(i)) {
                return i;
            }
        }
        return -1;
    }

    /** The first of the listed keys pressed this frame, or -1000 when none was. */
    static int getPressedKey(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            if (isKeyPressed(indices[i])) {
                return indices[i];
            }
        }
        return -1000;
    }

    /** Forgets every held and pressed key. */
    static void clearKeys() {
        synchronized (keyLock) {
            keysHeld = 0;
            keysPending = 0;
            keysPressed = 0;
        }
    }

    //*********************** graphics *****************************//

    /** Draws into g from now on; null goes back to the frame. */
    static void setGraphics(Graphics g) {
        graphics = g != null ? g : frameGraphics;
    }

    static int getScreenWidth() {
        return screenWidth;
    }

    static int getScreenHeight() {
        return screenHeight;
    }

    /** Sets the colour, 0xAARRGGBB; Graphics gets the RGB part, the alpha is kept for fills. */
    static void setColor(int argb) {
        color = argb;
        graphics.setColor(argb & 0xFFFFFF);
    }

    static void setRgb(int r, int g, int b) {
        setColor(r << 16 | g << 8 | b);
    }

    static int getRed(int rgb) {
        return rgb >> 16 & 0xFF;
    }

    static int getGreen(int rgb) {
        return rgb >> 8 & 0xFF;
    }

    static int getBlue(int rgb) {
        return rgb & 0xFF;
    }

    /** Scales each channel by a percentage picked from low..high, capped at 255. */
    static int shadeColor(int rgb, int low, int high) {
        int percent = low >= high ? low : random(low, high + 1);
        int r = getRed(rgb) * percent / 100;
        int g = getGreen(rgb) * percent / 100;
        int b = getBlue(rgb) * percent / 100;
        return rgb & 0xFF000000 | (r > 255 ? 255 : r) << 16 | (g > 255 ? 255 : g) << 8 | (b > 255 ? 255 : b);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle) {
        graphics.fillArc(x, y, w, h, startAngle, arcAngle);
    }

    static void drawString(String text, int x, int y, int anchor) {
        graphics.drawString(text, x, y, anchor);
    }

    static Font getFont() {
        return graphics.getFont();
    }

    /** Fills with the colour of setColor blended by its alpha. */
    static void fillRectAlpha(int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = color;
        }
        // An ARGB image is drawn blended by drawImage (drawRGB may copy pixels without blending).
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            graphics.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Fills a rectangle with a gradient from one 0xAARRGGBB colour to the other. The direction
     * says where the gradient runs to: TOP from the bottom edge up, BOTTOM from the top edge down,
     * LEFT from the right edge, RIGHT from the left edge. The colours are taken as opaque.
     */
    static void fillGradient(int x, int y, int w, int h, int from, int to, int direction) {
        boolean rows = direction == Graphics.TOP || direction == Graphics.BOTTOM;
        int n = rows ? h : w;
        for (int i = 0; i < n; i++) {
            int k = direction == Graphics.TOP || direction == Graphics.LEFT ? n - 1 - i : i;
            graphics.setColor(blend(from, to, i, n) & 0xFFFFFF);
            if (rows) {
                graphics.fillRect(x, y + k, w, 1);
            } else {
                graphics.fillRect(x + k, y, 1, h);
            }
        }
        graphics.setColor(color & 0xFFFFFF);
    }

    /** fillGradient with the alpha of both colours blended in. */
    static void fillGradientAlpha(int x, int y, int w, int h, int from, int to, int direction) {
        boolean rows = direction == Graphics.TOP || direction == Graphics.BOTTOM;
        int n = rows ? h : w;
        if (w <= 0 || h <= 0) {
            return;
        }
        int[] line = new int[rows ? w : h];
        for (int i = 0; i < n; i++) {
            int k = direction == Graphics.TOP || direction == Graphics.LEFT ? n - 1 - i : i;
            int c = blend(from, to, i, n);
            for (int j = 0; j < line.length; j++) {
                line[j] = c;
            }
            if (rows) {
                graphics.drawImage(Image.createRGBImage(line, w, 1, true), x, y + k, Graphics.TOP | Graphics.LEFT);
            } else {
                graphics.drawImage(Image.createRGBImage(line, 1, h, true), x + k, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Step i of n between two 0xAARRGGBB colours, channel by channel. */
    static int blend(int from, int to, int i, int n) {
        int c = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = from >>> shift & 0xFF;
            int b = to >>> shift & 0xFF;
            c |= (n > 1 ? a + (b - a) * i / (n - 1) : a) << shift;
        }
        return c;
    }

    /** Copies ARGB pixels of an image region into buf. */
    static void readPixels(Image image, int[] buf, int offset, int scanLength, int x, int y, int w, int h) {
        image.getRGB(buf, offset, scanLength, x, y, w, h);
    }

    /** Moves the drawing origin of graphics to x, y. */
    static void setOrigin(int x, int y) {
        graphics.translate(x - graphics.getTranslateX(), y - graphics.getTranslateY());
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /** Clips to the whole screen. */
    static void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    //*********************** fixed-point and angle maths *****************************//

    static final int fixedShift = 12;
    static final int fixedOne = 1 << fixedShift;
    /** Angle units in a full turn: the length of the sine and cosine tables. */
    static final int fullTurn = 4096;
    static short[] sinTable;
    static short[] cosTable;
    /** angleTable[i] = angle i in degrees, fixed point, for 0 .. half a turn (findIndex). */
    static int[] angleTable;

    static int toFixed(int value) {
        return value << fixedShift;
    }

    static int fromFixed(int value) {
        return value >> fixedShift;
    }

    /** Adds one half, so fromFixed of the result rounds to nearest. */
    static int roundFixed(int value) {
        return value + (fixedOne >> 1);
    }

    /** A fixed-point value rounded to the nearest whole number, for display. */
    static int roundDisplay(int value) {
        return fromFixed(roundFixed(value));
    }

    static int mulFixed(int a, int b) {
        return (int) ((long) a * b >> fixedShift);
    }

    static int divFixed(int a, int b) {
        return (int) (((long) a << fixedShift) / b);
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    /** Sine of an angle in fullTurn units, scaled by fixedOne. */
    static int sin(int angle) {
        return sinTable[angle & fullTurn - 1];
    }

    static int cos(int angle) {
        return cosTable[angle & fullTurn - 1];
    }

    /** Wraps an angle into 0 .. fullTurn - 1. */
    static int normalizeAngle(int angle) {
        return angle & fullTurn - 1;
    }

    static int toDegrees(int angle) {
        return angle * 360 / fullTurn;
    }

    /** Degrees to angle units (a turn is fixedOne): the track's curves and slopes. */
    static int angleToFixed(int degrees) {
        return degrees * fullTurn / 360;
    }

    /** The first index whose table value is at least value (the table rises), else the last. */
    static int findIndex(int[] table, int value) {
        int lo = 0;
        int hi = table.length - 1;
        while (lo < hi) {
            int mid = (lo + hi) >> 1;
            if (table[mid] < value) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    /** Reads the sine and cosine tables from two entries of a pack. */
    static void loadTables(String path, int sinEntry, int cosEntry) {
        openPack(path);
        sinTable = (short[]) loadData(sinEntry);
        cosTable = (short[]) loadData(cosEntry);
        closePack();
        angleTable = new int[(fullTurn >> 1) + 1];
        for (int i = 0; i < angleTable.length; i++) {
            angleTable[i] = (int) (((long) i * 360 << fixedShift) / fullTurn);
        }
    }

    //*********************** random numbers *****************************//

    static Random rnd = new Random();

    static int nextRandom() {
        return rnd.nextInt();
    }

    /** A random number from min to max - 1. */
    static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + (nextRandom() >>> 1) % (max - min);
    }

    //*********************** resource packs *****************************//

    /** The sound pack (entry i = sound i). */
    static final String SOUND_PACK = "/10";
    static byte[] pack;
    static int packData;
    static int readPos;
    static int readEnd;
    /** Size in bytes of the entry last opened or taken. */
    static int lastSize;

    /** Loads a pack; it stays the open pack until closePack or the next openPack. */
    static void openPack(String path) {
        closePack();
        try {
            InputStream in = MathUtil.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            pack = out.toByteArray();
        } catch (Exception e) {
            throw new RuntimeException("openPack " + path + ": " + e);
        }
        packData = 2 + 4 * (((pack[0] & 0xFF) << 8 | pack[1] & 0xFF) + 1);
    }

    static void closePack() {
        pack = null;
        readPos = readEnd = 0;
    }

    static int entryStart(int entry) {
        int p = 2 + 4 * entry;
        return packData + ((pack[p] & 0xFF) << 24 | (pack[p + 1] & 0xFF) << 16 | (pack[p + 2] & 0xFF) << 8 | pack[p + 3] & 0xFF);
    }

    /** Opens an entry of the open pack for the stream readers. */
    static void openEntry(int entry) {
        readPos = entryStart(entry);
        readEnd = entryStart(entry + 1);
        lastSize = readEnd - readPos;
    }

    /** The bytes of an entry of the open pack. */
    static byte[] getResource(int entry) {
        int start = entryStart(entry);
        lastSize = entryStart(entry + 1) - start;
        byte[] data = new byte[lastSize];
        System.arraycopy(pack, start, data, 0, lastSize);
        return data;
    }

    /** An entry of the open pack as s16 values (a short[]). */
    static Object loadData(int entry) {
        byte[] data = getResource(entry);
        short[] values = new short[data.length >> 1];
        for (int i = 0; i < values.length; i++) {
            values[i] = readShort(data, i << 1);
        }
        return values;
    }

    static int nextByte() {
        if (readPos >= readEnd) {
            throw new RuntimeException("read past the end of a pack entry");
        }
        return pack[readPos++] & 0xFF;
    }

    /** u8 */
    static int readByte() {
        return nextByte();
    }

    /** u16 */
    static int readShort() {
        return nextByte() << 8 | nextByte();
    }

    /** s32 */
    static int readInt() {
        return nextByte() << 24 | nextByte() << 16 | nextByte() << 8 | nextByte();
    }

    static void skip(int count) {
        if (readPos + count > readEnd) {
            throw new RuntimeException("skip past the end of a pack entry");
        }
        readPos += count;
    }

    /** s8 of an array. */
    static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    /** s16 of an array, big-endian. */
    static short readShort(byte[] data, int offset) {
        return (short) (data[offset] << 8 | data[offset + 1] & 0xFF);
    }

    /** The MIME type of a sound of the sound pack, whose entries are WAV files of any size. */
    static String contentType(int size) {
        return "audio/x-wav";
    }

    //*********************** strings *****************************//

    static String[] strings = new String[0];
    static String encoding = "UTF-8";

    static void setEncoding(String name) {
        encoding = name;
    }

    /** The name of the language pack of a language (the resource is "/" + this). */
    public String getLanguagePack(int language) {
        return "lang" + language;
    }

    /** Reads one string group of a language pack into the string table. */
    static void loadStrings(String path, int group) {
        openPack(path);
        openEntry(group);
        int first = readShort();
        int count = readShort();
        if (strings.length < first + count) {
            String[] grown = new String[first + count];
            System.arraycopy(strings, 0, grown, 0, strings.length);
            strings = grown;
        }
        for (int i = 0; i < count; i++) {
            int length = readShort();
            try {
                strings[first + i] = new String(pack, readPos, length, encoding);
            } catch (Exception e) {
                strings[first + i] = new String(pack, readPos, length);
            }
            skip(length);
        }
        closePack();
    }

    /** The string of an id; "" when the id was never loaded. */
    static String getString(int id) {
        if (id < 0 || id >= strings.length || strings[id] == null) {
            return "";
        }
        return strings[id];
    }

    /** Puts arg in place of "%s0". */
    static String formatMessage(String text, String arg) {
        return GameLoader.joinStrings(text, "%s0", arg);
    }

    /** A number as text, formatted as GameScreen.appendNumber writes it. */
    static String formatNumber(long value) {
        StringBuffer text = new StringBuffer();
        GameScreen.appendNumber(text, (int) value);
        return text.toString();
    }

    static String concat(String a, String b) {
        return a + b;
    }

    static void log(String message) {
        System.out.println(message);
    }

    static void collectGarbage() {
        System.gc();
    }

    //*********************** record stores *****************************//

    /** The data of a named record store, or null when it does not exist or is empty. */
    static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /** Writes the data as the one record of a named record store; false when it failed. */
    static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            log("writeRecord " + name + ": " + e);
            return false;
        } finally {
            closeStore(store);
        }
    }

    static void closeStore(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    //*********************** soft keys *****************************//

    /** Command shown at each bottom corner (initLayout's first and second), -1 for none. */
    static int leftSoftKey = -1;
    static int rightSoftKey = -1;

    static void setSideButton(boolean left, int command) {
        if (left) {
            leftSoftKey = command;
        } else {
            rightSoftKey = command;
        }
    }

    /** Ends a frame: the soft-key icons of the commands shown go over what the state drew. */
    static void finishFrame() {
        resetClip();
        if (leftSoftKey != -1 && softKeyLeft != null) {
            graphics.drawImage(softKeyLeft, 0, screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (rightSoftKey != -1 && softKeyRight != null) {
            graphics.drawImage(softKeyRight, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import net.rim.device.api.system.SystemListener2;

/**
 * Game screen: offscreen buffer handling, stage element rendering and car data lookups.
 */
public final class GameScreen extends MathUtil implements SystemListener2, GameListener {
    static Image offscreenImage = null;
    static Graphics drawGraphics = null;
    static short[][][] pages = (short[][][]) null;
    static int gameState;
    /**
     * Capacity for getCharBuffer: 200 characters.
     */
    static char[] charBuffer = new char[200];
    public static int[] activeCodes;
    /**
     * Compared by reference in setPageMode, so activeCodes must point at this very array.
     */
    public static final int[] LAYOUT_GRID = {150, 51, 54, 0, 79, 56, 80, 43, 4, 41, 0, 58, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 57, 150};
    public static final int[] LAYOUT_LIST = {150, 20, 55, 50, 83, 84, 85, 86, 87, 88, 89, 90, 91, 92, 93, 78, 44, 4, 41, 0, 46, 45, 81, 150};
    public static int cameraY;
    public static int frameTick;
    public static Sprite[] sprites;
    static int[][] carStats;
    static int[][][] carModifiers;
    /**
     * Copied once at class load; later changes to Screen.width or Screen.height are not seen here.
     */
    static int screenWidth = Screen.width;
    static int screenHeight = Screen.height;
    /**
     * Each row index is one past the previous, so rowCount2 is abBaseIndex + 6 and every buffer
     * row has that many slots.
     */
    static int abNextIndex = abBaseIndex + 1;
    static int rowIndexC = abNextIndex + 1;
    static int rowIndexD = rowIndexC + 1;
    static int rowIndexE = rowIndexD + 1;
    static int rowIndexF = rowIndexE + 1;
    static int rowCount2 = rowIndexF + 1;
    static int[][] rowBuffers = new int[5][rowCount2];
    static int[] tempArray = new int[1];
    static int pendingCount;
    static int clampLeft;
    static boolean isPaused;
    static int lastKey2;
    static int touchX;
    static int touchY;
    static int scrollPos;
    static Image bannerImage2;
    static Image logoImage;
    static int[] effectTable;
    static int activeEffects;
    static int effectFrame;
    public static boolean soundOn = false;
    public static int scoreA;
    public static int scoreB;
    public static int scoreC;
    public static int scoreD;
    static boolean leftEnabled = true;
    static boolean rightEnabled = true;
    static boolean hasHelper;
    public static boolean debugMode = false;
    static int cursorRow2;
    static int cursorCol2;
    static int menuIndex2;
    static int menuCount;
    static int focusIndex2;
    public static int gearA;
    public static int gearB;
    public static int gearC;
    public static int gearD;
    static int frameCounter2;
    static int animPhase;
    static int altPhase;
    static int animLimit;
    public static int timerA;
    public static int timerB;
    public static int timerC;
    public static boolean isLoading2;
    public static boolean isReady;
    public static boolean isFinished;
    public static boolean isSaved;
    public static boolean isEnabled = true;
    public static boolean isVisible = true;
    public static boolean isLocked;
    public static int currentLap;
    public static boolean isRunning = true;
    static boolean isAborted;
    static boolean isHighlighted = false;
    static int scrollOffset;
    static boolean exiting = false;
    static int progressA;
    static int progressB;
    static int progressC;
    static final int[] codeTable = new int[]{2416, 2552, 2421, 2554, 2555, 2556, 2557, 2558};
    static int loadCountdown;
    static boolean isDirty;
    static boolean adOpen = false;
    static boolean isBusy;
    static boolean isFull;
    static int eventCode;
    public static int maxLaps;
    public static int subPhase;
    static byte lastSubmenu = -1;
    static byte lastTab = -1;
    public static int lapTime;
    public static boolean hasFlip = false;
    public static int targetScreen;
    public static boolean inPauseMenu = false;
    static boolean isCrashed = false;
    static boolean isTimeout;
    static boolean isStarted;
    public static int boostLevel;
    static int layoutOffset;
    static int actionId;
    /**
     * Descends from 60 to 5 in steps of 5, twelve entries.
     */
    static final int[] timeSteps = {60, 55, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5};
    public static int[] indexMap;
    public static int carCount;
    public static boolean disabled = false;
    /**
     * One slot per rowData entry.
     */
    static int[][] trackRows = new int[rowData.length][];
    static int[][] reflectMarks;
    static int[][] reflectMarksBackup;
    static int[][] trackSurface;
    /**
     * The first column of each row equals the row's own index.
     */
    static final int[][] motionData = {{0, 2317, 2, 2581}, {1, 2571, 4, 2582}, {2, 2573, 2, 2297}, {3, 2575, 1, 2583},
            {4, 2577, 1, 2584}, {5, 2579, 1, 2585}};
    static boolean isChoosing;
    static int choiceIndex;
    static int pendingAction2 = -1;
    static int iconId = -1;
    static int iconIdAlt;
    static int pendingCell = -1;
    static boolean canContinue = true;
    static boolean canRetry = false;
    static boolean canQuit = false;
    static int nextRequested;
    static int lastDrawIndex = -1;
    static int penaltyA;
    static int penaltyB;
    static int penaltyC;
    static int lastTouchPos;
    static boolean isFastest;
    static boolean isPitting;
    static int currentSlot;
    static final int[] slotOrder = {0, 1, 2, 3, 4, 5};
    static int frameDelay2 = 400;
    public final int[] primaryIcons = {55, 56, 57, 58, 59, 60};
    public final int[] secondaryIcons = {61, 62, 63, 64, 66, 68};
    public final int[] themeColors = {1450049, 1932782, 14988443, 2443155, 1786960, 15792376};
    static int menuDepth;
    static int cursorX2;
    static int cursorY2;
    static int cursorZ;
    static boolean isPressed;
    static boolean isHeld;
    static final int[] LEVEL_TABLE = new int[]{
            2381, -1, 2382, -1, 2383, -1, 2384, -1, 2386, -1, 2387, -1, 2388, -1, 2545, -1, 2546, -1, 2389, 2326,
            2394, 2327, 2396, 2328, 2390, 2329, 2391, 2330, 2544, 2547, 2397, 2332};
    static char[][] keypadLetters;
    static boolean isTextMode;
    static String infoText;
    static boolean helpShown;
    static int inputCursor;
    static boolean isInputDone;
    static int lastHint;
    static int lastKeyB;
    static int keyRepeat;
    static int keyHold;
    static int keyCount;
    static boolean isTyping;
    static int scrollSpeed;
    static boolean hasHint2;
    static boolean hasBonus2;
    static int idleTimer2;
    static int charCount;
    static int lineCount;
    static final int[][] labelTable = new int[][]{
            {2586, 31, 32},
            {2587, 43, 44},
            {2588, 37, 38},
            {2346, 35, 36},
            {2280, 55, 54},
    };
    static int labelRow;
    static int labelCol;
    static int labelCount;
    static boolean isHelp = false;
    static boolean isAbout = false;
    static boolean disposed;
    static int creditPage;
    static int creditTarget = -1;
    static boolean clearPending = false;
    public static boolean fromSave = false;
    public static int currentTime;
    static boolean isConnected;
    static int introFlag;
    static int phase;
    static int phaseTimer;
    static int phaseStep;
    static int connectCode;
    static int barWidth;
    static int connectFlags;
    static int[][] defaultTable;
    static int[][] table7;
    static int[][] carTableA;
    static int[][] carTableB;
    static int[][] emptyRows;
    static int[][] emptyTable;
    public static int saveInterval;
    public static int minSpeed;
    public static int difficulty;
    public static String assetPath;
    public static boolean hasSound;
    public static boolean hasVibrate;
    public static boolean foreground;
    public static boolean hasNetwork;
    public static boolean backlightOn;
    public static int pointsA;
    public static int osVersion;
    public static int deviceModel;
    public static String deviceName;
    static long lastTickTime;
    static int lastTickIndex = -1;
    static boolean tickPending = false;
    static {
        // Rows hold three or four characters, so code cycling through a row must use that row's
        // own length.
        keypadLetters = new char[][]{
                {'.', ',', '-'},
                {'A', 'B', 'C'},
                {'D', 'E', 'F'},
                {'G', 'H', 'I'},
                {'J', 'K', 'L'},
                {'M', 'N', 'O'},
                {'P', 'Q', 'R', 'S'},
                {'T', 'U', 'V'},
                {'W', 'X', 'Y', 'Z'}};
        isTextMode = false;
        helpShown = false;
        inputCursor = 0;
        isInputDone = false;
        lastHint = -1;
        lastKeyB = -1;
        keyRepeat = 0;
        keyHold = 0;
        keyCount = 0;
        isTyping = false;
        scrollSpeed = 80;
        hasHint2 = false;
        hasBonus2 = false;
        idleTimer2 = 0;
        charCount = 0;
        lineCount = 0;
        labelRow = 0;
        labelCol = 0;
        labelCount = 0;
        disposed = false;
        creditPage = 0;
        fromSave = false;
        currentTime = 0;
        isConnected = false;
        introFlag = 0;
        phase = 0;
        phaseTimer = -1;
        phaseStep = 0;
        connectCode = -1;
        barWidth = baseBarWidth;
        connectFlags = 0;
        defaultTable = new int[0][];
        table7 = new int[0][];
        carTableA = new int[][]{
                {13, 0, -1, 0, -1}, {9, 0, -1, 0, -1}, {10, 0, -1, 0, -1}, {11, 0, -1, 0, -1}, {12, 0, -1, 0, -1},
                {14, 0, -1, 0, -1}, {15, 0, -1, 0, -1}, {19, 0, -1, 0, -1}, {16, 0, -1, 0, -1}, {21, 0, -1, 0, -1},
                {18, 0, -1, 0, -1}, {17, 0, -1, 0, -1}, {20, 0, -1, 0, -1}, {27, 0, -1, 0, -1}, {23, 0, -1, 0, -1},
                {26, 0, -1, 0, -1}, {22, 0, -1, 0, -1}, {28, 0, -1, 0, -1}, {24, 0, -1, 0, -1}, {25, 0, -1, 0, -1},
                {29, 0, -1, 0, -1}, {35, 0, -1, 0, -1}, {30, 0, -1, 0, -1}, {32, 0, -1, 0, -1}, {39, 0, -1, 0, -1},
                {40, 0, -1, 0, -1}, {41, 0, -1, 0, -1}, {42, 0, -1, 0, -1}, {43, 0, -1, 0, -1}, {45, 0, -1, 0, -1},
                {47, 0, -1, 0, -1}, {61, 0, -1, 0, -1}, {62, 0, -1, 0, -1}, {63, 0, -1, 0, -1}, {68, 0, -1, 0, -1},
                {64, 0, -1, 0, -1}, {66, 0, -1, 0, -1}};
        carTableB = new int[][]{
                {4, 0, -1, 0, -1}, {6, 0, -1, 0, -1}, {7, 0, -1, 0, -1}, {9, 0, -1, 0, -1}, {10, 0, -1, 0, -1},
                {11, 0, -1, 0, -1}, {12, 0, -1, 0, -1}, {13, 0, -1, 0, -1}, {14, 0, -1, 0, -1}, {15, 0, -1, 0, -1},
                {16, 0, -1, 0, -1}, {17, 0, -1, 0, -1}, {18, 0, -1, 0, -1}, {43, 0, -1, 0, -1}, {50, 0, -1, 0, -1},
                {52, 0, -1, 0, -1}, {53, 0, -1, 0, -1}};
        emptyRows = new int[0][];
        emptyTable = new int[0][];
        saveInterval = 5600;
        minSpeed = 450;
        difficulty = 2;
        assetPath = "/12";
        hasSound = true;
        hasVibrate = true;
        foreground = true;
        hasNetwork = false;
        backlightOn = true;
        pointsA = 0;
    }

    /**
     * Creates an offscreen image and keeps its graphics context.
     *
     * @param width  The width of the image.
     * @param height The height of the image
     */
    static void createOffscreen(int width, int height) {
        // Only a mutable image made by createImage(width, height) can hand out a Graphics. Any
        // earlier buffer is replaced.
        offscreenImage = Image.createImage(width, height);
        drawGraphics = offscreenImage.getGraphics();
    }

    /**
     * Fills the offscreen bitmap with a plain color.
     *
     * @param color The color to apply.
     */
    static void clearOffscreen(int color) {
        drawGraphics.setColor(color);
        // Requires createOffscreen to have run. After releaseOffscreen, drawGraphics is null and
        // this throws.
        drawGraphics.fillRect(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
    }

    /**
     * Draws the offscreen bitmap onto the given graphics.
     *
     * @param graphics The graphics object for drawing.
     */
    static void drawOffscreen(Graphics graphics) {
        // Nothing is drawn before createOffscreen or after releaseOffscreen. An anchor of 0 is
        // treated as TOP | LEFT.
        if (offscreenImage != null)
            graphics.drawImage(offscreenImage, 0, 0, 0);
    }

    /**
     * Disposes of the offscreen image.
     */
    static void releaseOffscreen() {
        offscreenImage = null;
        drawGraphics = null;
    }

    /**
     * Redirects drawing operations towards the offscreen bitmap.
     */
    static void setOffscreenTarget() {
        MathUtil.setGraphics(drawGraphics);
    }

    /**
     * Ends drawing operations targeted at the offscreen bitmap.
     */
    static void clearGraphicsTarget() {
        MathUtil.setGraphics((Graphics) null);
    }


    /**
     * Computes a car's rating for one parameter, including its installed parts.
     *
     * @param carIdx Index of the car in the rowData array.
     * @param paramType Parameter type.
     * @param indices Indices of the car parts (0 means none).
     * @return Rating of the chosen car.
     */
    static int computeRating(int carIdx, int paramType, byte[] indices) {
        // carStats is indexed by the car id in column 7, the value findCarIndexById matches, not
        // by carIdx.
        int yVal = carStats[rowData[carIdx][7]][paramType];
        // Row id 2565 uses a fixed base of 2000.
        if (rowData[carIdx][0] == 2565)
            yVal += 2000 - yVal;

        // Part bonuses are added on top of the base, including for the fixed-base row.
        int cnt = 0;
        for (int areaIdx = 0; areaIdx < 4; areaIdx++) {
            // Part indices are 1-based; 0 becomes -1 and is skipped. indices needs at least four
            // entries, one per area.
            int i = indices[areaIdx] - 1;
            if (i >= 0) {
                // The parameter columns of a modifier row start at index 3.
                int area = carModifiers[areaIdx][i][3 + paramType];
                // Each part is scaled by the car's ratingBonus percent and truncated per part: a
                // part worth 40 with a bonus of 25 adds 40 * 125 / 100 = 50.
                cnt += area * (100 + Camera.ratingBonus[carIdx]) / 100;
            }

        }

        return yVal + cnt;
    }

    /**
     * Creates the sprite for a car in the given slot, optionally activating it.
     */
    static void createCarAt(int carIndex, int layerIndex, boolean flag) {
        // Replaces any sprite already in that slot. When flag is false, the new sprite is left as
        // createLayer returns it.
        sprites[layerIndex] = createLayer(carIndex, 0, false, false);
        if (flag) {
            sprites[layerIndex].setVisible(true);
            sprites[layerIndex].setAnimation(0, -1);
        }
    }

    /**
     * Returns column 10 of the car's data row.
     */
    static int getCarValue(int carIndex) {
        // carIndex is a rowData index, not a car id.
        return rowData[carIndex][10];
    }

    /**
     * Locates the rowData array index for a specified car ID.
     *
     * @param id Car ID.
     * @return Car index.
     */
    static int findCarIndexById(int id) {
        for (int idx = 0; idx < rowData.length; idx++) {
            // Checks if this row matches the car ID.
            if (rowData[idx][7] == id) {
                // Found the matching car.
                return idx;
            }
        }

        log(
                " ERROR: CAR DATA ID SUBMITED FOR THIS LEAGUE NOT FOUND   "
                        + id);
        // Callers must check for -1 before indexing rowData with the result.
        return -1;
    }

    /**
     * Locates the rowData array index for a specified car code.
     *
     * @param code Car code.
     * @return Car index.
     */
    static int findCarIndexByCode(int code) {
        for (int idx = 0; idx < rowData.length; idx++) {
            // Matches on column 3. Unlike findCarIndexById, a miss returns -1 without logging.
            if (rowData[idx][3] == code) {
                // Found the matching car.
                return idx;
            }
        }

        // Not found.
        return -1;
    }

    // ////////////////////////
    // Methods to draw the elements of a stage (page).
    // ////////////////////////

    /**
     * Draws the conditional elements of a stage into the offscreen bitmap.
     *
     * @param page Page index.
     * @param flag Whether to load the stage script first.
     */
    static void drawPage(int page, boolean flag) {
        // Load the stage.
        if (flag) StageManager.copyStageScript(page);
        
        // Everything drawn until clearGraphicsTarget lands in the offscreen bitmap, so
        // createOffscreen must have run first. The two calls must stay paired around the loop.
        GameScreen.setOffscreenTarget();
        
        // Draw each element.
        for (int idx = 0; idx < pages[page].length; idx++)
            dispatchElementAt(page, idx);
        
        GameScreen.clearGraphicsTarget();
    }

    /**
     * Refreshes the stage; the flag is false for states 29 to 36, state 15 and
     * state 2 with the grid or list layout.
     * 
     * @param page Page index.
     */
    static void setPageMode(int page) {
        // && binds tighter than ||, so the grid or list test applies only to state 2; states 29 to
        // 36 and state 15 refresh with false whatever the layout is. The layouts are matched by
        // reference, so an array with equal contents does not count.
        if ((cameraY >= 29 && cameraY <= 36) || cameraY == 2
                && (activeCodes == LAYOUT_GRID || activeCodes == LAYOUT_LIST)
                || cameraY == 15) {
            StageManager.refreshStage(page, false);
        } else {
            StageManager.refreshStage(page, true);
        }
    }

    /**
     * Paints a specific element.
     * 
     * @param page Page index.
     * @param idx Element index of the stage to be drawn.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawElement(int page, int idx, int x, int y) {
        if (pages[page][idx] != null)
            dispatchElement(page, pages[page][idx], x, y);
    }

    /**
     * Paints an element based on its type.
     * 
     * @param page Page index.
     * @param s Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void dispatchElement(int page, short[] s, int x, int y) {
        // s[0] - element type.
        switch (s[0]) {
            case 101:
                drawColorRect(page, s, x, y);
                break;
            case 102:
                // Only the 0 variant is drawn here. The 1 variant belongs to dispatchConditional,
                // so changing one test without the other draws the element twice or never.
                if (s[12] == 0)
                    fillScreenColor(page, s, x, y);
                break;
            case 103:
                drawShapeElement(page, s, x, y);
                break;
            case 105:
                if (s[19] == 0)
                    drawAnimatedSprite(page, s, x, y);
                break;
            case 106:
                // Types 106 and 108 are updated rather than drawn, and take no offset.
                StageManager.updateStageEntity(page, s);
                break;
            case 108:
                StageManager.updateStageEntity(page, s);
                break;
            case 109:
                drawAnimatedSpriteAlt(page, s, x, y);
                break;
        }
    }

    /**
     * Renders conditional assets for a specific element.
     *
     * @param page Page index.
     * @param idx Index of the element to be rendered on the stage.
     */
    static void dispatchElementAt(int page, int idx) {
        if (pages[page][idx] != null)
            dispatchConditional(page, pages[page][idx]);
    }

    /**
     * Renders the conditional assets for an element, according to its type.
     * 
     * @param page Page index.
     * @param s Element data.
     */
    static void dispatchConditional(int page, short[] s) {
        // s[0] - element type.
        switch (s[0]) {
            case 102:
                if (s[12] == 1)
                    fillScreenColor(page, s, 0, 0);
                break;
            case 105:
                if (s[19] == 1)
                    drawAnimatedSprite(page, s, 0, 0);
                break;
        }
    }

    /**
     * Paints a colored rectangle within the scene.
     * 
     * @param page Page index.
     * @param s Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawColorRect(int page, short[] s, int x, int y) {
        int c = s[10];
        // Only s[10] == 1 draws; any other value leaves the element invisible.
        int cc = c == 1 ? 1 : 0;
        if (cc != 0) {
            int xx = s[2] + x, yy = s[3] + y, w = s[5], h = s[6];
            // The low bytes of s[7], s[8] and s[9] pack into 0xRRGGBB with no alpha; 255, 128, 0
            // gives 0xFF8000.
            MathUtil.setColor(((s[7] & 0xFF) << 16) | ((s[8] & 0xFF) << 8) | (s[9] & 0xFF));
            MathUtil.fillRect(xx, yy, w, h);
        }
    }

    /**
     * Fills the whole screen with a color including alpha.
     * 
     * @param page Page index.
     * @param s Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void fillScreenColor(int page, short[] s, int x, int y) {
        // Drawn only when s[11] is 1.
        int c = s[11];
        int cc = c == 1 ? 1 : 0;
        if (cc != 0) {
            int r = s[8] & 0xFF, g = s[9] & 0xFF, b = s[10] & 0xFF;
            int alpha = s[7], a = alpha & 0xFF;
            // The alpha in s[7] goes to the top byte: 128 with 255, 0, 0 gives 0x80FF0000. The
            // fill always covers the whole screen, ignoring x, y and the element's rectangle.
            MathUtil.setColor((a << 24) | (r << 16) | (g << 8) | b);
            MathUtil.fillRectAlpha(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
    }

    /**
     * Draws a rectangle filled with a gradient between two colors.
     * 
     * @param page Page index.
     * @param s Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawShapeElement(int page, short[] s, int x, int y) {
        int xx = s[2] + x, yy = s[3] + y, w = s[5], h = s[6];
        int a = s[9] & 0xFF;
        int r = s[10] & 0xFF, g = s[11] & 0xFF, b = s[12] & 0xFF;
        int col = (a << 24) | (r << 16) | (g << 8) | b;
        a = s[13] & 0xFF;
        r = s[14] & 0xFF;
        g = s[15] & 0xFF;
        b = s[16] & 0xFF;
        int col2 = (a << 24) | (r << 16) | (g << 8) | b;
        int m = Graphics.TOP;
        // s[8] picks the gradient direction; an unknown value keeps TOP.
        switch (s[8]) {

            case 0:
                m = Graphics.TOP;
                break; // Up
            case 1:
                m = Graphics.BOTTOM;
                break; // Down
            case 2:
                m = Graphics.LEFT;
                break; // Left
            case 3:
                m = Graphics.RIGHT;
                break; // Right

            default:

        }
        // Both colors opaque: plain gradient, otherwise a gradient with alpha.
        int a0 = s[9] & 0xFF, a1 = s[13] & 0xFF;
        if (a0 == 0xFF && a1 == 0xFF) {
            MathUtil.fillGradient(xx, yy, w, h, col, col2, m);
        } else {
            MathUtil.fillGradientAlpha(xx, yy, w, h, col, col2, m);
        }
    }

    /**
     * Renders a text from the string table as a stage element.
     * 
     * @param stringIndex Index of the text in the string table.
     * @param idx Page index.
     * @param id Element index.
     */
    static void drawIndexedElement(int stringIndex, int idx, int id) {
        drawTextWithLayout(RaceScreen.getString(stringIndex), null, idx, pages[idx][id], 0, 0, -1);
    }

    /**
     * Renders a text from the string table as a stage element, with an offset.
     * 
     * @param stringIndex Index of the text in the string table.
     * @param idx Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawIndexedElementAt(int stringIndex, int idx, int id, int x, int y) {
        drawTextWithLayout(RaceScreen.getString(stringIndex), null, idx, pages[idx][id], x, y, -1);
    }

    /**
     * Renders a text from the string table using the given element data, with an offset.
     * 
     * @param stringIndex Index of the text in the string table.
     * @param idx Page index.
     * @param s Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawElementFromSlot(int stringIndex, int idx, short[] s, int x, int y) {
        drawTextWithLayout(RaceScreen.getString(stringIndex), null, idx, s, x, y, -1);
    }

    /**
     * Copies the buffer's characters into the shared char array and returns it.
     * 
     * @param sb String buffer.
     * @return The shared char array holding the buffer's characters.
     */
    static final char[] getCharBuffer(StringBuffer sb) {
        // The shared 200-char array is overwritten by every call and is never cleared, so only the
        // first sb.length() chars are valid. A buffer longer than 200 makes getChars throw.
        sb.getChars(0, sb.length(), charBuffer, 0);
        return charBuffer;
    }

    /**
     * Renders a string buffer as a stage element.
     * 
     * @param sb String buffer.
     * @param idx Page index.
     * @param id Element index.
     */
    static void drawTextElement(StringBuffer sb, int idx, int id) {
        drawTextWithLayout(null, sb, idx, pages[idx][id], 0, 0, -1);
    }

    /**
     * Renders a string buffer as a stage element, with an offset.
     * 
     * @param sb String buffer.
     * @param idx Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawTextElementAt(StringBuffer sb, int idx, int id, int x, int y) {
        drawTextWithLayout(null, sb, idx, pages[idx][id], x, y, -1);
    }

    /**
     * Renders a string as a stage element, with an offset.
     * 
     * @param s String.
     * @param idx Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawStringElement(String s, int idx, int id, int x, int y) {
        drawTextWithLayout(s, null, idx, pages[idx][id], x, y, -1);
    }

    /**
     * Renders a string as a stage element, with an offset.
     * 
     * @param s String.
     * @param idx Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     * @param textId Text identifier, or negative to use the element's own.
     */
    static void drawStringElementAt(String s, int idx, int id, int x, int y, int textId) {
        drawTextWithLayout(s, null, idx, pages[idx][id], x, y, textId);
    }

    /**
     * Renders a text element on a stage.
     * 
     * @param s String.
     * @param sb String Buffer.
     * @param idx Page index.
     * @param s2 Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     * @param textId Text identifier, or negative to use the element's own.
     */
    static void drawTextWithLayout(String s, StringBuffer sb, int idx, short[] s2, int x, int y, int textId) {

        short v = 0;

        // Show or hide the element depending on the current state.

        short upper = s2[18];
        boolean visible2;
        switch (gameState) {

            case 0:

                // s2[18] selects the states in which the element shows: 0 means all of them, 1
                // only state 0, and 2 only states 2 and 3. In any other state every element passes
                // this test.
                visible2 = upper == 1 || upper == 0;
                break;
            default:

                switch (gameState) {

                    case 2:
                    case 3:

                        visible2 = upper == 2 || upper == 0;
                        break;
                    default:
                        visible2 = true;
                        break;
                }
                break;
        }

        // s2[15] must also equal 1 for the element to count as shown.
        boolean en = visible2 && s2[15] == 1;
        // Hidden elements are skipped, except in state 1.
        if (gameState != 1 && !en) return;

        // Delay subtracted from the elapsed time in state 0
        short orig = s2[12];
        // Horizontal factor for the final position
        int val = s2[13];
        // Vertical factor for the final position
        int val2 = s2[14];

        switch (gameState) {

            // Slide the element into place while its timer runs.

            case 0:
            case 2:
            case 3:

                int start = s2[16];
                int current = s2[17];
                // A negative duration falls back to the default.
                if (start < 0)
                    start = 250;

                // State 0 waits out the delay in s2[12] before the slide starts, with the elapsed
                // time floored at 0. States 2 and 3 cap the elapsed time at the duration, so once
                // the duration has passed the offset below is 0 and the element stays at rest.
                if (gameState == 0) {
                    current -= orig;

                    if (current < 0)
                        current = 0;
                } else {
                    if (current > start)
                        current = start;
                }

                v = 0;
                // Remaining time of the slide.
                int i = start - v - current;

                int dU = -(val * v) / 100;
                int dV = -(val2 * v) / 100;

                // Steps still to go.
                int a = i * 25;
                int a1 = a / 1000;
                if (a1 < 0) {
                    int steps = 0;
                    if (steps > 0) {
                        int total = 0;
                        int passed = 0;
                        for (int z = 1; z <= steps; z++) {
                            total += z;
                            if (z >= -a1)
                                passed += z;
                        }
                        x += dU * passed / total;
                        y += dV * passed / total;
                    }
                } else {
                    int c = start - v;
                    // a is the step count for the whole duration, at 25 steps per 1000 time units;
                    // a1 is the number of steps still remaining.
                    a = (c * 25) / 1000;
                    int s1 = 0;
                    int s12 = 0;
                    // A duration under 40 gives 0 steps, so the element is drawn without a slide
                    // and s12 is never used as a divisor.
                    if (a > 0) {

                        for (int z = 1; z <= a; z++) {
                            s12 = s12 + z; // Initial
                            if (z >= a1)
                                s1 = s1 + z; // Subsequent
                        }

                        // Worked example: duration 250 and elapsed 50 give a1 = 200 * 25 / 1000 =
                        // 5 and a = 6. Then s12 = 1+..+6 = 21 and s1 = 5+6 = 11, and with a factor
                        // of 100 the offset is 100 * 10 / 21 = 47. When elapsed equals the
                        // duration, a1 is 0 and s1 equals s12, so the offset is 0.
                        x += dU + ((val * (s12 - s1)) / s12);
                        y += dV + ((val2 * (s12 - s1)) / s12);
                    }
                }

                break;
            default:
                break;
        }

        // Scroll the text vertically when it is taller than the element.
        if (s2[21] == 1) {
            int fId = StageManager.menuIdFor(s2[7]);
            // The font sprite is chosen from s2[7] and is given the text before it is wrapped and
            // measured.
            sprites[fId].setText(s);
            short maxSize = s2[5]; // Maximum width of the text
            short lines = sprites[fId].wrapText(s, maxSize, s2[6], false)[0];
            int textHeight = sprites[fId].linesHeight(lines); // The total height of the wrapped text

            if (textHeight > s2[6]) {
                // For text 60 high in a box 40 high, one scroll cycle is 60 + 40 + 8 = 108.
                int totalAll = textHeight + s2[6] + 8; // Including the gap
                // between the text that disappears and the text that appears.
                int aa = (frameTick * 8) / 1000;

                // The starting point is y plus half the text height plus half the box height. The
                // scroll amount is subtracted from it, and % totalAll keeps that amount below one
                // cycle.
                int yy = y + ((textHeight >> 1) + (s2[6] >> 1));
                y = yy - GameScreen.wrapIndex(aa, 0, totalAll) % totalAll;

                // The clip uses the element's stored rectangle without x and y, so an offset moves
                // the text but not the visible window.
                MathUtil.setClip(s2[2], s2[3], s2[5], s2[6]); // The text is drawn inside this area
            }
            // Draw the text at the element's position plus the offset.
            StageManager.drawText(s2, s, sb, s2[2] + x, s2[3] + y, s2[5], s2[6], s2[10], s2[9], s2[7], textId < 0 ? s2[8] : textId, false);

            if (textHeight > s2[6]) {
                // The reset area is a fixed 320 by 240, independent of screenWidth and
                // screenHeight.
                MathUtil.setClip(0, 0, 320, 240); // Reset the draw area
            }
        } else {
            // Draw the text at the element's position plus the offset.
            StageManager.drawText(s2, s, sb, s2[2] + x, s2[3] + y, s2[5], s2[6], s2[10], s2[9], s2[7], textId < 0 ? s2[8] : textId, false);
        }
    }

    /**
     * Renders a string as a stage element, with an offset.
     *
     * @param s String.
     * @param idx Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawStringAt(String s, int idx, int id, int x, int y) {
        drawStringShadowed(s, idx, pages[idx][id], x, y, -1);
    }

    /**
     * Renders a string element on a stage.
     *
     * @param s String.
     * @param idx Page index.
     * @param s2 Element data.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     * @param textId Text identifier, or negative to use the element's own.
     */
    static void drawStringShadowed(String s, int idx, short[] s2, int x, int y, int textId) {
        // Mirrors drawTextWithLayout step for step. Only the final drawText call differs: it
        // passes no buffer and true as the last argument. A change to the visibility or slide
        // rules belongs in both methods.
        short v = 0;

        // Show or hide the element depending on the current state.

        short upper = s2[18];
        boolean visible2;
        switch (gameState) {

            case 0:
                visible2 = upper == 1 || upper == 0;
                break;
            default:

                switch (gameState) {

                    case 2:
                    case 3:

                        visible2 = upper == 2 || upper == 0;
                        break;
                    default:
                        visible2 = true;
                        break;
                }
                break;
        }

        boolean en = visible2 && s2[15] == 1;
        // Hidden elements are skipped, except in state 1.
        if (gameState != 1 && !en) return;

        // Delay subtracted from the elapsed time in state 0
        short orig = s2[12];
        // Horizontal factor for the final position
        int val = s2[13];
        // Vertical factor for the final position
        int val2 = s2[14];

        switch (gameState) {

            // Slide the element into place while its timer runs.

            case 0:
            case 2:
            case 3:

                int start = s2[16];
                int current = s2[17];
                // A negative duration falls back to the default.
                if (start < 0)
                    start = 250;

                if (gameState == 0) {
                    current -= orig;

                    if (current < 0)
                        current = 0;
                } else {
                    if (current > start)
                        current = start;
                }

                v = 0;
                // Remaining time of the slide.
                int i = start - v - current;

                int dU = -(val * v) / 100;
                int dV = -(val2 * v) / 100;

                // Steps still to go.
                int a = i * 25;
                int a1 = a / 1000;
                if (a1 < 0) {
                    int steps = 0;
                    if (steps > 0) {
                        int total = 0;
                        int passed = 0;
                        for (int z = 1; z <= steps; z++) {
                            total += z;
                            if (z >= -a1)
                                passed += z;
                        }
                        x += dU * passed / total;
                        y += dV * passed / total;
                    }
                } else {
                    int c = start - v;
                    a = (c * 25) / 1000;
                    int s1 = 0;
                    int s12 = 0;
                    if (a > 0) {

                        for (int z = 1; z <= a; z++) {
                            s12 = s12 + z; // Initial
                            if (z >= a1)
                                s1 = s1 + z; // Subsequent
                        }

                        x += dU + ((val * (s12 - s1)) / s12);
                        y += dV + ((val2 * (s12 - s1)) / s12);
                    }
                }

                break;
            default:
                break;
        }

        // Scroll the text vertically when it is taller than the element.
        if (s2[21] == 1) {
            int fId = StageManager.menuIdFor(s2[7]);
            sprites[fId].setText(s);
            short maxSize = s2[5]; // Maximum width of the text
            short lines = sprites[fId].wrapText(s, maxSize, s2[6], false)[0];
            int textHeight = sprites[fId].linesHeight(lines); // The total height of the wrapped text

            if (textHeight > s2[6]) {
                int totalAll = textHeight + s2[6] + 8; // Including the gap
                // between the text that disappears and the text that appears.
                int aa = (frameTick * 8) / 1000;

                int yy = y + ((textHeight >> 1) + (s2[6] >> 1));
                y = yy - GameScreen.wrapIndex(aa, 0, totalAll) % totalAll;

                MathUtil.setClip(s2[2], s2[3], s2[5], s2[6]); // The text is drawn inside this area
            }
            // Draw the text at the element's position plus the offset.
            short alpha = s2[9];
            StageManager.drawText(s2, s, null, s2[2] + x, s2[3] + y, s2[5], s2[6], s2[10], alpha, s2[7], textId < 0 ? s2[8] : textId, true);

            if (textHeight > s2[6]) {
                MathUtil.setClip(0, 0, 320, 240); // Reset the draw area
            }
        } else {
            // Draw the text at the element's position plus the offset.
            short alpha = s2[9];
            StageManager.drawText(s2, s, null, s2[2] + x, s2[3] + y, s2[5], s2[6], s2[10], alpha, s2[7], textId < 0 ? s2[8] : textId, true);
        }
    }

    /**
     * Measures the width in pixels of a text string with the given sprite font.
     * 
     * @param s String.
     * @param id Index of the sprite used as font.
     * @return Width in pixels.
     */
    static final int measureTextWidth(String s, int id) {
        // getTextWidth takes no argument and is read right after setText, so the two calls must
        // stay together and in this order.
        sprites[id].setText(s);
        return Sprite.getTextWidth();
    }

    // ////////////////////////
    // Methods to draw assets inside a stage (page).
    // ////////////////////////

    /**
     * Draws the sprite element of a stage at an offset.
     * 
     * @param page Page index.
     * @param id Element index.
     * @param x Horizontal offset.
     * @param y Vertical offset.
     */
    static void drawPageElement(int page, int id, int x, int y) {
        // Draws the element whatever its s[19] flag says, and expects the slot to be non-null.
        GameScreen.drawAnimatedSprite(page, pages[page][id], x, y);
    }
}

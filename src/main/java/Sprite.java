import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game sprite and bitmap-font class: image modules, frames built from them, animations of
 * frames, palettes that recolour the modules, and a character map that makes a sprite a font.
 *
 * Binary format of one sprite (the bytes of a pack entry, read by load(data, offset)).
 * Big-endian; u8/u16 unsigned, s8/s16 two's complement, i32 a 32-bit int.
 *
 *   u16 sheetW, u16 sheetH      size of the sprite's image sheet (pixels are palette indices)
 *   u8  sheetKind               0 = flat: one u8 colour index follows, every pixel has it
 *                               1 = indexed: sheetW*sheetH u8 colour indices follow, row by row
 *   u16 colourCount C           colours per palette (every sheet index must be < C)
 *   u8  paletteCount P          P >= 1
 *   P x C x i32                 palettes, colours as 0xAARRGGBB; alpha 0 is transparent
 *   u16 moduleCount M
 *   M x [u16 x, u16 y, u16 w, u16 h]         module = a rectangle of the sheet (inside it)
 *   u16 frameCount F
 *   F x [u8 n, n x [u16 module, s16 x, s16 y, u8 flags],   modules placed, x/y of their top-left
 *        u8 p, p x [u8 type, u8 id, s16 x, s16 y]]        points of the frame
 *   u16 animCount A
 *   A x [u8 n, n x [u16 frame, u8 duration, u8 flags]]     duration in ticks, >= 1
 *   u8 lineHeight, s8 spacing, u8 spaceWidth               font metrics (0 for a plain sprite)
 *
 * flags (of a placed module, an animation frame, a draw call and the transform, combined by
 * XOR): bit 0 mirrors left-right, bit 1 flips top-bottom, both about the frame's origin.
 * A frame's bounds are the box of its modules. Text: setCharMap takes a short[] indexed by char
 * code whose entry is the glyph frame (-1, or a code past its end: no glyph, the pen moves
 * spaceWidth); glyphs are drawn with their frame origin at the pen (top of the line) and move it
 * by the frame width plus the spacing. A flat placeholder: sheetKind 0, one opaque colour, every
 * module a rectangle at (0, 0) of the sheet.
 */
class Sprite {

    static int charRangeStart = 0;
    static int charRangeLength = -1;      // -1: to the end of the text
    static int textWidth;                 // set by setText, read by getTextWidth
    static int[] scratch;                 // pixel buffer reused while images are built

    static final int[] TRANS = {0, 2, 1, 3};   // flags -> MIDP transform (none, mirror, flip, rot180)

    byte[] sheet;
    int sheetW, sheetH;
    int flatIndex = -1;                   // colour of a flat sheet
    int[][] palettes;
    int[] modX, modY, modW, modH;
    int[][] frameMods;                    // per frame: module, x, y, flags
    int[][] framePts;                     // per frame: type, id, x, y
    int[][] frameBounds;                  // per frame: left, top, right, bottom
    int[][] anims;                        // per animation: frame, duration, flags
    Image[][] images;                     // [palette][module]
    short[] charMap;
    int lineHeight, defaultSpacing, spacing, spaceWidth;

    int palette;
    int transform;
    boolean caching = true;               // images built while drawing are kept
    boolean[] remap;

    int anim, animFrame, animTick, loops;
    boolean animating, visible, reverse;

    private byte[] in;
    private int pos;

    private int u8() { return in[pos++] & 0xff; }
    private int u16() { pos += 2; return (in[pos - 2] & 0xff) << 8 | in[pos - 1] & 0xff; }
    private int s16() { return (short) u16(); }

    void load(byte[] data, int offset) {
        in = data;
        pos = offset;
        sheetW = u16();
        sheetH = u16();
        if (u8() == 0) {
            flatIndex = u8();
        } else {
            sheet = new byte[sheetW * sheetH];
            System.arraycopy(data, pos, sheet, 0, sheet.length);
            pos += sheet.length;
        }
        int c = u16();
        palettes = new int[u8()][c];
        for (int p = 0; p < palettes.length; p++)
            for (int i = 0; i < c; i++)
                palettes[p][i] = u16() << 16 | u16();
        int m = u16();
        modX = new int[m]; modY = new int[m]; modW = new int[m]; modH = new int[m];
        for (int i = 0; i < m; i++) {
            modX[i] = u16(); modY[i] = u16(); modW[i] = u16(); modH[i] = u16();
        }
        int f = u16();
        frameMods = new int[f][];
        framePts = new int[f][];
        frameBounds = new int[f][];
        for (int i = 0; i < f; i++) {
            int[] fm = frameMods[i] = new int[u8() * 4];
            int[] b = frameBounds[i] = new int[4];
            for (int k = 0; k < fm.length; k += 4) {
                fm[k] = u16(); fm[k + 1] = s16(); fm[k + 2] = s16(); fm[k + 3] = u8();
                int r = fm[k + 1] + modW[fm[k]], d = fm[k + 2] + modH[fm[k]];
                if (k == 0 || fm[k + 1] < b[0]) b[0] = fm[k + 1];
                if (k == 0 || fm[k + 2] < b[1]) b[1] = fm[k + 2];
                if (k == 0 || r > b[2]) b[2] = r;
                if (k == 0 || d > b[3]) b[3] = d;
            }
            int[] pt = framePts[i] = new int[u8() * 4];
            for (int k = 0; k < pt.length; k += 4) {
                pt[k] = u8(); pt[k + 1] = u8(); pt[k + 2] = s16(); pt[k + 3] = s16();
            }
        }
        anims = new int[u16()][];
        for (int i = 0; i < anims.length; i++) {
            int[] a = anims[i] = new int[u8() * 3];
            for (int k = 0; k < a.length; k += 3) {
                a[k] = u16(); a[k + 1] = u8(); a[k + 2] = u8();
            }
        }
        lineHeight = u8();
        spacing = defaultSpacing = (byte) u8();
        spaceWidth = u8();
        images = new Image[palettes.length][m];
        in = null;
    }

    void release() {
        sheet = null;
        palettes = null;
        frameMods = framePts = frameBounds = anims = null;
        images = null;
        charMap = null;
        remap = null;
    }

    static void clearCache() {
        scratch = null;
    }

    // ---- palettes and image caches

    void setPalette(int p) { palette = p; }
    void setFrame(int p) { palette = p; }
    void selectFrameSet(int p) { palette = p; }
    int getFrame() { return palette; }
    int getPaletteCount() { return palettes.length; }
    int count() { return palettes.length; }
    int frameCount() { return palettes.length; }
    int[] getPaletteData(int p) { return palettes[p]; }

    // kind 0 palettes, 1 modules, 2 frames, otherwise animations
    int getPartCount(int kind) {
        return kind == 0 ? palettes.length : kind == 1 ? modW.length : kind == 2 ? frameMods.length : anims.length;
    }

    void setCaching(boolean on) { caching = on; }
    void setFrozen(boolean on) { caching = on; }

    // The indexed pixels are dropped; only the images already built can still be drawn.
    void finishLoad() {
        sheet = null;
        flatIndex = -1;
    }

    // ARGB pixels of module m through palette p, row by row, into dest (a new array if too small).
    int[] decodeModulePixels(int m, int p, int[] dest) {
        int w = modW[m], h = modH[m];
        if (dest == null || dest.length < w * h)
            dest = new int[w * h];
        int[] colours = palettes[p];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                dest[y * w + x] = colours[sheet != null ? sheet[(modY[m] + y) * sheetW + modX[m] + x] & 0xff : flatIndex];
        return dest;
    }

    int[] getModulePixels(int m, int p) {
        return decodeModulePixels(m, p, null);
    }

    private Image build(int p, int m) {
        if ((sheet == null && flatIndex < 0) || modW[m] == 0 || modH[m] == 0)
            return null;
        if (scratch == null || scratch.length < modW[m] * modH[m])
            scratch = new int[modW[m] * modH[m]];
        return Image.createRGBImage(decodeModulePixels(m, p, scratch), modW[m], modH[m], true);
    }

    private Image image(int p, int m) {
        Image img = images[p][m];
        if (img == null) {
            img = build(p, m);
            if (caching)
                images[p][m] = img;
        }
        return img;
    }

    // Builds and keeps the images of modules first..last (-1: the last) in palette p; a frame
    // >= 0 limits them to the modules that frame places.
    void prepareFrame(int p, int first, int last, int frame) {
        if (last < 0)
            last = modW.length - 1;
        for (int m = first; m <= last; m++) {
            boolean used = frame < 0;
            for (int k = 0; !used && k < frameMods[frame].length; k += 4)
                used = frameMods[frame][k] == m;
            if (used && images[p][m] == null)
                images[p][m] = build(p, m);
        }
    }

    void loadFrame(int p, int first, int last, int frame) { prepareFrame(p, first, last, frame); }
    void configurePart(int p, int first, int last, int frame) { prepareFrame(p, first, last, frame); }

    // After palette p was changed in place (getPaletteData).
    void rebuildCache(int p, int first, int last, int frame) {
        for (int m = first; m <= (last < 0 ? modW.length - 1 : last); m++)
            images[p][m] = null;
        prepareFrame(p, first, last, frame);
    }

    void cachePalette(int first, int last) {
        for (int p = first; p <= (last < 0 ? palettes.length - 1 : last); p++)
            prepareFrame(p, 0, -1, -1);
    }

    void prepareAll() { cachePalette(0, -1); }

    void clearPart(int p) {
        images[p] = new Image[modW.length];
    }

    // Every visible colour of palette p takes the colour argb (its own alpha kept).
    void setPartParam(int p, int argb) {
        for (int i = 0; i < palettes[p].length; i++)
            if ((palettes[p][i] & 0xff000000) != 0)
                palettes[p][i] = palettes[p][i] & 0xff000000 | argb & 0xffffff;
        clearPart(p);
    }

    // A set of modules is marked, then built in one palette.
    void beginRemap() { remap = new boolean[modW.length]; }
    void remapRange(int first, int last) {
        for (int m = first; m <= last; m++)
            remap[m] = true;
    }
    void applyRemap(int p) {
        for (int m = 0; m < remap.length; m++)
            if (remap[m])
                prepareFrame(p, m, m, -1);
    }
    void endRemap() { remap = null; }

    // Modules first..last of palette p become a shadow: visible pixels turn half-transparent black.
    void setShadow(int p, int first, int last) {
        for (int m = first; m <= last; m++) {
            int[] px = decodeModulePixels(m, p, null);
            for (int i = 0; i < px.length; i++)
                px[i] = (px[i] & 0xff000000) != 0 ? 0x80000000 : 0;
            images[p][m] = Image.createRGBImage(px, modW[m], modH[m], true);
        }
    }

    // ---- geometry

    int getModuleCount() { return modW.length; }
    int getModuleWidth(int m) { return modW[m]; }
    int getModuleHeight(int m) { return modH[m]; }
    int getModuleOffsetX(int m) { return modX[m]; }
    int getModuleOffsetY(int m) { return modY[m]; }

    int getFrameCount() { return frameMods.length; }
    int getFrameModuleCount(int f) { return frameMods[f].length / 4; }
    int getFrameModuleId(int f, int i) { return frameMods[f][i * 4]; }
    int getFrameModuleX(int f, int i) { return frameMods[f][i * 4 + 1]; }
    int getFrameModuleY(int f, int i) { return frameMods[f][i * 4 + 2]; }
    int getFrameX(int f) { return frameBounds[f][0]; }
    int getFrameY(int f) { return frameBounds[f][1]; }
    int getFrameWidth(int f) { return frameBounds[f][2] - frameBounds[f][0]; }
    int getFrameHeight(int f) { return frameBounds[f][3] - frameBounds[f][1]; }
    int frameWidth(int f) { return getFrameWidth(f); }
    int animHeight(int f) { return getFrameHeight(f); }

    // The module ids of frame f, in order.
    int[] getFrameData(int f) {
        int[] ids = new int[frameMods[f].length / 4];
        for (int i = 0; i < ids.length; i++)
            ids[i] = frameMods[f][i * 4];
        return ids;
    }

    // rect = left, top, right, bottom of frame f drawn at (x, y) with flags.
    void getFrameRect(int[] rect, int f, int x, int y, int flags) {
        int[] b = frameBounds[f];
        flags ^= transform;
        rect[0] = x + ((flags & 1) != 0 ? -b[2] : b[0]);
        rect[1] = y + ((flags & 2) != 0 ? -b[3] : b[1]);
        rect[2] = x + ((flags & 1) != 0 ? -b[0] : b[2]);
        rect[3] = y + ((flags & 2) != 0 ? -b[1] : b[3]);
    }

    void fillCounts(int[] rect, int f, int x, int y, int flags) { getFrameRect(rect, f, x, y, flags); }

    // ARGB pixels of frame f in palette p over its bounds, row by row; transparent where empty.
    int[] getFramePixels(int f, int p) {
        int[] b = frameBounds[f];
        int w = b[2] - b[0];
        int[] out = new int[w * (b[3] - b[1])];
        int[] fm = frameMods[f];
        for (int k = 0; k < fm.length; k += 4) {
            int m = fm[k], mw = modW[m], mh = modH[m];
            Image img = image(p, m);
            if (img == null)
                continue;
            int[] px = new int[mw * mh];
            img.getRGB(px, 0, mw, 0, 0, mw, mh);
            for (int y = 0; y < mh; y++)
                for (int x = 0; x < mw; x++) {
                    int c = px[((fm[k + 3] & 2) != 0 ? mh - 1 - y : y) * mw + ((fm[k + 3] & 1) != 0 ? mw - 1 - x : x)];
                    if ((c & 0xff000000) != 0)
                        out[(fm[k + 2] - b[1] + y) * w + fm[k + 1] - b[0] + x] = c;
                }
        }
        return out;
    }

    int pointCount(int f) { return framePts[f].length / 4; }
    int pointType(int f, int k) { return framePts[f][k * 4]; }
    int pointId(int f, int k) { return framePts[f][k * 4 + 1]; }
    int pointX(int f, int k) { return framePts[f][k * 4 + 2]; }
    int pointY(int f, int k) { return framePts[f][k * 4 + 3]; }

    // (x, y) pairs of up to max points of frame f from point first; null when there are none.
    int[] extractPixels(int f, int[] out, int first, int max) {
        int n = Math.min(pointCount(f) - first, max);
        if (n <= 0)
            return null;
        if (out == null || out.length < n * 2)
            out = new int[n * 2];
        for (int k = 0; k < n; k++) {
            out[k * 2] = pointX(f, first + k);
            out[k * 2 + 1] = pointY(f, first + k);
        }
        return out;
    }

    // ---- animations

    int getAnimationCount() { return anims.length; }
    int getFrameCount(int a) { return anims[a].length / 3; }
    int frameLength(int a) { return getFrameCount(a); }
    int frameCount(int a) { return getFrameCount(a); }
    int animLength(int a) { return getFrameCount(a); }
    int getFrameDuration(int a, int i) { return anims[a][i * 3 + 1]; }
    int frameFlags(int a, int i) { return anims[a][i * 3 + 2]; }

    int durationOf(int a) {
        int d = 0;
        for (int k = 1; k < anims[a].length; k += 3)
            d += anims[a][k];
        return d;
    }

    // Index of the frame of animation a showing tick ticks after its start (the last one after).
    private int frameAt(int a, int tick) {
        int i = 0;
        while (i < getFrameCount(a) - 1 && tick >= getFrameDuration(a, i))
            tick -= getFrameDuration(a, i++);
        return i;
    }

    // The sprite's own animation, drawn by draw(g, x, y, flags); loops -1 repeats without end.
    void setAnim(int a, int frame, int loops) {
        anim = a;
        animFrame = frame;
        animTick = 0;
        this.loops = loops;
        reverse = false;
    }
    void setAnimation(int a) { setAnim(a, 0, -1); }
    void setAnimation(int a, int loops) { setAnim(a, 0, loops); }
    void startAnimation(int a, int loops) { setAnim(a, 0, loops); }
    // Plays animation a backwards, from its last frame.
    void startTransition(int a, int loops) {
        setAnim(a, getFrameCount(a) - 1, loops);
        reverse = true;
    }
    void setLooping(boolean on) { loops = on ? -1 : 0; }
    void setAnimating(boolean on) { animating = on; }
    void setVisible(boolean on) { visible = on; }
    void start() {
        visible = animating = true;
        animFrame = reverse ? getFrameCount(anim) - 1 : 0;
        animTick = 0;
    }

    // Draws the current frame of the sprite's animation, then moves it on by one tick.
    void draw(Graphics g, int x, int y, int flags) {
        if (!visible || anim >= anims.length)
            return;
        paintAnimFrame(g, anim, animFrame, x, y, flags);
        if (!animating || ++animTick < getFrameDuration(anim, animFrame))
            return;
        animTick = 0;
        int next = animFrame + (reverse ? -1 : 1);
        if (next < 0 || next >= getFrameCount(anim)) {
            if (loops == 0)
                return;
            if (loops > 0)
                loops--;
            next = reverse ? getFrameCount(anim) - 1 : 0;
        }
        animFrame = next;
    }

    // ---- drawing

    int getTransform() { return transform; }
    void setTransform(int t) { transform = t; }

    // Frame f with its origin at (x, y), at scale percent of its size.
    private void paint(Graphics g, int f, int x, int y, int flags, int scale) {
        flags ^= transform;
        int[] fm = frameMods[f];
        for (int k = 0; k < fm.length; k += 4) {
            int m = fm[k], w = modW[m], h = modH[m], fl = flags ^ fm[k + 3];
            int mx = (flags & 1) != 0 ? -fm[k + 1] - w : fm[k + 1];
            int my = (flags & 2) != 0 ? -fm[k + 2] - h : fm[k + 2];
            Image img = image(palette, m);
            if (img == null)
                continue;
            if (scale == 100) {
                g.drawRegion(img, 0, 0, w, h, TRANS[fl & 3], x + mx, y + my, Graphics.TOP | Graphics.LEFT);
                continue;
            }
            int x0 = mx * scale / 100, y0 = my * scale / 100;
            int sw = (mx + w) * scale / 100 - x0, sh = (my + h) * scale / 100 - y0;
            if (sw <= 0 || sh <= 0)
                continue;
            int[] src = new int[w * h];
            img.getRGB(src, 0, w, 0, 0, w, h);
            int[] dst = new int[sw * sh];
            for (int j = 0; j < sh; j++)
                for (int i = 0; i < sw; i++)
                    dst[j * sw + i] = src[((fl & 2) != 0 ? h - 1 - j * h / sh : j * h / sh) * w + ((fl & 1) != 0 ? w - 1 - i * w / sw : i * w / sw)];
            g.drawImage(Image.createRGBImage(dst, sw, sh, true), x + x0, y + y0, Graphics.TOP | Graphics.LEFT);
        }
    }

    void paintFrame(Graphics g, int f, int x, int y, int flags) { paint(g, f, x, y, flags, 100); }
    void draw(Graphics g, int f, int x, int y, int flags) { paint(g, f, x, y, flags, 100); }
    void drawPlain(Graphics g, int f, int x, int y, int flags) { paint(g, f, x, y, flags, 100); }
    void paint(Graphics g, int f, int x, int y, int flags) { paint(g, f, x, y, flags, 100); }
    void drawFrame(Graphics g, int f, int x, int y, int flags) { paint(g, f, x, y, flags, 100); }

    void paintFrameScaled(Graphics g, int f, int x, int y, int flags, int scale) { paint(g, f, x, y, flags, scale); }
    void draw(Graphics g, int f, int x, int y, int flags, int scale) { paint(g, f, x, y, flags, scale); }
    void drawScaled(Graphics g, int f, int x, int y, int flags, int scale) { paint(g, f, x, y, flags, scale); }
    void drawRecolored(Graphics g, int f, int x, int y, int flags, int scale) { paint(g, f, x, y, flags, scale); }

    // Frame i of animation a.
    void paintAnimFrameScaled(Graphics g, int a, int i, int x, int y, int flags, int scale) {
        paint(g, anims[a][i * 3], x, y, flags ^ anims[a][i * 3 + 2], scale);
    }
    void paintAnimFrame(Graphics g, int a, int i, int x, int y, int flags) { paintAnimFrameScaled(g, a, i, x, y, flags, 100); }
    void drawFrame(Graphics g, int a, int i, int x, int y, int flags) { paintAnimFrameScaled(g, a, i, x, y, flags, 100); }
    void drawIndexed(Graphics g, int a, int i, int x, int y, int flags) { paintAnimFrameScaled(g, a, i, x, y, flags, 100); }
    void drawFlipped(Graphics g, int a, int i, int x, int y, int flags) { paintAnimFrameScaled(g, a, i, x, y, flags, 100); }
    void drawFrameScaled(Graphics g, int a, int i, int x, int y, int flags, int scale) { paintAnimFrameScaled(g, a, i, x, y, flags, scale); }
    void drawAnimated(Graphics g, int a, int i, int x, int y, int flags, int scale) { paintAnimFrameScaled(g, a, i, x, y, flags, scale); }

    // The frame of animation a showing tick ticks after its start.
    void paintFrame(Graphics g, int a, int tick, int x, int y, int flags) {
        paintAnimFrame(g, a, frameAt(a, tick), x, y, flags);
    }
    void paintAnimFrame(Graphics g, int a, int tick, int x, int y, int flags, int dx, int dy) {
        paintAnimFrame(g, a, frameAt(a, tick), x + dx, y + dy, flags);
    }

    // ---- text

    void setCharMap(short[] map) { charMap = map; }
    static void setCharRange(int start, int length) {
        charRangeStart = start;
        charRangeLength = length;
    }
    int getSpacing() { return spacing; }
    void setSpacing(int s) { spacing = s; }
    void resetSpacing() { spacing = defaultSpacing; }

    private int glyph(char c) {
        return charMap != null && c < charMap.length ? charMap[c] : -1;
    }

    private int advance(char c) {
        int f = glyph(c);
        return (f < 0 ? spaceWidth : getFrameWidth(f)) + spacing;
    }

    private int width(String s, char[] cs, int start, int end) {
        int w = 0;
        for (int i = start; i < end; i++)
            w += advance(s != null ? s.charAt(i) : cs[i]);
        return w;
    }

    // Measures s (its widest line) for getTextWidth.
    void setText(String s) {
        textWidth = 0;
        for (int i = 0, start = 0; i <= s.length(); i++)
            if (i == s.length() || s.charAt(i) == '\n') {
                textWidth = Math.max(textWidth, width(s, null, start, i));
                start = i + 1;
            }
    }

    static int getTextWidth() { return textWidth; }

    int linesHeight(int lines) { return lines * lineHeight; }
    int widthOf(int lines) { return linesHeight(lines); }

    // Breaks s into lines no wider than width, at spaces where it can and at '\n':
    // [0] = line count, then start and end (exclusive) of each line. Lines are not cut to
    // height (callers scroll text taller than their box); the flag is not used.
    short[] wrapText(String s, int width, int height, boolean flag) {
        short[] out = new short[s.length() * 2 + 3];
        int n = 0, start = 0, w = 0, space = -1;
        for (int i = 0; i <= s.length(); ) {
            if (i == s.length() || s.charAt(i) == '\n') {
                out[++n * 2 - 1] = (short) start;
                out[n * 2] = (short) i;
                start = ++i;
                w = 0;
                space = -1;
                continue;
            }
            if (s.charAt(i) == ' ')
                space = i;
            int a = advance(s.charAt(i));
            if (w + a > width && i > start) {
                int end = space > start ? space : i;
                out[++n * 2 - 1] = (short) start;
                out[n * 2] = (short) end;
                start = i = end == space ? end + 1 : end;
                w = 0;
                space = -1;
                continue;
            }
            w += a;
            i++;
        }
        out[0] = (short) n;
        short[] lines = new short[n * 2 + 1];
        System.arraycopy(out, 0, lines, 0, lines.length);
        return lines;
    }

    short[] layoutText(String s, int width, int height, boolean flag) { return wrapText(s, width, height, flag); }

    // Characters start..end of s (or of cs when s is null) on one line; anchor as in Graphics;
    // palette p, or the current one when p < 0.
    private void drawChars(Graphics g, String s, char[] cs, int start, int end, int x, int y, int anchor, int p) {
        int saved = palette;
        if (p >= 0)
            palette = p;
        int w = width(s, cs, start, end);
        if ((anchor & Graphics.HCENTER) != 0)
            x -= w >> 1;
        else if ((anchor & Graphics.RIGHT) != 0)
            x -= w;
        if ((anchor & Graphics.VCENTER) != 0)
            y -= lineHeight >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= lineHeight;
        for (int i = start; i < end; i++) {
            char c = s != null ? s.charAt(i) : cs[i];
            if (glyph(c) >= 0)
                paint(g, glyph(c), x, y, 0, 100);
            x += advance(c);
        }
        palette = saved;
    }

    // One line of text, or of chars when text is null; ranged: only the static character range.
    // The last flag is not used.
    void drawTextLine(Graphics g, String text, char[] chars, int x, int y, int anchor, int p, boolean ranged, boolean flag) {
        int start = 0;
        int end = text != null ? text.length() : chars.length;
        if (ranged) {
            start = charRangeStart;
            if (charRangeLength >= 0)
                end = start + charRangeLength;
        }
        drawChars(g, text, chars, start, end, x, y, anchor, p);
    }

    void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawChars(g, s, null, 0, s.length(), x, y, anchor, -1);
    }

    // The lines of layout (from wrapText) from line first on; the anchor places the whole block.
    void drawWrappedText(Graphics g, String s, short[] layout, int x, int y, int first, int p, int anchor) {
        int h = linesHeight(layout[0] - first);
        if ((anchor & Graphics.VCENTER) != 0)
            y -= h >> 1;
        else if ((anchor & Graphics.BOTTOM) != 0)
            y -= h;
        anchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int i = first; i < layout[0]; i++, y += lineHeight)
            drawChars(g, s, null, layout[i * 2 + 1], layout[i * 2 + 2], x, y, anchor, p);
    }

    // Writes value in radix at the end of buf, at least minDigits digits; returns where it starts.
    static int formatNumber(char[] buf, int value, int radix, int minDigits) {
        int i = buf.length;
        long v = Math.abs((long) value);
        do {
            buf[--i] = "0123456789abcdefghijklmnopqrstuvwxyz".charAt((int) (v % radix));
            v /= radix;
        } while (v != 0 || buf.length - i < minDigits);
        if (value < 0)
            buf[--i] = '-';
        return i;
    }
}

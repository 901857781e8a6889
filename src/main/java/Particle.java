/*
 * Simulates and draws one short-lived particle of one of three kinds, numbered 11, 12 and 19,
 * using one set of fields whose meaning shifts by kind. init sets the starting state for a kind.
 * update moves the particle by the elapsed delta, using angle and speed with the MathUtil
 * fixed-point sine and cosine tables. paint draws it: kind 11 as a scaled triangle, kind 12 as a
 * bordered square and kind 19 as an ellipse. A negative life marks a dead particle; kill sets it
 * and isAlive reads it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Particle {
    public int x;
    public int y;
    public int startX;
    public int startY;
    public byte type;
    public int life;
    public int speed;
    /**
     * Fixed-point angle; its sign gives the horizontal direction and its magnitude selects the
     * table entry.
     */
    public int angle;
    /**
     * For kind 12 this is the fixed-point turn added or subtracted each update; for kind 19 it is
     * the length of one sway cycle in milliseconds.
     */
    public int period;
    public int color;
    public byte size;
    public byte mode;
    public byte direction;
    public int variant;
    int pad;
    public int spriteIndex;
    /**
     * For kind 11 this is the full starting lifetime, for kind 12 the elapsed time, and for kind
     * 19 the length of one size pulse in milliseconds.
     */
    public int age;
    public int time;
    public int baseSpeed;
    public int riseSpeed;
    public int offsetX;
    public int offsetY;
    public int scale;
    static final int SPREAD_TINY = MathUtil.toFixed(10);
    static final int SPREAD_SMALL = MathUtil.toFixed(22);
    static final int SPREAD_MEDIUM = MathUtil.toFixed(60);
    static final int SPREAD_LARGE = MathUtil.toFixed(90);
    static final int SPREAD_MIN = MathUtil.toFixed(15);
    static final int FULL_SCALE = GameScreen.toSeconds(100);
    static final int[] COLORS = {0x635300, 0xC8B149, 0xBE972E, 0xEDD887, 0xD2A62D, 0x342B0A};

    Particle() {
        x = -1;
        y = -1;
        type = 0;
        life = -1;
        speed = 0;
        angle = 0;
        period = 0;
        color = 0;
        size = 0;
        mode = 0;
        direction = 0;
    }

    public boolean isAlive() {
        // The result is true exactly when life is non-negative; the on-screen bounds test for kind
        // 19 does not change that outcome.
        if (type == 19 && life >= 0 && x >= -10 && x <= GameScreen.screenWidth + 10 && y <= GameScreen.screenHeight) {
            return true;
        }
        return life >= 0;
    }

    public void update(int delta) {
        // The table is searched with the angle's magnitude, so the sign has to be applied
        // separately to the horizontal step below.
        int angleIndex = MathUtil.findIndex(MathUtil.angleTable, MathUtil.abs(angle));
        x += (angle < 0 ? -1 : 1) * MathUtil.fromFixed(MathUtil.sin(angleIndex) * speed) * delta / 163;
        switch (type) {
            case 11:
                y -= MathUtil.fromFixed(MathUtil.cos(angleIndex) * speed) * delta / 163;
                // Once half the lifetime is gone, speed drops by 2 per update and stops at -3 or
                // lower. For example, speed 10 gives 8, 6, 4 and 2. At 2 the angle is zeroed and
                // speed becomes 0, then -2 shrinks size from 1 to 0, and the next update kills it.
                if (life <= age / 2) {
                    if (speed - 2 <= 0 && speed > 0) {
                        angle = 0;
                    }
                    if (speed > -3) {
                        speed -= 2;
                    }
                    if (speed < 0) {
                        if (size > 0) {
                            size--;
                        } else {
                            kill();
                        }
                    }
                }
                life -= delta;
                break;
            case 12:
                life -= delta;
                age += delta;
                // This test passes once more than about a third of the starting life has elapsed;
                // with life 4500, that is just after 1500 ms. Before that, x is pinned to startX,
                // which cancels the horizontal step applied above.
                if (life / 2 < age) {
                    y -= MathUtil.fromFixed(MathUtil.cos(angleIndex) * speed) * delta / 163;
                    // Size shrinks by one per update from 8, so the particle dies after seven of
                    // these updates.
                    if (size > 1) {
                        size--;
                    } else {
                        kill();
                    }
                    if (direction != 0) {
                        if (direction == 1) {
                            angle += period;
                        } else {
                            angle -= period;
                        }
                    }
                } else {
                    x = startX;
                }
                break;
            case 19:
                y -= MathUtil.fromFixed(MathUtil.cos(angleIndex) * speed) * delta / 163;
                y += riseSpeed * delta / 1000;
                life -= delta;
                time += delta;
                // For the first 1500 ms, speed falls linearly from baseSpeed; for example,
                // baseSpeed 50 at time 750 gives 25. After that, speed is 2, or 1 in the first and
                // last quarter of each period, and the angle swaps between +85 and -85 every
                // period.
                if (time > 1500) {
                    speed = 2;
                    if (life % period < period >> 2 || life % period > period - (period >> 2)) {
                        speed = 1;
                    }
                    angle = MathUtil.toFixed(life / period % 2 == 0 ? 85 : -85);
                } else {
                    speed = baseSpeed * (1500 - time) / 1500;
                }
                // The orientation and the size both cycle. For example, with age 500 and life %
                // age of 125, 125 * 12 / 500 = 3, so size = |3 - 6| = 3, which pulses from 6 down
                // to 0 and back.
                direction = (byte) (life / period % 2);
                size = (byte) MathUtil.abs(life % age * 12 / age - 6);
                break;
        }
    }

    public void paint(Graphics graphics) {
        switch (type) {
            case 11:
                if (size >= 0) {
                    int index = MathUtil.findIndex(MathUtil.angleTable, MathUtil.abs(angle));
                    // The triangle's base sits at half of x and is 2*size wide. Its apex trails
                    // back along the motion by twice the speed, and then all corners are scaled by
                    // scale percent and shifted by offsetX and offsetY.
                    int x0 = x / 2 - size;
                    int y0 = y;
                    int x1 = x / 2 + size;
                    int y1 = y;
                    int x2 = x / 2 - (angle < 0 ? -1 : 1) * MathUtil.fromFixed(MathUtil.sin(index) * speed * 2) / 2;
                    int y2 = y + MathUtil.fromFixed(MathUtil.cos(index) * speed * 2);
                    x0 = x0 * scale / 100 + offsetX;
                    x1 = x1 * scale / 100 + offsetX;
                    x2 = x2 * scale / 100 + offsetX;
                    y0 = y0 * scale / 100 + offsetY;
                    y1 = y1 * scale / 100 + offsetY;
                    y2 = y2 * scale / 100 + offsetY;
                    GameScreen.setColor(color);
                    RaceScreen.fillTriangle(x0, y0, x1, y1, x2, y2);
                }
                break;
            case 12:
                // A shaded outer square is drawn under a colour square inset by 1 px, which leaves
                // a one-pixel border.
                GameScreen.setColor(RaceScreen.shadeColor(color, 120, 120));
                GameScreen.fillRect(x, y, size, size);
                GameScreen.setColor(color);
                GameScreen.fillRect(x + 1, y + 1, size - 2, size - 2);
                break;
            case 19:
                // Brightness grows with size, from 80 at size 0 to 152 at size 6.
                GameScreen.setColor(RaceScreen.shadeColor(color, 80 + size * 12, 80 + size * 12));
                if (direction == 0) {
                    // The ellipse is 6 px on one axis and size on the other: upright when
                    // direction is 0, lying flat otherwise.
                    GameScreen.fillArc(x - 3, y - (size >> 1), 6, size, 0, 360);
                } else {
                    GameScreen.fillArc(x - (size >> 1), y - 3, size, 6, 0, 360);
                }
                break;
        }
    }

    public void init(int x, int y, byte type, int variant, int color, Image[] images, int spriteIndex) {
        this.x = x;
        this.y = y;
        startX = x;
        startY = y;
        this.type = type;
        pad = 0;
        this.variant = variant;
        this.spriteIndex = spriteIndex;
        switch (this.type) {
            case 11:
                angle = MathUtil.toFixed(MathUtil.random(-17, 17)) + 0;
                // The passed coordinates are overwritten with 0 here; the drawing position comes
                // from scale and offsets in paint.
                this.y = 0;
                this.x = 0;
                this.variant = variant;
                scale = 100;
                speed = MathUtil.random(10, 25);
                age = MathUtil.random(3000, 4000);
                life = age;
                size = 1;
                this.color = RaceScreen.shadeColor(color, 80, 120);
                // One update runs straight away, so the first paint already shows the particle
                // moved by one frame's delta.
                update(GameScreen.frameDelta);
                return;
            case 12:
                this.color = color;
                age = 0;
                period = MathUtil.toFixed(MathUtil.random(9, 20));
                if (variant == 1) {
                    angle = MathUtil.toFixed(MathUtil.random(-120, 120)) + 0;
                    life = MathUtil.random(3500, 4500);
                    direction = (byte) (angle > 0 ? 1 : -1);
                } else if (variant == 2) {
                    angle = MathUtil.toFixed(90) + 0;
                    life = MathUtil.random(1500, 5500);
                    direction = 0;
                }
                size = 8;
                speed = MathUtil.random(7, 12);
                return;
            case 19:
                life = MathUtil.random(10000, 30000);
                age = MathUtil.random(250, 750);
                this.color = COLORS[MathUtil.random(0, COLORS.length)];
                angle = MathUtil.random(5, 35);
                // Variant 3 drifts with a positive angle; every other variant mirrors it to a
                // negative one.
                angle = variant == 3 ? angle : -angle;
                angle = MathUtil.toFixed(angle) + 0;
                direction = (byte) MathUtil.random(0, 2);
                period = MathUtil.random(600, 1800);
                time = 0;
                baseSpeed = MathUtil.random(40, 60);
                speed = baseSpeed;
                riseSpeed = MathUtil.random(10, 20);
                return;
            default:
                return;
        }
    }

    public void kill() {
        life = -1;
    }
}

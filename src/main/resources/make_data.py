#!/usr/bin/env python3
"""Makes the placeholder resources the game opens, in the formats its readers define:
packs /1 to /13 (MathUtil pack format), the language pack /lang0, /icon_softkey.png.
Images are flat single-colour sprites, sounds silent, strings placeholders ("T" + id).
Run: python3 make_data.py (writes beside itself)."""
import math
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))


def u8(*v): return bytes(x & 0xFF for x in v)
def s16(*v): return b''.join(struct.pack('>H', x & 0xFFFF) for x in v)
def i32(*v): return b''.join(struct.pack('>I', x & 0xFFFFFFFF) for x in v)


def pack(entries):
    """MathUtil pack: u16 count, u32 offset[count + 1] (from the end of the table), entries."""
    offs, pos = [], 0
    for e in entries:
        offs.append(pos)
        pos += len(e)
    return s16(len(entries)) + i32(*(offs + [pos])) + b''.join(entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def colour(n):
    """An opaque colour, different for neighbouring n."""
    return 0xFF000000 | (60 + n * 97 % 180) << 16 | (60 + n * 53 % 180) << 8 | (60 + n * 29 % 180)


def sprite(n, frames=16, anims=4, pals=2, mods=16, w=16, h=16, points=0, font=(0, 0, 0), length=2, big={}):
    """Sprite entry (format at the top of Sprite.java): a flat sheet of one colour index, one colour
    per palette, mods modules w x h at (0, 0), frame f = module f % mods at (0, 0) with points
    (type k, id k) in rows of five from the left to the right edge of the module (the reflection
    marks of GameScreen.drawReflection need rising x over the width), animation a = length
    frames from frame a. big: {frame: (w, h)}, frames with a module of their own size."""
    sizes = [(w, h)] * mods + list(big.values())
    out = s16(max(m[0] for m in sizes), max(m[1] for m in sizes)) + u8(0, 0) + s16(1) + u8(pals)
    out += i32(*[colour(n + p) for p in range(pals)])
    out += s16(len(sizes)) + b''.join(s16(0, 0, mw, mh) for mw, mh in sizes)
    out += s16(frames)
    for f in range(frames):
        out += u8(1) + s16(mods + list(big).index(f) if f in big else f % mods, 0, 0) + u8(0)
        out += u8(points) + b''.join(u8(k, k) + s16(k % 5 * w // 4, h - 1 if k < 5 else h // 2)
                                     for k in range(points))
    out += s16(anims)
    for a in range(anims):
        out += u8(length) + b''.join(s16((a + i) % frames) + u8(1, 0) for i in range(length))
    return out + u8(*font)


def table_sprite(n, frames, **kw):
    """A sprite named in GameScreen.carTableA/carTableB: createLayerWithFlags prepares palette i
    for every frame i (allParts path), so it gets a palette per frame."""
    return sprite(n, frames=frames, pals=max(frames, kw.pop('pals', 2)), **kw)


# /1 - MathUtil.loadTables: entry 0 sine, entry 1 cosine, 4096 s16 values scaled by 4096.
write('1', pack([s16(*[round(4096 * math.sin(2 * math.pi * i / 4096)) for i in range(4096)]),
                 s16(*[round(4096 * math.cos(2 * math.pi * i / 4096)) for i in range(4096)])]))


# /lang0 - MathUtil.loadStrings (step 30): groups 0, 1, 2 = ids 0-999, 1000-1999, 2000-2599.
# Id 3 is the language code setLocaleFlags compares; every other id is a placeholder.
def group(first, count):
    out = s16(first, count)
    for i in range(first, first + count):
        b = ('EN' if i == 3 else 'T%d' % i).encode('utf-8')
        out += s16(len(b)) + b
    return out


write('lang0', pack([group(0, 1000), group(1000, 1000), group(2000, 600)]))


# /10 - SoundManager.load: entry i = sound i (0..32), a silent WAV (8 kHz, 8-bit mono, 0.1 s).
def wav(samples=800):
    fmt = struct.pack('<HHIIHH', 1, 1, 8000, 8000, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVEfmt ' + struct.pack('<I', 16) + fmt
            + b'data' + struct.pack('<I', samples) + b'\x80' * samples)


write('10', pack([wav() for i in range(33)]))


# /icon_softkey.png - BaseCanvas.loadSoftKeyImages crops up to x 57, y 120: a flat 64 x 128 PNG.
def png(w, h, rgb):
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xFFFFFFFF)
    raw = b''.join(b'\x00' + bytes(rgb) * w for y in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


write('icon_softkey.png', png(64, 128, (90, 90, 160)))


# /7 - GameLoader steps 31, 32: entries 0-2 = fonts (sprites 71-73, StageManager.initMenu71-73
# prepare palettes 0-7), entries 3-5 = their character maps (loadData: s16 glyph frame per char
# code, -1 none): every printable code shows glyph frame 0, a flat block.
def charmap():
    return s16(*[-1 if c <= 32 or 127 <= c < 160 else 0 for c in range(256)])


write('7', pack([sprite(71, frames=4, anims=1, pals=8, mods=1, w=6, h=10, font=(12, 1, 6)),
                 sprite(72, frames=4, anims=1, pals=8, mods=1, w=5, h=8, font=(10, 3, 5)),
                 sprite(73, frames=4, anims=1, pals=8, mods=1, w=4, h=7, font=(9, 1, 4)),
                 charmap(), charmap(), charmap()]))

# /9 - GUI sprites buttonSprites[0..54] (StageManager.refreshSpriteRange, GameScreen.setupLoading):
# sprite 0 the splash; 43 holds frame 48 + layer; 6 frames up to 278 (loading screen,
# ControlOverlay), 54 the touch buttons (ControlOverlay, frames to 55); stage rows ask
# animations up to 157 (ControlOverlay; 45 in the car select
# arrows); the car icons rowData[c][3] (9-18) carry points (step 46 extractPixels) and a palette
# per colour variant (RaceLogic.loadTileGraphics).
GUI_FRAMES = {6: 280, 43: 64}
gui = []
for t in range(55):
    kw = dict(frames=GUI_FRAMES.get(t, 64), anims=160, pals=4 if 9 <= t <= 18 else 2, mods=4, w=24, h=24,
              points=10 if 9 <= t <= 18 else 0)
    if t == 0:
        kw.update(mods=1, w=120, h=80)
    if t == 6:
        kw.update(big={242: (300, 160)})   # the info panel ControlOverlay makes a touch button of
    gui.append(sprite(t, **kw))
write('9', pack(gui))

# /12 - game sprites, slot = entry (GameLoader steps 62-73, 78, RaceLogic.loadAllRacerSprites):
# 1 frames up to 56, 2 four palettes (step 69), 5 frames up to 74 + body and animations up to
# 18 of 6 frames (Car.draw), 6 frame 301, 69 a 64 x 16 module 0 (step 63 reads 64 x 16 pixels
# of it) and animations up to 14; the car bodies rowData[c][4] have point tables on frames 0-11
# and modules 0-10 (Car.setupPlayerSprites), the rowData[c][5] sprites 14 modules and frame 13;
# 43 also draws the countdown, frames 19-21 (GameScreen.drawCountdown).
# Ids of carTableA get a palette per frame.
TABLE_A = {9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30,
           32, 35, 39, 40, 41, 42, 43, 45, 47, 61, 62, 63, 64, 66, 68}
CAR_BODIES = {16, 9, 12, 18, 21, 11, 14, 10, 15, 19}
CAR_PARTS = {43, 35, 39, 47, 45, 32, 40, 30, 41, 42}
game = []
for s in range(71):
    kw = dict(frames={5: 96, 6: 302}.get(s, 64), anims=32, pals=4, mods=2, w=16, h=16,
              points=10 if s in CAR_BODIES else 0, length=8)
    if s in CAR_PARTS or s in CAR_BODIES:
        kw.update(frames=32 if s == 43 else 16, mods=16)
    if s == 69:
        kw.update(mods=1, w=64, h=16)
    game.append(table_sprite(s, **kw) if s in TABLE_A else sprite(s, **kw))
write('12', pack(game))

# /13 - banner sprites, ids < 208 (GameLoader steps 75, 76 load the ids the track names).
write('13', pack([sprite(b, frames=2, anims=1, mods=1, w=32, h=16) for b in range(208)]))


# /2 - record tables (GameScreen.ensureRecordsLoaded, loading step 48): entry t = s rows,
# s fields, rows x fields s. Fields from 5 on hold data (registry "DATA" lines).
def table(rows):
    return s16(len(rows), len(rows[0])) + b''.join(s16(*r) for r in rows)


CAREER_MODES = [0, 2, 4, 10, 9, 3]                  # mode of race r in every career track


def races(track):
    """Table 2 + track (13 = free play): row = race 0-5: [5] mode, [6] car of a one-car race,
    [7] layer, [8] rivals' stat bonus %, [9] name text, [10], [11] description texts,
    [12..15] two objectives (kind, target). Table 8 rows are also read per layer with field =
    cellLevel (the /4 configuration index; modes 3, 4, 9 sit at 0, 1, 2): seconds of the mode."""
    return [[20, 20, 20, 0, 0, CAREER_MODES[r], track % 10, (track + r) % 6, 0,
             2400 + track * 6 + r, 2450, 2451, 0, 0, 0, 0] for r in range(6)]


T2 = {0: [[0] * 5 + [track * 5000, 1, 2, 3, 4, 5, 2390 + track, 0, 0, 0, 0, 0] for track in range(12)],
      15: [[0] * 6],
      16: [[0] * 13 for k in range(3)] + [[0, 0, 0, 0, 0, amount, 0, 200, 0, bonus, 0, 0, pct, ]
                                          for amount, bonus, pct in ((10, 20, 110), (15, 30, 120),
                                                                     (20, 40, 100), (0, 0, 10),
                                                                     (25, 50, 130))],
      17: [[0] * 15 for k in range(50)] + [[0] * 5 + [0] * 10],
      19: [[0] * 5 + [2300 + m, 2320 + m, 0, 0, 0, 0, {1: 2, 3: 5, 4: 1, 6: 2, 7: 1, 10: 1}.get(m, 6)]
           for m in range(11)],
      20: [[0] * 5 + [layer % 16, 1 + layer % 5, 0, 0, 0, 2380 + layer] for layer in range(6)],
      21: [[0] * 5 + [10] for state in range(40)],
      22: [[0] * 5 + [8000, 8000, 3000] for layer in range(6)],
      23: [[0] * 5 + [car] for car in range(10)],
      26: [[0] * 5 + [100] * 11 for row in range(12)]}
for t in range(2, 9):
    T2[t] = races(t - 2)
T2[13] = races(11)
write('2', pack([table(T2.get(t, [[0] * 6])) for t in range(36)]))

# /3 - cars (GameLoader.loadUnitTable, StageManager.loadCarData): entries 0-9 = car type 0-9,
# 11 = the boss (mode 3 reads its gear tables from here), 10 = upgrades (loadGeometry).
# Car: s, s grip bonus km/h, s top speed km/h, b n + n s gear top speeds km/h (the last is
# replaced by the top speed), b n + n s gear times ms, s, s, s drag, s, b traction (km/h
# sideways; x 40 - 10 = the handling stat), 11 b half-widths by lane slot, b length / 10
# (as GameLoader step 64 sets the helper car's: 60, 82 in the middle, 250).
def car(c):
    top = 180 + 8 * c
    return (s16(0, 20 + 2 * c, top) + u8(4) + s16(60, 110, 150, top - 10)
            + u8(4) + s16(1500, 2000, 2500, 3500) + s16(0, 0, 150, 0) + u8(2 + c % 3)
            + u8(*[60] * 5, 82, *[60] * 5) + u8(25))


# Upgrades: 4 areas, 5 levels each, 8 s in the order 0, 1, 2, 4, 7, 3, 6, 5 of carModifiers:
# [2] price, [3] acceleration (ms off the gear times), [4] top speed km/h, [5] handling,
# [6] grip km/h, [7] unused.
def upgrade(area, level):
    v = [0, 0, 2000 * (level + 1) * (area + 1), 100 * (level + 1), 5 * (level + 1),
         10 * (level + 1), 3 * (level + 1), 0]
    return s16(*[v[k] for k in (0, 1, 2, 4, 7, 3, 6, 5)])


upgrades = b''.join(u8(5) + b''.join(upgrade(a, lv) for lv in range(5)) for a in range(4))
write('3', pack([car(c) for c in range(10)] + [upgrades, car(9)]))

# /4 - per-layer race configurations (GameLoader.loadSpriteTables), entries 0-5 = layers 0-5:
# header, then one configuration per mode key [0] (GameScreen.getLevel: cellLevel = its index),
# [7] laps, [8] seconds, no track objects (frameTableB), no frameCube entries.
MODE_ORDER = [3, 4, 9, 0, 1, 2, 5, 6, 7, 8, 10]


def config(mode):
    return (u8(mode) + i32(*[0] * 14) + u8(2, 120) + s16(0, 0) + u8(0, 0, 0, 0) + s16(0)
            + u8(0, 0) + u8(0) + s16(0) + u8(0) + u8(0))


write('4', pack([u8(0) + s16(0, 0, 0) + u8(0) + i32(0) + u8(0, 0, 0, 0, 0) + u8(len(MODE_ORDER))
                 + b''.join(config(m) for m in MODE_ORDER) for layer in range(6)]))

# /5 - level of a layer (GameLoader.loadLevelData), entries 0-5: colours, road (half-width 600
# lateral units, 3 lanes), a lap of 72 segments (a segment is 1024 units of advance) with
# curves in whole degrees per segment, flat, two edge records, no track objects.
# More than the 70 segments that Car.placeHarrow places a car ahead (followCar wraps a lap once).
SEGMENTS = 72
# A straight road, which keeps the races of the tests alike. Curves of 1 degree a segment drive
# (Car.advance's curve radius, Physics.precision * 1024 / the curve in angle units, is 930 then),
# e.g. {range(8, 20): 1, range(30, 44): -1}, but the rivals wreck on them and the races' outcomes vary.
CURVES = {}


def c(rgb):
    return u8(rgb >> 16, rgb >> 8, rgb)


def level(layer):
    curve = [next((v for r, v in CURVES.items() if s in r), 0) for s in range(SEGMENTS)]
    out = c(0x3060C0) + c(0x90C0F0) + c(0) + c(0x606060) + u8(0, 0, 0) + c(0xFFFFFF) + c(0) + u8(0, 0, 0)
    out += s16(0) + c(0) + s16(0) + s16(0, 0) + s16(600, 150) + u8(0x30) + c(0x308030 + layer * 0x101000)
    out += c(0) + u8(*[0] * 6) + u8(0) + u8(0, 0, 0, 0, 0)
    out += s16(0) + u8(2) + c(0x208020) + c(0xE0E0E0) + c(0) + u8(0, 0) + s16(0) + u8(0, 0, 0, 0, 0, 0)
    out += c(0x207020) + c(0xC02020) + c(0) + u8(0, 0) + s16(0) + u8(0, 0, 0, 0, 1, 0)
    out += s16(0)                                                      # 4) no scene items
    out += s16(SEGMENTS) + u8(0, 2, 0) + u8(0, 0, 0, 0) + u8(0) + s16(0) + u8(0, 0, 0, 0) + u8(0)
    out += b''.join(u8(curve[s]) + s16(0) for s in range(SEGMENTS)) + s16(0, 0, 0, 0, 0)
    out += u8(*[0] * SEGMENTS) + u8(0) + s16(0) + s16(0) + s16(0)
    out += u8(*[0] * 2 * SEGMENTS) + s16(0) + u8(*[0] * 2 * SEGMENTS)
    out += i32(*[0] * 2 * SEGMENTS)                                    # slot words: none
    out += u8(*[0] * SEGMENTS) + u8(*[0] * SEGMENTS) + u8(0) + s16(0)
    return out + u8(0) + s16(0) + s16(0) + s16(0)


write('5', pack([level(layer) for layer in range(6)]))

# /6 - scene objects (GameScreen.loadTrack through GameLoader.loadSprite6Data), ids 0-804: an
# object with no records (no level names one, so none is loaded).
write('6', pack([s16(0) + u8(0, 0, 0, 0, 0, 0, 0, 0) + s16(0) + u8(0) for i in range(805)]))

# /8 - GUI stage scripts (StageManager.parseStageScript), entry k = page k: records back to
# back, each an 8-byte header (u8 opcode, s, s x, s y, u8) and the fields of its opcode, read
# as B = u8, S = s16, s = two skipped bytes (fields from 5 on, StageManager.read*Record).
LAYOUT = {101: 'SSBBBBB', 102: 'SSBBBBBB', 104: 'SSBBBBBSSSBSSBBBB', 105: 'BSSBBBBBSSSSsBBSSSBB',
          106: 'BSSBBBBBBBBBB', 108: 'BB', 109: 'BSSSSBBBBBSSSSssBSSSBB', 110: 'BBSSSSBBB',
          182: 'B', 183: 'B', 184: 'BSS', 185: 'SB', 186: 'S', 187: '', 188: 'BSBSS', 189: 'BSBSS',
          190: '', 191: '', 192: 'S', 193: 'B', 194: 'B', 195: '', 196: 'S', 197: 'BSS'}
# Kinds: T text (104: [5] w, [6] h, [7] font 71-73, [8] palette, [15] shown, [16] slide -1),
# S sprite (105: [5] GUI sprite, [6] frame, [7] animation -1 none, [10] shown, [18] on,
# [20] scale %, [21] -1), A animated sprite (109: [12] shown), R rectangle (101: [5] w, [6] h,
# [7..9] RGB, [10] shown), V screen tint (102: [7] alpha, [8..10] RGB, [11] shown),
# L list (106: [5] on, [6] w, [7] h, [8] rows shown, [9] row height, [10] gap, [17] shown),
# Q sequence (108: [5] on, [6] shown; StageManager.loadFrameSequence copies the next row and a range),
# D data row (110), F filler (190).
KIND = {'T': (104, {5: 240, 6: 14, 15: 1, 16: -1}), 'S': (105, {5: 1, 7: -1, 10: 1, 18: 1, 20: 100, 21: -1}),
        'A': (109, {5: 1, 12: 1, 21: 1, 22: 100, 23: -1}), 'R': (101, {5: 40, 6: 8, 7: 200, 8: 200, 10: 1}),
        'V': (102, {7: 128, 11: 1}), 'L': (106, {5: 1, 6: 300, 7: 160, 8: 5, 9: 20, 10: 4, 17: 1}),
        'Q': (108, {5: 1, 6: 1}), 'D': (110, {}), 'F': (190, {}), 'G': (195, {}), 'N': (191, {})}


def element(kind, row, fields=None):
    op, f = KIND[kind]
    f = {**f, **(fields or {})}
    out = u8(op) + s16(0, f.get(2, 20 + row * 7 % 200), f.get(3, 10 + row * 13 % 280)) + u8(0)
    for i, t in enumerate(LAYOUT[op]):
        v = f.get(5 + i, 0)
        out += u8(v) if t == 'B' else s16(v if t == 'S' else 0)
    return out


def page(kinds, fields=None):
    """kinds: a string, one kind per row; fields: {row: {field: value}}."""
    return b''.join(element(k, r, (fields or {}).get(r)) for r, k in enumerate(kinds))


def rows(n, spec):
    """A kind string of n rows: spec maps a kind to the rows (ints or ranges) that have it."""
    out = ['F'] * n
    for k, rs in spec.items():
        for r in rs:
            for i in (r if isinstance(r, range) else [r]):
                out[i] = k
    return ''.join(out)


PAGES = {}
# Rows the code indexes, by page (StageManager, GameScreen, RaceLogic, GameLoader callers): text
# rows are drawn by the draw*Element calls, S/A rows are shown and hidden by setFlag(page, row,
# 10 or 12), L rows are the lists of renderFrame/enterStage (their items copy page 1 rows 0-3),
# Q rows the sequences of handleTileEvent (items copy the next row and a range of S rows).
R = range
PAGES[1] = page('SSSS', {b: {5: 5, 6: b, 7: b, 8: b, 15: 0, 16: b} for b in range(4)})
PAGES[2] = page('S' * 55, {t: {5: t, 10: 0} for t in range(55)})   # names every GUI sprite
PAGES[3] = page('TT', {0: {2: 0, 3: 0}, 1: {2: 380, 3: 0, 5: 100}})
for p in (4, 5, 6, 18, 19, 20, 31, 37, 40):
    PAGES[p] = page('T')
# Pages 7 and 8 (confirms 15 and 16): row 16 is the upgrade price (GameScreen.drawUpgradePrice).
PAGES[7] = page(rows(17, {'S': [0, 4], 'T': [R(5, 10), 16], 'A': [10, 11], 'L': [12]}))
PAGES[8] = page(rows(17, {'S': [3], 'T': [R(5, 10), 16], 'A': [10, 11], 'L': [12]}))
PAGES[9] = PAGES[10] = page('TT')
PAGES[11] = page('TTTTL')
PAGES[12] = page(rows(44, {'V': [0, 1, 2], 'R': [R(3, 11), R(14, 39), 42], 'T': [11, 12, 13, R(39, 42), 43]}),
                 {0: {8: 0, 9: 0, 10: 40, 7: 255}, 43: {6: 0}})
PAGES[13] = page(rows(19, {'T': [0, 2, 3, 5, 6, 7, R(10, 15)], 'A': [1], 'L': [4], 'S': [8, 9, 17, 18]}),
                 {4: {2: 140, 3: 60, 6: 200, 7: 200, 8: 6, 9: 24, 10: 4, 11: 1, 12: 0, 13: 1, 14: 1,
                      15: 1, 16: 1}, 6: {2: 0, 3: 0, 5: 480, 6: 320}})
PAGES[14] = page('TTTTL')
PAGES[15] = page(rows(10, {'T': [R(0, 6), 7, 8], 'S': [6, 9]}), {4: {2: 40, 3: 80, 5: 400, 6: 160},
                                                                 6: {2: 460, 3: 100}, 9: {2: 460, 3: 220}})
PAGES[16] = page(rows(8, {'T': [0, 1, 2, 3, 4, 7], 'S': [5, 6]}), {5: {2: 30, 3: 160}, 6: {2: 450, 3: 160}})
PAGES[17] = page(rows(12, {'T': [0, 1, 3, 4, 5, R(6, 12)], 'L': [2]}))
PAGES[21] = page(rows(59, {'T': [R(0, 21), 22, 25, R(38, 52), R(54, 59)], 'S': [21, R(27, 38)], 'A': [23, 24, 52, 53],
                           'Q': [26]}), {25: {5: 40}, 26: {6: 0},   # car list: left/right; colours: up/down
                                         24: {2: 60, 3: 240}, 23: {2: 420, 3: 240}, 50: {3: 40, 6: 120},
                                         52: {2: 22}, 53: {2: 22}, 56: {2: 0, 3: 55, 5: 44}, 57: {2: 0, 3: 115, 6: 30},
                                         19: {2: 180, 3: 270, 5: 120, 6: 30}})   # touch: colour arrows, buy/upgrade
PAGES[22] = page(rows(30, {'T': [R(0, 30)]}), {15: {2: 400, 3: 250}, **{r: {2: 40, 3: 80 + 50 * (r - 20)} for r in R(20, 24)}})
# (page 22: rows 20-23 the upgrade rows ControlOverlay.updateHud taps, row 15 its fit/buy button)
PAGES[24] = page(rows(122, {'T': [R(0, 6), 8, 9, 10, 12, R(22, 32), 121], 'S': [6, 7, 11, R(14, 22), R(32, 121)],
                            'Q': [13]}), {13: {6: 0}, 7: {2: 40, 3: 160}, 6: {2: 440, 3: 160}, 4: {2: 90, 3: 60}})
PAGES[25] = page(rows(98, {'S': [R(0, 98)], 'T': [4, R(24, 33), 60], 'Q': [61], 'A': [R(81, 87)]}),
                 {61: {6: 0}, 72: {2: 40, 3: 160}, 71: {2: 440, 3: 160}, 4: {2: 45, 3: 50}})   # lists: left/right
PAGES[26] = page(rows(19, {'T': [R(0, 6), R(14, 16)], 'S': [R(7, 14)], 'Q': [6], 'A': [16, 17, 18]}),
                 {3: {2: 20, 3: 40, 5: 440, 6: 240}, 16: {2: 20, 3: 160}, 17: {2: 460, 3: 160},
                  **{r: {2: 30 + 150 * (r - 8), 3: 150} for r in R(8, 14)}})   # items in a row, arrows
PAGES[27] = page(rows(40, {'T': [R(0, 13), 22, 25], 'Q': [13], 'S': [R(14, 22), 23, 24, R(26, 40)]}),
                 {22: {2: 20, 3: 40, 5: 440, 6: 240}, 24: {2: 20, 3: 160}, 23: {2: 460, 3: 160},
                  **{r: {2: 30 + 150 * (r - 15), 3: 150} for r in R(15, 22)}})
PAGES[29] = page(rows(42, {'T': [R(0, 13), R(28, 38), 41], 'S': [R(13, 28), R(38, 41)]}))
PAGES[30] = page(rows(28, {'T': [R(0, 28)]}))
PAGES[32] = page(rows(83, {'T': [R(0, 6), R(8, 23), R(43, 52), 82], 'A': [6, 7, 34],
                           'S': [R(23, 34), R(35, 43), R(52, 82)]}))
PAGES[33] = page(rows(10, {'T': [R(0, 9)], 'S': [9]}))
PAGES[34] = page(rows(16, {'T': [0, 1, R(9, 11), R(13, 16)], 'L': [2], 'S': [R(3, 9), 11, 12]}))
PAGES[35] = page('TTLTTT')   # row 2 the list of runStepA (renderFrame(5, 35, 2, ...))
PAGES[38] = page('TTTTSST', {4: {2: 30, 3: 160}, 5: {2: 450, 3: 160}})   # 4, 5 the arrows (updateLevelArrows)
PAGES[39] = page(rows(142, {'T': [R(0, 142)], 'S': [0, R(11, 14), 15, 16, 18, 19, 36, 43, 44, 49, 50, 53,
                                                       R(57, 62), 64, R(66, 69), R(72, 75), 76, 96, R(98, 101),
                                                       113, 115, 124, 127, 138]}),
                 {141: {5: 64, 6: 48}})
# Page 41 is the tutorial script (mode 7, RaceLogic.goToScreen: row = step, [0] its op, rows from 44
# end it): 195 lets the car drive (setRetryFlag), then 191 steps (advance one row a frame).
PAGES[41] = page('G' + 'N' * 43)
PAGES[42] = page(rows(33, {'S': [R(0, 11), 17, R(20, 24), R(27, 33)], 'T': [R(11, 17), R(24, 27)]}))
PAGES[43] = page(rows(16, {'S': [0], 'T': [R(1, 15)], 'L': [15]}))
PAGES[44] = page('T' * 10)
PAGES[45] = page('TTTTT')
# Page 47 is a table: rows 1-33 [5] = sound id row - 1 playable; rows 36 + t (race) and 92 + t
# (menus) describe GUI sprite t: [6] loaded, [7] kind 3 (an animated layer: createLayerWithFlags
# then starts animation 0 and prepares no palette per frame for the carTableB ids), [8] part mask.
PAGES[47] = page('D' * 147, dict([(r, {5: 1}) for r in R(1, 34)]
                                 + [(b + t, {6: 1, 7: 3, 8: -1, 9: 1, 11: 1}) for b in (36, 92) for t in R(55)]))
# Page 48 is the race's touch layout (ControlOverlay, states 28-30): the rects of rows 0, 1 (steer
# left, right: keys 4, 6), 2 (key 8), 4 (key 5) and 6 (the top shortcut, button 12), apart on 480x320.
PAGES[48] = page('RRRFRFR', {0: {2: 0, 3: 160, 5: 120, 6: 160}, 1: {2: 360, 3: 160, 5: 120, 6: 160},
                             2: {2: 120, 3: 260, 5: 120, 6: 60}, 4: {2: 240, 3: 260, 5: 120, 6: 60},
                             6: {2: 0, 3: 0, 5: 60, 6: 60}})


def seq_items(p, first, last):
    """Rows first..last of page p are the rows a sequence copies as its items (handleTileEvent:
    the row after the Q row and the range; GameScreen.makeCommandRecord109): their 105 fields 6, 7,
    8 become the items' animations in states 1, 0, 2, so field 7 must name one (0), not -1."""
    data, pos = bytearray(PAGES[p]), 0
    for r in range(last + 1):
        op = data[pos]
        if r >= first:
            assert op == 105, (p, r)
            data[pos + 11:pos + 13] = s16(0)
        pos += 8 + sum(1 if t == 'B' else 2 for t in LAYOUT[op])
    PAGES[p] = bytes(data)


for p, first, last in ((21, 27, 37), (24, 14, 21), (25, 62, 68), (26, 7, 13), (27, 14, 21)):
    seq_items(p, first, last)
write('8', pack([PAGES.get(p, b'') for p in range(49)]))

"""Shared content: colours, fonts (bundle 11), placeholder images, sounds (bundles 2-4),
AI tables (bundle 1), Sim defaults (14-19), mood tables (bundle 20) and the six Sims (5-10)."""
import struct

import font as pixfont
import png
from draw import Canvas
from objects import ByteArray, Font, FontIndex, Frames, Image, IntTable, PaletteImage, Sheet, Shorts, Sound

# ------------------------------------------------------------------ colours
NAVY = (12, 24, 70)
PANEL = (30, 60, 140)
BAR = (60, 120, 220)
WHITE = (255, 255, 255)
BLACK = (0, 0, 0)
YELLOW = (255, 230, 60)
ORANGE = (255, 160, 40)
GREY = (140, 140, 150)
RED = (230, 60, 50)
GREEN = (80, 200, 90)
CYAN = (90, 220, 230)
LANE = (200, 150, 90)
KEY = (255, 0, 255)          # palette entry 0, transparent through tRNS
DENIM = (70, 100, 170)
KHAKI = (190, 170, 110)

# ------------------------------------------------------------------ images


def image(pixels, colours, keep=False):
    """An indexed type-4 image; palette index 0 is transparent."""
    return Image(png.write_indexed(pixels, [KEY] + list(colours), alpha=[0]), keep)


def filled(w, h, colour):
    return image(Canvas(w, h, 1).px, [colour])


def sheet(frames_px, colours, keep=False):
    """A type-6 sheet of equal-height frames laid side by side (frame = list of rows)."""
    h = max(len(f) for f in frames_px)
    w = sum(len(f[0]) for f in frames_px)
    c = Canvas(w, h, 0)
    rows = []
    x = 0
    for f in frames_px:
        fw, fh = len(f[0]), len(f)
        for y in range(fh):
            for xx in range(fw):
                c.set(x + xx, y, f[y][xx])
        rows.append((x, 0, fw, fh, 0, 0, fw, fh))
        x += fw
    return Sheet(Frames(rows), image(c.px, colours, keep))


def canvas_of(rows):
    c = Canvas(len(rows[0]), len(rows), 0)
    c.px = [list(r) for r in rows]
    return c


def text_pixels(s, scale=1):
    return pixfont.render(s, scale)


# ------------------------------------------------------------------ fonts (bundle 11)
# entry: (ink, shadow, scale); BowlingScreen.updateButtonFont: [5] normal, [6] focused,
# [7] focused (option rows), [11] disabled
FONT_LOOKS = [
    (WHITE, BLACK, 1),      # 0 body text
    (YELLOW, BLACK, 2),     # 1 titles
    (BLACK, WHITE, 1),      # 2 dark text on light panels
    (WHITE, BLACK, 2),      # 3 large white
    (RED, BLACK, 1),        # 4 warnings
    (WHITE, BLACK, 1),      # 5 menu item
    (YELLOW, BLACK, 1),     # 6 menu item, focused
    (ORANGE, BLACK, 1),     # 7 option row, focused
    (GREEN, BLACK, 1),      # 8
    (YELLOW, BLACK, 1),     # 9 captions
    (CYAN, BLACK, 1),       # 10
    (GREY, BLACK, 1),       # 11 disabled
]
BODY, TITLE, DARK, LARGE, WARN, ITEM, FOCUS, FOCUS_ALT, GOOD, CAPTION, INFO, DISABLED = range(12)
LINE_GAP = 1


def fonts():
    """The 12 fonts of bundle 11. Each scale has one glyph image (kept, so the others are
    palette variants of it) and one font index shared by its fonts."""
    out = []
    bases = {}
    for ink, shadow, scale in FONT_LOOKS:
        if scale not in bases:
            px, rows = pixfont.build(scale)
            glyphs = Frames(rows)
            img = image(px, [ink, shadow], keep=True)
            bases[scale] = (glyphs, img, FontIndex(glyphs, (pixfont.CELL_H + 1) * scale))
            surface = img
        else:
            glyphs, img, _ = bases[scale]
            surface = PaletteImage(img, [KEY, ink, shadow])
        glyphs, _, index = bases[scale]
        out.append(Font(index, Sheet(glyphs, surface), LINE_GAP * scale))
    return out


# ------------------------------------------------------------------ sounds (bundles 2, 3, 4)


def _vlq(n):
    out = [n & 0x7F]
    n >>= 7
    while n:
        out.append(0x80 | (n & 0x7F))
        n >>= 7
    return bytes(reversed(out))


def midi(notes, program=0, tpq=96):
    """A format-0 MIDI file: notes = [(pitch or None for a rest, length in eighths)]."""
    ev = bytearray(_vlq(0) + bytes((0xC0, program)))
    pending = 0
    for pitch, length in notes:
        ticks = length * tpq // 2
        if pitch is None:
            pending += ticks
            continue
        ev += _vlq(pending) + bytes((0x90, pitch, 100))
        ev += _vlq(ticks) + bytes((0x80, pitch, 0))
        pending = 0
    ev += _vlq(pending) + b"\xff\x2f\x00"
    return b"MThd" + struct.pack(">IHHH", 6, 0, 1, tpq) + b"MTrk" + struct.pack(">I", len(ev)) + bytes(ev)


def blip(*pitches, program=115):
    return Sound(midi([(p, 1) for p in pitches], program))


# menu music: a short tune that ends on the bar line (it loops)
TUNE = [(72, 1), (76, 1), (79, 2), (76, 1), (72, 1), (74, 2), (77, 1), (81, 1), (79, 2), (76, 1), (74, 1), (72, 2)]


def sound_banks():
    """Bundle 2: 4 common effects; 3: menu music; 4: the 12 game sounds (Animation.playMusic)."""
    b2 = [blip(76), blip(72), blip(67, 72), blip(84)]
    b3 = [Sound(midi(TUNE, 11))]
    b4 = [blip(40 + i, 43 + i, program=47) for i in range(12)]
    return b2, b3, b4


# ------------------------------------------------------------------ bundle 1: AI throw tables
# A throw is 4 bytes: lane position, power, angle, spin (128 = centre / straight); the
# mirrored (left hand) throw is made by the code (GameObject.invertColor).
PIN_X = [0, -1, 1, -2, 0, 2, -3, -1, 1, 3]     # half pin spacings; pins 0 / 1 2 / 3 4 5 / 6 7 8 9


def throw_for(mask):
    """Aims at the middle of the pins the mask leaves standing (bit i = pin i down)."""
    standing = [i for i in range(10) if not mask >> i & 1] or list(range(10))
    cx = sum(PIN_X[i] for i in standing) / len(standing)
    return bytes((128, 210, max(0, min(255, int(128 + cx * 14))), 128))


def ai_tables():
    def bit(m, i):
        return m >> i & 1
    sym, asym = [], []
    for m in range(1024):
        n = bin(m).count("1")
        if 3 < n and (n != 4 or bit(m, 0)):
            mirror = bit(m, 1) == bit(m, 2) and bit(m, 3) == bit(m, 5) and bit(m, 7) == bit(m, 8) and bit(m, 6) == bit(m, 9)
            (sym if mirror else asym).append(m)
    sym.remove(1023)                       # 41 keys: a full rack is never thrown at again
    base = b"".join(throw_for(0) for _ in range(4))                         # 2 levels x 2 sides
    pattern = b"".join(struct.pack(">h", m) + throw_for(m) * 2 for m in sym)     # 41 x 10
    combo = b"".join(struct.pack(">h", m) + throw_for(m) * 4 for m in asym)      # 680 x 18
    spread = bytes((10, 20, 20, 30, 30, 40))                                 # 3 tiers
    # frame*3+tier: resolveThrow takes the highest tier whose threshold <= the records' average
    # and overruns the 3 tiers when none fits, so tier 0 takes every average
    tiers = IntTable([v for f in range(10) for v in (0, 130, 170)])
    return [ByteArray.table(base), ByteArray.table(pattern), ByteArray.table(combo),
            ByteArray.table(spread), tiers], len(sym), len(asym)


# ------------------------------------------------------------------ bundle 20 mood tables


def mood_tables():
    """[28] lower and [29] upper score limits (slot*3 + mood band), [30] mood change per
    event and band (GameObject.applyDelta: event*3 + band, bands 0-399, 400-699, 700+)."""
    lower = IntTable([v for _ in range(20) for v in (80, 100, 120)])
    upper = IntTable([v for _ in range(20) for v in (140, 160, 180)])
    bad = {13, 14, 15, 16, 17, 18}
    deltas = []
    for event in range(20):
        if event in bad:
            deltas += [-10, -20, -30]
        elif event in (0, 20):
            deltas += [5, 5, 5]
        else:
            deltas += [30, 20, 10]
    return lower, upper, IntTable(deltas)


# ------------------------------------------------------------------ the six Sims (5-10, 14-19)
# name, skin, hair, shirt rows, trouser rows, hand (0 right, 1 left), skill 0/1
SIMS = [
    ("Bob", (240, 200, 160), (90, 60, 30), [RED, GREEN, BAR], [DENIM, GREY, KHAKI], 0, 1),
    ("Kayla", (200, 150, 110), (30, 20, 20), [ORANGE, CYAN, WHITE], [KHAKI, DENIM, RED], 1, 1),
    ("Ned", (250, 215, 180), (200, 160, 60), [GREEN, YELLOW, RED], [GREY, DENIM, KHAKI], 0, 0),
    ("Mai", (230, 190, 150), (20, 20, 30), [CYAN, RED, YELLOW], [DENIM, KHAKI, GREY], 0, 0),
    ("Dirk", (180, 120, 80), (50, 30, 10), [GREY, ORANGE, GREEN], [KHAKI, DENIM, GREY], 1, 0),
    ("Cleo", (245, 205, 170), (150, 50, 30), [YELLOW, PANEL, ORANGE], [RED, KHAKI, DENIM], 0, 1),
]
SIM_W, SIM_H = 40, 90


def sim_layers(female):
    """Three same-size layers of a standing Sim: body (skin/hair), shirt, trousers."""
    body, shirt, legs = Canvas(SIM_W, SIM_H, 0), Canvas(SIM_W, SIM_H, 0), Canvas(SIM_W, SIM_H, 0)
    cx = SIM_W // 2
    body.ellipse(cx, 12, 8, 10, 1)                     # head
    body.rect(cx - 8, 2, 16, 6 if not female else 12, 2)   # hair
    body.rect(cx - 3, 21, 6, 4, 1)                     # neck
    body.rect(cx - 15, 28, 4, 26, 1)                   # arms
    body.rect(cx + 11, 28, 4, 26, 1)
    body.rect(cx - 9, 82, 8, 6, 3)                     # shoes
    body.rect(cx + 1, 82, 8, 6, 3)
    shirt.rect(cx - 11, 25, 22, 30, 1)
    shirt.rect(cx - 15, 25, 4, 10, 1)
    shirt.rect(cx + 11, 25, 4, 10, 1)
    legs.rect(cx - 10, 55, 9, 27, 1)
    legs.rect(cx + 1, 55, 9, 27, 1)
    if female:
        legs.rect(cx - 12, 55, 24, 14, 1)
    return body.px, shirt.px, legs.px


# the bundle of Sim i: BowlingScreen.createStates / Animation.initDecks make GameObject(34, 43, 30,
# 25, 12, 10) for Sims 0-5, whose constructors load bundles 5, 7, 9, 6, 8, 10 (initArrays)
SIM_BUNDLES = [5, 7, 9, 6, 8, 10]


def sim_bundle(i):
    """GameObject.loadAssets order: 3 Label (body, shirt on image 0, trousers on image 1),
    short[] origin (x, y), 6 short[] costume colours (RGB), then image 0 + its 3 palettes
    (costume rows), image 1 + its 3 palettes."""
    from widgets import Sprite
    name, skin, hair, shirts, trousers, hand, skill = SIMS[i]
    body_px, shirt_px, legs_px = sim_layers(i in (1, 3, 5))
    frame = [(0, 0, SIM_W, SIM_H, 0, 0, SIM_W, SIM_H)]
    body = Sheet(Frames(frame), image(body_px, [skin, hair, BLACK]))
    images = []
    for px, rows in ((shirt_px, shirts), (legs_px, trousers)):
        src = image(px, [rows[0]], keep=True)
        images.append((PaletteImage(src, [KEY, rows[0]]), [ByteArray.palette([KEY, c]) for c in rows]))
    sprites = [Sprite(body), Sprite(Sheet(Frames(frame), images[0][0])), Sprite(Sheet(Frames(frame), images[1][0]))]
    # [4..9] = frameTables[image*3 + row]: the RGB of each costume colour (BowlingScreen.showStateIcons
    # paints the colour choices' boxes with them through Label.setPoints)
    entries = sprites + [Shorts([0, 0])] + [Shorts(list(c)) for rows in (shirts, trousers) for c in rows]
    for img, pals in images:
        entries += [img] + pals
    return entries


def sim_defaults(i):
    """Bundles 14-19 [0]: the AI Sim's hand (0/1) and skill level (0/1) (GameObject.loadDefaults)."""
    return [IntTable([SIMS[i][5], SIMS[i][6]])]

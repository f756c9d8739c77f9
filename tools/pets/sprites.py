"""Placeholder sprite sheets and palettes.

Every sheet is built from Seq/Cell/Frame records (sheet.py) around simple flat art.
The ids, the sequences each one holds and what reads them are listed in SPRITES at the
end of this file; tools/pets/README.md has the same table.

Palettes (resources 9-13, 25-30; SequenceSet.decodeImage): 256 entries of (R, G, B, pad)
then the 4-byte CRC that replaces the PNG's PLTE CRC. decodeImage overwrites as many PLTE
entries as the PNG has and always writes the palette's CRC, so the CRC is only right for
PNGs whose PLTE has exactly PALETTE_ENTRIES entries: every sheet that is drawn with a
palette (Sim bodies/clothes, pets) uses that PLTE length, and the palettes' CRC covers
their first PALETTE_ENTRIES entries. 16 rather than 256 keeps the pet sheets within
their TableData sizes.
"""
import struct
import zlib

import png
import sheet
from draw import Canvas
from sheet import Cell, Frame, Seq

PALETTE_ENTRIES = 16
PALETTE_SIZE = 1028

# palette-relative indices of the tintable art
T, M, D, L, K, W, R, P = range(8)
KEY = (255, 0, 255)


def _mix(a, b, t):
    return tuple(int(round(x + (y - x) * t)) for x, y in zip(a, b))


def tint_entries(rgb):
    """The 16 PLTE entries of a tint: 0 transparent (tRNS), 1 main, 2 dark, 3 light,
    4 near-black, 5 white, 6 red, 7 pink, 8-15 main."""
    return [KEY, rgb, _mix(rgb, (0, 0, 0), 0.4), _mix(rgb, (255, 255, 255), 0.45),
            (40, 30, 30), (255, 255, 255), (200, 50, 50), (250, 170, 170)] + [rgb] * 8


def palette_file(rgb):
    ents = tint_entries(rgb)
    assert len(ents) == PALETTE_ENTRIES
    full = ents + [rgb] * (256 - PALETTE_ENTRIES)
    data = b"".join(bytes((r, g, b, 0)) for (r, g, b) in full)
    crc = zlib.crc32(b"PLTE" + b"".join(bytes(e) for e in ents)) & 0xFFFFFFFF
    out = data + struct.pack(">I", crc)
    assert len(out) == PALETTE_SIZE
    return out


# palette id -> (what, RGB)
PALETTES = {
    9: ("skin, light", (241, 194, 150)),
    10: ("skin, tan", (224, 172, 105)),
    11: ("skin, brown", (176, 118, 66)),
    12: ("skin, dark", (120, 76, 40)),
    13: ("pet fur, grey", (150, 150, 160)),
    25: ("clothes, red", (210, 50, 50)),
    26: ("clothes, blue", (50, 90, 210)),
    27: ("clothes, green", (50, 160, 70)),
    28: ("clothes, yellow", (225, 190, 40)),
    29: ("pet fur, brown (dog)", (160, 95, 50)),
    30: ("pet fur, ginger (cat)", (230, 130, 40)),
}


def tinted_png(canvas, rgb=(160, 160, 160)):
    """A PNG drawn in tint indices, with the fixed PLTE length palettes need."""
    return png.write_indexed(canvas.px, tint_entries(rgb), alpha=[0], depth=4,
                             plte_entries=PALETTE_ENTRIES)


def plain_png(canvas, colours, transparent0=True):
    """A PNG with its own small palette; index 0 transparent if transparent0."""
    return png.write_indexed(canvas.px, colours, alpha=[0] if transparent0 else None)


def strip(cells):
    """Canvases of equal height side by side -> (canvas, [Cell...])."""
    h = max(c.h for c in cells)
    out = Canvas(sum(c.w for c in cells), h)
    res = []
    x = 0
    for c in cells:
        out.paste(c, x, 0)
        res.append((x, c.w, c.h))
        x += c.w
    return out, res


# ---------------------------------------------------------------- Sims

SIM_W, SIM_H = 32, 56          # frame box; anchor at its centre (the code centres Sims on a box)


def sim_body(female, mood, blink):
    c = Canvas(SIM_W, SIM_H)
    c.rect(10, 37, 5, 16, M)
    c.rect(17, 37, 5, 16, M)
    c.rect(9, 52, 6, 3, K)
    c.rect(17, 52, 6, 3, K)
    c.rect(5, 22, 4, 14, M)
    c.rect(23, 22, 4, 14, M)
    c.rect(9, 21, 14, 17, M)
    c.rect(14, 16, 4, 6, M)
    c.ellipse(16, 10.5, 7.5, 8.5, M, outline=D)
    for y in range(1, 6):                     # hair
        for x in range(7, 26):
            if c.px[y][x] in (M, D):
                c.px[y][x] = K
    if female:
        c.rect(7, 5, 3, 15, K)
        c.rect(22, 5, 3, 15, K)
    else:
        c.rect(8, 5, 2, 4, K)
        c.rect(22, 5, 2, 4, K)
    if blink:
        c.hline(12, 14, 11, D)
        c.hline(18, 20, 11, D)
    else:
        c.rect(12, 10, 2, 2, K)
        c.rect(18, 10, 2, 2, K)
    if mood == 0:                             # sad
        c.hline(14, 18, 15, K)
        c.set(13, 16, K)
        c.set(19, 16, K)
    elif mood == 1:                           # so-so
        c.hline(14, 18, 15, K)
    elif mood == 2:                           # happy
        c.hline(14, 18, 16, K)
        c.set(13, 15, K)
        c.set(19, 15, K)
    else:                                     # very happy
        c.rect(13, 14, 7, 3, R)
        c.hline(13, 19, 14, K)
    return c


def sim_clothes(female, style):
    c = Canvas(SIM_W, SIM_H)
    if not female:
        if style == 0:                        # T-shirt and trousers
            c.rect(9, 21, 14, 15, M)
            c.rect(5, 22, 4, 6, M)
            c.rect(23, 22, 4, 6, M)
            c.rect(10, 36, 5, 16, D)
            c.rect(17, 36, 5, 16, D)
            c.rect(9, 35, 14, 2, D)
        elif style == 1:                      # long sleeves and shorts
            c.rect(9, 21, 14, 15, M)
            c.rect(5, 22, 4, 13, M)
            c.rect(23, 22, 4, 13, M)
            c.rect(9, 35, 14, 2, D)
            c.rect(10, 36, 5, 7, D)
            c.rect(17, 36, 5, 7, D)
        else:                                 # suit
            c.rect(9, 21, 14, 16, D)
            c.rect(5, 22, 4, 13, D)
            c.rect(23, 22, 4, 13, D)
            c.rect(15, 21, 2, 9, W)
            c.rect(10, 37, 5, 15, D)
            c.rect(17, 37, 5, 15, D)
    else:
        if style == 0:                        # dress
            c.rect(9, 21, 14, 13, M)
            c.rect(5, 22, 4, 5, M)
            c.rect(23, 22, 4, 5, M)
            for i, y in enumerate(range(34, 46)):
                c.hline(9 - i // 3, 22 + i // 3, y, M)
            c.hline(6, 25, 45, D)
        elif style == 1:                      # top and skirt
            c.rect(9, 21, 14, 13, L)
            c.rect(5, 22, 4, 5, L)
            c.rect(23, 22, 4, 5, L)
            for i, y in enumerate(range(34, 43)):
                c.hline(9 - i // 3, 22 + i // 3, y, D)
        else:                                 # top and trousers
            c.rect(9, 21, 14, 15, M)
            c.rect(5, 22, 4, 10, M)
            c.rect(23, 22, 4, 10, M)
            c.rect(10, 36, 5, 16, D)
            c.rect(17, 36, 5, 16, D)
            c.rect(9, 35, 14, 2, D)
    return c


def sim_body_sheet(female):
    """Sequences 0-3: the mood tiers (PetStatusScreen sets getMoodTier(...) = -1..3, -1
    falls back to the first); 2 is also the menus' pose. Two frames each: eyes open, blink."""
    canv = []
    for mood in range(4):
        canv.append(sim_body(female, mood, False))
        canv.append(sim_body(female, mood, True))
    img, pos = strip(canv)
    data = tinted_png(img, (200, 160, 130))
    seqs = []
    for mood in range(4):
        cells = [Cell(pos[2 * mood][0], 0, SIM_W, SIM_H), Cell(pos[2 * mood + 1][0], 0, SIM_W, SIM_H)]
        # frames run from the last to the first: the blink (cell 1) shows briefly
        frames = [Frame(0, 2400), Frame(1, 160)]
        seqs.append(Seq(mood, SIM_W, SIM_H, SIM_W // 2, SIM_H // 2, cells, frames, data))
    return sheet.build(seqs)


def sim_clothes_sheet(female):
    """Sequences 0-2: the outfit chosen on Sim-creation page 2 (setSequence(getSimLook(2)))."""
    canv = [sim_clothes(female, s) for s in range(3)]
    img, pos = strip(canv)
    data = tinted_png(img, (80, 110, 200))
    seqs = [Seq(s, SIM_W, SIM_H, SIM_W // 2, SIM_H // 2, [Cell(pos[s][0], 0, SIM_W, SIM_H)],
                [Frame(0, 1000)], data) for s in range(3)]
    return sheet.build(seqs)


# ---------------------------------------------------------------- pets

def draw_pet(cat, s, tail, tongue=False, pose=0):
    """A side view facing right on a 48x40 grid scaled by s. pose 0 stand, 1 walk, 2 sit, 3 lie."""
    w, h = int(round(48 * s)), int(round(40 * s))
    c = Canvas(w, h)

    def X(v):
        return v * s

    def rect(x, y, ww, hh, col):
        c.rect(int(round(X(x))), int(round(X(y))), max(1, int(round(X(ww)))), max(1, int(round(X(hh)))), col)

    def ell(x, y, rx, ry, col, outline=None):
        c.ellipse(X(x), X(y), max(1.0, X(rx)), max(1.0, X(ry)), col, outline)

    body_y = {0: 26, 1: 26, 2: 28, 3: 32}[pose]
    head_y = {0: 15, 1: 15, 2: 15, 3: 24}[pose]
    if cat:
        if tail == 0:
            rect(10, body_y - 12, 3, 14, M)
        else:
            rect(3, body_y, 10, 3, M)
        ell(22, body_y + 2, 11, 6.5, M, D)
        if pose == 2:
            rect(28, body_y + 5, 3, 7, M)
        if pose in (0, 1):
            legs = [(13, 0), (18, 1), (26, 1), (31, 0)] if pose == 0 else [(12, 1), (19, 0), (25, 0), (32, 1)]
            for lx, dy in legs:
                rect(lx, body_y + 5 + dy, 3, 8 - dy, M)
        ell(34, head_y + 2, 7, 6.5, M, D)
        c.triangle([(int(X(28)), int(X(head_y - 3))), (int(X(30)), int(X(head_y - 11))),
                    (int(X(33)), int(X(head_y - 4)))], M)
        c.triangle([(int(X(35)), int(X(head_y - 4))), (int(X(38)), int(X(head_y - 11))),
                    (int(X(40)), int(X(head_y - 3)))], M)
        rect(31, head_y, 2, 2, K)
        rect(36, head_y, 2, 2, K)
        rect(34, head_y + 4, 2, 1, P)
    else:
        if tail == 0:
            rect(5, body_y - 10, 3, 10, M)
        else:
            rect(1, body_y - 2, 8, 3, M)
        ell(20, body_y, 13, 7, M, D)
        if pose == 2:
            rect(28, body_y + 4, 4, 8, M)
            rect(28, body_y + 11, 4, 1, D)
        if pose in (0, 1):
            legs = [(10, 0), (16, 1), (24, 1), (30, 0)] if pose == 0 else [(9, 1), (17, 0), (23, 0), (31, 1)]
            for lx, dy in legs:
                rect(lx, body_y + 4 + dy, 4, 9 - dy, M)
                rect(lx, body_y + 12, 4, 1, D)
        ell(35, head_y, 8, 7, M, D)
        ell(42, head_y + 3, 4, 3, L)
        rect(44, head_y + 1, 2, 2, K)
        ell(31, head_y - 1, 3, 6, D)
        rect(37, head_y - 3, 2, 2, K)
        if tongue:
            rect(41, head_y + 6, 2, 3, R)
    return c


def pet_menu_sheet(cat):
    """Menu pet (34 dog, 36 cat): sequence 1 on the main menu (MainMenuScreen), 0 on
    the status screen; anchored at the bottom centre (both screens put the sprite's foot
    point on a box). loadFlags is 0 there, so every image has variant mask 0."""
    canv = [draw_pet(cat, 1.0, 0, pose=2), draw_pet(cat, 1.0, 1, pose=2),
            draw_pet(cat, 1.0, 0, tongue=True), draw_pet(cat, 1.0, 1, tongue=True)]
    img, pos = strip(canv)
    data = tinted_png(img, (150, 150, 160))
    seqs = []
    for s in range(2):
        cells = [Cell(pos[2 * s][0], 0, 48, 40), Cell(pos[2 * s + 1][0], 0, 48, 40)]
        seqs.append(Seq(s, 48, 40, 24, 39, cells, [Frame(0, 500), Frame(1, 500)], data))
    return sheet.build(seqs)


PET_W, PET_H = 32, 27          # world pet frame (draw_pet at 2/3 scale)


def pet_points(pose):
    """Five attachment points in frame coordinates: 0/1 the footprint's left and right end
    on the ground line (Actor.updateBounds turns them into the collision box), 2 the
    mouth (carried items), 3 the ground under the mouth, 4 above the head (bubbles)."""
    head_y = 10 if pose != 3 else 16
    return [(5, 25), (27, 25), (29, head_y + 3), (29, 25), (23, max(0, head_y - 9))]


# the pose of each pet action's sequence (PetData.actionInfo): 0 stand, 1 walk, 2 sit, 3 lie;
# a pair is a change of pose (22 sit down, 23 lie down; 30/31 play them backwards)
PET_POSES = [0, 2, 3, 1, 1, 0, 1, 1, 0, 2, 3, 0, 2, 0, 0, 1, 0, 2, 2, 3, 0, 0, (0, 2), (2, 3),
             2, 3, 1, 1, 1, 1, (0, 2), (2, 3), 2, 2, 3, 1, 1, 1, 0, 3, 1]


def pet_world_sheet(cat, frames=2):
    """The in-world pet (PlayScene step 20: loadResource(appearanceFrames[type][0][0]) with a
    palette): sequence k is pet action k of PetData.actionInfo, drawn in pose PET_POSES[k];
    its two frames wag the tail, or go from one pose to the other."""
    canv = []
    for pose in range(4):
        for tail in range(frames):
            canv.append(draw_pet(cat, 2.0 / 3.0, tail, pose=pose))
    img, pos = strip(canv)
    data = tinted_png(img, (150, 150, 160))
    seqs = []
    for k, pose in enumerate(PET_POSES):
        cell_ids = [p * frames for p in pose] if isinstance(pose, tuple) else [pose * frames + f for f in range(frames)]
        ends = pose if isinstance(pose, tuple) else (pose, pose)
        cells = [Cell(pos[c][0], 0, PET_W, PET_H) for c in cell_ids]
        fr = [Frame(f, 400, 0, 0, pet_points(ends[f])) for f in range(frames)]
        seqs.append(Seq(k, PET_W, PET_H, PET_W // 2, PET_H - 1, cells, fr, data, points=5))
    return sheet.build(seqs)


# ---------------------------------------------------------------- world objects

def obj_points(w, h):
    """Footprint ends 0/1 on the ground line, 2 the top centre, 3 the ground centre, 4 above."""
    return [(1, h - 2), (w - 2, h - 2), (w // 2, 1), (w // 2, h - 2), (w // 2, 0)]


def world_sheet(w, h, looks, colours, nseq, frames=2, points=5, bottom_anchor=True):
    """looks: functions drawing one variant on a w x h Canvas; sequence k uses look k % len.
    Frame 2 bobs by a pixel (frame offset); one image holds all looks."""
    canv = []
    for look in looks:
        c = Canvas(w, h)
        look(c)
        canv.append(c)
    img, pos = strip(canv)
    data = plain_png(img, colours)
    seqs = []
    ay = h - 1 if bottom_anchor else h // 2
    for k in range(nseq):
        x = pos[k % len(looks)][0]
        pts = obj_points(w, h)[:points]
        fr = [Frame(0, 600, 0, 0, pts)] + [Frame(0, 300, 0, 1, pts)] * (frames - 1)
        seqs.append(Seq(k, w, h, w // 2, ay, [Cell(x, 0, w, h)], fr, data, points=points))
    return sheet.build(seqs)


# small flat palettes for world objects: index 0 transparent
WOOD = [KEY, (150, 100, 60), (100, 65, 35), (210, 170, 120), (60, 60, 60), (240, 240, 240),
        (60, 150, 60), (40, 100, 40), (200, 60, 60), (60, 100, 200), (230, 200, 60)]


def _pot_plant(leaf):
    def f(c):
        c.rect(5, 20, 10, 11, 1)
        c.frame(5, 20, 10, 11, 2)
        c.ellipse(10, 11, 8, 9, leaf)
    return f


def _picture(col):
    def f(c):
        c.rect(2, 2, 20, 16, 2)
        c.rect(4, 4, 16, 12, col)
        c.rect(11, 18, 2, 13, 4)
    return f


def _toy(col, kind):
    def f(c):
        if kind == 0:
            c.ellipse(8, 9, 6, 6, col)
        elif kind == 1:
            c.rect(2, 6, 12, 4, col)
            c.ellipse(3, 8, 2.5, 3.5, col)
            c.ellipse(13, 8, 2.5, 3.5, col)
        elif kind == 2:
            c.rect(3, 4, 10, 10, col)
            c.frame(3, 4, 10, 10, 4)
        else:
            c.triangle([(2, 14), (8, 2), (14, 14)], col)
    return f


def _box(col, edge=2):
    def f(c):
        c.rect(0, 0, c.w, c.h, col)
        c.frame(0, 0, c.w, c.h, edge)
    return f


def _ellipse(col, edge=None):
    def f(c):
        c.ellipse(c.w / 2, c.h / 2, c.w / 2, c.h / 2, col, edge)
    return f


def _bed(col):
    def f(c):
        c.ellipse(16, 12, 16, 8, 2)
        c.ellipse(16, 12, 12, 5, col)
    return f


def _sofa(c):
    c.rect(0, 8, 48, 16, 9)
    c.rect(0, 2, 48, 8, 9)
    c.frame(0, 2, 48, 22, 4)
    c.rect(0, 8, 5, 16, 4)
    c.rect(43, 8, 5, 16, 4)
    c.rect(3, 24, 3, 4, 2)
    c.rect(42, 24, 3, 4, 2)


def _house(c):
    c.triangle([(0, 10), (12, 0), (23, 10)], 8)
    c.rect(2, 10, 20, 14, 1)
    c.rect(8, 15, 8, 9, 4)


def _sparkle(c):
    c.vline(c.w // 2, 0, c.h - 1, 10)
    c.hline(0, c.w - 1, c.h // 2, 10)
    c.set(c.w // 2, c.h // 2, 5)


def _arrow_left(col):
    def f(c):
        c.triangle([(0, c.h // 2), (c.w - 1, 0), (c.w - 1, c.h - 1)], col)
    return f


def _arrow_right(col):
    def f(c):
        c.triangle([(c.w - 1, c.h // 2), (0, 0), (0, c.h - 1)], col)
    return f


def world_sprites():
    """id -> (bytes, sequences the code selects). PlayScene.spawnByCode and loadStep pick
    these ids; the look is a placeholder for what the object probably is."""
    out = {}
    out[14] = (world_sheet(20, 31, [_pot_plant(6), _pot_plant(7), _pot_plant(10)], WOOD, 4), [0, 1, 2])
    out[15] = (world_sheet(24, 31, [_picture(9), _picture(8)], WOOD, 4), [0, 1])
    out[16] = (world_sheet(16, 16, [_toy(8, 0), _toy(9, 1), _toy(10, 2), _toy(6, 3)], WOOD, 4), [0, 1, 2, 3])
    out[17] = (world_sheet(12, 24, [_box(3), _box(6)], WOOD, 2, frames=1), [0, 1])
    out[18] = (world_sheet(48, 28, [_sofa], WOOD, 2), [0])
    out[19] = (world_sheet(64, 24, [_ellipse(8, 2)], WOOD, 2, bottom_anchor=False), [0])
    out[20] = (world_sheet(24, 24, [_house], WOOD, 4), [0, 1])
    out[48] = (world_sheet(32, 20, [_bed(9), _bed(10)], WOOD, 4), [0, 1])
    out[49] = (world_sheet(16, 10, [_ellipse(9, 4), _ellipse(8, 4)], WOOD, 4), [0, 1])
    out[50] = (world_sheet(16, 12, [_ellipse(10, 2)], WOOD, 1), [0])
    out[51] = (world_sheet(8, 8, [_ellipse(8), _ellipse(9)], WOOD, 2, frames=1), [0, 1])
    out[52] = (world_sheet(16, 16, [_box(9), _box(8)], WOOD, 2), [0, 1])
    out[53] = (world_sheet(12, 12, [_arrow_left(10), _arrow_right(10)], WOOD, 2, frames=1, bottom_anchor=False), [0, 1])
    out[54] = (world_sheet(8, 8, [_ellipse(8)], WOOD, 1, frames=1), [0])
    out[55] = (world_sheet(8, 8, [_ellipse(9), _ellipse(5)], WOOD, 2, frames=1), [0, 1])
    out[56] = (world_sheet(16, 16, [_box(6), _box(7)], WOOD, 2), [0, 1])
    out[57] = (world_sheet(10, 6, [_ellipse(1)], WOOD, 1, frames=1), [0])
    out[58] = (world_sheet(12, 12, [_box(10)], WOOD, 2, frames=1), [0, 1])
    out[59] = (world_sheet(16, 16, [_box(3), _ellipse(10)], WOOD, 2), [0, 1])
    out[60] = (world_sheet(9, 9, [_sparkle], WOOD, 1, bottom_anchor=False), [0])
    out[61] = (world_sheet(12, 20, [_box(9, 9)], WOOD, 3), [0])
    out[62] = (world_sheet(16, 12, [_toy(4, 3)], WOOD, 3, frames=1), [0])
    return out


# ---------------------------------------------------------------- UI

UI = [KEY, (255, 255, 255), (255, 200, 60), (90, 110, 200), (40, 50, 110), (200, 90, 30),
      (120, 140, 230), (60, 200, 90), (230, 80, 80), (20, 20, 40)]

# sprite 37 sequence -> highlight bar (w, h, anchorX, anchorY): the list marker (anchor 100)
# that ListMenuScreen.updateIcons moves to the current item's x/y; drawn behind the item text
BARS = [
    (168, 20, 4, 1),    # 0 main menu (70): items 160x18
    (196, 22, 8, 2),    # 1 options (76): rows at x=30
    (136, 22, 8, 1),    # 2 language (79): items 120x20
    (176, 22, 8, 1),    # 3 help (73): items 160x20
    (228, 20, 4, 1),    # 4 controls list (72): items 220x18
    (204, 18, 0, 0),    # 5 message box (77): choices at x=0, box width = item width + 4
    (224, 24, 0, 0),    # 6 shop (78): over the row boxes 224x24
]


def bars_sheet():
    wmax = max(b[0] for b in BARS)
    htot = sum(b[1] for b in BARS)
    c = Canvas(wmax, htot)
    cells = []
    y = 0
    for w, h, _, _ in BARS:
        c.rect(0, y, w, h, 5)
        c.frame(0, y, w, h, 2)
        cells.append(Cell(0, y, w, h))
        y += h
    data = plain_png(c, UI)
    seqs = [Seq(k, w, h, ax, ay, [cells[k]], [Frame(0, 1000)], data)
            for k, (w, h, ax, ay) in enumerate(BARS)]
    return sheet.build(seqs)


def glyphs_sheet():
    """Sprite 38: 0 left, 1 right, 2 up, 3 down arrow (10x10, they bob), 4 page dot,
    5 current-page dot (8x8); anchored at the top-left like the layout's x/y."""
    looks = []
    a = Canvas(10, 10); a.triangle([(0, 5), (9, 0), (9, 9)], 2); looks.append(a)
    a = Canvas(10, 10); a.triangle([(9, 5), (0, 0), (0, 9)], 2); looks.append(a)
    a = Canvas(10, 10); a.triangle([(5, 0), (0, 9), (9, 9)], 2); looks.append(a)
    a = Canvas(10, 10); a.triangle([(5, 9), (0, 0), (9, 0)], 2); looks.append(a)
    a = Canvas(10, 10); a.ellipse(4, 4, 3.5, 3.5, 6); looks.append(a)
    a = Canvas(10, 10); a.ellipse(4, 4, 4, 4, 2, 5); looks.append(a)
    img, pos = strip(looks)
    data = plain_png(img, UI)
    bob = {0: (1, 0), 1: (-1, 0), 2: (0, 1), 3: (0, -1)}
    seqs = []
    for k in range(6):
        cell = Cell(pos[k][0], 0, pos[k][1], pos[k][2])
        if k in bob:
            fr = [Frame(0, 350, 0, 0), Frame(0, 350, bob[k][0], bob[k][1])]
        else:
            fr = [Frame(0, 1000)]
        seqs.append(Seq(k, pos[k][1], pos[k][2], 0, 0, [cell], fr, data))
    return sheet.build(seqs)


def shop_icons_sheet():
    """Sprite 43: shop row icons, sequence = GameData.shopCategories[i][0] (0 food, 1 care,
    2 toys/furniture, 3-7 spare) and 8 'in stock' (ShopMenu.refreshRows)."""
    looks = []
    for k in range(9):
        c = Canvas(16, 16)
        if k == 0:
            c.ellipse(8, 11, 7, 4, 5); c.rect(3, 6, 10, 3, 2)
        elif k == 1:
            c.rect(6, 2, 4, 12, 7); c.rect(2, 6, 12, 4, 7)
        elif k == 2:
            c.ellipse(8, 8, 6, 6, 8); c.hline(2, 13, 8, 1)
        elif k == 8:
            for i in range(5):
                c.rect(2 + i, 8 + i, 2, 2, 7)
            for i in range(8):
                c.rect(6 + i, 12 - i, 2, 2, 7)
        else:
            c.rect(3, 3, 10, 10, 6); c.frame(3, 3, 10, 10, 1)
        looks.append(c)
    img, pos = strip(looks)
    data = plain_png(img, UI)
    seqs = [Seq(k, 16, 16, 0, 0, [Cell(pos[k][0], 0, 16, 16)], [Frame(0, 1000)], data) for k in range(9)]
    return sheet.build(seqs)


def pips_sheet():
    """Sprite 32, the loading screen (PetsApp.paintLoading): 5 pips of sequence 0, covered
    left to right by sequence 1 as loading goes on. Drawn at the cell's top-left."""
    a = Canvas(20, 20); a.ellipse(10, 10, 9, 9, 4, 3)
    b = Canvas(20, 20); b.ellipse(10, 10, 9, 9, 2, 5)
    for cc in (b,):
        cc.ellipse(10, 12, 3.5, 3, 5); cc.ellipse(6, 7, 1.6, 2, 5); cc.ellipse(14, 7, 1.6, 2, 5)
    img, pos = strip([a, b])
    data = plain_png(img, UI)
    seqs = [Seq(k, 20, 20, 0, 0, [Cell(pos[k][0], 0, 20, 20)], [Frame(0, 1000)], data) for k in range(2)]
    return sheet.build(seqs)


def splash_sprite():
    """Sprite 2, drawn over the second splash image (PetsApp.update, splashIndex 1). The
    splash paints it with the whole screen as clip, so its PNG holds just this one cell."""
    c = Canvas(96, 48)
    c.rect(2, 2, 92, 44, 3)
    c.frame(2, 2, 92, 44, 1)
    c.frame(3, 3, 90, 42, 2)
    # a paw print
    c.ellipse(48, 30, 10, 8, 1)
    for x, y in ((34, 17), (43, 12), (53, 12), (62, 17)):
        c.ellipse(x, y, 4, 5, 1)
    data = plain_png(c, UI)
    return sheet.build([Seq(0, 96, 48, 48, 24, [Cell(0, 0, 96, 48)], [Frame(0, 1000)], data)])


# ---------------------------------------------------------------- registry

def all_sprites():
    """id -> dict(data, need, palettes, points, flags, what)."""
    s = {}

    def add(i, data, what, need=(0,), palettes=(None,), points=0, flags=-1):
        s[i] = dict(data=data, what=what, need=list(need), palettes=list(palettes), points=points, flags=flags)

    add(2, splash_sprite(), "splash sprite (over splash image 3)")
    add(32, pips_sheet(), "loading pips: 0 empty, 1 full", need=(0, 1))
    add(21, sim_body_sheet(False), "Sim body 1 (male): 0-3 mood tiers, 2 menus", need=(0, 1, 2, 3),
        palettes=(None, 9, 10, 11, 12))
    add(23, sim_body_sheet(True), "Sim body 2 (female): 0-3 mood tiers, 2 menus", need=(0, 1, 2, 3),
        palettes=(None, 9, 10, 11, 12))
    add(22, sim_clothes_sheet(False), "Sim clothes for body 1: 0-2 outfits", need=(0, 1, 2),
        palettes=(None, 25, 26, 27, 28))
    add(24, sim_clothes_sheet(True), "Sim clothes for body 2: 0-2 outfits", need=(0, 1, 2),
        palettes=(None, 25, 26, 27, 28))
    add(7, pet_world_sheet(False), "dog in the world: sequences 0-40 (pet actions)", need=range(41),
        palettes=(None, 13, 29), points=5)
    add(8, pet_world_sheet(True), "cat in the world: sequences 0-40 (pet actions)", need=range(41),
        palettes=(None, 30, 13), points=5)
    add(34, pet_menu_sheet(False), "dog in the menus: 0 status, 1 main menu", need=(0, 1),
        palettes=(None, 13, 29), flags=0)
    add(36, pet_menu_sheet(True), "cat in the menus: 0 status, 1 main menu", need=(0, 1),
        palettes=(None, 30, 13), flags=0)
    add(37, bars_sheet(), "list highlight bars (layout marker 100)", need=range(len(BARS)))
    add(38, glyphs_sheet(), "arrows 0-3, page dots 4-5", need=range(6))
    add(43, shop_icons_sheet(), "shop row icons 0-8", need=range(9))
    for i, (data, need) in world_sprites().items():
        add(i, data, "world object", need=need, points=5)
    return s

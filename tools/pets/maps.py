"""Rooms: tile maps for LevelMap and their tile PNGs.

Map binary (read with a DataInputStream, LevelMap.loadResource): 24 header bytes
(ignored), the room name zero-terminated and padded to a multiple of 4 (the padding
counts the 0), 2 ignored bytes, 2 single bytes (ignored), u16 LE columns, u16 LE rows,
12 ignored bytes, then three cols x rows byte arrays each padded to 4: tiles (value t
draws tile image t-1, so 0 is invalid), flags (unused by the code; 1 marks walls here),
spawn codes (PlayScene.spawnByCode, read row by row).

Source (maps/<room>.txt):

    name home
    tileset home                 # tile art in TILESETS below
    legend # 3 1 wall            # char, tile number (1-based), flag, words
    grid                         # then one line per row, all the same length
    ....
    end
    spawn 7 8 14  pet start      # code column row, words
"""
import struct

import png
from draw import Canvas

HEADER = 24


class Room:
    def __init__(self):
        self.name = None
        self.tileset = None
        self.legend = {}
        self.rows = []
        self.spawns = []


def parse_source(path):
    room = Room()
    in_grid = False
    with open(path, encoding="utf-8") as f:
        for n, raw in enumerate(f, 1):
            if in_grid:
                line = raw.rstrip("\n")
                if line.strip() == "end":
                    in_grid = False
                    continue
                room.rows.append((line, n))
                continue
            line = raw.split("#", 1)[0].strip() if not raw.lstrip().startswith("legend") else raw.strip()
            if not line:
                continue
            tok = line.split()
            if tok[0] == "name":
                room.name = tok[1]
            elif tok[0] == "tileset":
                room.tileset = tok[1]
            elif tok[0] == "legend":
                room.legend[tok[1]] = (int(tok[2]), int(tok[3]))
            elif tok[0] == "grid":
                in_grid = True
            elif tok[0] == "spawn":
                room.spawns.append((int(tok[1]), int(tok[2]), int(tok[3]), " ".join(tok[4:]), n))
            else:
                raise ValueError("%s:%d: unknown line %r" % (path, n, tok[0]))
    if not room.rows:
        raise ValueError("%s: no grid" % path)
    width = len(room.rows[0][0])
    for line, n in room.rows:
        if len(line) != width:
            raise ValueError("%s:%d: row is %d wide, not %d" % (path, n, len(line), width))
        for ch in line:
            if ch not in room.legend:
                raise ValueError("%s:%d: %r is not in the legend" % (path, n, ch))
    return room


def _pad4(b):
    return b + bytes((-len(b)) % 4)


def build(room):
    cols = len(room.rows[0][0])
    rows = len(room.rows)
    tiles = bytearray()
    flags = bytearray()
    for line, _ in room.rows:
        for ch in line:
            t, fl = room.legend[ch]
            if not 1 <= t <= 255:
                raise ValueError("tile %d: 0 is invalid (it draws image 255)" % t)
            tiles.append(t)
            flags.append(fl)
    data = bytearray(cols * rows)
    for code, c, r, _, n in room.spawns:
        if not (0 <= c < cols and 0 <= r < rows):
            raise ValueError("line %d: cell %d,%d outside the %dx%d map" % (n, c, r, cols, rows))
        if data[r * cols + c]:
            raise ValueError("line %d: cell %d,%d already holds code %d" % (n, c, r, data[r * cols + c]))
        if not 1 <= code <= 255:
            raise ValueError("line %d: code %d" % (n, code))
        data[r * cols + c] = code
    out = bytearray(b"PMAP") + bytes(HEADER - 4)
    out += _pad4(room.name.encode("ascii") + b"\x00")
    out += bytes(4)
    out += struct.pack("<HH", cols, rows)
    out += bytes(12)
    out += _pad4(bytes(tiles)) + _pad4(bytes(flags)) + _pad4(bytes(data))
    return bytes(out)


def parse(buf):
    """LevelMap.loadResource's reading order."""
    off = HEADER
    n = 0
    while True:
        b = buf[off]
        off += 1
        n += 1
        if b == 0:
            break
    off += ((n + 3) & ~3) - n
    off += 2 + 2
    cols, rows = struct.unpack_from("<HH", buf, off)
    off += 4 + 12
    count = cols * rows
    pad = ((count + 3) & ~3) - count
    arrays = []
    for _ in range(3):
        if off + count > len(buf):
            raise ValueError("map arrays run past the end of the file")
        arrays.append(bytes(buf[off:off + count]))
        off += count + pad
    return dict(cols=cols, rows=rows, tiles=arrays[0], flags=arrays[1], codes=arrays[2], end=off)


# ------------------------------------------------------------------ tile art

def _tile(base, line=None, dots=None, border=None):
    def f(c, x0):
        c.rect(x0, 0, 16, 16, base)
        if line is not None:
            c.hline(x0, x0 + 15, 15, line)
        if border is not None:
            c.vline(x0, 0, 15, border)
        if dots is not None:
            for (dx, dy) in ((3, 4), (11, 9), (6, 12)):
                c.set(x0 + dx, dy, dots)
    return f


TILESETS = {
    # home: 1 floor, 2 floor (plank line), 3 wall, 4 skirting, 5 front edge
    "home": dict(colours=[(196, 150, 98), (170, 124, 76), (120, 150, 190), (90, 70, 60), (60, 50, 45),
                          (140, 170, 210)],
                 tiles=[_tile(0), _tile(0, line=1), _tile(2, dots=5), _tile(3), _tile(4)]),
    # park: 1 grass, 2 grass (tufts), 3 path, 4 fence/hedge, 5 water, 6 flowers
    "park": dict(colours=[(96, 168, 72), (70, 140, 56), (200, 180, 130), (60, 100, 40), (70, 120, 200),
                          (230, 90, 120), (250, 230, 80)],
                 tiles=[_tile(0), _tile(0, dots=1), _tile(2), _tile(3, dots=1), _tile(4, line=4),
                        _tile(0, dots=5)]),
}


def tiles_png(name):
    ts = TILESETS[name]
    n = len(ts["tiles"])
    c = Canvas(16 * n, 16)
    for i, f in enumerate(ts["tiles"]):
        f(c, 16 * i)
    return png.write_indexed(c.px, ts["colours"]), n


# ------------------------------------------------------------------ PlayScene's view maths

def _fmul(a, b):
    return (a * b) >> 12


def _matrices():
    scale = [[4096, 0, 0, 0], [0, 1024, 0, 0], [0, 0, 4096, 0], [0, 0, 0, 4096]]
    rot = [[2896, -2896, 0, 0], [2896, 2896, 0, 0], [0, 0, 4096, 0], [0, 0, 0, 4096]]
    proj = [[sum(_fmul(scale[k][j], rot[i][k]) for k in range(4)) for j in range(4)] for i in range(4)]
    # inverse of the 2x2 part (the only part transformXY uses), in floating point
    a, b = proj[0][0] / 4096.0, proj[1][0] / 4096.0
    c, d = proj[0][1] / 4096.0, proj[1][1] / 4096.0
    det = a * d - b * c
    return (a, b, c, d), (d / det, -b / det, -c / det, a / det)


def to_world(x, y):
    """PlayScene.transformXY (inverse projection), pixels in, pixels out."""
    _, (ia, ib, ic, id_) = _matrices()
    return ia * x + ib * y, ic * x + id_ * y


def to_screen(wx, wy):
    (a, b, c, d), _ = _matrices()
    return a * wx + b * wy, c * wx + d * wy


def check(room_bytes, room, tile_count):
    """Checks a map as PlayScene uses it; returns a list of notes (raises on errors)."""
    m = parse(room_bytes)
    notes = []
    cols, rows = m["cols"], m["rows"]
    for t in m["tiles"]:
        if t == 0 or t > tile_count:
            raise ValueError("tile value %d: the tile PNG has %d tiles (0 is invalid)" % (t, tile_count))
    pos = {}
    for i, code in enumerate(m["codes"]):
        if code:
            pos.setdefault(code, []).append((i % cols * 16 + 8, i // cols * 16 + 8))
    for need in (1, 2, 7, 101, 102, 110, 201, 202):
        if need not in pos:
            raise ValueError("room %s lacks spawn code %d" % (room.name, need))
    for code, ps in pos.items():
        if len(ps) > 1 and code in (1, 2, 7, 101, 102, 110, 201, 202, 26):
            raise ValueError("room %s: code %d appears %d times" % (room.name, code, len(ps)))
    known = {1, 2, 3, 4, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 22, 24, 25, 26, 27,
             101, 102, 110, 201, 202}
    for code in pos:
        if code not in known:
            raise ValueError("room %s: code %d does nothing in spawnByCode" % (room.name, code))
    (x1, y1), (x2, y2) = pos[1][0], pos[2][0]
    cam = (x1 - 8, y1 - 8, x2 + 8, y2 + 8)
    if not (cam[0] < cam[2] and cam[1] < cam[3]):
        raise ValueError("room %s: code 1 must be above-left of code 2" % room.name)
    for a, b, what in ((101, 102, "view bounds"), (201, 202, "map bounds")):
        (ax, ay), (bx, by) = pos[a][0], pos[b][0]
        w0 = to_world(ax - 8, ay - 8)
        w1 = to_world(bx + 8, by + 8)
        if not (w0[0] < w1[0] and w0[1] < w1[1]):
            raise ValueError("room %s: %s %d/%d give an empty box in world space (put %d left of %d "
                             "on about the same row)" % (room.name, what, a, b, a, b))
        notes.append("%s: world box %.0fx%.0f" % (what, w1[0] - w0[0], w1[1] - w0[1]))
    # the walkable floor: PlayScene.updateCameraBounds' scrollRect and the x limits of 1/2
    mid = (cam[0] + cam[2]) / 2.0
    lo = to_world(mid, cam[3])
    hi = to_world(mid, cam[1])
    scroll = (lo[0], hi[1], hi[0], lo[1])
    for code in (3, 4, 7, 8, 9, 15, 16, 17, 18, 24, 27):
        for (x, y) in pos.get(code, []):
            wx, wy = to_world(x, y)
            inside = scroll[0] < wx < scroll[2] and scroll[1] < wy < scroll[3] and cam[0] < x < cam[2]
            if not inside:
                raise ValueError("room %s: code %d at %d,%d is outside the walkable floor" % (room.name, code, x, y))
    return notes

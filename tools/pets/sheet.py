"""Sprite sheets in the format SequenceSet.loadSprite reads (all little-endian).

    12 bytes   ignored
    int32      S, the number of sequences
    S x 52     sequence records:
                 int32 pngLength
                 s16 width, height      (AnimationSequence.boxWidth/boxHeight: frame box; mirroring uses width)
                 s16 anchorX, anchorY   (boxAnchorX/boxAnchorY: the sprite's position in the box)
                 s16 sequenceId         (sequenceId: what setSequence/findSequence matches)
                 s16 variantMask        (variantMask: image loads if 0 or mask & loadFlags)
                 2 bytes ignored, s16 P (pointCount: attachment points per frame), 4 ignored
                 int32 pngOffset        (pngOffset: absolute offset of the PNG in the file)
                 4 ignored, int32 F (numFrames: frames), int32 C (cellCount: cells), 12 ignored
    for each sequence, F frames of 12 + 4P bytes:
                 int32 cellIndex, int32 durationMs, s16 offX, s16 offY, P x (s16 x, s16 y)
    for all sequences C x (s16 srcX, srcY)   (cellPositions: the cell in the PNG)
    for all sequences C x (s16 w, h)         (cellSizes)
    for all sequences C x (s16 x, y)         (cellAnchors: where the cell sits in the frame box)
    the PNGs, at their offsets; sequences with equal offsets share one Image.

A cell is drawn with its top-left at  pos - anchor + slot - off  (AnimatedSprite.updateBounds);
attachment points are in frame-box coordinates (Pet/Actor subtract getAnchorX/Y).
"""
import struct

import png as pnglib

HEADER = 12
SEQ_RECORD = 52


class Cell:
    def __init__(self, sx, sy, w, h, slot_x=0, slot_y=0):
        self.sx, self.sy, self.w, self.h = sx, sy, w, h
        self.slot_x, self.slot_y = slot_x, slot_y


class Frame:
    def __init__(self, cell, duration=200, off_x=0, off_y=0, points=()):
        self.cell, self.duration, self.off_x, self.off_y = cell, duration, off_x, off_y
        self.points = list(points)


class Seq:
    def __init__(self, sid, width, height, anchor_x, anchor_y, cells, frames, image,
                 points=0, variant=0):
        self.sid = sid
        self.width, self.height = width, height
        self.anchor_x, self.anchor_y = anchor_x, anchor_y
        self.cells = cells
        self.frames = frames
        self.image = image          # PNG bytes; equal bytes are stored once and shared
        self.points = points
        self.variant = variant
        for f in frames:
            if len(f.points) != points:
                raise ValueError("sequence %d: a frame has %d points, not %d" % (sid, len(f.points), points))


def build(seqs):
    if not seqs:
        raise ValueError("a sheet needs at least one sequence (AnimatedSprite.findSequence)")
    images = []
    for s in seqs:
        if s.image not in images:
            images.append(s.image)
    table = HEADER + 4 + SEQ_RECORD * len(seqs)
    table += sum(len(s.frames) * (12 + 4 * s.points) for s in seqs)
    table += 12 * sum(len(s.cells) for s in seqs)
    offsets = {}
    pos = table
    for im in images:
        offsets[im] = pos
        pos += len(im)
    out = bytearray(HEADER)
    out += struct.pack("<i", len(seqs))
    for s in seqs:
        if not s.frames or not s.cells:
            raise ValueError("sequence %d needs at least one frame and one cell" % s.sid)
        out += struct.pack("<i", len(s.image))
        out += struct.pack("<hhhhhh", s.width, s.height, s.anchor_x, s.anchor_y, s.sid, s.variant)
        out += struct.pack("<hh", 0, s.points)
        out += bytes(4)
        out += struct.pack("<i", offsets[s.image])
        out += bytes(4)
        out += struct.pack("<ii", len(s.frames), len(s.cells))
        out += bytes(12)
    for s in seqs:
        for f in s.frames:
            out += struct.pack("<iihh", f.cell, f.duration, f.off_x, f.off_y)
            for (x, y) in f.points:
                out += struct.pack("<hh", x, y)
    for s in seqs:
        for c in s.cells:
            out += struct.pack("<hh", c.sx, c.sy)
    for s in seqs:
        for c in s.cells:
            out += struct.pack("<hh", c.w, c.h)
    for s in seqs:
        for c in s.cells:
            out += struct.pack("<hh", c.slot_x, c.slot_y)
    assert len(out) == table
    for im in images:
        out += im
    return bytes(out)


# ---------------------------------------------------------------- reader (checks)

def _i32(d, o):
    return struct.unpack_from("<i", d, o)[0]


def _s16(d, o):
    return struct.unpack_from("<h", d, o)[0]


def parse(buf):
    """Re-implements SequenceSet.loadSprite on the readResource buffer (padded file)."""
    n = _i32(buf, 12)
    if n <= 0 or n > 1000:
        raise ValueError("sequence count %d" % n)
    soff = 16
    seqs = []
    for _ in range(n):
        s = {}
        s["png_len"] = _i32(buf, soff); soff += 4
        s["width"] = _s16(buf, soff); soff += 2
        s["height"] = _s16(buf, soff); soff += 2
        s["anchor_x"] = _s16(buf, soff); soff += 2
        s["anchor_y"] = _s16(buf, soff); soff += 2
        s["sid"] = _s16(buf, soff); soff += 2
        s["variant"] = _s16(buf, soff); soff += 2
        soff += 2
        s["points"] = _s16(buf, soff); soff += 2
        soff += 4
        s["png_off"] = _i32(buf, soff); soff += 4
        soff += 4
        s["F"] = _i32(buf, soff); soff += 4
        s["C"] = _i32(buf, soff); soff += 4
        soff += 12
        seqs.append(s)
    for s in seqs:
        frames = []
        for _ in range(s["F"]):
            cell = _i32(buf, soff); dur = _i32(buf, soff + 4)
            ox = _s16(buf, soff + 8); oy = _s16(buf, soff + 10)
            soff += 12
            pts = []
            for _ in range(s["points"]):
                pts.append((_s16(buf, soff), _s16(buf, soff + 2)))
                soff += 4
            frames.append(dict(cell=cell, duration=dur, off=(ox, oy), points=pts))
        s["frames"] = frames
    for key in ("src", "size", "slot"):
        for s in seqs:
            vals = []
            for _ in range(s["C"]):
                vals.append((_s16(buf, soff), _s16(buf, soff + 2)))
                soff += 4
            s[key] = vals
    s_end = soff
    for s in seqs:
        s["png"] = bytes(buf[s["png_off"]:s["png_off"] + s["png_len"]])
    return seqs, s_end


def find_sequence(seqs, sid):
    """AnimatedSprite.findSequence: exact id, else the last one for ids >= count, else the first."""
    for s in seqs:
        if s["sid"] == sid:
            return s
    if sid > 0 and sid >= len(seqs):
        return seqs[-1]
    return seqs[0]


def check(buf, palette=None, need=(), min_points=0, load_flags=-1, label=""):
    """Validates a padded sprite buffer the way the game uses it; returns a summary string.

    need: sequence ids the code selects (they must exist exactly);
    palette: 1028-byte palette applied like SequenceSet.decodeImage (or None);
    load_flags: AnimatedSprite.loadFlags (0 in the menus: only variant-0 images load).
    """
    seqs, end = parse(buf)
    where = "sprite %s" % label
    ids = [s["sid"] for s in seqs]
    for sid in need:
        if sid not in ids:
            raise ValueError("%s: sequence %d is selected by the code but missing (has %s)" % (where, sid, ids))
    decoded = {}
    for s in seqs:
        if s["png_off"] < end or s["png_off"] + s["png_len"] > len(buf):
            raise ValueError("%s: PNG of sequence %d outside the file" % (where, s["sid"]))
        if s["F"] < 1 or s["C"] < 1:
            raise ValueError("%s: sequence %d has no frames or cells" % (where, s["sid"]))
        if s["points"] < min_points:
            raise ValueError("%s: sequence %d has %d points, needs %d" % (where, s["sid"], s["points"], min_points))
        if s["variant"] != 0 and (load_flags & s["variant"]) == 0:
            raise ValueError("%s: sequence %d would not load (variant mask)" % (where, s["sid"]))
        key = s["png_off"]
        if key not in decoded:
            data = s["png"]
            if palette is not None:
                data = pnglib.apply_palette_like_java(data, palette)
            decoded[key] = pnglib.read(data)
        img = decoded[key]
        for f in s["frames"]:
            if not 0 <= f["cell"] < s["C"]:
                raise ValueError("%s: sequence %d frame cell %d of %d" % (where, s["sid"], f["cell"], s["C"]))
            if f["duration"] <= 0:
                raise ValueError("%s: sequence %d frame duration %d" % (where, s["sid"], f["duration"]))
        for (sx, sy), (w, h) in zip(s["src"], s["size"]):
            if w <= 0 or h <= 0 or sx < 0 or sy < 0 or sx + w > img["width"] or sy + h > img["height"]:
                raise ValueError("%s: sequence %d cell (%d,%d %dx%d) outside its %dx%d PNG"
                                 % (where, s["sid"], sx, sy, w, h, img["width"], img["height"]))
    return "%d seq (ids %s), %d image(s)" % (len(seqs), ranges(ids), len(decoded))


def ranges(ids):
    if not ids:
        return "-"
    ids = sorted(ids)
    out = []
    start = prev = ids[0]
    for i in ids[1:] + [None]:
        if i is not None and i == prev + 1:
            prev = i
            continue
        out.append(str(start) if start == prev else "%d-%d" % (start, prev))
        if i is not None:
            start = prev = i
    return ",".join(out)

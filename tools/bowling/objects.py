"""The archive's object types: each class writes its payload as the Java reader reads it
(`write`) and reads it back the same way (`read`, used by the self-check).

Type byte -> Java (reader):
  5 byte[] (cs n, n*3+4 bytes)         7 short[] frames (cs n, 8n cs)   25 short[] (cs n, n cs)
 13 short[2] (2 cs)   14 short[3] (3 bytes)   17 Text (cs n, n bytes with the final 0)
  9 GameObject(19) int table (int n, n int32)   10 GameObject(35) sound (int format, int n, n bytes)
  4 ImageSurface(1) PNG in pieces   12 ImageSurface(0) palette variant of a type-4 image
  6 BitmapFont sheet (untagged 7 frames, tagged image)
 15 GameObject(4) font (untagged 16 index, tagged 6 sheet, byte line gap)
 16 GameObject(18) font index (untagged 7 glyphs, int table length, cs line height)
 23 AnimNode(0) clock   24 AnimNode(3) keyframe track
 11/18/2/3 Label modes 0 sprite / 1 text / 2 colour box / 3 image
 19/20/1/21 WidgetGroup kinds 0 list / 1 button / 2 group / 3 scroller   22 GameScene(9) text field
"""
import struct

import png as pnglib
from archive import ArchiveError, archive_type, crc

# ------------------------------------------------------------------ plain data


@archive_type
class ByteArray:
    """type 5: byte[] of n*3+4 bytes (a PNG palette: n RGB entries + the PLTE CRC; or any
    table, padded to that length)."""
    TYPE = 5

    def __init__(self, data):
        if (len(data) - 4) % 3 or len(data) < 4:
            raise ArchiveError("type-5 arrays are n*3+4 bytes, not %d" % len(data))
        self.data = bytes(data)

    @classmethod
    def table(cls, raw):
        n = max(0, -(-(len(raw) - 4) // 3))
        return cls(bytes(raw) + bytes(n * 3 + 4 - len(raw)))

    @classmethod
    def palette(cls, colours):
        rgb = b"".join(bytes(c[:3]) for c in colours)
        return cls(rgb + struct.pack(">I", crc(b"PLTE" + rgb)))

    def entries(self):
        return (len(self.data) - 4) // 3

    def write(self, w):
        w.cs(self.entries())
        w.raw(self.data)

    @classmethod
    def read(cls, r):
        return cls(r.raw(r.cs() * 3 + 4))


@archive_type
class Frames:
    """type 7: rows of 8 shorts. Sprite frames: sheet x, y, w, h, draw dx, dy, frame
    width, height. Glyphs: sheet x, y, w, h, bearing, dy, advance, character code."""
    TYPE = 7

    def __init__(self, rows):
        self.rows = [tuple(r) for r in rows]
        for r in self.rows:
            if len(r) != 8:
                raise ArchiveError("a frame row has %d values, not 8" % len(r))

    def write(self, w):
        w.cs(len(self.rows))
        for row in self.rows:
            for v in row:
                w.cs(v)

    @classmethod
    def read(cls, r):
        n = r.cs()
        return cls([tuple(r.cs() for _ in range(8)) for _ in range(n)])


@archive_type
class Shorts:
    """type 25: short[] (keyframe track, GameObject.createTrack layout)."""
    TYPE = 25

    def __init__(self, values):
        self.values = list(values)

    def write(self, w):
        w.cs(len(self.values))
        for v in self.values:
            w.cs(v)

    @classmethod
    def read(cls, r):
        return cls([r.cs() for _ in range(r.cs())])


@archive_type
class Text:
    """type 17: Text; Latin-1 bytes and the terminating 0 (strlen walks to it)."""
    TYPE = 17

    def __init__(self, s):
        self.s = s
        self.data = s.encode("latin-1") + b"\0"

    def write(self, w):
        w.cs(len(self.data))
        w.raw(self.data)

    @classmethod
    def read(cls, r):
        data = r.raw(r.cs())
        if not data or data[-1] != 0:
            raise ArchiveError("text without its terminating 0")
        return cls(data[:-1].decode("latin-1"))

    def __repr__(self):
        return "Text(%r)" % self.s


@archive_type
class IntTable:
    """type 9: GameObject(19): int n, then n big-endian ints (loadFrom)."""
    TYPE = 9

    def __init__(self, values):
        self.values = list(values)

    def write(self, w):
        w.int(len(self.values))
        for v in self.values:
            w.int(v)

    @classmethod
    def read(cls, r):
        return cls([r.int() for _ in range(r.int())])


@archive_type
class Sound:
    """type 10: GameObject(35): int format (1 = audio/midi), int n, n bytes."""
    TYPE = 10

    def __init__(self, data, fmt=1):
        self.fmt = fmt
        self.data = bytes(data)

    def write(self, w):
        w.int(self.fmt)
        w.int(len(self.data))
        w.raw(self.data)

    @classmethod
    def read(cls, r):
        fmt = r.int()
        return cls(r.raw(r.int()), fmt)


# ------------------------------------------------------------------ images


def png_chunks(data):
    out = []
    off = 8
    while off < len(data):
        n = struct.unpack(">I", data[off:off + 4])[0]
        out.append((data[off + 4:off + 8], data[off + 8:off + 8 + n], data[off + 8 + n:off + 12 + n]))
        off += 12 + n
    return out


SIG16 = b"\x89PNG\r\n\x1a\n\x00\x00\x00\x0dIHDR"
IEND = b"\x00\x00\x00\x00IEND\xae\x42\x60\x82"


@archive_type
class Image:
    """type 4: ImageSurface(1), an indexed PNG cut into the pieces ImageSurface.writeTo
    reads; the code puts the signature, the chunk lengths and tags and IEND back:
        int dataLen (17 + [tRNS n + 4] + 4 + IDAT body + 4), cs PLTE entries (> 0),
        cs tRNS length (0 = none), bool keepBuffer (1 for images with palette variants),
        IHDR body + CRC (17), [tRNS body + CRC], IDAT length (4), IDAT body + CRC,
        then the palette as an untagged type-5 object (RGB entries + PLTE CRC)."""
    TYPE = 4

    def __init__(self, png, keep=False):
        self.png = png
        self.keep = keep
        parts = {}
        for tag, body, c in png_chunks(png):
            if tag in parts:
                raise ArchiveError("PNG with two %r chunks" % tag)
            parts[tag] = (body, c)
        if set(parts) - {b"IHDR", b"PLTE", b"tRNS", b"IDAT", b"IEND"} or b"PLTE" not in parts:
            raise ArchiveError("only indexed PNGs with one IDAT fit the archive")
        self.ihdr = parts[b"IHDR"][0] + parts[b"IHDR"][1]
        self.trns = parts[b"tRNS"][0] + parts[b"tRNS"][1] if b"tRNS" in parts else b""
        self.idat = parts[b"IDAT"]
        self.palette = ByteArray(parts[b"PLTE"][0] + parts[b"PLTE"][1])
        self.width, self.height = struct.unpack(">II", self.ihdr[:8])

    def write(self, w):
        body, c = self.idat
        w.int(17 + (len(self.trns) if self.trns else 0) + 4 + len(body) + 4)
        w.cs(self.palette.entries())
        w.cs(len(self.trns) - 4 if self.trns else 0)
        w.bool(self.keep)
        w.raw(self.ihdr)
        w.raw(self.trns)
        w.raw(struct.pack(">I", len(body)))
        w.raw(body + c)
        w.obj(self.palette, 5, False)

    @classmethod
    def read(cls, r):
        """ImageSurface.writeTo with its tag constants restored."""
        data_len = r.int()
        colours = r.cs()
        extra = r.cs()
        keep = r.bool()
        if colours <= 0:
            raise ArchiveError("type-4 image without palette entries (buildImage writes PLTE at 33)")
        image_len = data_len
        out = bytearray(SIG16) + r.raw(17)
        plte_at = len(out)
        out += bytes(colours * 3 + 12)
        if extra > 0:
            out += struct.pack(">I", extra) + b"tRNS" + r.raw(extra + 4)
            image_len = data_len - (extra + 4)
        out += r.raw(4) + b"IDAT" + r.raw(image_len - 21) + IEND
        pal = r.obj(5, False, ByteArray)
        if pal.entries() != colours:
            raise ArchiveError("palette has %d entries, the image says %d" % (pal.entries(), colours))
        out[plte_at:plte_at + 8] = struct.pack(">I", colours * 3) + b"PLTE"
        out[plte_at + 8:plte_at + 8 + len(pal.data)] = pal.data
        png = bytes(out)
        pnglib.read(png)        # every chunk CRC checked, pixels decoded
        img = cls(png, keep)
        return img


@archive_type
class PaletteImage:
    """type 12: ImageSurface(0), the image of a type-4 source (stored with keepBuffer) with
    another palette of the same length: tagged source, then an untagged type-5 palette."""
    TYPE = 12

    def __init__(self, source, colours):
        self.source = source
        self.palette = colours if isinstance(colours, ByteArray) else ByteArray.palette(colours)
        if isinstance(source, Image):
            if not source.keep:
                raise ArchiveError("a palette variant needs its source stored with keepBuffer")
            if source.palette.entries() != self.palette.entries():
                raise ArchiveError("palette variant with %d entries, source has %d"
                                   % (self.palette.entries(), source.palette.entries()))
            self.width, self.height = source.width, source.height

    def write(self, w):
        w.obj(self.source, -21, True)
        w.obj(self.palette, 5, False)

    @classmethod
    def read(cls, r):
        src = r.obj(-21, True, Image)
        if src is None or not src.keep:
            raise ArchiveError("palette variant of an image without its buffer")
        pal = r.obj(5, False, ByteArray)
        v = cls(src, pal)
        png = bytearray(src.png)
        png[41:41 + len(pal.data)] = pal.data
        pnglib.read(bytes(png))
        return v


@archive_type
class Sheet:
    """type 6: BitmapFont: untagged type-7 frames, then a tagged image (4 or 12)."""
    TYPE = 6

    def __init__(self, frames, image):
        self.frames = frames if isinstance(frames, Frames) else Frames(frames)
        self.image = image
        for i, row in enumerate(self.frames.rows):
            if image is not None and (row[0] + row[2] > image.width or row[1] + row[3] > image.height):
                raise ArchiveError("frame %d lies outside its %dx%d image" % (i, image.width, image.height))

    def write(self, w):
        w.obj(self.frames, 7, False)
        w.obj(self.image, -21, True)

    @classmethod
    def read(cls, r):
        frames = r.obj(7, False, Frames)
        image = r.obj(-21, True, (Image, PaletteImage))
        return cls(frames, image)

    def count(self):
        return len(self.frames.rows)


@archive_type
class FontIndex:
    """type 16 (always untagged inside a font): glyph rows (type 7, the same object as the
    sheet's frames), int length of GameObject.lookupTable (3 + character range), cs line
    height (lookupTable[0] = fontHeight)."""
    TYPE = 16

    def __init__(self, glyphs, line_height):
        self.glyphs = glyphs
        codes = [row[7] & 0xFF for row in glyphs.rows]
        self.table_len = 3 + max(codes) - min(codes) + 1
        self.line_height = line_height

    def write(self, w):
        w.obj(self.glyphs, 7, False)
        w.int(self.table_len)
        w.cs(self.line_height)

    @classmethod
    def read(cls, r):
        glyphs = r.obj(7, False, Frames)
        n = r.int()
        v = cls(glyphs, r.cs())
        if n < v.table_len:
            raise ArchiveError("font table of %d entries, the glyphs need %d" % (n, v.table_len))
        return v


@archive_type
class Font:
    """type 15: GameObject(4): untagged font index, tagged glyph sheet, byte line gap."""
    TYPE = 15

    def __init__(self, index, sheet, gap):
        self.index, self.sheet, self.gap = index, sheet, gap
        if len(index.glyphs.rows) >= 255:
            raise ArchiveError("a font has at most 254 glyphs (255 means none)")

    def write(self, w):
        w.obj(self.index, 16, False)
        w.obj(self.sheet, 6, True)
        w.byte(self.gap)

    @classmethod
    def read(cls, r):
        index = r.obj(16, False, FontIndex)
        sheet = r.obj(6, True, Sheet)
        return cls(index, sheet, r.byte())

    def width(self, s):
        adv = {row[7] & 0xFF: row[6] for row in self.index.glyphs.rows}
        return sum(adv.get(b, 0) for b in s.encode("latin-1"))


# ------------------------------------------------------------------ animation


@archive_type
class Clock:
    """type 23: AnimNode(0): int position, bool frozen, int speed (16.16), int n, n tagged nodes."""
    TYPE = 23

    def __init__(self, children=(), position=0, frozen=True, speed=0x10000):
        self.children = list(children)
        self.position, self.frozen, self.speed = position, frozen, speed

    def write(self, w):
        w.int(self.position)
        w.bool(self.frozen)
        w.int(self.speed)
        w.int(len(self.children))
        for c in self.children:
            w.obj(c, -1, True)

    @classmethod
    def read(cls, r):
        pos, frozen, speed = r.int(), r.bool(), r.int()
        return cls([r.obj(-1, True) for _ in range(r.int())], pos, frozen, speed)


def track_data(keys, channels=1, loop=0, blend=1):
    """GameObject.createTrack layout with 16-bit values: [0] key count, [1] channels,
    [2] stride 2, [3] shift 0, [4] 1 = interpolate, [5] loop length (0 = none), [6] -1,
    then the key times, then the values (key-major)."""
    out = [len(keys), channels, 2, 0, blend, loop, -1]
    out += [t for t, _ in keys]
    for _, vals in keys:
        vals = list(vals) if isinstance(vals, (list, tuple)) else [vals]
        if len(vals) != channels:
            raise ArchiveError("a key has %d values, the track %d channels" % (len(vals), channels))
        out += vals
    return Shorts(out)


@archive_type
class Track:
    """type 24: AnimNode(3): tagged target widget, int property slot (7 frame, 8 colour,
    13 bounds), bool (setFlipped: false = values relative to the target's own), then the
    untagged type-25 data (track_data)."""
    TYPE = 24

    def __init__(self, target, slot, keys, channels=1, absolute=True, loop=0):
        self.target, self.slot, self.absolute = target, slot, absolute
        self.data = keys if isinstance(keys, Shorts) else track_data(keys, channels, loop)

    def write(self, w):
        w.obj(self.target, -1, True)
        w.int(self.slot)
        w.bool(self.absolute)
        w.obj(self.data, 25, False)

    @classmethod
    def read(cls, r):
        target = r.obj(-1, True)
        slot = r.int()
        absolute = r.bool()
        return cls(target, slot, r.obj(25, False, Shorts), absolute=absolute)

"""The packed archive /simsbowling.0: writer and a Python copy of the Java reader.

File (one part; the game opens "/simsbowling." + part, GameObject(Text,5)):
    int32 chunkSize (0 = everything in this one file), int32 totalSize (header included)
    cs count, then count x int32: the absolute offset of each block (GameObject.initReader)
Block (Bundle.load):
    bool deferred (0), int32 depCount (0), int32 entryCount, int32 slotCount, the entries
Object (Bundle.readObject): cs code, 0 = a new object, 1 = null, k >= 2 =
reference k-2: first into the entries of the chained bundles (in chain order), then into
the slots of this block (every new object takes the next slot, numbered before its payload
is read, so nested objects come after their parent). A new object is followed by its type
byte when the reader asks for a tagged object, then its payload (the classes below).
cs = compact short (readCompactShort): bits 0-6 in the first byte's bits 1-7, bit 0 set
when another byte follows; 7 more bits per byte, three bytes at most, sign-extended.
"""
import struct
import zlib


def to_short(v):
    return ((v + 32768) & 0xFFFF) - 32768


def cs_bytes(v):
    v = to_short(v)
    if -64 <= v <= 63:
        return bytes([(v << 1) & 0xFE])
    if -8192 <= v <= 8191:
        return bytes([((v & 0x7F) << 1) | 1, ((v >> 7) & 0x7F) << 1])
    return bytes([((v & 0x7F) << 1) | 1, (((v >> 7) & 0x7F) << 1) | 1, ((v >> 14) & 0x7F) << 1])


class ArchiveError(Exception):
    pass


# --------------------------------------------------------------------------- writer

class Writer:
    """Writes one block. `chain` is the list of entry lists of the chained bundles
    (Bundle.getChild: 20 -> [0, 11], 21 -> [20], 24 -> [20, 21],
    25..39 -> [20, 21, 13], 40 -> [20, 12]); an object found there is written as a
    reference to that entry."""

    def __init__(self, chain=(), bid=None):
        self.bid = bid
        self.buf = bytearray()
        self.chain = [list(c) for c in chain]
        self.slots = {}
        self.keep = []

    def byte(self, v):
        self.buf += struct.pack(">b", to_byte(v))

    def bool(self, v):
        self.buf.append(1 if v else 0)

    def int(self, v):
        self.buf += struct.pack(">i", to_int(v))

    def cs(self, v):
        self.buf += cs_bytes(v)

    def raw(self, data):
        self.buf += bytes(data)

    def obj(self, o, hint=0, tagged=True):
        """readObject(hint, tagged, ...): o is an archive object, a Ref or None."""
        if o is None:
            self.cs(1)
            return
        base = 0
        for entries in self.chain:
            for i, e in enumerate(entries):
                if e is o or (isinstance(o, Ref) and o.target is e):
                    self.cs(2 + base + i)
                    return
            base += len(entries)
        if isinstance(o, Ref):
            o = o.target
        if id(o) in self.slots:
            self.cs(2 + base + self.slots[id(o)])
            return
        if not tagged and hint != o.TYPE:
            raise ArchiveError("%s written where the reader expects untagged type %d" % (o.__class__.__name__, hint))
        home = getattr(o, "home", self.bid)
        if home != self.bid:
            raise ArchiveError("block %s would copy an object of bundle %s that it cannot reach through its chain"
                               % (self.bid, home))
        self.cs(0)
        if tagged:
            self.byte(o.TYPE)
        self.slots[id(o)] = len(self.slots)
        self.keep.append(o)
        o.write(self)


def to_byte(v):
    return ((v + 128) & 0xFF) - 128


def to_int(v):
    return ((v + 2 ** 31) & 0xFFFFFFFF) - 2 ** 31


class Ref:
    """An explicit reference to an object that must come from a chained bundle."""

    def __init__(self, target):
        self.target = target


def build_block(entries, chain=(), bid=None):
    """A block's bytes. Entries carry `home` (the bundle they belong to): writing one into
    another bundle's block other than as a chain reference is an error."""
    w = Writer(chain, bid)
    for e in entries:
        w.obj(e, 0, True)
    body = bytes(w.buf)
    head = struct.pack(">?iii", False, 0, len(entries), len(w.slots))
    return head + body


def build_archive(blocks, count):
    """blocks: {block id: bytes}; ids without a block of their own may name another id
    (aliases: {49: 41}) to share its offset. Returns the file."""
    header = 8 + len(cs_bytes(count)) + 4 * count
    offsets = {}
    body = bytearray()
    for bid, data in sorted((k, v) for k, v in blocks.items() if isinstance(v, (bytes, bytearray))):
        offsets[bid] = header + len(body)
        body += data
    table = []
    for i in range(count):
        v = blocks.get(i)
        if isinstance(v, int):
            v = offsets[v]
        elif i in offsets:
            v = offsets[i]
        else:
            raise ArchiveError("block %d has no content" % i)
        table.append(v)
    total = header + len(body)
    out = struct.pack(">ii", 0, total) + cs_bytes(count) + b"".join(struct.pack(">i", o) for o in table)
    return out + bytes(body)


# --------------------------------------------------------------------------- reader

class Reader:
    """Reads a block as Bundle does; objects come back as ReadObj
    (type, fields) so the checks can look at them."""

    def __init__(self, data, offset, chain=()):
        self.data = data
        self.pos = offset
        self.chain = chain      # list of entry lists of the chained bundles
        self.slots = []
        self.slot_count = 0

    def sbyte(self):
        if self.pos >= len(self.data):
            raise ArchiveError("read past the end of the archive")
        v = self.data[self.pos]
        self.pos += 1
        return v - 256 if v > 127 else v

    def byte(self):
        return self.sbyte()

    def bool(self):
        return self.sbyte() != 0

    def int(self):
        v = struct.unpack(">i", self.data[self.pos:self.pos + 4])[0]
        self.pos += 4
        return v

    def cs(self):
        b = self.sbyte()
        r = b >> 1
        if b & 1:
            b = self.sbyte()
            r = (r & 127) | ((b << 6) & ~127)
            if b & 1:
                b = self.sbyte()
                r = (r & 16383) | ((b << 13) & ~16383)
        return to_short(r)

    def raw(self, n):
        if self.pos + n > len(self.data):
            raise ArchiveError("read past the end of the archive")
        v = self.data[self.pos:self.pos + n]
        self.pos += n
        return v

    def obj(self, hint=0, tagged=True, expect=None):
        code = self.cs()
        if code == 0:
            t = self.byte() if tagged else hint
            cls = TYPES.get(t)
            if cls is None:
                raise ArchiveError("unknown object type %d at %d" % (t, self.pos))
            index = len(self.slots)
            if index >= self.slot_count:
                raise ArchiveError("more objects than the block's slot count %d" % self.slot_count)
            self.slots.append(None)
            o = cls.read(self)
            self.slots[index] = o
        elif code == 1:
            o = None
        else:
            code -= 2
            o = None
            for entries in self.chain:
                if code < len(entries):
                    o = entries[code]
                    break
                code -= len(entries)
            else:
                if code < len(self.slots) and self.slots[code] is not None:
                    o = self.slots[code]
                else:
                    raise ArchiveError("reference to slot %d, not read yet" % code)
        if expect is not None and o is not None and not isinstance(o, expect):
            raise ArchiveError("got %s where the code casts to %s" % (o.__class__.__name__, expect))
        return o


def read_header(data):
    chunk, total = struct.unpack(">ii", data[:8])
    if chunk != 0 or total != len(data):
        raise ArchiveError("header says chunk %d total %d, file is %d bytes" % (chunk, total, len(data)))
    r = Reader(data, 8)
    count = r.cs()
    return [r.int() for _ in range(count)]


def read_block(data, offset, chain=()):
    r = Reader(data, offset, chain)
    if r.bool():
        raise ArchiveError("block at %d is deferred (it would never load)" % offset)
    for _ in range(r.int()):
        r.cs()
    n = r.int()
    r.slot_count = r.int()
    entries = [r.obj(0, True) for _ in range(n)]
    return entries, r.pos, len(r.slots), r.slot_count


# the object classes register here: TYPES[type byte] = class
TYPES = {}


def archive_type(cls):
    TYPES[cls.TYPE] = cls
    return cls


def crc(data):
    return zlib.crc32(data) & 0xFFFFFFFF

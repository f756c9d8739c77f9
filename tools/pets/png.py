"""Minimal indexed-colour PNG writer and reader (standard library only).

The writer makes the smallest PNGs it can for flat placeholder art; the reader is
used by the self-checks: it verifies every chunk CRC, inflates and unfilters the
pixel data and returns the palette indices, so a broken file fails the build.
"""
import struct
import zlib

SIG = b"\x89PNG\r\n\x1a\n"


def chunk(ctype, data):
    c = ctype + data
    return struct.pack(">I", len(data)) + c + struct.pack(">I", zlib.crc32(c) & 0xFFFFFFFF)


def _pack_row(row, depth):
    if depth == 8:
        return bytes(row)
    per = 8 // depth
    out = bytearray()
    for i in range(0, len(row), per):
        b = 0
        part = row[i:i + per]
        for j in range(per):
            v = part[j] if j < len(part) else 0
            b = (b << depth) | v
        out.append(b)
    return bytes(out)


def _filter(rows, ftype):
    out = bytearray()
    prev = bytes(len(rows[0])) if rows else b""
    for r in rows:
        out.append(ftype)
        if ftype == 0:
            out += r
        elif ftype == 1:      # Sub, 1 byte per pixel for packed/8-bit indexed
            out += bytes((r[i] - (r[i - 1] if i else 0)) & 255 for i in range(len(r)))
        elif ftype == 2:      # Up
            out += bytes((r[i] - prev[i]) & 255 for i in range(len(r)))
        prev = r
    return bytes(out)


def write_indexed(pixels, palette, alpha=None, depth=None, plte_entries=None):
    """pixels: list of rows of palette indices; palette: list of (r, g, b).

    alpha: optional list of alpha values for the first palette entries (tRNS).
    plte_entries: pad the PLTE chunk to exactly this many entries (palette swaps
    need a fixed PLTE length, see sprites.PALETTE_ENTRIES).
    """
    h = len(pixels)
    w = len(pixels[0])
    pal = list(palette)
    if plte_entries is not None:
        if len(pal) > plte_entries:
            raise ValueError("palette has %d entries, more than %d" % (len(pal), plte_entries))
        pal += [pal[-1]] * (plte_entries - len(pal))
    n = len(pal)
    top = max(max(r) for r in pixels)
    if top >= n:
        raise ValueError("pixel index %d outside a %d-entry palette" % (top, n))
    if depth is None:
        depth = 1 if n <= 2 else 2 if n <= 4 else 4 if n <= 16 else 8
    rows = [_pack_row(r, depth) for r in pixels]
    best = None
    for f in (0, 1, 2):
        z = zlib.compress(_filter(rows, f), 9)
        if best is None or len(z) < len(best):
            best = z
    out = SIG
    out += chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, depth, 3, 0, 0, 0))
    out += chunk(b"PLTE", b"".join(bytes(c) for c in pal))
    if alpha:
        out += chunk(b"tRNS", bytes(alpha))
    out += chunk(b"IDAT", best)
    out += chunk(b"IEND", b"")
    return out


class PngError(Exception):
    pass


def read(data):
    """Parses a PNG strictly; returns dict(width, height, depth, ctype, palette, alpha, pixels)."""
    if data[:8] != SIG:
        raise PngError("bad signature")
    off = 8
    info = {}
    idat = b""
    palette = None
    alpha = None
    seen_end = False
    while off < len(data):
        if off + 8 > len(data):
            raise PngError("truncated chunk header at %d" % off)
        (length,) = struct.unpack(">I", data[off:off + 4])
        ctype = data[off + 4:off + 8]
        body = data[off + 8:off + 8 + length]
        if len(body) != length or off + 12 + length > len(data):
            raise PngError("truncated %r chunk" % ctype)
        (crc,) = struct.unpack(">I", data[off + 8 + length:off + 12 + length])
        if zlib.crc32(ctype + body) & 0xFFFFFFFF != crc:
            raise PngError("CRC mismatch in %r chunk" % ctype)
        if ctype == b"IHDR":
            w, h, depth, ct, comp, filt, inter = struct.unpack(">IIBBBBB", body)
            info.update(width=w, height=h, depth=depth, ctype=ct)
            if comp or filt or inter:
                raise PngError("unsupported IHDR options")
        elif ctype == b"PLTE":
            if length % 3:
                raise PngError("PLTE length not a multiple of 3")
            palette = [tuple(body[i:i + 3]) for i in range(0, length, 3)]
        elif ctype == b"tRNS":
            alpha = list(body)
        elif ctype == b"IDAT":
            idat += body
        elif ctype == b"IEND":
            seen_end = True
            off += 12 + length
            break
        off += 12 + length
    if not seen_end:
        raise PngError("no IEND")
    if off != len(data):
        raise PngError("%d bytes after IEND" % (len(data) - off))
    w, h, depth, ct = info["width"], info["height"], info["depth"], info["ctype"]
    channels = {0: 1, 2: 3, 3: 1, 4: 2, 6: 4}[ct]
    bpp = max(1, channels * depth // 8)
    rowbytes = (w * channels * depth + 7) // 8
    raw = zlib.decompress(idat)
    if len(raw) != h * (rowbytes + 1):
        raise PngError("pixel data is %d bytes, expected %d" % (len(raw), h * (rowbytes + 1)))
    rows = []
    prev = bytearray(rowbytes)
    for y in range(h):
        f = raw[y * (rowbytes + 1)]
        line = bytearray(raw[y * (rowbytes + 1) + 1:(y + 1) * (rowbytes + 1)])
        for i in range(rowbytes):
            a = line[i - bpp] if i >= bpp else 0
            b = prev[i]
            c = prev[i - bpp] if i >= bpp else 0
            if f == 0:
                p = 0
            elif f == 1:
                p = a
            elif f == 2:
                p = b
            elif f == 3:
                p = (a + b) // 2
            elif f == 4:
                pa, pb, pc = abs(b - c), abs(a - c), abs(a + b - 2 * c)
                p = a if pa <= pb and pa <= pc else b if pb <= pc else c
            else:
                raise PngError("bad filter type %d" % f)
            line[i] = (line[i] + p) & 255
        rows.append(bytes(line))
        prev = line
    pixels = None
    if ct == 3:
        if palette is None:
            raise PngError("indexed PNG without PLTE")
        pixels = []
        for r in rows:
            vals = []
            for x in range(w):
                bit = x * depth
                v = (r[bit // 8] >> (8 - depth - bit % 8)) & ((1 << depth) - 1)
                if v >= len(palette):
                    raise PngError("pixel index %d outside the %d-entry PLTE" % (v, len(palette)))
                vals.append(v)
            pixels.append(vals)
    return dict(width=w, height=h, depth=depth, ctype=ct, palette=palette, alpha=alpha, pixels=pixels)


def apply_palette_like_java(png, pal):
    """SequenceSet.decodeImage: overwrite the PLTE entries with palette (R,G,B,pad)
    entries and the PLTE CRC with the palette's last 4 bytes. Returns the new PNG."""
    img = bytearray(png)
    off = 8
    while off < len(img):
        size = struct.unpack(">I", img[off:off + 4])[0]
        off += 4
        ctype = struct.unpack(">I", img[off:off + 4])[0]
        off += 4
        if ctype == 1347179589:   # 'PLTE'
            i = 0
            j = 0
            while i < size and j < len(pal) - 4:
                img[off + i] = pal[j]
                img[off + i + 1] = pal[j + 1]
                img[off + i + 2] = pal[j + 2]
                j += 4
                i += 3
            img[off + size:off + size + 4] = pal[len(pal) - 4:]
        off += size + 4
    return bytes(img)

"""Draws a widget tree roughly as the game would (for looking at layouts: gen.py --preview DIR).
Boxes fill, labels draw with their bitmap font (one line, or wrapped at spaces), pictures
and sprites draw their image or frame. Positions are relative to the parent container."""
import struct
import zlib

import png as pnglib
from objects import Image, PaletteImage
from widgets import Box, Container, Label, Picture, Sprite


def decode(img):
    """RGBA rows of a type-4 or type-12 image."""
    if isinstance(img, PaletteImage):
        src = decode_indices(img.source)
        pal = img.palette.data
    else:
        src = decode_indices(img)
        pal = img.palette.data
    colours = [tuple(pal[i * 3:i * 3 + 3]) for i in range((len(pal) - 4) // 3)]
    base = img.source if isinstance(img, PaletteImage) else img
    alpha = list(base.trns[:-4]) if base.trns else []
    return [[colours[v] + ((alpha[v] if v < len(alpha) else 255),) for v in row] for row in src]


_cache = {}


def decode_indices(img):
    if id(img) not in _cache:
        _cache[id(img)] = pnglib.read(img.png)["pixels"]
    return _cache[id(img)]


class Screen:
    def __init__(self, w=240, h=320):
        self.w, self.h = w, h
        self.px = [[(0, 0, 0)] * w for _ in range(h)]

    def put(self, x, y, rgba):
        if 0 <= x < self.w and 0 <= y < self.h and rgba[3]:
            self.px[y][x] = rgba[:3]

    def blit(self, rows, x, y, sx=0, sy=0, w=None, h=None):
        w = len(rows[0]) if w is None else w
        h = len(rows) if h is None else h
        for yy in range(h):
            for xx in range(w):
                self.put(x + xx, y + yy, rows[sy + yy][sx + xx])

    def draw(self, wdg, ox=0, oy=0):
        if not wdg.visible:
            return
        x, y = ox + wdg.x, oy + wdg.y
        if isinstance(wdg, Box):
            for yy in range(wdg.h):
                for xx in range(wdg.w):
                    self.put(x + xx, y + yy, wdg.rgb + (255,))
        elif isinstance(wdg, Picture):
            self.blit(decode(wdg.image), x, y)
        elif isinstance(wdg, Sprite):
            fx, fy, fw, fh, dx, dy, _, _ = wdg.sheet.frames.rows[wdg.frame % wdg.sheet.count()]
            self.blit(decode(wdg.sheet.image), x + dx, y + dy, fx, fy, fw, fh)
        elif isinstance(wdg, Label):
            self.text(wdg, x, y)
        if isinstance(wdg, Container):
            for c in wdg.children:
                self.draw(c, x - wdg.off_x, y - wdg.off_y)

    def text(self, lab, x, y):
        font = lab.font
        rows = {r[7]: r for r in font.index.glyphs.rows}
        sheet = decode(font.sheet.image)
        lines = [lab.text.s.replace("\r", "\n")]
        if lab.wrap and lab.w:
            lines = []
            for para in lab.text.s.split("\r"):
                line = ""
                for word in para.split(" "):
                    cand = (line + " " + word).strip() if line else word
                    if line and font.width(cand) > lab.w:
                        lines.append(line)
                        line = word
                    else:
                        line = cand
                lines.append(line)
        lh = font.index.line_height + font.gap
        for n, line in enumerate(lines):
            width = font.width(line)
            cx = x + (0 if lab.align == 0 else (lab.w - width) // (2 if lab.align == 1 else 1))
            for ch in line.encode("latin-1"):
                if ch in rows:
                    sx, sy, w, h, _, dy, adv, _ = rows[ch]
                    self.blit(sheet, cx, y + n * lh + dy, sx, sy, w, h)
                    cx += adv

    def save(self, path):
        raw = b"".join(b"\0" + bytes(c for p in row for c in p) for row in self.px)
        def chunk(t, d):
            return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
        data = pnglib.SIG + chunk(b"IHDR", struct.pack(">IIBBBBB", self.w, self.h, 8, 2, 0, 0, 0))
        data += chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b"")
        with open(path, "wb") as f:
            f.write(data)


def with_highlight(root, lst, bar, flag):
    """What BowlingScreen adds to a menu screen: the highlight bar behind the selected item
    (updateHighlight/moveHighlight, item 0 selected) and the language flag (bindSoftKeys)."""
    item = lst.items[0]
    if not item.children:                 # a passive list (mood, before the match): no bar
        root.children.append(flag)
        return
    cap = item.children[0]
    ax = lst.x + lst.cursor.x + item.x + cap.x
    ay = lst.y + lst.cursor.y + item.y
    left = ax - 10
    body, caps, mark = bar.children
    body.x, body.w, body.h = left, root.w - left, 24
    caps.x = left - caps.w
    mark.x = ax - 12
    bar.y, bar.visible = ay, True
    root.children.insert(2, bar)
    root.children.append(flag)


def render_screens(b, outdir, name="Bob"):
    """Pictures of the menu screens with English texts: loading, splash, title, language
    menu, sound prompt, home."""
    import os
    from objects import Text
    os.makedirs(outdir, exist_ok=True)
    bar, flag = b[21][9], b[21][21]
    shots = {"0-loading": b[0][0], "22-splash": b[22][0], "23-title": b[23][0]}
    e = b[24]
    with_highlight(e[0], e[1], bar, flag)
    shots["24-language"] = e[0]
    s = Screen()
    s.draw(e[0])
    s.save(os.path.join(outdir, "24-language.png"))
    e[0].children.remove(bar)
    e[0].children.remove(flag)
    e = b[29]
    e[6].text, e[7].text = e[25], e[20]
    e[2].children[0].text, e[3].children[0].text = e[27], e[26]
    e[1].y = 96
    with_highlight(e[0], e[1], bar, flag)
    shots["29-sound"] = e[0]
    s = Screen()
    s.draw(e[0])
    s.save(os.path.join(outdir, "29-sound.png"))
    e[0].children.remove(bar)
    e[0].children.remove(flag)
    e = b[32]
    e[4].text = Text(e[5].s + name)
    for w in b[5][:3]:
        w.x, w.y = (e[6].w - w.w) // 2, e[6].h - w.h - 1
        e[6].children.append(w)
    frame = b[21][18]
    frame.x = (e[6].parent.w - frame.w) // 2
    e[6].parent.children.append(frame)
    with_highlight(e[0], e[1], bar, flag)
    s = Screen()
    s.draw(e[0])
    s.save(os.path.join(outdir, "32-home.png"))
    for n, root in shots.items():
        if n.startswith(("0-", "22", "23")):
            s = Screen()
            s.draw(root)
            s.save(os.path.join(outdir, n + ".png"))


def render_all(b, outdir):
    """Every bindRoot screen as the archive leaves it (no code-set texts), highlight on item 0."""
    import os
    from widgets import Menu
    os.makedirs(outdir, exist_ok=True)
    bar, flag = b[21][9], b[21][21]
    for bid in range(25, 40):
        e = b[bid]
        if not e:
            continue
        root = e[0]
        if isinstance(e[1], Menu) and e[1].items:
            with_highlight(root, e[1], bar, flag)
        s = Screen()
        s.draw(root)
        s.save(os.path.join(outdir, "%d.png" % bid))
        for w in (bar, flag):
            if w in root.children:
                root.children.remove(w)

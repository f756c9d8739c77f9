"""A plain 5x7 pixel font (with descenders and room for accents) for the bitmap fonts
(archive type 15). Glyph cells are 10 rows: 2 accent rows, 7 body rows (capitals and
digits), 1 descender row. Accented Latin-1 letters are composed from the base letter and
an accent pattern (unicodedata), so every letter de/en/es/fr/it texts use is covered.
Each glyph is drawn with a one-pixel shadow (right and down) so text reads on any
background; palette index 1 is the ink, 2 the shadow, 0 transparent."""
import unicodedata

# 7 body rows (8 with a descender row), '#' ink. Lowercase letters sit in rows 2-6.
GLYPHS = {
    " ": "..... ..... ..... ..... ..... ..... .....",
    "!": "..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..",
    '"': ".#.#. .#.#. ..... ..... ..... ..... .....",
    "#": ".#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.",
    "$": "..#.. .#### #.#.. .###. ..#.# ####. ..#..",
    "%": "##... ##..# ...#. ..#.. .#... #..## ...##",
    "&": ".##.. #..#. #.#.. .#... #.#.# #..#. .##.#",
    "'": "..#.. ..#.. ..... ..... ..... ..... .....",
    "(": "...#. ..#.. .#... .#... .#... ..#.. ...#.",
    ")": ".#... ..#.. ...#. ...#. ...#. ..#.. .#...",
    "*": "..... ..#.. #.#.# .###. #.#.# ..#.. .....",
    "+": "..... ..#.. ..#.. ##### ..#.. ..#.. .....",
    ",": "..... ..... ..... ..... ..... ..#.. ..#.. .#...",
    "-": "..... ..... ..... ##### ..... ..... .....",
    ".": "..... ..... ..... ..... ..... ..... ..#..",
    "/": "..... ....# ...#. ..#.. .#... #.... .....",
    "0": ".###. #...# #..## #.#.# ##..# #...# .###.",
    "1": "..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.",
    "2": ".###. #...# ....# ...#. ..#.. .#... #####",
    "3": "##### ...#. ..#.. ...#. ....# #...# .###.",
    "4": "...#. ..##. .#.#. #..#. ##### ...#. ...#.",
    "5": "##### #.... ####. ....# ....# #...# .###.",
    "6": "..##. .#... #.... ####. #...# #...# .###.",
    "7": "##### ....# ...#. ..#.. .#... .#... .#...",
    "8": ".###. #...# #...# .###. #...# #...# .###.",
    "9": ".###. #...# #...# .#### ....# ...#. .##..",
    ":": "..... ..#.. ..#.. ..... ..#.. ..#.. .....",
    ";": "..... ..#.. ..#.. ..... ..#.. ..#.. .#...",
    "<": "...#. ..#.. .#... #.... .#... ..#.. ...#.",
    "=": "..... ..... ##### ..... ##### ..... .....",
    ">": ".#... ..#.. ...#. ....# ...#. ..#.. .#...",
    "?": ".###. #...# ....# ...#. ..#.. ..... ..#..",
    "@": ".###. #...# ....# .##.# #.#.# #.#.# .###.",
    "A": ".###. #...# #...# ##### #...# #...# #...#",
    "B": "####. #...# #...# ####. #...# #...# ####.",
    "C": ".###. #...# #.... #.... #.... #...# .###.",
    "D": "###.. #..#. #...# #...# #...# #..#. ###..",
    "E": "##### #.... #.... ####. #.... #.... #####",
    "F": "##### #.... #.... ####. #.... #.... #....",
    "G": ".###. #...# #.... #.### #...# #...# .####",
    "H": "#...# #...# #...# ##### #...# #...# #...#",
    "I": ".###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.",
    "J": "..### ...#. ...#. ...#. ...#. #..#. .##..",
    "K": "#...# #..#. #.#.. ##... #.#.. #..#. #...#",
    "L": "#.... #.... #.... #.... #.... #.... #####",
    "M": "#...# ##.## #.#.# #.#.# #...# #...# #...#",
    "N": "#...# #...# ##..# #.#.# #..## #...# #...#",
    "O": ".###. #...# #...# #...# #...# #...# .###.",
    "P": "####. #...# #...# ####. #.... #.... #....",
    "Q": ".###. #...# #...# #...# #.#.# #..#. .##.#",
    "R": "####. #...# #...# ####. #.#.. #..#. #...#",
    "S": ".#### #.... #.... .###. ....# ....# ####.",
    "T": "##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    "U": "#...# #...# #...# #...# #...# #...# .###.",
    "V": "#...# #...# #...# #...# #...# .#.#. ..#..",
    "W": "#...# #...# #...# #.#.# #.#.# #.#.# .#.#.",
    "X": "#...# #...# .#.#. ..#.. .#.#. #...# #...#",
    "Y": "#...# #...# .#.#. ..#.. ..#.. ..#.. ..#..",
    "Z": "##### ....# ...#. ..#.. .#... #.... #####",
    "[": ".###. .#... .#... .#... .#... .#... .###.",
    "\\": "..... #.... .#... ..#.. ...#. ....# .....",
    "]": ".###. ...#. ...#. ...#. ...#. ...#. .###.",
    "^": "..#.. .#.#. #...# ..... ..... ..... .....",
    "_": "..... ..... ..... ..... ..... ..... #####",
    "`": ".#... ..#.. ..... ..... ..... ..... .....",
    "a": "..... ..... .###. ....# .#### #...# .####",
    "b": "#.... #.... #.##. ##..# #...# #...# ####.",
    "c": "..... ..... .###. #.... #.... #...# .###.",
    "d": "....# ....# .##.# #..## #...# #...# .####",
    "e": "..... ..... .###. #...# ##### #.... .###.",
    "f": "..##. .#..# .#... ###.. .#... .#... .#...",
    "g": "..... ..... .#### #...# #...# .#### ....# .###.",
    "h": "#.... #.... #.##. ##..# #...# #...# #...#",
    "i": "..#.. ..... .##.. ..#.. ..#.. ..#.. .###.",
    "j": "...#. ..... ..##. ...#. ...#. ...#. #..#. .##..",
    "k": "#.... #.... #..#. #.#.. ##... #.#.. #..#.",
    "l": ".##.. ..#.. ..#.. ..#.. ..#.. ..#.. .###.",
    "m": "..... ..... ##.#. #.#.# #.#.# #...# #...#",
    "n": "..... ..... #.##. ##..# #...# #...# #...#",
    "o": "..... ..... .###. #...# #...# #...# .###.",
    "p": "..... ..... ####. #...# #...# ####. #.... #....",
    "q": "..... ..... .##.# #..## #...# .#### ....# ....#",
    "r": "..... ..... #.##. ##..# #.... #.... #....",
    "s": "..... ..... .###. #.... .###. ....# ####.",
    "t": ".#... .#... ###.. .#... .#... .#..# ..##.",
    "u": "..... ..... #...# #...# #...# #..## .##.#",
    "v": "..... ..... #...# #...# #...# .#.#. ..#..",
    "w": "..... ..... #...# #...# #.#.# #.#.# .#.#.",
    "x": "..... ..... #...# .#.#. ..#.. .#.#. #...#",
    "y": "..... ..... #...# #...# #...# .#### ....# .###.",
    "z": "..... ..... ##### ...#. ..#.. .#... #####",
    "{": "...#. ..#.. ..#.. .#... ..#.. ..#.. ...#.",
    "|": "..#.. ..#.. ..#.. ..#.. ..#.. ..#.. ..#..",
    "}": ".#... ..#.. ..#.. ...#. ..#.. ..#.. .#...",
    "~": "..... ..... .#... #.#.# ...#. ..... .....",
    "\u00a1": "..#.. ..... ..#.. ..#.. ..#.. ..#.. ..#..",
    "\u00bf": "..#.. ..... ..#.. .#... #.... #...# .###.",
    "\u00df": ".##.. #..#. #..#. #.#.. #..#. #..#. #.##.",
    "\u00b0": ".##.. #..#. .##.. ..... ..... ..... .....",
    "\u00ab": "..... ..#.# .#.#. #.#.. .#.#. ..#.# .....",
    "\u00bb": "..... #.#.. .#.#. ..#.# .#.#. #.#.. .....",
    "\u00aa": ".###. ...#. .###. .###. ..... ..... .....",
    "\u00ba": "..#.. .#.#. ..#.. .###. ..... ..... .....",
}

# accent patterns (2 rows, 5 columns), by Unicode combining mark
ACCENTS = {
    "\u0300": ".#... ..#..",   # grave
    "\u0301": "...#. ..#..",   # acute
    "\u0302": "..#.. .#.#.",   # circumflex
    "\u0303": ".#.#. #.#..",   # tilde
    "\u0308": ".#.#. .....",   # diaeresis
    "\u030a": "..#.. .#.#.",   # ring
}
DOTLESS_I = "..... ..... .##.. ..#.. ..#.. ..#.. .###."
CELL_H = 10      # 2 accent rows + 7 body rows + 1 descender row


def rows_of(spec):
    return [[c == "#" for c in row] for row in spec.split()]


def glyph_bitmap(ch):
    """10 rows of 5 booleans, or None for a character the font lacks."""
    if ch in GLYPHS:
        body = rows_of(GLYPHS[ch])
        return [[False] * 5] * 2 + body + [[False] * 5] * (8 - len(body))
    dec = unicodedata.decomposition(ch).split()
    if len(dec) != 2 or dec[0].startswith("<"):
        return None
    base, mark = chr(int(dec[0], 16)), chr(int(dec[1], 16))
    if mark == "\u0327":                      # cedilla: c/C with a hook below
        cells = glyph_bitmap(base)
        hook = rows_of("..#.. .##..")
        cells = [list(r) for r in cells]
        if base.islower():
            cells[9] = hook[1]
        else:
            cells[9] = [a or b for a, b in zip(hook[1], cells[9])]
        return cells
    if mark not in ACCENTS or base not in GLYPHS:
        return None
    accent = rows_of(ACCENTS[mark])
    body = rows_of(DOTLESS_I if base == "i" else GLYPHS[base])
    cells = [[False] * 5] * 2 + body + [[False] * 5] * (8 - len(body))
    cells = [list(r) for r in cells]
    top = 2 if base.islower() else 0           # lowercase: in the (empty) rows above x-height
    if base.isupper() and base in "AO" and mark == "\u0308":
        top = 0
    for i in range(2):
        cells[top + i] = [a or b for a, b in zip(accent[i], cells[top + i])]
    return cells


def charset():
    """Characters in the font: printable ASCII and every Latin-1 character we can draw."""
    chars = [chr(c) for c in range(32, 127)]
    chars += [chr(c) for c in range(0xA0, 0x100) if glyph_bitmap(chr(c)) is not None]
    return chars


def build(scale=1, per_row=32):
    """Returns (pixels, rows): the glyph sheet (palette indices: 0 clear, 1 ink, 2 shadow)
    and the type-7 glyph rows (sheet x, y, w, h, bearing 0, dy 0, advance, code)."""
    chars = charset()
    cells = []
    for ch in chars:
        bm = glyph_bitmap(ch)
        cols = [x for x in range(5) if any(bm[y][x] for y in range(CELL_H))]
        if not cols:                                      # space
            cells.append((ch, bm, 0, 2))
        else:
            cells.append((ch, bm, cols[0], cols[-1] - cols[0] + 1))
    pitch_w = (5 + 1) * scale
    pitch_h = (CELL_H + 1) * scale
    n_rows = -(-len(cells) // per_row)
    width, height = per_row * pitch_w, n_rows * pitch_h
    px = [[0] * width for _ in range(height)]
    rows = []
    for i, (ch, bm, left, w) in enumerate(cells):
        ox, oy = (i % per_row) * pitch_w, (i // per_row) * pitch_h
        for y in range(CELL_H):
            for x in range(w):
                if bm[y][left + x]:
                    for sy in range(scale):
                        for sx in range(scale):
                            X, Y = ox + x * scale + sx, oy + y * scale + sy
                            px[Y][X] = 1
                            if px[Y + scale][X + scale] == 0:
                                px[Y + scale][X + scale] = 2
        # the shadow of a pixel may land under a later pixel of the same glyph: ink wins
        for y in range(CELL_H):
            for x in range(w):
                if bm[y][left + x]:
                    for sy in range(scale):
                        for sx in range(scale):
                            px[oy + y * scale + sy][ox + x * scale + sx] = 1
        gw = (w + 1) * scale if w else w * scale
        rows.append((ox, oy, gw, pitch_h, 0, 0, (w + 1) * scale, ord(ch)))
    return px, rows


def render(text, scale=1):
    """Draws a line of text with the font: a list of pixel rows (same palette)."""
    px, rows = build(scale)
    by_code = {r[7]: r for r in rows}
    width = sum(by_code[ord(c)][6] for c in text) + scale
    out = [[0] * width for _ in range((CELL_H + 1) * scale)]
    x = 0
    for c in text:
        sx, sy, w, h, _, _, adv, _ = by_code[ord(c)]
        for yy in range(h):
            for xx in range(w):
                v = px[sy + yy][sx + xx]
                if v:
                    out[yy][x + xx] = v
        x += adv
    return out

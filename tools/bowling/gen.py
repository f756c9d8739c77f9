#!/usr/bin/env python3
"""Writes Sims Bowling's packed archive src/main/resources/simsbowling.0 (see README.md).

    python3 tools/bowling/gen.py            # build, self-check, write
    python3 tools/bowling/gen.py --check    # build and self-check only
    python3 tools/bowling/gen.py --out DIR  # write somewhere else

The archive is read back block by block the way Bundle does (compact shorts,
type tags, slots, references into the chained bundles, in every language), every image is
rebuilt as ImageSurface does and decoded, and every entry the code casts is checked
against the type the code expects (EXPECT and the screen checks below).
"""
import argparse
import os
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.normpath(os.path.join(HERE, "..", ".."))
sys.path.insert(0, HERE)
sys.path.insert(1, os.path.join(ROOT, "tools", "pets"))     # png.py, draw.py
sys.dont_write_bytecode = True

import archive  # noqa: E402
import content  # noqa: E402
import game  # noqa: E402
import menus  # noqa: E402
import screens  # noqa: E402
import texts  # noqa: E402
from objects import ByteArray, Clock, Font, Image, IntTable, PaletteImage, Sheet, Shorts, Sound, Text, Track  # noqa: E402,F401
from widgets import Box, Button, Container, Group, Label, Menu, Picture, Sprite, Widget  # noqa: E402

COUNT = 51          # blocks 0..50: 41 + 2*4 + 1 is the last language block getChild can ask for
# Bundle.getChild: the bundles whose entries a block may refer to
CHAINS = {20: [0, 11], 21: [20], 24: [20, 21], 40: [20, 12]}
CHAINS.update({b: [20, 21, 13] for b in range(25, 40)})
SCREENS = {24: screens.bundle_24, 29: screens.bundle_29, 32: screens.bundle_32}
SCREENS.update(menus.BUNDLES)


def build(t):
    """Returns {block id: [entries]} for the default language and the language blocks."""
    fonts = content.fonts()
    ctx = screens.Ctx(fonts, dict(zip(t[1]["menu"], t[0]["de"]["menu"])))
    b = {}
    b[0] = screens.bundle_0(ctx)
    b[1], n_sym, n_asym = content.ai_tables()
    b[2], b[3], b[4] = content.sound_banks()
    for i in range(6):
        b[content.SIM_BUNDLES[i]] = content.sim_bundle(i)
        b[14 + i] = content.sim_defaults(i)
    b[11] = fonts
    for lang, (game_block, menu_block) in texts.BLOCKS.items():
        b[game_block] = t[0][lang]["game"]
        b[menu_block] = t[0][lang]["menu"]
    b[20] = screens.bundle_20(ctx, content.mood_tables())
    ctx.arrows = b[20][32:36]
    b[21] = screens.bundle_21(ctx)
    b[22] = screens.bundle_22(ctx)
    b[23] = screens.bundle_23(ctx)
    for bid in range(24, 40):
        b[bid] = SCREENS[bid](ctx) if bid in SCREENS else []
    b[40] = game.bundle_40(ctx, dict(zip(t[1]["game"], t[0]["de"]["game"])))
    return b


def write_all(b):
    data = {}
    for bid, entries in sorted(b.items()):
        for e in entries:
            if e is not None and not hasattr(e, "home"):
                e.home = bid
    for bid, entries in sorted(b.items()):
        chain = [b[c] for c in CHAINS.get(bid, [])]
        try:
            data[bid] = archive.build_block(entries, chain, bid)
        except archive.ArchiveError as err:
            raise SystemExit("bundle %d: %s" % (bid, err))
    data.update(texts.ALIASES)
    return archive.build_archive(data, COUNT)


# ------------------------------------------------------------------ reading back

def read_all(data, lang):
    """Loads every block as the game would with `lang` chosen: {bundle id: entries}."""
    offsets = archive.read_header(data)
    if len(offsets) < COUNT:
        raise SystemExit("offset table has %d blocks, the code needs %d" % (len(offsets), COUNT))
    block_of = {bid: bid for bid in range(41)}
    block_of[12], block_of[13] = texts.BLOCKS[lang]
    loaded = {}
    stats = {}

    def load(bid):
        if bid in loaded:
            return loaded[bid]
        chain = [load(c) for c in CHAINS.get(bid, [])]
        entries, end, used, declared = archive.read_block(data, offsets[block_of[bid]], chain)
        if used != declared:
            raise SystemExit("bundle %d: %d objects, slot count says %d" % (bid, used, declared))
        loaded[bid] = entries
        stats[bid] = (offsets[block_of[bid]], end)
        return entries

    for bid in range(41):
        load(bid)
    for bid in range(41, COUNT):
        archive.read_block(data, offsets[bid])
    return loaded, stats


def fail(bid, msg):
    raise SystemExit("bundle %d: %s" % (bid, msg))


def expect(bid, entries, index, cls, what=""):
    if index >= len(entries):
        fail(bid, "no entry %d (%s)" % (index, what))
    e = entries[index]
    if not isinstance(e, cls):
        fail(bid, "entry %d is %s, the code casts it to %s (%s)" % (index, e.__class__.__name__,
                                                                     getattr(cls, "__name__", cls), what))
    return e


def check_label_in(bid, btn, what):
    if not isinstance(btn, Button) or not btn.children or not isinstance(btn.children[0], Label):
        fail(bid, "%s: a button whose child 0 is a label (BowlingScreen reads child(0) as Label)" % what)


def check_screen(bid, e, n_items=None):
    """BowlingScreen.bindRoot: [0] root group with at least 2 children (the highlight goes after
    child 1), [1] the menu list of buttons with captions, [2]/[3] soft keys with captions."""
    root = expect(bid, e, 0, Container, "bindRoot root")
    if len(root.children) < 2:
        fail(bid, "root needs 2 children before the highlight bar")
    lst = expect(bid, e, 1, Menu, "bindRoot current node")
    for i, it in enumerate(lst.items):
        check_label_in(bid, it, "list item %d" % i)
        if it.style == screens.MENU_ITEM and it.h != screens.ITEM_H:
            fail(bid, "menu item %d is %d px high, the highlight is %d" % (i, it.h, screens.ITEM_H))
    if n_items is not None and len(lst.items) != n_items:
        fail(bid, "the list has %d items, the code expects %d" % (len(lst.items), n_items))
    check_label_in(bid, expect(bid, e, 2, Button), "left soft key")
    check_label_in(bid, expect(bid, e, 3, Button), "right soft key")
    return root, lst


def check_fonts_of(bid, entries, fonts):
    """Every label's font must be one of bundle 11's (reached through bundle 20)."""
    seen = set()

    def walk(w):
        if id(w) in seen:
            return
        seen.add(id(w))
        if isinstance(w, Label) and all(w.font is not f for f in fonts):
            fail(bid, "a label uses a font that is not one of bundle 11's")
        for c in getattr(w, "children", []):
            walk(c)
    for e in entries:
        if isinstance(e, Widget):
            walk(e)


def check(loaded, lang, keys):
    b = loaded
    e = b[0]
    expect(0, e, 0, Container, "loading widget")
    expect(0, e, 1, (Label, Sprite, Box, Picture), "loading indicator")
    mins = [16, 41 * 10, 680 * 18, 6]
    for i, n in enumerate(mins):
        if len(expect(1, b[1], i, ByteArray, "AI table").data) < n:
            fail(1, "AI table %d has fewer than %d bytes" % (i, n))
    if len(expect(1, b[1], 4, IntTable, "AI tiers").values) < 30:
        fail(1, "AI tiers need 30 ints (frame*3+tier)")
    if any(b[1][4].values[f * 3] != 0 for f in range(10)):
        fail(1, "AI tier 0 must take every average (threshold 0; GameObject.resolveThrow)")
    for bid, n in ((2, 4), (3, 1), (4, 12)):
        for i in range(n):
            s = expect(bid, b[bid], i, Sound, "sound bank")
            if s.fmt != 1 or not s.data.startswith(b"MThd"):
                fail(bid, "sound %d is not a MIDI file" % i)
    for bid in range(5, 11):
        e = b[bid]
        for i in range(3):
            expect(bid, e, i, (Sprite, Label, Box, Picture), "Sim widget")
        expect(bid, e, 3, Shorts, "Sim origin")
        for i in range(4, 10):
            if len(expect(bid, e, i, Shorts, "costume colour").values) != 3:
                fail(bid, "costume colour %d must be an RGB triple (Label.setPoints)" % i)
        for img in (10, 14):
            pi = expect(bid, e, img, PaletteImage, "Sim image (palette rows applied by setData)")
            for i in range(1, 4):
                p = expect(bid, e, img + i, ByteArray, "costume row palette")
                if p.entries() != pi.palette.entries():
                    fail(bid, "costume palette %d has %d entries, the image %d" % (img + i, p.entries(), pi.palette.entries()))
        if e[1].sheet.image is not e[10] or e[2].sheet.image is not e[14]:
            fail(bid, "Sim widgets 1 and 2 must draw images [10] and [14] (applySlots)")
    fonts = b[11]
    for i in (5, 6, 7, 11):
        expect(11, fonts, i, Font, "BowlingScreen.updateButtonFont")
    for bid in range(14, 20):
        if len(expect(bid, b[bid], 0, IntTable, "Sim defaults").values) < 2:
            fail(bid, "defaults need 2 ints")
    for i in (28, 29, 30):
        if len(expect(20, b[20], i, IntTable, "mood table").values) < 60:
            fail(20, "mood table %d needs 60 ints" % i)
    for i in range(32, 36):
        s = expect(20, b[20], i, Sheet, "arrow sprite")
        if s.count() < 3:
            fail(20, "arrow sprite %d needs frames normal/pressed/disabled" % i)
    hl = expect(21, b[21], 9, Container, "highlight bar")
    if not (isinstance(hl.child(0), (Box, Sprite, Picture, Label)) and isinstance(hl.child(1), Container)
            and len(hl.child(1).children) == 3 and isinstance(hl.child(2), Widget)):
        fail(21, "highlight bar: child 0 Label, child 1 group of 3 Label, child 2 Label")
    for i in range(10, 16):
        t = expect(21, b[21], i, IntTable, "slide table").values
        if len(t) < 4 + 2 * t[0]:
            fail(21, "slide table %d shorter than its %d keys" % (i, t[0]))
    expect(21, b[21], 18, Container, "Sim focus frame")
    if expect(21, b[21], 21, Sprite, "language flag").sheet.count() < 5:
        fail(21, "language flag needs 5 frames")
    expect(22, b[22], 0, Container, "splash root")
    expect(23, b[23], 0, Container, "title root")
    if expect(23, b[23], 1, Sprite, "title language frames").sheet.count() < 5:
        fail(23, "title Label needs 5 frames (languageFrame)")
    # screens
    root, lst = check_screen(24, b[24], 5)
    if [it.action for it in lst.items] != [a for a, _ in screens.LANG_ACTIONS]:
        fail(24, "language items must carry actions 113-117 in BowlingScreen's order")
    root, lst = check_screen(29, b[29], 2)
    expect(29, b[29], 4, Container, "dialog body")
    expect(29, b[29], 5, (Sprite, Picture, Box, Label), "dialog picture")
    expect(29, b[29], 6, Label, "dialog title")
    msg = expect(29, b[29], 7, Label, "dialog message")
    if msg.parent is None or msg.parent.parent is None:
        fail(29, "the message label's parent frame must sit in a container")
    if [b[29][8], b[29][9]] != lst.items:
        fail(29, "[8] and [9] are the list's two buttons")
    for i in (10, 11, 12, 13, 14, 15, 16, 17, 20, 21, 22, 23, 24, 25, 26, 27):
        expect(29, b[29], i, Text, "dialog text")
    root, lst = check_screen(32, b[32])
    expect(32, b[32], 4, Label, "greeting")
    hello = expect(32, b[32], 5, Text, "greeting text")
    focus = expect(32, b[32], 6, Container, "Sim frame (focusNode)")
    if focus.parent is None:
        fail(32, "the Sim frame needs a parent (the focus frame goes there)")
    check_game(b[40])
    for bid in range(24, 41):
        check_fonts_of(bid, b[bid], fonts)
    return hello.s


def check_game(e):
    """Bundle 40: the casts of BowlingScreen (mode 13), Animation and GameScene (game.py's map)."""
    rng = lambda a, b: list(range(a, b + 1))  # noqa: E731
    leaf = (Label, Sprite, Box, Picture)
    casts = [(Container, [0, 4, 14, 15, 18, 19, 20, 21, 22, 26, 27, 29, 32, 35, 36, 37, 38, 39, 41, 56, 57, 58, 60,
                          62, 117, 120]),
             (Label, [8, 23, 24, 25, 30, 31, 33, 118, 119]), (Box, rng(48, 51)),
             (leaf, [9, 10, 46, 47, 61, 63] + rng(64, 94)), (Widget, [1, 98] + rng(42, 45)),
             (Clock, [5, 6, 7, 16, 17, 34, 40, 95, 96] + rng(102, 116)), (Track, [11, 12, 13]),
             (IntTable, [97]), (Shorts, rng(52, 55)),
             (Text, sorted(game.text_map()) + rng(188, 193))]
    for cls, indexes in casts:
        for i in indexes:
            expect(40, e, i, cls, "bundle 40")
    check_label_in(40, expect(40, e, 2, Button), "left soft key")
    check_label_in(40, expect(40, e, 3, Button), "right soft key")
    for i in (29, 32):
        if len(e[i].children) < 7:
            fail(40, "score rows [%d] need 7 rows" % i)
        for row in e[i].children:
            if not (isinstance(row.child(0), Container) and len(row.child(0).children) == 3
                    and all(isinstance(c, Container) for c in row.child(0).children)
                    and isinstance(row.child(1), Container) and len(row.child(1).children) >= 5
                    and all(isinstance(c, Label) for c in row.child(1).children[:5])):
                fail(40, "score row of [%d]: child 0 three state groups, child 1 five labels" % i)
    if not isinstance(e[27].child(1).child(0), Label):
        fail(40, "[27].child(1).child(0) is the grand total label")
    if not isinstance(e[120].child(0).child(0), Label):
        fail(40, "[120].child(0).child(0) is a label")
    if e[63].sheet.count() < 150 or e[61].sheet.count() < 15:
        fail(40, "lane rows [63] need 150 frames, ball marker [61] 15")
    if any(len(e[i].values) != 3 for i in range(52, 56)):
        fail(40, "[52]-[55] are RGB triples (Label.setPoints on [48]-[51])")
    if len(e[97].values) < 55:
        fail(40, "[97] needs 55 ints")
    if e[41].parent is None:
        fail(40, "[41] is removed from its parent by BowlingScreen: it needs one")


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument("--out", default=os.path.join(ROOT, "src", "main", "resources"))
    ap.add_argument("--check", action="store_true", help="build and check only, write nothing")
    ap.add_argument("--preview", metavar="DIR", help="also draw the menu screens (English) into DIR")
    args = ap.parse_args()

    t = texts.load(os.path.join(HERE, "texts"))
    blocks = build(t)
    data = write_all(blocks)
    hellos = []
    for lang in texts.LANGS:
        loaded, stats = read_all(data, lang)
        hellos.append("%s %r" % (lang, check(loaded, lang, t[1])))
    offsets = archive.read_header(data)
    print("%-6s %-7s %-7s %s" % ("block", "offset", "bytes", "entries"))
    ends = sorted(set(offsets)) + [len(data)]
    for bid in range(COUNT):
        o = offsets[bid]
        size = ends[ends.index(o) + 1] - o
        alias = [k for k, v in texts.ALIASES.items() if k == bid]
        n = len(blocks[bid]) if bid in blocks else len(blocks[texts.ALIASES[bid]])
        print("%-6d %-7d %-7d %d%s" % (bid, o, size, n, " (shares block %d)" % texts.ALIASES[bid] if alias else ""))
    print("greetings: " + ", ".join(hellos))
    print("archive: %d bytes, %d blocks" % (len(data), COUNT))
    if args.preview:
        import preview
        preview.render_screens(read_all(data, "en")[0], args.preview)
        preview.render_all(read_all(data, "en")[0], args.preview)
        print("screen pictures in %s" % args.preview)
    if args.check:
        print("checked; nothing written (--check)")
        return
    os.makedirs(args.out, exist_ok=True)
    path = os.path.join(args.out, "simsbowling.0")
    with open(path, "wb") as f:
        f.write(data)
    print("wrote %s" % os.path.relpath(path, ROOT))


if __name__ == "__main__":
    main()

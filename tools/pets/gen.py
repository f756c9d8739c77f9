#!/usr/bin/env python3
"""Writes the Sims Pets resources /0../95 into src/main/resources (see README.md).

    python3 tools/pets/gen.py            # build, self-check, write
    python3 tools/pets/gen.py --check    # build and self-check only
    python3 tools/pets/gen.py --out DIR  # write somewhere else

Every resource the game reads with GameApp.readResource is written at exactly its
TableData size (content, then zeros); the build stops if anything does not fit.
PNGs the game opens with Image.createImage (1, 3, 64, 66) are written as they are,
within their TableData size. Every output is parsed back the way the Java readers do.
"""
import argparse
import os
import re
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.normpath(os.path.join(HERE, "..", ".."))
sys.path.insert(0, HERE)
sys.dont_write_bytecode = True

import layouts  # noqa: E402
import maps  # noqa: E402
import png  # noqa: E402
import sheet  # noqa: E402
import sounds  # noqa: E402
import sprites  # noqa: E402
import strtable  # noqa: E402
from draw import Canvas  # noqa: E402

JAVA = os.path.join(ROOT, "src", "main", "java")

# ids the code shows with getString/loadText or passes to MessageBox/TextPagerScreen/queues
CODE_TEXT_IDS = [1, 2, 5, 8, 10, 11, 13, 16, 17, 24, 25, 29, 35, 36, 37, 38, 39, 80, 81, 82, 83, 84,
                 93, 94, 111, 113, 117, 119, 121, 123, 124, 161, 167, 175, 176, 185, 186, 202, 203,
                 209, 216, 220, 222, 224, 234, 262, 263, 264, 268, 272, 273, 274, 275, 276]
CODE_TEXT_IDS += list(range(343, 353)) + [360, 362, 363, 373]
# ids that must stay empty: soft-key labels the code blanks with them
EMPTY_IDS = [5]

# resources that are PNG files opened with Image.createImage (size is a ceiling only)
PNG_IDS = {1: "splash image 1 (GameData.splashScreens)", 3: "splash image 2",
           64: "home tiles (GameData.levelInfo[0][3])", 66: "park tiles (levelInfo[1][3])"}
MAPS = {63: ("home", 64), 65: ("park", 66)}


def table_sizes():
    src = open(os.path.join(JAVA, "TableData.java"), encoding="utf-8").read()
    body = src[src.index("{", src.index("lookupTable")) + 1:src.index("}", src.index("lookupTable"))]
    sizes = [int(v) for v in re.findall(r"-?\d+", body)]
    if len(sizes) != 96:
        raise SystemExit("TableData.lookupTable has %d entries, expected 96" % len(sizes))
    return sizes


def gamedata_text_ids():
    """Text ids GameData.java's tables name (for a warning list only)."""
    path = os.path.join(JAVA, "GameData.java")
    if not os.path.exists(path):
        return {}
    src = open(path, encoding="utf-8").read()

    def field(name):
        m = re.search(r"\b%s\s*=\s*(\{.*?\});" % name, src, re.S)
        if not m:
            return None
        text = re.sub(r"//[^\n]*", "", m.group(1))
        return eval(text.replace("{", "[").replace("}", "]"), {})

    out = {}

    def note(i, what):
        if isinstance(i, int) and i > 0:
            out.setdefault(i, what)

    v = field("simLookFrames")
    if v:
        for page in v:
            for choice in page:
                note(choice[1], "simLookFrames (Sim look name)")
    for i in field("ids") or []:
        note(i, "ids (Sim page title)")
    for row in field("levelInfo") or field("ageChoices") or []:
        note(row[1], "levelInfo (location)")
    for row in field("shopItems") or []:
        note(row[0], "shopItems (name)")
        note(row[1], "shopItems (category)")
    for row in field("shopCategories") or []:
        if row[0] >= 0:
            note(row[1], "shopCategories")
    for row in field("items") or []:
        for i in row:
            note(i, "items (goal name)")
    for row in field("goalDoneMessages") or []:
        for i in row:
            note(i, "goalDoneMessages")
    for row in field("levels") or []:
        note(row[0], "levels (name)")
    for row in field("messages") or []:
        note(row[1], "messages (item name)")
    for row in field("flagMessages") or []:
        for i in row:
            note(i, "flagMessages")
    return out


def pad(data, size, what):
    if len(data) > size:
        raise SystemExit("OVERFLOW: %s is %d bytes, TableData allows %d" % (what, len(data), size))
    return data + bytes(size - len(data))


def splash_png(w, h, colours, border):
    c = Canvas(w, h, 0)
    c.frame(0, 0, w, h, 1)
    c.frame(3, 3, w - 6, h - 6, 1)
    c.rect(8, h - 28, w - 16, 20, 2)
    for i in range(5):
        c.ellipse(30 + i * 35, h // 2 - 8, 12, 12, border)
    return png.write_indexed(c.px, colours)


def main():
    ap = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    ap.add_argument("--out", default=os.path.join(ROOT, "src", "main", "resources"))
    ap.add_argument("--check", action="store_true", help="build and check only, write nothing")
    args = ap.parse_args()

    sizes = table_sizes()
    files = {}          # id -> bytes to write
    report = []         # (id, what, content bytes, size) for the summary
    warnings = []

    # ---------------------------------------------------------------- strings 80-84
    tables = strtable.load_all(os.path.join(HERE, "strings"))
    en = tables["en"]
    count = max(en)
    lay_settings, lays = layouts.parse_source(os.path.join(HERE, "layouts.txt"))
    lay_text_ids = sorted({o.text for l in lays for o in l.objects if o.kind == 3 and o.text >= 0})
    for i in sorted(set(CODE_TEXT_IDS + lay_text_ids)):
        if i > count:
            raise SystemExit("text %d is used but the tables end at %d" % (i, count))
        if i not in en and i not in EMPTY_IDS:
            raise SystemExit("text %d is used by the code or a layout but has no English text" % i)
    for i in EMPTY_IDS:
        if en.get(i, ("",))[0]:
            raise SystemExit("text %d must stay empty (a hidden soft-key label)" % i)
    gd = gamedata_text_ids()
    missing_gd = sorted(i for i in gd if i not in en)
    clash = sorted(i for i in gd if i in lay_text_ids)
    if missing_gd:
        warnings.append("GameData.java names %d text ids with no text yet: %s"
                        % (len(missing_gd), sheet.ranges(missing_gd)))
    for i in clash:
        warnings.append("GameData.java uses text %d (%s), which already holds %r"
                        % (i, gd[i], en[i][0]))
    for code_id in (29, 44, 56, 57):
        if code_id in gd:
            warnings.append("text %d is both an object name in PlayScene (allocData) and %s"
                            % (code_id, gd[code_id]))
    for lang, rid in strtable.LANGS:
        data = strtable.build(tables[lang], en, count)
        buf = pad(data, sizes[rid], "strings %s (%d)" % (lang, rid))
        parsed = strtable.parse(buf)
        if len(parsed) != count + 1:
            raise SystemExit("strings %s: parsed %d strings" % (lang, len(parsed)))
        for i in CODE_TEXT_IDS + lay_text_ids:
            want = (tables[lang].get(i) or en.get(i) or ("",))[0].encode("latin-1")
            if parsed[i] != want:
                raise SystemExit("strings %s: id %d reads back wrong" % (lang, i))
        files[rid] = buf
        report.append((rid, "strings %s, ids 0-%d" % (lang, count), len(data), sizes[rid]))

    # ---------------------------------------------------------------- layouts
    ids_seen = set()
    for lay in lays:
        if lay.id in ids_seen:
            raise SystemExit("layout %d defined twice" % lay.id)
        ids_seen.add(lay.id)
        data = layouts.build(lay)
        buf = pad(data, sizes[lay.id], "layout %d (%s)" % (lay.id, lay.name))
        parsed = layouts.parse(buf)
        if parsed["end"] != len(data):
            raise SystemExit("layout %d: reader stopped at %d of %d" % (lay.id, parsed["end"], len(data)))
        for note in layouts.check(lay.id, parsed, count):
            warnings.append("layout %d: %s" % (lay.id, note))
        for o in parsed["objects"]:
            if o["kind"] == 3 and o["text"] >= 0 and o["text"] not in en:
                raise SystemExit("layout %d: anchor %d shows text %d, which is empty" % (lay.id, o["anchor"], o["text"]))
        files[lay.id] = buf
        report.append((lay.id, "layout %s, %d objects" % (lay.name, len(lay.objects)), len(data), sizes[lay.id]))

    # ---------------------------------------------------------------- palettes
    pal_bytes = {}
    for pid, (what, rgb) in sorted(sprites.PALETTES.items()):
        data = sprites.palette_file(rgb)
        files[pid] = pad(data, sizes[pid], "palette %d" % pid)
        pal_bytes[pid] = files[pid]
        report.append((pid, "palette: %s" % what, len(data), sizes[pid]))

    # ---------------------------------------------------------------- sprites
    sprite_ids = set()
    for sid, spec in sorted(sprites.all_sprites().items()):
        buf = pad(spec["data"], sizes[sid], "sprite %d (%s)" % (sid, spec["what"]))
        summary = None
        for pal in spec["palettes"]:
            summary = sheet.check(buf, palette=pal_bytes[pal] if pal else None, need=spec["need"],
                                  min_points=spec["points"], load_flags=spec["flags"],
                                  label="%d with palette %s" % (sid, pal))
        files[sid] = buf
        sprite_ids.add(sid)
        pals = [p for p in spec["palettes"] if p]
        report.append((sid, "sprite: %s [%s%s]" % (spec["what"], summary,
                                                   ", palettes %s" % pals if pals else ""),
                       len(spec["data"]), sizes[sid]))

    # every sprite id a layout names must exist with the sequence asked for
    for lay in lays:
        for o in lay.objects:
            if o.kind == 2 and o.sprite >= 0:
                if o.sprite not in sprite_ids:
                    raise SystemExit("layout %d: sprite %d is not generated" % (lay.id, o.sprite))
                seqs, _ = sheet.parse(files[o.sprite])
                if o.seq not in [s["sid"] for s in seqs]:
                    raise SystemExit("layout %d: sprite %d has no sequence %d" % (lay.id, o.sprite, o.seq))

    # ---------------------------------------------------------------- PNG images
    images = {1: splash_png(200, 120, [(40, 90, 190), (255, 255, 255), (20, 50, 120)], 1),
              3: splash_png(200, 120, [(60, 160, 80), (255, 255, 255), (30, 100, 50)], 1)}
    tile_counts = {}
    for rid, (name, tiles_id) in MAPS.items():
        room = maps.parse_source(os.path.join(HERE, "maps", name + ".txt"))
        data, n = maps.tiles_png(room.tileset)
        images[tiles_id] = data
        tile_counts[rid] = n
    for rid, data in sorted(images.items()):
        if len(data) > sizes[rid]:
            raise SystemExit("OVERFLOW: PNG %d is %d bytes, TableData allows %d" % (rid, len(data), sizes[rid]))
        info = png.read(data)
        files[rid] = data
        report.append((rid, "PNG %dx%d: %s" % (info["width"], info["height"], PNG_IDS[rid]), len(data), sizes[rid]))

    # ---------------------------------------------------------------- maps
    for rid, (name, tiles_id) in sorted(MAPS.items()):
        room = maps.parse_source(os.path.join(HERE, "maps", name + ".txt"))
        data = maps.build(room)
        buf = pad(data, sizes[rid], "map %d (%s)" % (rid, name))
        info = png.read(images[tiles_id])
        if info["height"] != 16 or info["width"] % 16:
            raise SystemExit("tiles %d must be one row of 16x16 tiles" % tiles_id)
        notes = maps.check(buf, room, info["width"] // 16)
        m = maps.parse(buf)
        files[rid] = buf
        report.append((rid, "map %s %dx%d cells, %d codes; %s" % (name, m["cols"], m["rows"],
                                                                 sum(1 for c in m["codes"] if c), "; ".join(notes)),
                       len(data), sizes[rid]))

    # ---------------------------------------------------------------- sounds
    for rid, ms in sorted(sounds.SOUNDS.items()):
        data = sounds.amr_silence(ms)
        files[rid] = pad(data, sizes[rid], "sound %d" % rid)
        report.append((rid, "sound: AMR, %d ms of silence" % ms, len(data), sizes[rid]))
    data = sounds.midi_tune()
    n = sounds.parse_midi(data)
    files[95] = pad(data, sizes[95], "music 95")
    report.append((95, "music: MIDI, %d notes, loops on 4 bars" % n, len(data), sizes[95]))

    # ---------------------------------------------------------------- report and write
    print("%-4s %-6s %-6s %5s  %s" % ("id", "bytes", "size", "used", "what"))
    for rid, what, used, size in sorted(report):
        print("%-4d %-6d %-6d %4d%%  %s" % (rid, used, size, 100 * used // size, what))
    missing = [i for i in range(96) if i not in files]
    print("not written (no reader needs them): %s" % sheet.ranges(missing))
    for w in warnings:
        print("warning: " + w)
    if args.check:
        print("checked %d resources; nothing written (--check)" % len(files))
        return
    os.makedirs(args.out, exist_ok=True)
    for rid, data in sorted(files.items()):
        with open(os.path.join(args.out, str(rid)), "wb") as f:
            f.write(data)
    print("wrote %d resources to %s" % (len(files), os.path.relpath(args.out, ROOT)))


if __name__ == "__main__":
    main()

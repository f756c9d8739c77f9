"""Scene layouts 69-79 (ResourceScene.loadStep; little-endian, coordinates unsigned).

Binary: 4 bytes ignored, u8 object count, int32 background PNG id (-1: fill colour),
int32 fill RGB, u16 x, u16 y, 2 ignored, u16 w, u16 h; then per object u8 kind (1 node,
2 sprite, 3 text, 4 shape), int32 anchor, int32 action (tag: >0 makes a list item
in ListMenuScreen), u8 enabled, u16 x, u16 y, u16 layer (two's complement), u16 w, u16 h;
kind 2 adds int32 sprite id (-1 none) and u8 sequence; kind 3 adds int32 text id (-1
none), 4 ignored bytes, u8 (align << 4 | style), int32 fill RGB, int32 border RGB.

Source (layouts.txt), one object per line after its `layout` line:

    set mirror_softkeys 1         # GameApp.paint draws anchors 99/98 mirrored
    layout 76 options fill=203060 [bg=-1] [bounds=0,0,240,320]
    #kind   anchor act en  x   y  layer  w   h   extras
    text    1      1   1   30  60  10   180  18  text=381 align=left style=0 fill=000000 border=000000
    sprite  100    0   1   28  60   5   184  20  sprite=37 seq=1
    shape   602    0   0   20  40   1   200 100
    node    7001   0   0    8  28   1   224 262
    softkey 99 left  text=25      # a kind-3 soft-key label that appears at the bottom left
    softkey 98 right text=384

align: left|center|right (center also centres vertically); style 1 is bold yellow.
"""
import struct

KINDS = {"node": 1, "sprite": 2, "text": 3, "shape": 4}
KIND_NAMES = {v: k for k, v in KINDS.items()}
ALIGN = {"left": 0, "center": 1, "right": 2}
HEADER = 23
SIZE = {1: 20, 2: 25, 3: 37, 4: 20}


class Obj:
    def __init__(self, kind, anchor, action, enabled, x, y, layer, w, h, extra, line):
        self.kind, self.anchor, self.action, self.enabled = kind, anchor, action, enabled
        self.x, self.y, self.layer, self.w, self.h = x, y, layer, w, h
        self.sprite = int(extra.pop("sprite", -1))
        self.seq = int(extra.pop("seq", 0))
        self.text = int(extra.pop("text", -1))
        self.align = ALIGN[extra.pop("align", "left")]
        self.style = int(extra.pop("style", 0))
        self.fill = int(extra.pop("fill", "000000"), 16)
        self.border = int(extra.pop("border", "000000"), 16)
        self.line = line
        if extra:
            raise ValueError("line %d: unknown options %s" % (line, sorted(extra)))
        if kind != 2 and (self.sprite != -1):
            raise ValueError("line %d: sprite= on a kind-%d object" % (line, kind))
        if kind != 3 and self.text != -1:
            raise ValueError("line %d: text= on a kind-%d object" % (line, kind))


class Layout:
    def __init__(self, rid, name, line):
        self.id, self.name, self.line = rid, name, line
        self.bg = -1
        self.fill = 0
        self.bounds = (0, 0, 240, 320)
        self.objects = []


def _opts(tokens, line):
    out = {}
    for t in tokens:
        if "=" not in t:
            raise ValueError("line %d: expected key=value, got %r" % (line, t))
        k, v = t.split("=", 1)
        out[k] = v
    return out


def parse_source(path):
    settings = {"mirror_softkeys": 1, "screen": (240, 320)}
    layouts = []
    cur = None
    with open(path, encoding="utf-8") as f:
        for n, raw in enumerate(f, 1):
            line = raw.split("#", 1)[0].strip()
            if not line:
                continue
            tok = line.split()
            if tok[0] == "set":
                if tok[1] == "screen":
                    settings["screen"] = (int(tok[2]), int(tok[3]))
                else:
                    settings[tok[1]] = int(tok[2])
                continue
            if tok[0] == "layout":
                cur = Layout(int(tok[1]), tok[2], n)
                o = _opts(tok[3:], n)
                cur.bg = int(o.pop("bg", -1))
                cur.fill = int(o.pop("fill", "000000"), 16)
                if "bounds" in o:
                    cur.bounds = tuple(int(v) for v in o.pop("bounds").split(","))
                else:
                    cur.bounds = (0, 0) + settings["screen"]
                if o:
                    raise ValueError("line %d: unknown layout options %s" % (n, sorted(o)))
                layouts.append(cur)
                continue
            if cur is None:
                raise ValueError("line %d: object before any layout line" % n)
            if tok[0] == "softkey":
                cur.objects.append(_softkey(tok, n, settings))
                continue
            if tok[0] not in KINDS:
                raise ValueError("line %d: unknown kind %r" % (n, tok[0]))
            if len(tok) < 9:
                raise ValueError("line %d: need kind anchor act en x y layer w h" % n)
            try:
                vals = [int(v) for v in tok[1:9]]
            except ValueError:
                raise ValueError("line %d: anchor act en x y layer w h must be numbers" % n)
            cur.objects.append(Obj(KINDS[tok[0]], *vals, _opts(tok[9:], n), n))
    return settings, layouts


def _softkey(tok, n, settings):
    """A soft-key label (anchor 99 or 98, kind 3) that shows at the bottom left or right.
    GameApp.paint draws these mirrored about the screen centre with left and right
    alignment swapped (GameApp.java, 'draw the sprite mirrored'); with mirror_softkeys 1
    the label is stored on the other side so it lands where the side says."""
    anchor = int(tok[1])
    side = tok[2]
    o = _opts(tok[3:], n)
    sw, sh = settings["screen"]
    w = int(o.pop("w", 110))
    h = int(o.pop("h", 16))
    y = int(o.pop("y", sh - h - 1))
    margin = 3
    x = margin if side == "left" else sw - margin - w
    align = "left" if side == "left" else "right"
    if settings.get("mirror_softkeys"):
        x = sw - x - w
        align = "right" if align == "left" else "left"
    o.setdefault("align", align)
    o.setdefault("style", "1")
    return Obj(3, anchor, 0, 1, x, y, 100, w, h, o, n)


def build(layout):
    out = bytearray(4)
    if len(layout.objects) > 255:
        raise ValueError("layout %d: more than 255 objects" % layout.id)
    out += struct.pack("<B", len(layout.objects))
    out += struct.pack("<ii", layout.bg, layout.fill)
    x, y, w, h = layout.bounds
    out += struct.pack("<HHHHH", x, y, 0, w, h)
    assert len(out) == HEADER
    for o in layout.objects:
        out += struct.pack("<BiiBHHHHH", o.kind, o.anchor, o.action, 1 if o.enabled else 0,
                           o.x, o.y, o.layer & 0xFFFF, o.w, o.h)
        if o.kind == 2:
            out += struct.pack("<iB", o.sprite, o.seq)
        elif o.kind == 3:
            if not (0 <= o.style <= 15):
                raise ValueError("line %d: style %d" % (o.line, o.style))
            out += struct.pack("<i", o.text) + bytes(4)
            out += struct.pack("<Bii", (o.align << 4) | o.style, o.fill, o.border)
    return bytes(out)


def parse(buf):
    """ResourceScene.loadStep on the padded buffer: header and object records."""
    count = buf[4]
    bg, fill = struct.unpack_from("<ii", buf, 5)
    x, y, _, w, h = struct.unpack_from("<HHHHH", buf, 13)
    off = HEADER
    objs = []
    for _ in range(count):
        kind = buf[off]
        off += 1
        if kind not in (1, 2, 3, 4):
            raise ValueError("object kind %d desyncs the reader" % kind)
        anchor, action, en, ox, oy, layer, ow, oh = struct.unpack_from("<iiBHHHHH", buf, off)
        off += 19
        if layer >= 0x8000:
            layer -= 0x10000
        o = dict(kind=kind, anchor=anchor, action=action, enabled=en != 0, x=ox, y=oy, layer=layer, w=ow, h=oh)
        if kind == 2:
            o["sprite"], o["seq"] = struct.unpack_from("<iB", buf, off)
            off += 5
        elif kind == 3:
            o["text"] = struct.unpack_from("<i", buf, off)[0]
            flags = buf[off + 8]
            o["align"], o["style"] = flags >> 4, flags & 15
            o["fill"], o["border"] = struct.unpack_from("<ii", buf, off + 9)
            off += 17
        objs.append(o)
    return dict(count=count, bg=bg, fill=fill, bounds=(x, y, w, h), objects=objs, end=off)


# ---------------------------------------------------------------- what each screen's code needs
# anchor -> allowed kinds (the casts in attach()/handleKeys()); "required" anchors are dereferenced
# without a null check. ANY_TEXT: every object but these anchors is cast to TextWidget.
ALL = {99: {3}, 98: {3}}
RULES = {
    69: dict(kinds={100: {4}, 101: {4}, 102: {4}, 103: {4}, 200: {3}, 201: {3}, 202: {3},
                    300: {2}, 301: {2}, 302: {2}, 303: {2}, 304: {2}, 310: {2}, 311: {2},
                    312: {2}, 313: {2}, 314: {2}, 3001: {3}, 3002: {4}},
             required=[100, 202], screen="SimCreationScreen (Sim creation)"),
    70: dict(kinds={200: {4}, 201: {4}, 202: {4}, 300: {3}, 301: {3}, 302: {3}},
             required=[200, 201], items=True, no_first=2, screen="MainMenuScreen (main menu)"),
    71: dict(kinds={600: {3}, 602: {4}, 603: {3}, 605: {2}, 606: {2}, 607: {4}},
             required=[602, 605, 606], before={603: [600, 605, 606]}, screen="PetStatusScreen"),
    72: dict(kinds={}, required=[], screen="ListMenuScreen(72) controls list"),
    73: dict(kinds={}, required=[], items=True, screen="ListMenuScreen(73) help menu"),
    75: dict(kinds={7000: {3}, 7004: {2}, 7005: {2}}, required=[7001], screen="TextPagerScreen"),
    76: dict(kinds={100: {2}, 2001: {3}, 2002: {3}}, required=[100, 2001, 2002], items=True,
             no_first=2, screen="OptionsScreen (options)"),
    77: dict(kinds={}, any_text_except=[100], required=[50], items=True, screen="MessageBox (message box)"),
    78: dict(kinds=dict([(3000, {3}), (2501, {3}), (4001, {3}), (4002, {3}), (4105, {3}), (4106, {4}),
                         (4107, {3}), (4108, {3}), (4109, {3}), (4202, {3}), (4203, {3}),
                         (5000, {4}), (5001, {4}), (5002, {4})]
                        + [(1000 + i, {2}) for i in range(6)] + [(1100 + i, {4}) for i in range(6)]
                        + [(1500 + i, {3}) for i in range(6)] + [(2000 + i, {3}) for i in range(6)]),
             required=[], items=True, screen="ShopMenu"),
    79: dict(kinds={200: {3}, 201: {3}}, required=[], items=True, screen="ListMenuScreen(79) language"),
    74: dict(kinds=dict([(700, {3}), (701, {3}), (760, {3}), (800, {4})] + [(a, {3}) for a in range(801, 811)]
                        + [(a, {4}) for a in range(610, 616)]),
             required=[700, 701, 750, 760, 800, 98] + list(range(801, 811)) + list(range(610, 616)),
             screen="GameplayScreen (in-game)"),
}


def check(layout_id, parsed, strings_count):
    """Checks a parsed layout against what its screen's code does; returns notes."""
    rules = RULES.get(layout_id, dict(kinds={}, required=[]))
    objs = parsed["objects"]
    anchors = [o["anchor"] for o in objs]
    notes = []
    x, y, w, h = parsed["bounds"]
    if w == 0 or h == 0:
        raise ValueError("layout %d: zero-size bounds hide the whole scene" % layout_id)
    for o in objs:
        kinds = dict(ALL)
        kinds.update(rules["kinds"])
        allowed = kinds.get(o["anchor"])
        if rules.get("any_text_except") is not None and o["anchor"] not in rules["any_text_except"]:
            allowed = {3}
        if allowed and o["kind"] not in allowed:
            raise ValueError("layout %d: anchor %d is kind %d, the code casts it to kind %s"
                             % (layout_id, o["anchor"], o["kind"], sorted(allowed)))
        if o["kind"] == 3 and o["text"] > strings_count:
            raise ValueError("layout %d: anchor %d shows text %d, past the string tables' N=%d"
                             % (layout_id, o["anchor"], o["text"], strings_count))
        if o["kind"] == 3 and o["text"] >= 0 and o["w"] == 0:
            raise ValueError("layout %d: text anchor %d has zero width" % (layout_id, o["anchor"]))
    for a in rules["required"]:
        if a not in anchors:
            raise ValueError("layout %d: anchor %d is required by %s" % (layout_id, a, rules["screen"]))
    for a, earlier in rules.get("before", {}).items():
        if a in anchors:
            for e in earlier:
                if e in anchors and anchors.index(e) > anchors.index(a):
                    raise ValueError("layout %d: anchor %d must come before %d (attach order)"
                                     % (layout_id, e, a))
    items = [o for o in objs if o["action"] > 0]
    if rules.get("items") and not items:
        raise ValueError("layout %d: %s needs at least one list item (action > 0)" % (layout_id, rules["screen"]))
    seen = [o["anchor"] for o in items]
    if seen != sorted(seen):
        notes.append("items not in anchor order: %s" % seen)
    if rules.get("no_first") is not None and items and items[0]["action"] == rules["no_first"]:
        raise ValueError("layout %d: item %d may be removed and must not be first (ListMenuScreen)"
                         % (layout_id, rules["no_first"]))
    if layout_id not in (70,) and any(o["action"] == 6 for o in items) and layout_id != 77:
        raise ValueError("layout %d: action 6 items are removed when appMode is 0 (ListMenuScreen)" % layout_id)
    for o in objs:
        if o["x"] + o["w"] > 240 + 4 or o["y"] + o["h"] > 320 + 4:
            notes.append("anchor %d reaches past the screen" % o["anchor"])
    return notes

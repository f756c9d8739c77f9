"""Widget records: BaseWidget's base record, then Label (leaf widget) and WidgetGroup
(container) payloads, as Bundle.readObject hands them to
Label.readState / WidgetGroup.read / GameScene.read.

The base record is BaseWidget.read(Bundle): BASE below lists
its fields in order; change it there only.
"""
from archive import ArchiveError, archive_type
from objects import Font, Image, PaletteImage, Sheet, Text

# BaseWidget.read: (attribute, reader call)
BASE = [("x", "cs"), ("y", "cs"), ("w", "cs"), ("h", "cs"), ("visible", "bool"), ("style", "byte")]

# style byte (BowlingScreen's WidgetGroup.kind; 0 for leaves and plain groups): how BowlingScreen
# dresses a button: 1 menu item (fonts of bundle 11, highlight bar), 3 select on focus,
# 4 image button, 5 arrow button, 6/7 option row, 8 list row, 11, 12 sub-item,
# 18/19/20 slide styles. Styles 1,6,7,8,9,11,18,19,20 slide in and out (bundle 21 [10-15]).

SURFACES = (Image, PaletteImage, Sheet)


class Widget:
    TYPE = None

    def __init__(self, x=0, y=0, w=0, h=0, visible=True, style=0):
        self.x, self.y, self.w, self.h, self.visible, self.style = x, y, w, h, visible, style
        self.parent = None

    def write_base(self, w):
        for name, kind in BASE:
            getattr(w, kind)(getattr(self, name))

    def read_base(self, r):
        for name, kind in BASE:
            setattr(self, name, getattr(r, kind)())

    @classmethod
    def blank(cls):
        o = cls.__new__(cls)
        Widget.__init__(o)
        cls.defaults(o)
        return o

    def defaults(self):
        pass

    def __repr__(self):
        return "%s(%d,%d %dx%d)" % (self.__class__.__name__, self.x, self.y, self.w, self.h)


# ------------------------------------------------------------------ Label (leaf widgets)

@archive_type
class Sprite(Widget):
    """type 11, Label mode 0: base, tagged overlay surface (null), byte flags (bit 0/1: keep
    the record's width/height, the frame is tiled over it), tagged sheet (type 6), int
    frame. setFrame sizes the widget to the frame (unless the flags keep the record's)."""
    TYPE = 11

    def __init__(self, sheet, frame=0, x=0, y=0, w=None, h=None, flags=0, visible=True):
        Widget.__init__(self, x, y, 0, 0, visible)
        self.sheet, self.frame, self.flags = sheet, frame, flags
        row = sheet.frames.rows[frame % sheet.count()]
        self.w = row[6] if w is None else w
        self.h = row[7] if h is None else h

    def defaults(self):
        self.sheet, self.frame, self.flags = None, 0, 0

    def write(self, w):
        self.write_base(w)
        w.obj(None, -21, True)
        w.byte(self.flags)
        w.obj(self.sheet, -56, True)
        w.int(self.frame)

    @classmethod
    def read(cls, r):
        o = cls.blank()
        o.read_base(r)
        if r.obj(-21, True) is not None:
            raise ArchiveError("sprite with an overlay image")
        o.flags = r.byte()
        o.sheet = r.obj(-56, True, Sheet)
        o.frame = r.int()
        return o


@archive_type
class Label(Widget):
    """type 18, Label mode 1: base, untagged Text, untagged font (type 15), byte align
    (0 left, 1 centre, 2 right), cs (unused), bool wrap (several lines, broken at spaces)."""
    TYPE = 18

    def __init__(self, text, font, x=0, y=0, w=0, h=0, align=0, wrap=False, visible=True):
        Widget.__init__(self, x, y, w, h, visible)
        self.text, self.font, self.align, self.wrap = text, font, align, wrap

    def defaults(self):
        self.text, self.font, self.align, self.wrap = None, None, 0, False

    def write(self, w):
        self.write_base(w)
        w.obj(self.text, 17, False)
        w.obj(self.font, 15, False)
        w.byte(self.align)
        w.cs(0)
        w.bool(self.wrap)

    @classmethod
    def read(cls, r):
        o = cls.blank()
        o.read_base(r)
        o.text = r.obj(17, False, Text)
        o.font = r.obj(15, False, Font)
        if o.text is None or o.font is None:
            raise ArchiveError("label without text or font (Label.draw reads both)")
        o.align = r.byte()
        r.cs()
        o.wrap = r.bool()
        return o


def rgb565(rgb):
    r, g, b = rgb
    return (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3)


@archive_type
class Box(Widget):
    """type 2, Label mode 2: base, bool (mirrorX, passed to Surface.configure: filled),
    cs colour RGB565."""
    TYPE = 2

    def __init__(self, rgb, x=0, y=0, w=0, h=0, filled=True, visible=True):
        Widget.__init__(self, x, y, w, h, visible)
        self.rgb, self.filled = rgb, filled

    def defaults(self):
        self.rgb, self.filled = (0, 0, 0), True

    def write(self, w):
        self.write_base(w)
        w.bool(self.filled)
        w.cs(rgb565(self.rgb))

    @classmethod
    def read(cls, r):
        o = cls.blank()
        o.read_base(r)
        o.filled = r.bool()
        p = r.cs() & 0xFFFF
        o.rgb = ((p & 0xF800) >> 8 | 7, (p & 0x7E0) >> 3 | 3, (p & 0x1F) << 3 | 7)
        return o


@archive_type
class Picture(Widget):
    """type 3, Label mode 3: base, tagged image, byte flags (1/2 tile x/y)."""
    TYPE = 3

    def __init__(self, image, x=0, y=0, w=None, h=None, flags=0, visible=True):
        Widget.__init__(self, x, y, image.width if w is None else w, image.height if h is None else h, visible)
        self.image, self.flags = image, flags

    def defaults(self):
        self.image, self.flags = None, 0

    def write(self, w):
        self.write_base(w)
        w.obj(self.image, -21, True)
        w.byte(self.flags)

    @classmethod
    def read(cls, r):
        o = cls.blank()
        o.read_base(r)
        o.image = r.obj(-21, True, (Image, PaletteImage))
        o.flags = r.byte()
        return o


# ------------------------------------------------------------------ WidgetGroup

class Container(Widget):
    """WidgetGroup.readBase: base, cs offsetX, cs offsetY, bool clipped, byte anchor,
    cs n, n tagged children (attachTo(this))."""

    def defaults(self):
        self.children, self.off_x, self.off_y, self.clip, self.anchor = [], 0, 0, False, -1

    def init_group(self, children, clip=False):
        self.children = list(children)
        self.off_x = self.off_y = 0
        self.clip = clip
        self.anchor = -1
        for c in self.children:
            c.parent = self

    def write_group(self, w):
        self.write_base(w)
        w.cs(self.off_x)
        w.cs(self.off_y)
        w.bool(self.clip)
        w.byte(self.anchor)
        w.cs(len(self.children))
        for c in self.children:
            w.obj(c, -57, True)

    def read_group(self, r):
        self.read_base(r)
        self.off_x, self.off_y = r.cs(), r.cs()
        self.clip = r.bool()
        self.anchor = r.byte()
        self.children = []
        for _ in range(r.cs()):
            c = r.obj(-57, True, Widget)
            if c is None:
                raise ArchiveError("null child (attachTo on null)")
            c.parent = self
            self.children.append(c)

    def child(self, i):
        return self.children[i]


@archive_type
class Group(Container):
    """type 1: WidgetGroup kind 2, a plain container."""
    TYPE = 1

    def __init__(self, children=(), x=0, y=0, w=240, h=320, clip=False, visible=True, style=0):
        Widget.__init__(self, x, y, w, h, visible, style)
        self.init_group(children, clip)

    def write(self, w):
        self.write_group(w)

    @classmethod
    def read(cls, r):
        o = cls.blank()
        o.read_group(r)
        return o


@archive_type
class Button(Container):
    """type 20: WidgetGroup kind 1: group record, tagged alternate (the widget that takes
    the focus while the button is enabled: an option row's choice list), bool enabled
    (`centered`), bool focused (`vertical`), bool pressed (`wrap`), byte key (shortcut:
    -1 none), byte action (the command id sent with event -125: GameScene.navigate ids,
    BowlingScreen.performAction)."""
    TYPE = 20

    def __init__(self, children=(), x=0, y=0, w=0, h=0, action=0, style=0, enabled=True, key=-1, visible=True,
                 alternate=None):
        Widget.__init__(self, x, y, w, h, visible, style)
        self.init_group(children)
        self.enabled, self.focused, self.pressed, self.key, self.action = enabled, False, False, key, action
        self.alternate = alternate

    def defaults(self):
        Container.defaults(self)
        self.enabled = self.focused = self.pressed = False
        self.key, self.action, self.alternate = -1, 0, None

    def write(self, w):
        self.write_group(w)
        w.obj(self.alternate, -57, True)
        w.bool(self.enabled)
        w.bool(self.focused)
        w.bool(self.pressed)
        w.byte(self.key)
        w.byte(self.action)

    @classmethod
    def read(cls, r):
        o = cls.blank()
        o.read_group(r)
        o.alternate = r.obj(-57, True, Widget)
        o.enabled, o.focused, o.pressed = r.bool(), r.bool(), r.bool()
        o.key, o.action = r.byte(), r.byte()
        return o


class ListBase(Container):
    """WidgetGroup.readBody: group record, tagged prev and next buttons (type 20; both or
    neither), tagged cursor (type 1, the viewport the items scroll in), bool vertical,
    bool centered, int count, int capacity, count tagged items. readBody calls
    layoutItems, which needs the cursor whenever there are items."""

    def init_list(self, children, items, cursor, prev=None, next_=None, vertical=True, centered=False):
        self.init_group(children)
        self.items, self.cursor, self.prev, self.next = list(items), cursor, prev, next_
        self.vertical, self.centered = vertical, centered

    def defaults(self):
        Container.defaults(self)
        self.items, self.cursor, self.prev, self.next = [], None, None, None
        self.vertical = self.centered = False

    def write_list(self, w):
        self.write_group(w)
        w.obj(self.prev, 20, True)
        w.obj(self.next, 20, True)
        w.obj(self.cursor, 1, True)
        w.bool(self.vertical)
        w.bool(self.centered)
        w.int(len(self.items))
        w.int(len(self.items))
        for it in self.items:
            w.obj(it, -57, True)

    def read_list(self, r):
        self.read_group(r)
        self.prev = r.obj(20, True, Button)
        self.next = r.obj(20, True, Button)
        if (self.prev is None) != (self.next is None):
            raise ArchiveError("a list with one scroll button (updateButtons uses both)")
        self.cursor = r.obj(1, True, Group)
        self.vertical, self.centered = r.bool(), r.bool()
        count, capacity = r.int(), r.int()
        if capacity < count:
            raise ArchiveError("list capacity below its count")
        self.items = [r.obj(-57, True, Widget) for _ in range(count)]
        if count and self.cursor is None:
            raise ArchiveError("a list with items but no cursor (layoutItems)")
        for it in self.items:
            if it is None or it.parent is None:
                raise ArchiveError("list item not attached to a container")


@archive_type
class Menu(ListBase):
    """type 19: WidgetGroup kind 0, a selection list of buttons: list record, then int
    selected (-1: none; BowlingScreen selects), bool looping (skip disabled items), bool wrap
    (wrap around at the ends)."""
    TYPE = 19

    def __init__(self, children, items, cursor, x=0, y=0, w=240, h=320, prev=None, next_=None,
                 vertical=True, centered=False, looping=True, wrap=True, visible=True):
        Widget.__init__(self, x, y, w, h, visible)
        self.init_list(children, items, cursor, prev, next_, vertical, centered)
        self.selected, self.looping, self.wrap = -1, looping, wrap

    def defaults(self):
        ListBase.defaults(self)
        self.selected, self.looping, self.wrap = -1, True, True

    def write(self, w):
        self.write_list(w)
        w.int(self.selected)
        w.bool(self.looping)
        w.bool(self.wrap)

    @classmethod
    def read(cls, r):
        o = cls.blank()
        o.read_list(r)
        for it in o.items:
            if not isinstance(it, Container):
                raise ArchiveError("a selection list's items must be groups (scroll casts them)")
        o.selected, o.looping, o.wrap = r.int(), r.bool(), r.bool()
        return o


@archive_type
class Scroller(ListBase):
    """type 21: WidgetGroup kind 3, a scrolled view (list record only)."""
    TYPE = 21

    def __init__(self, children, items, cursor, x=0, y=0, w=240, h=320, prev=None, next_=None,
                 vertical=True, visible=True):
        Widget.__init__(self, x, y, w, h, visible)
        self.init_list(children, items, cursor, prev, next_, vertical)

    def write(self, w):
        self.write_list(w)

    @classmethod
    def read(cls, r):
        o = cls.blank()
        o.read_list(r)
        return o


@archive_type
class TextField(Container):
    """type 22: GameScene(9): WidgetGroup kind-2 record, tagged caret widget, tagged label
    (type 18), cs max length, bool caps, bool, bool."""
    TYPE = 22

    def __init__(self, caret, label, max_len=6, x=0, y=0, w=0, h=0, visible=True):
        Widget.__init__(self, x, y, w, h, visible)
        self.init_group([])
        self.caret, self.label, self.max_len = caret, label, max_len
        self.caps, self.flag, self.live = True, False, False   # live: digits only (GameScene.currentChar)

    def defaults(self):
        Container.defaults(self)
        self.caret = self.label = None
        self.max_len, self.caps, self.flag, self.live = 0, False, False, False

    def write(self, w):
        self.write_group(w)
        w.obj(self.caret, -57, True)
        w.obj(self.label, 18, True)
        w.cs(self.max_len)
        w.bool(self.caps)
        w.bool(self.flag)
        w.bool(self.live)

    @classmethod
    def read(cls, r):
        o = cls.blank()
        o.read_group(r)
        o.caret = r.obj(-57, True, Widget)
        o.label = r.obj(18, True, Label)
        if o.label is None:
            raise ArchiveError("text field without its label")
        o.max_len = r.cs()
        o.caps, o.flag, o.live = r.bool(), r.bool(), r.bool()
        return o

"""Widget layouts of the bundles: the loading widget (0), shared chrome (20, 21), the title
(22, 23) and the menu screens (24-39). What each entry must be comes from the code that
reads it (BowlingScreen, GameScene, GameObject); README.md lists them.

Screens built by BowlingScreen.bindRoot start with [0] root group, [1] the current node (the
menu list), [2] left and [3] right soft key (buttons whose child 0 is the caption label).
Coordinates are relative to the parent container; the screen is 240x320.
"""
from content import (BAR, BLACK, BODY, CAPTION, DISABLED, FOCUS, GREY, ITEM, KEY, NAVY, ORANGE, PANEL, TITLE,
                     WHITE, YELLOW, canvas_of, image, sheet, text_pixels)
from draw import Canvas
from objects import IntTable, Text
from widgets import Box, Button, Group, Label, Menu, Picture, Sprite

W, H = 240, 320
ITEM_H = 24                # BowlingScreen draws the highlight 24 px high and re-stacks items every 24 px
KEYS_Y = 302               # soft key captions
LEFT, CENTRE, RIGHT = 0, 1, 2
MENU_ITEM = 1              # style byte of a menu item (fonts of bundle 11, highlight bar)

# navigation / command ids (GameScene.navigate, BowlingScreen.performAction/handleCommand)
BACK, SELECT, QUIT_NOW, LEFT_KEY = 1, 5, 25, 10
NAV = dict(edit_profile=28, play=101, quit=32, about=37, language=40, more=81, home=49, help=51,
           options=52, mood=57, statistics=73, sound_on=123, sound_off=124)
LANG_ACTIONS = [(113, "English"), (114, "Français"), (115, "Deutsch"), (116, "Italiano"), (117, "Español")]


class Ctx:
    """What the builders share: the fonts (bundle 11 entries, reached through bundle 20)
    and the menu texts (block 13, reached through the chain of bundles 25-39)."""

    def __init__(self, fonts, menu_texts):
        self.fonts = fonts
        self.menu = menu_texts          # key -> Text of block 13 (any language: same index)

    def font(self, i):
        return self.fonts[i]

    def t(self, key):
        return self.menu[key]


# ------------------------------------------------------------------ helpers

def background(title_h=28):
    """Root children 0 and 1: the screen fill and the title bar (BowlingScreen inserts the
    highlight bar right after root.child(1), so everything after it paints over the bar)."""
    return [Box(NAVY, 0, 0, W, H), Box(PANEL, 0, 0, W, title_h)]


def label(ctx, text, x, y, w, font=BODY, align=LEFT, wrap=False, h=12):
    if isinstance(text, str):
        text = Text(text)
    return Label(text, ctx.font(font), x, y, w, h, align, wrap)


def softkey(ctx, text, action, right=False, enabled=True):
    cap = label(ctx, text, 0, 0, 110, CAPTION, RIGHT if right else LEFT)
    return Button([cap], 126 if right else 4, KEYS_Y, 110, 14, action=action, enabled=enabled)


def menu(ctx, entries, x=20, y=60, w=200):
    """A selection list (WidgetGroup kind 0): a cursor group holding one style-1 button per
    entry (caption label as child 0), the buttons being the list's items."""
    items = [Button([label(ctx, text, 16, 6, w - 24, ITEM)], 0, i * ITEM_H, w, ITEM_H, action=action, style=MENU_ITEM)
             for i, (text, action) in enumerate(entries)]
    cursor = Group(items, 0, 0, w, len(items) * ITEM_H)
    return Menu([cursor], items, cursor, x, y, w, len(items) * ITEM_H)


def bind_root(root, current, left, right, *rest):
    """The first four entries BowlingScreen.bindRoot reads, then the fixed-index ones."""
    return [root, current, left, right] + list(rest)


# ------------------------------------------------------------------ bundle 0: loading widget

def ball_image():
    c = Canvas(24, 24, 0)
    c.ellipse(12, 12, 11, 11, 1)
    for x, y in ((9, 7), (14, 7), (11, 11)):
        c.ellipse(x, y, 1.5, 1.5, 2)
    return image(c.px, [BAR, BLACK])


def bundle_0(ctx):
    """GameScene.setActive: [0] WidgetGroup shown over everything while bundles load, [1] Label
    inside it (its visibility follows the caller's flag)."""
    ball = Picture(ball_image(), 108, 148)
    root = Group([Box(NAVY, 0, 0, W, H), Box(PANEL, 40, 140, 160, 40), ball], 0, 0, W, H)
    return [root, ball]


# ------------------------------------------------------------------ bundle 20: shared

def arrow_sheet(right, focused):
    """BowlingScreen style-5 buttons: frames 0 normal, 1 pressed, 2 disabled."""
    frames = []
    for colour in (1, 2, 3):
        c = Canvas(10, 14, 0)
        pts = [(9, 0), (0, 7), (9, 13)] if not right else [(0, 0), (9, 7), (0, 13)]
        c.triangle(pts, colour)
        frames.append(c.px)
    return sheet(frames, [YELLOW if focused else WHITE, ORANGE, GREY])


def bundle_20(ctx, mood):
    """[0..11] the fonts of bundle 11 (so the bundles chained to 20 can use them), [28] lower
    and [29] upper mood score tables, [30] mood deltas (GameObject(22)), [32] left arrow,
    [33] right arrow, [34] left focused, [35] right focused (BowlingScreen style-5 buttons)."""
    entries = list(ctx.fonts) + [None] * (36 - len(ctx.fonts))
    entries[28:31] = mood
    entries[32:36] = [arrow_sheet(False, False), arrow_sheet(True, False), arrow_sheet(False, True),
                      arrow_sheet(True, True)]
    return entries


# ------------------------------------------------------------------ bundle 21: menu chrome

def slide(keys, duration=200):
    """A transition table (BowlingScreen.buildTransition): key count, duration ms, property slot
    (0 = position), 0 = offsets relative to the item's place, then (x offset, time) pairs."""
    return IntTable([len(keys), duration, 0, 0] + [v for k in keys for v in k])


FLAG_LANGS = ["EN", "ES", "FR", "DE", "IT"]      # GameObject.languageFrame: en 0, es 1, fr 2, de 3, it 4


def flag_sheet():
    frames = []
    for code in FLAG_LANGS:
        c = Canvas(24, 14, 1)
        c.frame(0, 0, 24, 14, 2)
        txt = [[{1: 2, 2: 3}.get(v, 0) for v in row] for row in text_pixels(code)]
        c.paste(canvas_of(txt), 12 - len(txt[0]) // 2, 2, transparent=0)
        frames.append(c.px)
    return sheet(frames, [BAR, WHITE, BLACK])


def bundle_21(ctx):
    """[9] highlight bar (BowlingScreen.updateHighlight: child 0 the bar, resized from the item to
    the right edge; child 1 a group of 3 (top cap, fill, bottom cap) left of it; child 2 a
    marker put 12 px left of the caption), [10]/[11] slide in (odd/even distance from the
    selection), [12]/[13] slide out, [14]/[15] in/out for styles 18-20 (times add up),
    [18] the frame put round the Sim picture, [21] the language flag (5 frames)."""
    entries = [None] * 22
    cap = Group([Box(BAR, 0, 0, 4, 2), Box(BAR, 0, 2, 4, 20), Box(BAR, 0, 22, 4, 2)], 0, 0, 4, ITEM_H)
    entries[9] = Group([Box(BAR, 4, 0, 236, ITEM_H), cap, Box(YELLOW, 0, 9, 6, 6)], 0, 0, W, ITEM_H + 1, visible=False)
    entries[10] = slide([(W, 0), (0, 200)])
    entries[11] = slide([(-W, 0), (0, 200)])
    entries[12] = slide([(0, 0), (W, 200)])
    entries[13] = slide([(0, 0), (-W, 200)])
    entries[14] = slide([(W, 0), (0, 200)])
    entries[15] = slide([(0, 0), (W, 200)])
    fw, fh = 64, 104
    entries[18] = Group([Box(YELLOW, 0, 0, fw, 2), Box(YELLOW, 0, fh - 2, fw, 2), Box(YELLOW, 0, 0, 2, fh),
                         Box(YELLOW, fw - 2, 0, 2, fh)], 0, 0, fw, fh)
    entries[21] = Sprite(flag_sheet(), x=212, y=6)
    return entries


# ------------------------------------------------------------------ bundles 22, 23: title

TITLE_LINES = {"en": "Let's bowl!", "es": "¡A jugar!", "fr": "En piste !", "de": "Auf die Bahn!", "it": "Si gioca!"}
TITLE_ORDER = ["en", "es", "fr", "de", "it"]        # languageFrame order


def big_text(s, colour, scale=3):
    return image(text_pixels(s, scale), [colour, BLACK])


def bundle_22(ctx):
    """Splash (BowlingScreen mode 14, 3 s): [0] root group."""
    line1 = big_text("The Sims", WHITE, 2)
    line2 = big_text("BOWLING", YELLOW, 3)
    root = Group([Box(NAVY, 0, 0, W, H), Picture(line1, (W - line1.width) // 2, 110),
                  Picture(line2, (W - line2.width) // 2, 140)])
    return [root]


def bundle_23(ctx):
    """Title (BowlingScreen mode 14, 3 s, then navigate 108): [0] root group, [1] Label whose
    frame is GameObject.languageFrame(language) (5 frames)."""
    frames = [text_pixels(TITLE_LINES[l], 2) for l in TITLE_ORDER]
    fw = max(len(f[0]) for f in frames)
    frames = [[r + [0] * (fw - len(r)) for r in f] for f in frames]
    sub = Sprite(sheet(frames, [WHITE, BLACK]), x=(W - fw) // 2, y=200)
    sims = big_text("The Sims", WHITE, 2)
    logo = big_text("BOWLING", YELLOW, 3)
    ball = Picture(ball_image(), 108, 70)
    root = Group([Box(NAVY, 0, 0, W, H), ball, Picture(sims, (W - sims.width) // 2, 106),
                  Picture(logo, (W - logo.width) // 2, 136), sub])
    return [root, sub]


# ------------------------------------------------------------------ bundle 24: language menu

def bundle_24(ctx):
    """BowlingScreen mode 7 (nav 40): bindRoot entries; the list has 5 items with actions
    113 en, 114 fr, 115 de, 116 it, 117 es in that order (populate selects by language)."""
    title = label(ctx, "Language / Langue", 0, 8, W, CAPTION, CENTRE)
    lst = menu(ctx, [(Text(name), action) for action, name in LANG_ACTIONS], 20, 70)
    left = softkey(ctx, "OK", SELECT)
    right = softkey(ctx, "", 0, right=True, enabled=False)
    root = Group(background() + [title, lst, left, right])
    return bind_root(root, lst, left, right)


# ------------------------------------------------------------------ bundle 29: dialog

def bundle_29(ctx):
    """BowlingScreen mode 9, the 11-argument constructor (navs 31, 32, 44, 45, 60, 71, 107):
    [4] body group, [5] picture shown for message 20 (the sound prompt), [6] title label,
    [7] message label (in a frame group inside the body), [8] 'no' and [9] 'yes' buttons
    (the list's items; actions set by the code), texts [10]-[27] by constructor argument."""
    t = ctx.t
    title = label(ctx, "", 0, 8, W, CAPTION, CENTRE)
    message = label(ctx, "", 10, 0, 200, BODY, CENTRE, wrap=True, h=24)
    # populate puts the list at y = text height + a line (96 for the sound prompt): the list
    # is in the message's frame, so that y is counted from the frame's top
    lst = menu(ctx, [(t("no"), BACK), (t("yes"), BACK)], 30, 96, 160)
    frame = Group([message, lst], 0, 0, 220, 200)
    speaker = Picture(speaker_image(), 90, 150)
    body = Group([frame, speaker], 10, 40, 220, 250)
    no, yes = lst.items
    left = softkey(ctx, t("select"), SELECT)
    right = softkey(ctx, t("back"), BACK, right=True)
    root = Group(background() + [body, title, left, right])
    texts = {10: "title_quit", 11: "msg_quit", 12: "title_savequit", 13: "msg_savequit", 14: "title_info",
             15: "msg_info", 16: "title_resume", 17: "msg_resume", 20: "msg_sound", 21: "title_more",
             22: "msg_more_none", 23: "msg_more_visit", 24: "back", 25: "title_sound", 26: "exit", 27: "select"}
    entries = bind_root(root, lst, left, right, body, speaker, title, message, no, yes)
    entries += [t(texts[i]) if i in texts else None for i in range(10, 28)]
    return entries


def speaker_image():
    c = Canvas(40, 40, 0)
    c.rect(6, 14, 8, 12, 1)
    c.triangle([(14, 14), (24, 4), (24, 36)], 1)
    c.triangle([(14, 26), (24, 4), (24, 36)], 1)
    for r in (6, 10):
        for a in range(-3, 4):
            c.set(26 + r, 20 + a * r // 4, 2)
    return image(c.px, [WHITE, YELLOW])


# ------------------------------------------------------------------ bundle 32: home

def bundle_32(ctx):
    """BowlingScreen mode 3 (nav 49): bindRoot entries, [4] greeting label (set to [5] + the
    profile's name), [5] Text 'Hello ', [6] the Sim frame group (focusNode: the Sim's three
    widgets go in it, bottom-centred; bundle 21 [18] is put round it in its parent)."""
    t = ctx.t
    greeting = label(ctx, "", 0, 8, W, CAPTION, CENTRE)
    sim = Group([], 8, 0, 64, 100)
    sim_box = Group([sim], 8, 40, 80, 104)
    items = [("play", NAV["play"]), ("two_players", 54), ("mood", NAV["mood"]), ("statistics", NAV["statistics"]),
             ("options", NAV["options"]), ("profile", NAV["edit_profile"]), ("help", NAV["help"]), ("about", NAV["about"]),
             ("more", NAV["more"]), ("quit", NAV["quit"])]
    lst = menu(ctx, [(t(k), a) for k, a in items], 96, 40, 140)
    left = softkey(ctx, t("select"), SELECT)
    right = softkey(ctx, t("quit"), NAV["quit"], right=True)
    root = Group(background() + [sim_box, greeting, lst, left, right])
    return bind_root(root, lst, left, right, greeting, t("hello"), sim)

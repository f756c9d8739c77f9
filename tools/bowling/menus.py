"""The other menu screens: results 25, about 26, main menu 27, pause 28,
options 30, score card 31, new/edit profile 33, help 34, player Sim 35, opponent 36,
mood 37, statistics 38, game over 39. Entry numbers are BowlingScreen's;
every screen starts with the four bindRoot entries."""
from content import (BAR, BODY, CAPTION, DISABLED, GOOD, GREEN, GREY, INFO, ITEM, NAVY, PANEL, SIMS, WHITE, YELLOW,
                     sheet)
from draw import Canvas
from objects import Clock, Text, Track
from screens import (BACK, CENTRE, H, ITEM_H, LEFT, MENU_ITEM, RIGHT, SELECT, W, background, bind_root, label,
                     menu, softkey)
from widgets import Box, Button, Group, Label, Menu, Sprite, TextField

OPTION_ROW, SUB_ITEM, LIST_ROW, ARROW = 7, 12, 8, 5
ROW_H = 40
RESUME = 83         # GameScene.navigate(83): closes every screen, the game screen restores itself from the match


def arrow_button(ctx, right, x, y, action=0):
    """A style-5 arrow button: child 0 a sprite drawing bundle 20's arrow sheet [32]/[33].
    LEFT/RIGHT press and release the list's arrow (WidgetGroup.handleKey) after it scrolls,
    so the arrow's action is what tells BowlingScreen the choice changed."""
    sheet = ctx.arrows[1 if right else 0]
    return Button([Sprite(sheet)], x, y, 10, 14, action=action, style=ARROW)


def choices(ctx, texts, action, x=8, y=16, w=190, h=18, step=60):
    """A horizontal choice list (WidgetGroup kind 0): children [0] left arrow, [1] right
    arrow, [2] cursor group of style-12 sub-item buttons (caption label as child 0), each
    sending `action` when pressed; the arrows send it too, after LEFT/RIGHT changed the
    choice. The cursor shows one choice (it scrolls to the selected one), between the
    arrows, centred in the w pixels from x. BowlingScreen reads the row's child(1).child(2)."""
    items = [Button([label(ctx, t, 0, 3, step, ITEM, CENTRE)], i * step, 0, step, h, action=action, style=SUB_ITEM)
             for i, t in enumerate(texts)]
    lw = step + 28
    cursor = Group(items, 14, 0, step, h, clip=True)
    prev, nxt = arrow_button(ctx, False, 0, 2, action), arrow_button(ctx, True, lw - 10, 2, action)
    return Menu([prev, nxt, cursor], items, cursor, x + (w - lw) // 2, y, lw, h, prev=prev, next_=nxt, vertical=False)


def option_row(ctx, caption, body, y, w=200, action=0, style=OPTION_ROW):
    """An option row (style 7): child 0 the caption, child 1 the body (a choice list) that
    takes the focus while the row is enabled (the button's alternate)."""
    return Button([label(ctx, caption, 16, 2, w - 24, ITEM), body], 0, y, w, ROW_H, action=action, style=style,
                  alternate=body if isinstance(body, Menu) else None)


def row_menu(ctx, rows, x=20, y=40, w=200):
    cursor = Group(rows, 0, 0, w, sum(r.h for r in rows))
    return Menu([cursor], rows, cursor, x, y, w, cursor.h)


def titled(ctx, key, extra=()):
    return background() + [label(ctx, ctx.t(key), 0, 8, W, CAPTION, CENTRE)] + list(extra)


def keys(ctx, left, right, left_action=SELECT, right_action=BACK):
    return (softkey(ctx, ctx.t(left) if left else "", left_action, enabled=bool(left)),
            softkey(ctx, ctx.t(right) if right else "", right_action, right=True, enabled=bool(right)))


def star_sheet():
    """Mood rank star: frame 0 dim, 1 lit."""
    frames = []
    for colour in (1, 2):
        c = Canvas(15, 15, 0)
        c.triangle([(7, 0), (0, 11), (14, 11)], colour)
        c.triangle([(7, 14), (0, 4), (14, 4)], colour)
        frames.append(c.px)
    return sheet(frames, [GREY, YELLOW])


def passive_list(ctx, x, y, w, extra=None):
    """bindRoot's list for a screen whose soft keys change with its state (mood, before the
    match): its first item is a plain group, not a button, so while it is selected the select
    key (= left soft key, both game key 5) goes up to BowlingScreen, which presses the left soft
    key with the action the code set. `extra` (caption, action) adds a button below it that
    DOWN selects; it is disabled so that initSelection starts on the group (the list does not
    loop over disabled items), and it still sends its action when pressed."""
    items = [Group([], 0, 0, w, ITEM_H)]
    if extra:
        text, action = extra
        items.append(Button([label(ctx, text, 16, 6, w - 24, DISABLED)], 0, ITEM_H, w, ITEM_H, action=action,
                            style=MENU_ITEM, enabled=False))
    cursor = Group(items, 0, 0, w, len(items) * ITEM_H)
    return Menu([cursor], items, cursor, x, y, w, len(items) * ITEM_H, looping=False)


def sim_frame(x=8, y=0):
    """The focus node the Sim's three widgets are placed in (bottom-centred)."""
    return Group([], x, y, 64, 100)


# ------------------------------------------------------------------ 27: main menu (mode 21, nav 42)

def bundle_27(ctx):
    """Main menu: item 4 (more games, action 43) is shown only when the JAD enables it."""
    t = ctx.t
    lst = menu(ctx, [(t("play"), 49), (t("options"), 52), (t("help"), 51), (t("about"), 37), (t("more"), 43),
                     (t("quit"), 32)], 20, 60)
    left, right = keys(ctx, "select", "quit", SELECT, 32)
    root = Group(titled(ctx, "title_main", [lst, left, right]))
    return bind_root(root, lst, left, right)


# ------------------------------------------------------------------ 28: pause menu (mode 8, nav 47)

def bundle_28(ctx):
    """Pause: item 2 (practice) is hidden in practice and items 3.. are re-stacked every
    24 px; [4] the save-and-quit item (enabled when a save is possible). 96 starts the match
    again (clearPending, 62); 107 leaves it: the save-and-quit dialog when the match can be
    saved, else straight to the main menu (85)."""
    t = ctx.t
    lst = menu(ctx, [(t("resume"), RESUME), (t("scorecard"), 70), (t("practice"), 105), (t("options"), 53),
                     (t("help"), 51), (t("savequit"), 95), (t("restart"), 96), (t("quit"), 107)], 20, 44)
    left, right = keys(ctx, "select", "resume", SELECT, RESUME)
    root = Group(titled(ctx, "title_pause", [lst, left, right]))
    return bind_root(root, lst, left, right, lst.items[5])


# ------------------------------------------------------------------ 30: options (mode 2, nav 52/53)

def bundle_30(ctx):
    """Items 0 sound, 1 option (profile.replayMark: the mood screen at the start, nav 122,
    and the get-ready screen before the first match, nav 98), 2 vibration: each child(1) a
    list of On/Off (selected 0 = on) sending 11, 12, 13; [4] left key caption while a
    style-1 button is focused (none here)."""
    t = ctx.t
    on_off = [t("on"), t("off")]
    rows = [option_row(ctx, t(k), choices(ctx, on_off, a, 0, 18, 200), i * ROW_H)
            for i, (k, a) in enumerate((("sound", 11), ("intro", 12), ("vibration", 13)))]
    lst = row_menu(ctx, rows)
    left, right = keys(ctx, "select", "back", SELECT, 24)
    root = Group(titled(ctx, "options", [lst, left, right]))
    return bind_root(root, lst, left, right, t("change"))


# ------------------------------------------------------------------ 31: score card (mode 0/19, nav 68/70)

def score_row(ctx, n, y, last=False):
    """A frame row: child 0 the frame number, child 1 cells (ball 1, ball 2, total), child 2
    the mark; the 10th: child 1, 2, 3 balls, 4 total, 5 mark."""
    num = label(ctx, str(n), 0, 2, 16, CAPTION, RIGHT)
    if not last:
        cells = Group([label(ctx, "", 0, 2, 14, BODY, CENTRE), label(ctx, "", 16, 2, 14, BODY, CENTRE),
                       label(ctx, "", 32, 2, 28, BODY, RIGHT)], 24, 0, 64, 16)
        mark = Box(YELLOW, 92, 4, 6, 6, visible=False)
        return Group([num, cells, mark], 0, y, 100, 16)
    balls = [label(ctx, "", 24 + 16 * i, 2, 14, BODY, CENTRE) for i in range(3)]
    return Group([num] + balls + [label(ctx, "", 72, 2, 28, BODY, RIGHT), Box(YELLOW, 104, 4, 6, 6, visible=False)],
                 0, y, 112, 16)


def bundle_31(ctx):
    """[5]-[13] frame rows 1-9, [14] frame 10, [15] summary (child 2 the grand total),
    [16]/[17] player names, [18]/[19] names for other match kinds, [21] the foul mark. List
    items 0/1 the players, 2 the saved game; the list has scroll buttons."""
    t = ctx.t
    rows = [score_row(ctx, i + 1, 60 + 18 * i) for i in range(9)] + [score_row(ctx, 10, 60 + 18 * 9, True)]
    summary = Group([Box(PANEL, 0, 0, 112, 16), label(ctx, t("total"), 4, 2, 60, CAPTION),
                     label(ctx, "", 60, 2, 48, BODY, RIGHT)], 0, 244, 112, 16)
    card = Group(rows + [summary], 64, 0, 112, 270)
    names = [label(ctx, "", 0, 0, 112, CAPTION, CENTRE), label(ctx, "", 0, 0, 112, CAPTION, CENTRE)]
    items = [Button([n], 0, 0, 112, 16, action=0, style=3) for n in names]
    items.append(Button([label(ctx, t("saved"), 0, 0, 112, CAPTION, CENTRE)], 0, 0, 112, 16, style=3))
    for i, it in enumerate(items):
        it.x = i * 112
    cursor = Group(items, 12, 0, 112, 16, clip=True)
    prev = Button([Sprite(ctx.arrows[0])], 0, 0, 10, 14, style=ARROW)
    nxt = Button([Sprite(ctx.arrows[1])], 126, 0, 10, 14, style=ARROW)
    lst = Menu([prev, nxt, cursor], items, cursor, 52, 36, 136, 16, prev=prev, next_=nxt, vertical=False)
    left, right = keys(ctx, None, "ok")      # populate sets the right key: 83 on with the game, or 1 back
    root = Group(titled(ctx, "scorecard", [card, lst, left, right]))
    e = bind_root(root, lst, left, right, None) + rows + [summary] + names
    e += [t("player1"), t("player2"), None, t("foul")]
    e += [Text(s[0]) for s in SIMS]                    # [22]-[27] AI names (GameObject.getDisplayName)
    return e


# ------------------------------------------------------------------ 33: new / edit profile (mode 20, nav 28/30)

def bundle_33(ctx):
    """Items: 0 name (child(1).child(3) the name field, type 22), 1 the Sim (6 choices,
    action 15), 2 the hand (profile.ready: choice 0 right = hand 1, as bundle 35; action 20), 3/4 colour rows (3 choices each whose
    child 0 is a group holding an icon, actions 16/17). [4] title (set to [5] new / [6]
    edit), [7]/[8] left key captions, [10]/[12] right key captions, [14] the Sim frame."""
    t = ctx.t
    caret = Box(WHITE, 0, 0, 2, 12)
    field_label = label(ctx, "", 0, 0, 120, BODY)
    field = TextField(caret, field_label, 6, 14, 18, 120, 14)
    name_body = Group([Box(BAR, 8, 16, 134, 18), Box(WHITE, 8, 34, 134, 1), Box(WHITE, 8, 16, 1, 18), field],
                      0, 0, 150, ROW_H)
    rows = [option_row(ctx, t("name"), name_body, 0, 150, style=LIST_ROW)]
    rows[0].alternate = field             # the keys go to the name field while the row is enabled
    sims = choices(ctx, [Text(s[0]) for s in SIMS], 15, 0, 18, 150)
    rows.append(option_row(ctx, t("sim"), sims, ROW_H, 150))
    rows.append(option_row(ctx, t("hand"), choices(ctx, [t("right"), t("left")], 20, 0, 18, 150), 2 * ROW_H, 150))
    for n, (key, action) in enumerate((("shirt", 16), ("trousers", 17))):
        lst = choices(ctx, ["", "", ""], action, 0, 18, 150, step=40)
        for it in lst.items:                  # showStateIcons: child(0) a group, its child(0) the icon
            icon = Group([Box(WHITE, 14, 2, 12, 12)], 0, 0, 40, 18)
            it.children[0] = icon
            icon.parent = it
            it.style = 0                      # style 12 would read child(0) as a label
        rows.append(option_row(ctx, t(key), lst, (3 + n) * ROW_H, 150))
    for r in rows:                            # a focused row takes the select/left key: "Done"
        r.action = 94
    lst = row_menu(ctx, rows, 84, 36, 150)
    title = label(ctx, "", 0, 8, W, CAPTION, CENTRE)
    sim = sim_frame()
    sim_box = Group([sim], 4, 60, 80, 104)
    left, right = keys(ctx, "done", "quit", 94, 32)
    root = Group(background() + [sim_box, title, lst, left, right])
    # right key: [12] new (action 32, the quit dialog), [10] edit (-96: the old choices back, close)
    e = bind_root(root, lst, left, right, title, t("title_new"), t("title_edit"), t("done"), t("done"), None,
                  t("back"), None, t("quit"), None, sim)
    return e


# ------------------------------------------------------------------ 34: help (mode 5, nav 51)

def ticker(ctx, y=200):
    text = label(ctx, "", 0, 2, 2000, BODY)
    box = Group([Box(PANEL, 0, 0, 220, 16), text], 10, y, 220, 16, clip=True)
    return box, text


def bundle_34(ctx):
    """[4] ticker box, [5] ticker text, [6]/[10]/[9]/[11] the text for list selection 0/1/2/other."""
    t = ctx.t
    lst = menu(ctx, [(t("how_to"), 9), (t("controls"), 9), (t("scoring"), 9), (t("tips"), 9)], 20, 50)
    box, text = ticker(ctx, 230)
    left, right = keys(ctx, None, "back")
    root = Group(titled(ctx, "help", [lst, box, left, right]))
    e = bind_root(root, lst, left, right, box, text, t("help_play"), None, None, t("help_score"),
                  t("help_keys"), t("help_tips"))
    return e


# ------------------------------------------------------------------ 35 / 36: player Sim, opponent

def sim_list_screen(ctx, action, extra_rows=(), more=()):
    """The rows send `action` (the left key's) when the select key is pressed on them; `more`
    adds choices after the six Sims."""
    t = ctx.t
    sims = choices(ctx, [Text(s[0]) for s in SIMS] + list(more), 15, 0, 18, 150)
    rows = [option_row(ctx, t("sim"), sims, 0, 150)] + list(extra_rows)
    for r in rows:
        r.action = action
    lst = row_menu(ctx, rows, 84, 60, 150)
    title = label(ctx, "", 0, 8, W, CAPTION, CENTRE)
    sim = sim_frame()
    sim_box = Group([sim], 4, 60, 80, 104)
    return title, lst, sim, sim_box


def bundle_35(ctx):
    """Player Sim (mode 17, nav 29): [4] title (set to [5] player 1 / [6] player 2),
    [7] Sim frame; item 0 the Sim (6 choices, 15), item 1 hand (2 choices, 20); 93 next."""
    t = ctx.t
    hand = option_row(ctx, t("hand"), choices(ctx, [t("right"), t("left")], 20, 0, 18, 150), ROW_H, 150)
    title, lst, sim, sim_box = sim_list_screen(ctx, 93, [hand])
    left, right = keys(ctx, "next", "back", 93, BACK)
    root = Group(background() + [sim_box, title, lst, left, right])
    return bind_root(root, lst, left, right, title, t("player1"), t("player2"), sim)


def bundle_36(ctx):
    """Opponent (mode 11, nav 101): [4] title (set to [5]), [8] 'locked' label (shown for
    choice 7), [9] Sim frame; item 0's list holds the Sims (the player's own is disabled)
    and choice 6, no opponent (GameObject.setupMatch: opponent 6 = one player); 111 plays."""
    t = ctx.t
    title, lst, sim, sim_box = sim_list_screen(ctx, 111, more=[t("alone")])
    locked = label(ctx, t("locked"), 0, 170, 88, INFO, CENTRE)
    locked.visible = False
    left, right = keys(ctx, "play", "back", 111, BACK)
    root = Group(background() + [sim_box, locked, title, lst, left, right])
    return bind_root(root, lst, left, right, title, t("title_opponent"), None, None, locked, sim)


# ------------------------------------------------------------------ 37: mood (mode 4, nav 55-58)

def bundle_37(ctx):
    """[4] ticker box, [5] caption (set to [34] or [19]), [6] ticker text, [7] the meter's
    cover (a bounds track sizes it 43 x 0..100), [8] confirm label, [9] hint group,
    [11]-[13] right key captions, [14]-[18] rank slots, [19]/[34] captions, [20]-[22] tips,
    [23]-[33] mood by tenths, [35] appended to the name, [36] (phase 1), [37] Sim frame,
    [38] shake (485 ms), [39] slide (1000 ms), [40] final (3000 ms), [41]-[45] a track per
    rank slot, [46] end (750 ms). Clocks hold tracks driving the widgets."""
    t = ctx.t
    box, text = ticker(ctx, 250)
    caption = label(ctx, "", 0, 40, W, CAPTION, CENTRE)
    cover = Group([Box(PANEL, 0, 0, 43, 100)], 0, 0, 43, 0, clip=True)     # the empty part, above the mood
    meter = Group([Box(GREEN, 0, 0, 43, 100), cover] +
                  [Box(WHITE, x, y, w, h) for x, y, w, h in ((0, 0, 43, 1), (0, 99, 43, 1), (0, 0, 1, 100), (42, 0, 1, 100))],
                  160, 80, 43, 100)
    confirm = label(ctx, t("press_ok"), 0, 200, W, GOOD, CENTRE)
    hints = Group([label(ctx, t("press_ok"), 0, 0, W, INFO, CENTRE)], 0, 220, W, 14)
    star = star_sheet()
    slots = [Sprite(star, x=76 + 18 * i, y=186) for i in range(5)]
    sim = sim_frame()
    sim_box = Group([sim], 40, 60, 80, 104)
    lst = passive_list(ctx, 60, 248, 120, (t("home"), 49))      # DOWN, fire: home (nav 49)
    left, right = keys(ctx, "continue", "back", 0, BACK)      # updatePhaseKeys sets the actions
    root = Group(background() + [sim_box, meter, caption, confirm, hints, box] + slots + [lst, left, right])

    def clock(target, slot, keys_, channels=1):
        return Clock([Track(target, slot, keys_, channels, absolute=False)])
    e = bind_root(root, lst, left, right, box, caption, text, cover, confirm, hints, None,
                  t("back"), t("savequit"), t("quit"))
    e += list(reversed(slots))                                            # [14]-[18]: slot i = [18-i]
    e += [t("mood_title")] + [t("tip%d" % i) for i in range(3)]            # [19]-[22]
    e += [t("mood%d" % i) for i in range(11)]                              # [23]-[33]
    e += [t("mood_new"), t("mood_suffix"), t("mood_intro")]                # [34]-[36]
    e += [sim]                                                             # [37]
    e += [clock(meter, 0, [(0, (0, 0)), (120, (4, 0)), (240, (-4, 0)), (485, (0, 0))], 2),
          clock(caption, 0, [(0, (-W, 0)), (1000, (0, 0))], 2),
          clock(meter, 0, [(0, (0, 0)), (3000, (0, 0))], 2)]              # [38]-[40]
    e += [clock(s, 2, [(0, 1), (400, 1)]) for s in slots]                  # [41]-[45]
    e += [clock(caption, 0, [(0, (0, 0)), (750, (0, 0))], 2)]             # [46]
    return e


# ------------------------------------------------------------------ 38: statistics (mode 1, nav 73)

def bundle_38(ctx):
    """Item 0's child(1) holds the 4 values as children [4]-[7] (best, average, perfect
    games, 300 games) after their 4 captions [0]-[3]."""
    t = ctx.t
    caps = [label(ctx, t(k), 0, 18 * i, 140, BODY) for i, k in enumerate(("best", "average", "perfect", "three_hundred"))]
    vals = [label(ctx, "0", 140, 18 * i, 50, YELLOW_FONT, RIGHT) for i in range(4)]
    table = Group(caps + vals, 10, 16, 200, 72)
    item = Button([label(ctx, t("statistics"), 16, 0, 180, ITEM), table], 0, 0, 210, 96, style=3)
    cursor = Group([item], 0, 0, 210, 96)
    lst = Menu([cursor], [item], cursor, 15, 50, 210, 96)
    left, right = keys(ctx, None, "back")
    root = Group(titled(ctx, "statistics", [lst, left, right]))
    return bind_root(root, lst, left, right)


YELLOW_FONT = 9


# ------------------------------------------------------------------ 25: results (mode 15, nav 34)

def bundle_25(ctx):
    """[4] table: children 0-2 text lines, 3-5 numbers; texts [7] score, [8] best, [9] rank
    title, [10] rank, [11] won, [12] lost, [13] draw, [14] ' wins', [17]/[18]/[20] results,
    [19] prefix, [21]/[22] player names, [25]-[30] the AI Sims' names (GameObject)."""
    t = ctx.t
    lines = [label(ctx, "", 10, 20 * i, 200 if i == 0 else 150, BODY) for i in range(3)]   # line 0 has no number
    nums = [label(ctx, "", 160, 20 * i, 50, YELLOW_FONT, RIGHT) for i in range(3)]
    table = Group(lines + nums, 10, 60, 220, 60)
    lst = menu(ctx, [(t("again"), 111), (t("scorecard"), 70), (t("main_menu"), 85)], 20, 150)
    left, right = keys(ctx, "select", None, SELECT, 0)
    root = Group(titled(ctx, "results", [table, lst, left, right]))
    e = bind_root(root, lst, left, right, table, None, None)
    e += [t(k) for k in ("score", "best", "rank_title", "rank", "won", "lost", "draw", "wins")]      # [7]-[14]
    e += [None, None, t("res_perfect"), t("res_good"), t("well_done"), t("res_played")]             # [15]-[20]
    e += [t("player1"), t("player2"), None, None] + [Text(s[0]) for s in SIMS]                     # [21]-[30]
    return e


# ------------------------------------------------------------------ 26: about (mode 10, nav 37)

def bundle_26(ctx):
    """[4] the about text (its own text is the prefix; the version and [5] are appended)."""
    t = ctx.t
    text = label(ctx, t("about_text"), 0, 0, 196, BODY, CENTRE, wrap=True, h=48)
    body = Group([text], 0, 20, 200, 150)
    item = Button([label(ctx, t("about"), 0, 0, 200, ITEM, CENTRE), body], 0, 0, 200, 180, style=3)
    cursor = Group([item], 0, 0, 200, 180)
    lst = Menu([cursor], [item], cursor, 20, 50, 200, 180)
    left, right = keys(ctx, None, "back")
    root = Group(titled(ctx, "about", [lst, left, right]))
    return bind_root(root, lst, left, right, text, t("about_suffix"))


# ------------------------------------------------------------------ 39: before the match (mode 18, nav 78)

def bundle_39(ctx):
    """Shown once per session before a match (nav 98 -> 78 when the profile's replayMark
    is on): [4] title (set to [6] / [7] by battle.hasWon), [5] message ([9] / [10]),
    right key caption [12] (back, 1) or [14] (88, to the pause menu when paused), left key
    caption [16] (62, start the match). The list has no button, so fire goes to the left key."""
    t = ctx.t
    title = label(ctx, "", 0, 8, W, CAPTION, CENTRE)
    message = label(ctx, "", 20, 120, 200, BODY, CENTRE, wrap=True, h=36)
    lst = passive_list(ctx, 20, 200, 200)
    left, right = keys(ctx, "play", "back", 62, BACK)
    root = Group(background() + [title, message, lst, left, right])
    e = bind_root(root, lst, left, right, title, message, t("title_ready"), t("title_ready"), None,
                  t("msg_ready"), t("msg_ready_won"), None, t("back"), None, t("pause"), None, t("play"))
    return e


BUNDLES = {25: bundle_25, 26: bundle_26, 27: bundle_27, 28: bundle_28, 30: bundle_30, 31: bundle_31,
           33: bundle_33, 34: bundle_34, 35: bundle_35, 36: bundle_36, 37: bundle_37, 38: bundle_38, 39: bundle_39}

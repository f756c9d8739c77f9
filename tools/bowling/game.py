"""Bundle 40: the game screen (blackbuck mode 13), its HUD and meters (Animation), the lane
view and panels (redCoral) and the game texts (references into block 12). Each entry is
the type its reader casts to; layouts are placeholders (issue 11 tunes them at run time).

Entry map (reader):
  0-3 bindRoot (root, current node, soft keys)          4 WG, 14 WG, 15 WG   redCoral panels
  5 6 7 clocks 5000 ms, 8 label, 9 10 sprites, 11 12 13 tracks, 16 17 clocks   redCoral phase anims
  18 19 WG (panels 1/4)        20 hint group (removed from root)      21 HUD root
  22 ticker box, 23 24 25 30 31 33 labels, 26 list frame, 27 summary, 29 / 32 score rows
  34 40 clocks, 35-38 key hint groups, 39 Sim frame                     Animation overlays
  41 meter frame (also blackbuck's focusNode), 42-45 value bars, 46-51 labels, 52-55 short[2]
  56 content area, 57 58 60 62 lane groups, 61 ball marker (15 frames), 63 lane rows (150
  frames), 64-73 pin markers, 74 foul line, 75-84 pins, 85-94 fallen pins, 95 96 clocks,
  97 int table (55), 98 lane window, 102-116 meter clocks, 117 WG, 118 119 labels,
  120 WG > WG > label, 121-194 texts
"""
from content import BAR, BLACK, BODY, CAPTION, GREY, INFO, LANE, NAVY, PANEL, SIMS, WHITE, YELLOW, image, sheet
from draw import Canvas
from objects import Clock, IntTable, Shorts, Track
from screens import CENTRE, LEFT, RIGHT, W, bind_root, label, softkey
from widgets import Box, Button, Group, Picture, Sprite

GAME_TEXTS = {}          # bundle-40 index -> [game] key (texts/en.txt)
PHASES = ["ready", "good", "nice", "great", "foul", "gutter", "strike", "spare", "split", "miss", "double",
          "turkey", "clean", "open", "pins", "practice", "replay"]
SPLITS = ["split_%d" % i for i in range(13)]


def text_map():
    m = {121 + i: "phase_" + k for i, k in enumerate(PHASES)}
    m.update({138: "key_view", 139: "key_back", 140: "key_pause"})
    m.update({141 + i: k for i, k in enumerate(["opt_replay", "opt_skip", "opt_to_bowl", "opt_continue",
                                                "opt_next", "opt_end", "opt_again", "opt_frame"])})
    m.update({152: "hint_position", 153: "hint_power", 154: "hint_spin", 155: "hint_aim", 156: "foul_mark",
              160: "ticker", 161: "player1", 162: "player2", 163: "player3", 164: "player4", 165: "player5",
              166: "player6", 167: "leave", 168: "leave_default"})
    m.update({169 + i: "hint_keys_%d" % i for i in range(4)})
    m.update({173 + i: k for i, k in enumerate(SPLITS)})
    m.update({194: "name_line"})
    return m


def clock(*tracks, frozen=True):
    return Clock(list(tracks), frozen=frozen)


def lane_rows():
    """150 one-pixel rows of the lane, narrow far away (row 0) to wide near (row 149)."""
    h, w = 150, 200
    c = Canvas(w, h, 0)
    for y in range(h):
        half = 30 + (70 * y) // (h - 1)
        c.hline(w // 2 - half, w // 2 + half - 1, y, 1)
        c.set(w // 2 - half, y, 2)
        c.set(w // 2 + half - 1, y, 2)
    img = image(c.px, [LANE, (120, 80, 40)])
    from objects import Frames, Sheet
    return Sheet(Frames([(0, y, w, 1, 0, 0, w, 1) for y in range(h)]), img)


def pin_image():
    c = Canvas(6, 14, 0)
    c.ellipse(3, 3, 2, 2.5, 1)
    c.rect(2, 5, 2, 2, 1)
    c.ellipse(3, 10, 3, 4, 1)
    c.hline(1, 4, 6, 2)
    return image(c.px, [WHITE, (220, 40, 40)])


def ball_marker_sheet():
    frames = []
    for i in range(15):
        r = 8 - i // 3
        c = Canvas(32, 32, 0)
        c.ellipse(16, 16, r, r, 1)
        frames.append(c.px)
    return sheet(frames, [BAR])


def score_rows(ctx, y):
    """Rows for Animation's score board: child(0) a group of 3 state groups, child(1) cells
    (frame "F<n>", ball 1, ball 2, total, and ball 3 of the 10th frame); 7 rows: 0-4 shown,
    6 takes row 4's place for the 10th frame (setMaskVisible), 5 unused."""
    rows = []
    for i in range(7):
        states = Group([Group([Box(c, 0, 0, 112, 12)], 0, 0, 112, 12, visible=(c == PANEL)) for c in (PANEL, BAR, NAVY)],
                       0, 0, 112, 12)
        cells = Group([label(ctx, "", 2, 0, 24, CAPTION), label(ctx, "", 28, 0, 12, BODY, CENTRE),
                       label(ctx, "", 42, 0, 12, BODY, CENTRE), label(ctx, "", 70, 0, 38, BODY, RIGHT),
                       label(ctx, "", 56, 0, 12, BODY, CENTRE)], 0, 0, 112, 12)
        rows.append(Group([states, cells], 0, 13 * min(i, 4), 112, 12, visible=i != 5 and i != 6))
    return Group(rows, 4, y, 112, 13 * 5)


def bundle_40(ctx, game_texts):
    t = game_texts
    e = [None] * 195
    # ---- the lane (redCoral(3) panel) -----------------------------------------------------
    lane_sheet = lane_rows()
    lane = Sprite(lane_sheet, 0, x=20, y=10, w=200, h=150, flags=3)
    window = Group([], 0, 10, 240, 150)
    pin_img = pin_image()
    pin_xy = [(0, 3), (-1, 2), (1, 2), (-2, 1), (0, 1), (2, 1), (-3, 0), (-1, 0), (1, 0), (3, 0)]
    pins = [Picture(pin_img, 117 + 6 * dx, 12 + 6 * dy) for dx, dy in pin_xy]
    fallen = [Picture(pin_img, 117 + 6 * dx, 12 + 6 * dy, visible=False) for dx, dy in pin_xy]
    markers = [Sprite(ball_marker_sheet(), x=104, y=60, visible=False) for _ in range(10)]
    foul = Picture(image(Canvas(120, 2, 1).px, [WHITE]), 60, 150)
    ball = Sprite(markers[0].sheet, 0, x=104, y=120, visible=False)
    grid = Group([lane, foul] + pins + fallen + markers + [ball], 0, 0, 240, 170)
    main_node = Group([], 0, 0, 240, 170)
    panel_node = Group([Box(PANEL, 0, 0, 240, 40)], 0, 130, 240, 40, visible=False)
    list_node = Group([], 0, 0, 240, 170)
    e[56] = Group([window], 0, 40, 240, 170)
    e[57], e[58], e[60], e[61], e[62], e[63] = main_node, grid, panel_node, ball, list_node, lane
    e[64:74] = list(reversed(markers))
    e[74] = foul
    e[75:85] = pins
    e[85:95] = fallen
    e[95], e[96] = clock(Track(lane, 0, [(0, (0, 0)), (1000, (0, 0))], 2)), clock()
    e[97] = IntTable(list(range(55)))
    e[98] = window
    # ---- HUD (Animation overlays) -----------------------------------------------------------
    header = label(ctx, "", 0, 2, W, CAPTION, CENTRE)
    footer = label(ctx, "", 0, 228, W, BODY, CENTRE)
    caption = label(ctx, "", 0, 240, W, CAPTION, CENTRE)
    subtitle = label(ctx, "", 0, 2, 2000, BODY)
    icon = label(ctx, "", 0, 252, W, INFO, CENTRE)
    best = label(ctx, "", 0, 16, W, INFO, CENTRE)
    ticker = Group([Box(PANEL, 0, 0, W, 16), subtitle], 0, 212, W, 16, clip=True)
    rows29, rows32 = score_rows(ctx, 4), score_rows(ctx, 4)
    summary = Group([Box(PANEL, 0, 0, 112, 14), Group([label(ctx, "", 0, 1, 100, YELLOW_FONT, RIGHT)], 0, 0, 112, 14)],
                    4, 72, 112, 14)
    # mode 1 shows [26] (holding the rows [29] and the total [27]); mode 3 uses [32] for all three
    list_frame = Group([Box(NAVY, 0, 0, 120, 90), rows29, summary], 120, 44, 120, 90, visible=False)
    rows32.x, rows32.y, rows32.visible = 124, 48, False
    sim_frame = Group([], 170, 150, 64, 100)
    hints = [Group([label(ctx, t["hint_keys_%d" % i], 0, 0, W, INFO, CENTRE)], 0, 264, W, 12, visible=False)
             for i in range(4)]
    hud = Group([list_frame, rows32, ticker, header, footer, caption, icon, best, sim_frame] + hints,
                0, 0, W, 280)
    e[21], e[22], e[23], e[24], e[25] = hud, ticker, footer, caption, subtitle
    e[26], e[27], e[29], e[30], e[31], e[32], e[33] = list_frame, summary, rows29, header, icon, rows32, best
    e[34], e[40] = clock(), clock()
    e[37], e[38], e[35], e[36] = hints
    e[39] = sim_frame
    # ---- meters (power 42, status 43, aim 44, side 45) ------------------------------------------
    bars = [Box(c, 0, 4, 0, 8) for c in ((230, 60, 50), YELLOW, (80, 200, 90), (90, 220, 230))]
    meter_labels = [label(ctx, "", 4 + 40 * i, 14, 40, BODY) for i in range(6)]
    meter = Group([Box(BLACK, 0, 0, 240, 16)] + bars + meter_labels, 0, 280, 240, 30, clip=True)
    e[41] = meter
    e[42:46] = bars
    e[46:52] = meter_labels
    e[52:56] = [Shorts([0, 0]) for _ in range(4)]

    def swing(bar, period):
        return clock(Track(bar, 1, [(0, (0, 8)), (period // 2, (255, 8)), (period, (0, 8))], 2, loop=period))
    e[113], e[114], e[115], e[116] = swing(bars[0], 1000), swing(bars[1], 2000), swing(bars[2], 2500), \
        swing(bars[3], 2000)
    e[103], e[104] = swing(bars[2], 2500), swing(bars[3], 2000)
    for i in (102, 105, 106, 107, 108, 109, 110, 111, 112):
        e[i] = clock(Track(meter, 0, [(0, (0, 0)), (250, (0, 0))], 2, absolute=False))
    # ---- redCoral phase animations and panels -------------------------------------------------
    phase_label = label(ctx, "", 0, 100, W, CAPTION, CENTRE)
    spr = [Sprite(markers[0].sheet, 0, x=104, y=80, visible=False) for _ in range(2)]
    e[8], e[9], e[10] = phase_label, spr[0], spr[1]
    e[5], e[6], e[7] = clock(), clock(), clock()
    e[11], e[12], e[13] = [Track(None, 0, [(0, (0, 0)), (1000, (0, -20))], 2, absolute=False) for _ in range(3)]
    e[16], e[17] = clock(), clock()
    e[4], e[14], e[15], e[18], e[19] = [Group([], 0, 40, 240, 170) for _ in range(5)]
    e[118], e[119] = label(ctx, "", 30, 10, 180, CAPTION, CENTRE), label(ctx, "", 30, 30, 180, BODY, CENTRE)
    e[120] = Group([Group([label(ctx, "", 0, 0, 180, BODY, CENTRE)], 0, 0, 180, 14)], 30, 50, 180, 14)
    e[117] = Group([Box(PANEL, 20, 0, 200, 80), e[118], e[119], e[120]], 0, 100, 240, 80)
    # ---- screen: bindRoot ---------------------------------------------------------------------
    hint_group = Group([], 0, 0, W, 12)
    left = softkey(ctx, t["key_view"], 0)
    right = softkey(ctx, t["key_pause"], 47, right=True)
    current = Group([], 0, 0, 0, 0)
    root = Group([Box(NAVY, 0, 0, W, 320), Box(PANEL, 0, 0, W, 40), e[56], hud, meter, phase_label] + spr +
                 [hint_group, current, left, right])
    e[0:4] = bind_root(root, current, left, right)
    e[20] = hint_group
    for i, key in text_map().items():
        e[i] = t[key]
    for i, s in enumerate(SIMS):
        e[188 + i] = t["sim_%d" % i]
    return e


YELLOW_FONT = 9

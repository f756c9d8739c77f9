"""Bundle 40: the game screen (BowlingScreen mode 13), its HUD and meters (Animation), the lane
view and panels (GameScene) and the game texts (references into block 12). Each entry is
the type its reader casts to; layouts are placeholders.

Entry map (reader):
  0-3 bindRoot (root, current node, soft keys)          4 WG, 14 WG, 15 WG   GameScene panels
  5 6 7 clocks 5000 ms, 8 label, 9 10 sprites, 11 12 13 tracks, 16 17 clocks   GameScene phase anims
  18 19 WG (panels 1/4)        20 hint group (removed from root)      21 HUD root
  22 ticker box, 23 24 25 30 31 33 labels, 26 list frame, 27 summary, 29 / 32 score rows
  34 40 clocks, 35-38 mood-change marks, 39 Sim frame                   Animation overlays
  41 meter frame (also BowlingScreen's focusNode), 42-45 value bars, 46-51 labels, 52-55 short[2]
  56 content area, 57 58 60 62 lane groups, 61 ball (15 frames), 63 lane rows (150 frames),
  64-73 close-up pins, 74 foul line, 75-84 pins, 85-94 pin diagram dots, 95 96 clocks,
  97 lane geometry (55 ints), 98 lane window, 102-116 meter clocks, 117 WG, 118 119 labels,
  120 WG > WG > label, 121-194 texts
"""
from content import (BAR, BLACK, BODY, CAPTION, GREEN, GREY, INFO, LANE, LARGE, NAVY, PANEL, RED, SIMS, WHITE, YELLOW,
                     image, sheet)
from draw import Canvas
from objects import Clock, Frames, IntTable, Sheet, Shorts, Track
from screens import CENTRE, LEFT, RIGHT, W, bind_root, label, softkey
from widgets import Box, Button, Group, Picture, Sprite

GAME_TEXTS = {}          # bundle-40 index -> [game] key (texts/en.txt)
PHASES = ["strike", "spare", "pins", "spare_ten", "foul", "start", "gutter", "split", "miss", "over", "best",
          "played", "won", "lost", "won_2", "lost_2", "draw"]
SPLITS = ["split_%d" % i for i in range(13)]


def text_map():
    """bundle-40 index -> [game] key. [121 + phaseCode]: the result panel's line (GameScene: 0
    strike, 1 spare, 2 other, 3 spare of all ten, 4 foul, 5 first ball (match or practice), 6 gutter, 7 split, 8 miss,
    9-16 end of the match); [138]/[139] left key (139 while a meter runs), [140] right key;
    [141] has the "999" the player's total replaces (GameScene.setOption)."""
    m = {121 + i: "phase_" + k for i, k in enumerate(PHASES)}
    m.update({138: "key_ok", 139: "key_set", 140: "key_pause", 141: "opt_score", 143: "opt_to_bowl", 144: "opt_turn",
              145: "opt_next", 146: "opt_end", 148: "opt_ready"})
    m.update({152: "hint_position", 153: "hint_power", 154: "hint_aim", 155: "hint_spin", 156: "foul_mark",
              160: "ticker", 161: "player1", 162: "player2", 163: "player3", 164: "player4", 165: "player5",
              166: "player6", 167: "leave", 168: "leave_default"})
    m.update({169 + i: "hint_keys_%d" % i for i in range(3)})
    m.update({173 + i: k for i, k in enumerate(SPLITS)})
    m.update({194: "name_line"})
    return m


def clock(*tracks, frozen=True):
    return Clock(list(tracks), frozen=frozen)


# ---- lane geometry (GameScene(3), the game panel, is put at 0,0 of bundle 40 [56], which is at 0,0 of
# the screen: GameScene.drawPart paints the foul line and the pins at screen coordinates)
# Lane units are 16.16 metres: x 0..69075 across the lane (gutters 14811 wide on each side),
# depth -z 0 (foul line) .. 1250428 (back row of pins). The lane rows [63] are 150 one-pixel
# rows drawn at y ROW0_Y + i (row 0 far, 149 at the foul line), centred on x LANE_CX.
LANE_W, GUTTER, M = 69075, 14811, 65536
ROW0_Y, LANE_CX, DEPTH = 50, 120, 20.0        # DEPTH: metres shown by the 150 rows
PIN_ROW, PIN_DX, HEAD_Z = 17302, 9961, 1198522   # PhysicsBody: row step, half spacing, head pin depth
PIN_XY = [(0, 0), (-1, 1), (1, 1), (-2, 2), (0, 2), (2, 2), (-3, 3), (-1, 3), (1, 3), (3, 3)]  # pin i: (dx, row)


def lane_y(metres):
    return ROW0_Y + 149 - 149 * metres / DEPTH


def half_width(y):
    """Half the width, gutters included, of the lane row at y (30 px far, 100 px near)."""
    return 30 + 70 * (y - ROW0_Y) / 149


def lane_x(x, y):
    """Screen x of lane position x (0..69075, the gutters outside) on the row at y."""
    h = half_width(y)
    lane = h * LANE_W / (LANE_W + 2 * GUTTER)
    return LANE_CX - lane + 2 * lane * x / LANE_W


def geometry():
    """[97]: 11 rows (one per 2 m of depth) of 5 ints as GameScene.readPosition reads them:
    y - 97, then x + 96 of the left gutter's edge, the lane's left and right edges and the
    right gutter's edge."""
    values = []
    for r in range(11):
        y = lane_y(2 * r)
        xs = [lane_x(-GUTTER, y), lane_x(0, y), lane_x(LANE_W, y), lane_x(LANE_W + GUTTER, y)]
        values += [round(y) - 97] + [round(x) + 96 for x in xs]
    return IntTable(values)


def pin_spot(i):
    """Screen point of pin i's base (pin i: PhysicsBody's order, head pin 0, back row 6-9)."""
    dx, row = PIN_XY[i]
    y = lane_y((HEAD_Z + row * PIN_ROW) / M)
    return lane_x(LANE_W // 2 + dx * PIN_DX, y), y


def lane_rows():
    """[63]: 150 one-pixel frames (far to near), gutters dark, boards light."""
    h, w = 150, 200
    c = Canvas(w, h, 0)
    for yy in range(h):
        y = ROW0_Y + yy
        x0, x1 = [round(lane_x(x, y)) - (LANE_CX - w // 2) for x in (0, LANE_W)]
        g0, g1 = [round(lane_x(x, y)) - (LANE_CX - w // 2) for x in (-GUTTER, LANE_W + GUTTER)]
        c.hline(g0, g1 - 1, yy, 2)
        c.hline(x0, x1 - 1, yy, 1)
    img = image(c.px, [LANE, (90, 70, 60)])
    return Sheet(Frames([(0, y, w, 1, 0, 0, w, 1) for y in range(h)]), img)


def pin_image():
    c = Canvas(6, 14, 0)
    c.ellipse(3, 3, 2, 2.5, 1)
    c.rect(2, 5, 2, 2, 1)
    c.ellipse(3, 10, 3, 4, 1)
    c.hline(1, 4, 6, 2)
    return image(c.px, [WHITE, (220, 40, 40)])


def big_pin_sheet():
    """The close-up pins [64]-[73] (phase 9; GameObject.setPosition puts the frame's centre on
    the pin's spot): a 94 x 94 frame, the pin standing on the centre."""
    c = Canvas(94, 94, 0)
    c.ellipse(47, 10, 5, 7, 1)
    c.rect(44, 16, 6, 6, 1)
    c.ellipse(47, 34, 9, 14, 1)
    c.rect(42, 17, 10, 3, 2)
    return sheet([c.px], [WHITE, (220, 40, 40)])


def ball_sheet():
    """[61], the ball: frame 0 in the close-up (phase 9), frames 1-14 smaller with the depth
    (GameObject.setPosition: 1 + depth * 14 / 17 m); the frame's centre is the ball."""
    frames = []
    for i in range(15):
        r = 15 if i == 0 else 14 - (i - 1) * 10 / 13
        c = Canvas(32, 32, 0)
        c.ellipse(15.5, 15.5, r, r, 1)
        frames.append(c.px)
    return sheet(frames, [BAR])


def pin_diagram(ctx):
    """[60] (shown with the result panel) holding [85]-[94]: one dot per pin, shown while it
    stands (GameScene.applyMask: pin i <-> [85 + i])."""
    dots = [Box(WHITE, 24 + 8 * dx, 4 + 8 * (3 - row), 6, 6) for dx, row in PIN_XY]
    return Group([Box(PANEL, 0, 0, 56, 36)] + dots, 182, 44, 56, 36, visible=False), dots


def mark_sheet(good):
    """[9] / [10]: a star for a good result, a cross for a bad one (24 x 24)."""
    c = Canvas(24, 24, 0)
    if good:
        c.triangle([(12, 0), (1, 17), (23, 17)], 1)
        c.triangle([(12, 23), (1, 6), (23, 6)], 1)
    else:
        for d in range(-2, 3):
            for i in range(24):
                c.set(i, min(23, max(0, i + d)), 1)
                c.set(23 - i, min(23, max(0, i + d)), 1)
    return sheet([c.px], [YELLOW if good else GREY])


def mood_mark(rise):
    """[35]-[38]: a mark of a mood change, a green arrow head up for a rise, a red one down for a fall (12 x 12)."""
    c = Canvas(12, 12, 0)
    c.triangle([(6, 0), (0, 11), (12, 11)] if rise else [(6, 12), (0, 1), (12, 1)], 1)
    return image(c.px, [GREEN if rise else RED])


def score_rows(ctx, y):
    """Rows for Animation's score board: child(0) a group of 3 state groups, child(1) cells
    (frame "F<n>", ball 1, ball 2, total, and ball 3 of the 10th frame); 7 rows: 0-4 shown,
    6 takes row 4's place for the 10th frame (setMaskVisible), 5 unused."""
    rows = []
    for i in range(7):
        states = Group([Group([Box(c, 0, 0, 76, 12)], 0, 0, 76, 12, visible=(c == PANEL)) for c in (PANEL, BAR, NAVY)],
                       0, 0, 76, 12)
        cells = Group([label(ctx, "", 1, 0, 18, CAPTION), label(ctx, "", 20, 0, 9, BODY, CENTRE),
                       label(ctx, "", 30, 0, 9, BODY, CENTRE), label(ctx, "", 50, 0, 24, BODY, RIGHT),
                       label(ctx, "", 40, 0, 9, BODY, CENTRE)], 0, 0, 76, 12)
        rows.append(Group([states, cells], 0, 13 * min(i, 4), 76, 12, visible=i != 5 and i != 6))
    return Group(rows, 2, y, 76, 13 * 5)


def bundle_40(ctx, game_texts):
    t = game_texts
    e = [None] * 195
    # ---- the lane (GameScene(3), the game panel, made a child of [56] at its size) --------------
    # The panel draws the lane rows [63], the foul line [74] and the standing pins [75]-[84]
    # itself (paintLayers, skewed with the camera), so these have no parent; pin i is
    # [84 - i] (GameScene.prepare rowLabels). Its children: the group [58] with [57] (hidden in
    # phase 9), [62] (the close-up of the pins, phase 9 only: pins [73 - i]) and the ball [61].
    lane = Sprite(lane_rows(), 0, x=LANE_CX - 100, y=ROW0_Y, w=200, h=150, visible=False)
    window = Group([], 0, ROW0_Y, 240, 150)                 # [98]: rows shown between its y and y + height
    near = round(lane_y(0))
    foul = Picture(image(Canvas(2 * round(half_width(near) * 0.7), 2, 1).px, [WHITE]),
                   round(lane_x(0, near)), near - 1)
    pin_img = pin_image()
    for i in range(10):
        x, y = pin_spot(i)
        e[84 - i] = Picture(pin_img, round(x) - 3, round(y) - 13)
    big_pin = big_pin_sheet()
    close_pins = [Sprite(big_pin, x=0, y=0) for _ in range(10)]
    for i in range(10):
        e[73 - i] = close_pins[i]
    deck = Group([Box(LANE, 40, 0, 160, 212), Box((90, 70, 60), 6, 0, 34, 212), Box((90, 70, 60), 200, 0, 34, 212)]
                 + close_pins, 0, 0, 240, 212, visible=False)
    ball = Sprite(ball_sheet(), 0, x=104, y=120, visible=False)
    main_node = Group([], 0, 0, 240, 20)
    grid = Group([main_node, deck, ball], 0, 0, 240, 212)
    panel_node, dots = pin_diagram(ctx)
    e[56] = Group([window], 0, 0, 240, 212)
    e[57], e[58], e[60], e[61], e[62], e[63] = main_node, grid, panel_node, ball, deck, lane
    e[74] = foul
    e[85:95] = dots
    e[95], e[96] = clock(Track(main_node, 0, [(0, (0, 0)), (1000, (0, 0))], 2, absolute=False)), clock()
    e[97] = geometry()
    e[98] = window
    # ---- HUD (Animation overlays) -----------------------------------------------------------
    # labels 1 (header), 2 + 3 (footer, caption) and 4 (subtitle, the ticker) show one at a time
    header = label(ctx, "", 0, 12, W, CAPTION, CENTRE)
    footer = label(ctx, "", 0, 4, W, BODY, CENTRE)
    caption = label(ctx, "", 0, 20, W, CAPTION, CENTRE)
    subtitle = label(ctx, "", 0, 2, 2000, BODY)
    icon = label(ctx, "", 0, 270, W, INFO, CENTRE)
    best = label(ctx, "", 0, 44, W, INFO, CENTRE)
    ticker = Group([Box(PANEL, 0, 0, W, 16), subtitle], 0, 212, W, 16, clip=True)
    rows29, rows32 = score_rows(ctx, 2), score_rows(ctx, 2)
    summary = Group([Box(PANEL, 0, 0, 76, 13), Group([label(ctx, "", 0, 1, 74, YELLOW_FONT, RIGHT)], 0, 0, 76, 13)],
                    2, 68, 76, 13)
    # mode 1 shows [26] (holding the rows [29] and the total [27]); mode 3 uses [32] for all three
    list_frame = Group([Box(NAVY, 0, 0, 80, 83), rows29, summary], 2, 44, 80, 83, visible=False)
    rows32.x, rows32.y, rows32.visible = 4, 46, False
    sim_frame = Group([], 170, 150, 64, 100)
    # the mood-change marks above the Sim (Animation.showHint 14 after GameObject applies a mood change):
    # [37] a rise, [38] beside it for a big rise, [35] a fall, [36] beside it for a big fall
    hints = [Group([Picture(mood_mark(rise), 0, 0)], x, 134, 12, 12, visible=False)
             for rise, x in ((True, 190), (True, 204), (False, 190), (False, 204))]
    # their clock [34] (3250 ms from showHint 14) shows the group holding them while it runs; at its end (or
    # flushed by fire on the result panel) it hides them, and at 0 (seeked there at the next player's turn) too
    marks = Group(hints, 0, 0, W, 280, visible=False)
    hud = Group([list_frame, rows32, ticker, header, footer, caption, icon, best, sim_frame, marks],
                0, 0, W, 280)
    e[21], e[22], e[23], e[24], e[25] = hud, ticker, footer, caption, subtitle
    e[26], e[27], e[29], e[30], e[31], e[32], e[33] = list_frame, summary, rows29, header, icon, rows32, best
    e[34], e[40] = clock(Track(marks, 2, [(0, 0), (1, 1), (3249, 1), (3250, 0)])), clock()
    e[37], e[38], e[35], e[36] = hints
    e[39] = sim_frame
    # ---- meters (Animation modes 2 position, 10 power, 6 aim, 5 spin) ------------------------------
    # A meter's value is its bar's width (0..255; setValue puts the bar at 0,0 of its row), which
    # the loop clocks swing (0 -> 255 -> 0 in the meter's period; the "end" clocks start at 255
    # for the other hand). The position (mode 2) is a number the keys change, shown by the lane.
    # [41] is taken off the screen by BowlingScreen (populate 13), so the meters are not in it.
    rows = [Group([Box(c, 0, 0, 0, 8)], -8, 236 + 12 * n, 256, 8)
            for n, c in enumerate((YELLOW, (80, 200, 90), (90, 220, 230)))]
    power_bar, aim_bar, spin_bar = [r.children[0] for r in rows]
    frame_41 = Group([], 0, 0, W, 0)
    spin_marks = [Box(GREY, x, 260 + dy, 6, 4) for dy in (0, 6) for x in (0, 234)]   # [48] [49] / [50] [51]
    y6 = round(lane_y(6))
    aim_marks = [Box(YELLOW, -10, y6 - 6, 3, 12), Box(YELLOW, -10, y6 - 9, 3, 3)]   # [46] [47] (aim, 6 m)
    meters = Group([Box(BLACK, 0, 234, W, 32)] + rows + spin_marks, 0, 0, W, 270, clip=True)
    grid.children += aim_marks
    for m in aim_marks:
        m.parent = grid
    e[41] = frame_41
    e[42:46] = [Box(BLACK, 0, 0, 0, 0), power_bar, aim_bar, spin_bar]
    e[46:52] = aim_marks + spin_marks
    e[52:56] = [Shorts(list(c)) for c in ((230, 60, 50), GREY, (230, 60, 50), GREY)]    # RGB for [48]-[51]

    def swing(bar, period, start=0):
        keys = [(0, (start, 8)), (period // 2, (255 - start, 8)), (period, (start, 8))]
        return clock(Track(bar, 1, keys, 2, loop=period))

    def still(target, ms):
        return clock(Track(target, 0, [(0, (0, 0)), (ms, (0, 0))], 2, absolute=False))
    e[113] = still(rows[0], 500)
    e[114], e[115], e[103], e[116], e[104] = (swing(power_bar, 2000), swing(aim_bar, 2500), swing(aim_bar, 2500, 255),
                                              swing(spin_bar, 2000), swing(spin_bar, 2000, 255))
    # start and flow clocks: the meter moves on once they pass targetLevel / trackCount (250 ms;
    # the aim's start 500 ms), so they run a little longer
    e[102] = still(frame_41, 250)
    e[105], e[107], e[106] = still(rows[0], 500), still(rows[0], 500), still(rows[0], 500)
    e[109], e[108] = still(rows[1], 500), still(rows[1], 750)
    e[111], e[110], e[112] = still(rows[2], 500), still(rows[2], 500), still(rows[2], 250)
    # ---- GameScene panels ------------------------------------------------------------------------
    # The result panel (GameScene(5)) shows [4] and puts the lane panel into [14]; [8] gets the
    # text [121 + phaseCode]; of [9] (good result) and [10] (bad) the other is hidden and the
    # track [11] / [12] (strike ... foul) / [13] (first ball) makes the chosen one visible.
    phase_label = label(ctx, "", 0, 96, W, LARGE, CENTRE, h=24)
    good, bad = Sprite(mark_sheet(True), x=108, y=70), Sprite(mark_sheet(False), x=108, y=70)
    e[14] = Group([], 0, 0, W, 212)
    e[15] = Group([], 0, 0, 0, 0, visible=False)
    e[4] = Group([e[14], Box(PANEL, 20, 66, 200, 58), good, bad, phase_label, e[15]], 0, 0, W, 212)
    e[8], e[9], e[10] = phase_label, good, bad
    e[5], e[6], e[7] = clock(), clock(), clock()
    e[11], e[12], e[13] = [Track(None, 2, [(0, 1), (1000, 1)]) for _ in range(3)]
    e[16], e[17] = clock(), clock()
    e[19] = Group([], 0, 0, W, 212)                       # the info panels (GameScene(1)/(4)): [18] holds [19]
    e[18] = Group([e[19]], 0, 0, W, 212)
    # the turn panel (GameScene(6)): [117] with [118] the player, [119] a line, [120] > group > label
    e[118], e[119] = label(ctx, "", 0, 8, 200, CAPTION, CENTRE), label(ctx, "", 0, 24, 200, BODY, CENTRE)
    e[120] = Group([Group([label(ctx, "", 0, 0, 200, YELLOW_FONT, CENTRE)], 0, 0, 200, 14)], 0, 40, 200, 14)
    e[117] = Group([Box(PANEL, 0, 0, 200, 60), e[118], e[119], e[120]], 20, 80, 200, 60)
    # ---- screen: bindRoot ---------------------------------------------------------------------
    hint_group = Group([], 0, 0, W, 12)
    left = softkey(ctx, t["key_ok"], 0)
    right = softkey(ctx, t["key_pause"], 47, right=True)
    current = Group([], 0, 0, 0, 0)
    root = Group([Box(NAVY, 0, 0, W, 320), Box(PANEL, 0, 0, W, 40), e[56], meters, hud, frame_41, hint_group, current,
                  left, right])
    e[0:4] = bind_root(root, current, left, right)
    e[20] = hint_group
    for i, key in text_map().items():
        e[i] = t[key]
    for i, s in enumerate(SIMS):
        e[188 + i] = t["sim_%d" % i]
    return e


YELLOW_FONT = 9

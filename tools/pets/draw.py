"""A tiny raster of palette indices for placeholder art."""


class Canvas:
    def __init__(self, w, h, bg=0):
        self.w = w
        self.h = h
        self.px = [[bg] * w for _ in range(h)]

    def set(self, x, y, c):
        if 0 <= x < self.w and 0 <= y < self.h:
            self.px[y][x] = c

    def rect(self, x, y, w, h, c):
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                self.set(xx, yy, c)

    def frame(self, x, y, w, h, c):
        for xx in range(x, x + w):
            self.set(xx, y, c)
            self.set(xx, y + h - 1, c)
        for yy in range(y, y + h):
            self.set(x, yy, c)
            self.set(x + w - 1, yy, c)

    def ellipse(self, cx, cy, rx, ry, c, outline=None):
        """Filled ellipse centred on (cx, cy) (half-pixel centres allowed)."""
        for yy in range(int(cy - ry) - 1, int(cy + ry) + 2):
            for xx in range(int(cx - rx) - 1, int(cx + rx) + 2):
                dx = (xx + 0.5 - cx) / rx
                dy = (yy + 0.5 - cy) / ry
                d = dx * dx + dy * dy
                if d <= 1.0:
                    edge = outline is not None and d > (1.0 - 2.2 / max(rx, ry))
                    self.set(xx, yy, outline if edge else c)

    def triangle(self, pts, c):
        (x0, y0), (x1, y1), (x2, y2) = pts

        def side(ax, ay, bx, by, px, py):
            return (bx - ax) * (py - ay) - (by - ay) * (px - ax)

        for yy in range(min(y0, y1, y2), max(y0, y1, y2) + 1):
            for xx in range(min(x0, x1, x2), max(x0, x1, x2) + 1):
                px, py = xx + 0.5, yy + 0.5
                s0 = side(x0, y0, x1, y1, px, py)
                s1 = side(x1, y1, x2, y2, px, py)
                s2 = side(x2, y2, x0, y0, px, py)
                if (s0 >= 0 and s1 >= 0 and s2 >= 0) or (s0 <= 0 and s1 <= 0 and s2 <= 0):
                    self.set(xx, yy, c)

    def hline(self, x0, x1, y, c):
        for xx in range(x0, x1 + 1):
            self.set(xx, y, c)

    def vline(self, x, y0, y1, c):
        for yy in range(y0, y1 + 1):
            self.set(x, yy, c)

    def paste(self, other, ox, oy, transparent=None):
        for y in range(other.h):
            for x in range(other.w):
                v = other.px[y][x]
                if transparent is None or v != transparent:
                    self.set(ox + x, oy + y, v)


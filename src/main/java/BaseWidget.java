// The base of every on-screen node of Sims Bowling (Label, Animation, WidgetGroup and its screens): geometry,
// visibility, the place in the parent's child list, event delivery, repainting through the screen surface's
// dirty regions, and the base record of the archive. Timing (registerSelf, advance, pause...) comes from AnimNode.
public class BaseWidget extends AnimNode {
    public short x;
    public short y;
    public short width;
    public short height;
    public boolean visible;
    public byte kind;               // menu/button style byte of the archive record (BowlingScreen's style switch)
    public boolean needsLayout;

    public WidgetGroup parent;      // the container; AnimNode.parent stays the target of animation tracks
    public BaseWidget next;    // next sibling in parent's child list
    public WidgetGroup owner;       // container a screen is shown in; events go on to it when there is no parent

    public BaseWidget() {
        super(1);
        visible = true;     // widgets made by code are shown; archive records carry their own flag
    }

    // base record: x, y, width, height (compact shorts), visible, kind (style byte)
    public void read(Bundle r) {
        x = r.readShort();
        y = r.readShort();
        width = r.readShort();
        height = r.readShort();
        visible = r.readBoolean();
        kind = r.readByte();
    }

    public void paint(Surface m) {
    }

    /**
     * Moves the widget from its old container to p. The old container is left first, so the widget
     * is never in two child lists. Being shown is told only when the new parent exists and the
     * widget is visible. Being taken off with no new parent tells false only if it was visible
     * under a parent.
     */
    public void setParent(WidgetGroup p) {
        if (parent == p) {
            return;
        }
        // Read before parent changes, because after the move it would describe the new parent.
        boolean shown = parent != null && visible;
        if (parent != null) {
            parent.removeChild(this);
        }
        parent = p;
        if (p != null) {
            p.appendChild(this);
            if (visible) {
                setVisibleState(true);      // put on a parent: shown (lists and buttons tell their screen, -123 1)
            }
        } else if (shown) {
            setVisibleState(false);     // taken off the screen: no longer shown (a screen tears down on -123 0)
        }
    }

    public void setOwner(WidgetGroup o) {
        owner = o;
    }

    public void attachToOwner() {
        if (owner != null) {
            setParent(owner);
        }
    }

    /**
     * Nothing happens when the flag is unchanged. repaint() does not test the widget's own flag,
     * so a widget being hidden still marks its last area dirty.
     */
    public void setVisible(boolean v) {
        if (visible != v) {
            visible = v;
            repaint();
            setVisibleState(v);
        }
    }

    public void setVisibleState(boolean v) {
    }

    /**
     * Marks the old rectangle, moves, then marks the new one, so both the vacated and the covered
     * area are redrawn. Does nothing when the position is unchanged.
     */
    public void setPosition(short px, short py) {
        if (px == x && py == y) {
            return;
        }
        repaint();
        x = px;
        y = py;
        repaint();
    }

    /**
     * Like setPosition, plus layout() so lists and scrollers rearrange for the new size.
     */
    public void setSize(short w, short h) {
        if (w == width && h == height) {
            return;
        }
        repaint();
        width = w;
        height = h;
        repaint();
        layout();
    }

    public void setBounds(short px, short py, short w, short h) {
        setPosition(px, py);
        setSize(w, h);
    }

    /**
     * Same repaint pair as setSize, but with no equality check and no layout.
     */
    public void setScroll(short w, short h) {
        repaint();
        width = w;
        height = h;
        repaint();
    }

    /**
     * Returns a fresh array on each call; writing to it does not move the widget.
     */
    public short[] getPosition() {
        return new short[] { x, y };
    }

    /**
     * Screen x is the own x plus each ancestor's x less its scroll offset. Example: x 5 in a
     * parent at 20 scrolled by 8 gives 17. The sum is cut to a short.
     */
    public short absoluteX() {
        int ax = x;
        for (WidgetGroup p = parent; p != null; p = p.parent) {
            ax += p.x - p.offsetX;
        }
        return (short) ax;
    }

    public short absoluteY() {
        int ay = y;
        for (WidgetGroup p = parent; p != null; p = p.parent) {
            ay += p.y - p.offsetY;
        }
        return (short) ay;
    }

    /**
     * True for the widget itself or any widget below it; null gives false.
     */
    public boolean contains(BaseWidget w) {
        for (; w != null; w = w.parent) {
            if (w == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows visible lists first, then buttons, down the tree. Returns the deepest one found, or
     * this when none is below.
     */
    public BaseWidget getActiveChild() {
        BaseWidget f = findFocus(this, WidgetGroup.KIND_LIST);
        if (f == null) {
            f = findFocus(this, WidgetGroup.KIND_BUTTON);
        }
        return f != null ? f.getActiveChild() : this;
    }

    // first visible WidgetGroup of the given kind below w (depth first, in child order)
    private static BaseWidget findFocus(BaseWidget w, int kind) {
        if (!(w instanceof WidgetGroup)) {
            return null;
        }
        for (BaseWidget c = ((WidgetGroup) w).firstChild; c != null; c = c.next) {
            // An invisible child hides its whole subtree from the search.
            if (!c.visible) {
                continue;
            }
            // flags must equal kind exactly; a group with other bits set as well is not matched.
            if (c instanceof WidgetGroup && ((WidgetGroup) c).flags == kind) {
                return c;
            }
            BaseWidget f = findFocus(c, kind);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    // adds the widget's screen rectangle to the screen surface's dirty regions
    public void repaint() {
        // With no screen or surface yet, nothing is marked.
        if (GameObject.instance == null || GameObject.sharedImage == null) {
            return;
        }
        BaseWidget top = this;
        // Any hidden ancestor means the widget is not on screen, so no area is marked.
        while (top.parent != null) {
            top = top.parent;
            if (!top.visible) {
                return;
            }
        }
        if (top != GameObject.instance.engine && top != this) {    // a parentless widget (the lane's pins) is painted by its panel at its own screen place
            return;
        }
        Surface s = GameObject.sharedImage;
        int x0 = absoluteX();
        int y0 = absoluteY();
        int x1 = x0 + width;
        int y1 = y0 + height;
        // bounds is x, y, width, height, and the rectangle is clipped to it: x0 of -5 with bounds
        // at 0 becomes 0.
        short[] b = s.bounds;
        if (b != null) {
            if (x0 < b[0]) x0 = b[0];
            if (y0 < b[1]) y0 = b[1];
            if (x1 > b[0] + b[2]) x1 = b[0] + b[2];
            if (y1 > b[1] + b[3]) y1 = b[1] + b[3];
        }
        // A rectangle emptied by the clip, or of zero size, adds nothing.
        if (x1 > x0 && y1 > y0) {
            s.addDirtyRegion((short) x0, (short) y0, (short) (x1 - x0), (short) (y1 - y0));
        }
    }

    /**
     * Only lists and scrollers that have both items and a cursor relayout; every widget repaints.
     */
    public void layout() {
        needsLayout = false;
        if (this instanceof WidgetGroup) {
            WidgetGroup g = (WidgetGroup) this;
            if (g.items != null && g.cursor != null && (g.flags == WidgetGroup.KIND_LIST || g.flags == WidgetGroup.KIND_SCROLLER)) {
                g.relayout();
            }
        }
        repaint();
    }

    // the content changed: lay out again if due, and repaint
    public void refresh() {
        if (needsLayout) {
            layout();
        }
        repaint();
    }

    public void refocus() {
        GameScene engine = GameObject.instance.engine;
        if (engine != null && engine.currentScreen != null) {
            engine.setScreen(engine.currentScreen);
        }
    }

    // delivers an event: to this widget, then up through its containers, until one handles it
    public boolean sendEvent(BaseWidget src, int event, int param) {
        // Both handleEvent and dispatch run at each level, even when the first already handled the
        // event. Climbing uses parent, else owner, and stops at a widget with neither.
        BaseWidget w = this;
        while (w != null) {
            boolean handled = w.handleEvent(src, event, param);
            if (w.dispatch(src, event, param)) {
                handled = true;
            }
            if (handled) {
                return true;
            }
            w = w.parent != null ? (BaseWidget) w.parent : w.owner;
        }
        return false;
    }

    // built-in reaction to an event (lists, buttons, screens override)
    public boolean handleEvent(BaseWidget src, int event, int param) {
        return false;
    }

    // listener hook (screens, panels, controllers override)
    public boolean dispatch(BaseWidget src, int event, int param) {
        return false;
    }

    // animation hook: slot 0 position, 1 size, 2 visible, 13 bounds
    public void handleCommand(int slot, boolean apply, AnimNode track) {
        switch (slot) {
        case 0:
        case 1:
        case 13:
            // apply false captures the current value into the track as its start; apply true
            // writes the track's value back.
            if (!apply) {
                if (slot == 0) {
                    track.setTargetRect(x, y, (short) 0, (short) 0);
                } else if (slot == 1) {
                    track.setTargetRect(width, height, (short) 0, (short) 0);
                } else {
                    track.setTargetRect(x, y, width, height);
                }
                return;
            }
            short[] r = track.getRect();
            if (slot == 0) {
                setPosition(r[0], r[1]);
            } else if (slot == 1) {
                setSize(r[0], r[1]);
            } else {
                setBounds(r[0], r[1], r[2], r[3]);
            }
            return;
        case 2:
            if (!apply) {
                track.outputs[4] = visible ? 1 : 0;
                return;
            }
            int v = track.outputs[0];
            // A mode other than 0 makes the track relative: the captured start flag is added, and
            // any nonzero sum shows the widget.
            if (track.mode != 0) {
                v += track.outputs[4];
            }
            setVisible(v != 0);
            return;
        default:
            super.handleCommand(slot, apply, track);
        }
    }
}

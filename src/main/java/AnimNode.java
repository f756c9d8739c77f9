/*
 * Drives a tree of animation nodes from a root clock. Type 0 nodes are clocks that add scaled time
 * to their position and pass it to each child through advance. Type 3 nodes sample keyframe data
 * at that position, write the result into outputs, and report to their parent through
 * handleCommand. removeChild nulls a slot instead of removing it, so a running advance loop keeps
 * its indices, and the clock packs those gaps at the end of its own advance. outputs holds the
 * current rectangle in slots 0–3, the rectangle from setTargetRect in 4–7 and the last reported
 * one in 8–11.
 */
import java.util.Vector;

public class AnimNode {
    /**
     * Keyframe table read by the type 3 advance: fd[1] is how many output values are written,
     * fd[4] == 1 turns on interpolation, fd[5] is the loop length (0 means no wrapping) and fd[7 +
     * k] is the time of key k.
     */
    public short[] frameData;
    public int[] outputs;

    public int speed;       // fixed-point 16.16 animation speed
    public int phase;       // accumulated fractional time, or slot index for keyframe nodes
    public int position;    // accumulated time position
    public byte type;           // see constructor switch for types
    public boolean frozen;
    /**
     * Stays 0 until the first handleCommand(slot, false, ...) after attachTo or a mode change;
     * advance sends that call once and then sets it to 1.
     */
    public byte dirty;
    /**
     * Set to 1 once outputs[8..11] hold the last reported rectangle; 0 forces the next advance to
     * report even if nothing changed.
     */
    public byte saved;
    public byte mode;
    /**
     * Set when removeChild leaves a null in children; a type 0 advance clears it after packing the
     * list.
     */
    public boolean needsCompaction;
    public AnimNode parent;
    /**
     * Only created for type 0 nodes, so addChild, removeChild and invalidateSaved need a clock.
     */
    public Vector children;

    public void setSpeed(int val) {
        speed = val >> 0;
    }

    public final int direction() {
        return speed << 0;
    }

    /**
     * Reads parent, then the slot index into phase, then the flag for setFlipped; this order must
     * match the stored data.
     */
    public final void readNode(Bundle reader) {
        parent = (AnimNode) reader.readObject((byte) -1, true, false);
        phase = reader.readInt();
        setFlipped(reader.readBoolean());
    }

    public final void registerSelf() {
        GameObject.instance.engine.rootClock.addChild(this);
    }

    /**
     * With mode nonzero each side is slots 0–3 plus the rectangle in 4–7, so 10,20,30,40 plus
     * 5,5,5,5 gives 15,25,35,45; with mode 0 slots 4–7 are ignored. Each sum is cut to a short.
     */
    public final short[] getRect() {
        int[] scratch = outputs;
        return (mode != 0)
                ? GameObject.makeRect(
                (short) (scratch[4] + scratch[0]),
                (short) (scratch[5] + scratch[1]),
                (short) (scratch[6] + scratch[2]),
                (short) (scratch[7] + scratch[3]))
                : GameObject.makeRect(
                (short) scratch[0],
                (short) scratch[1],
                (short) scratch[2],
                (short) scratch[3]);
    }

    public final void unregisterSelf() {
        GameObject.instance.engine.rootClock.removeChild(this);
    }

    public final void setTargetRect(short x0, short y0, short x1, short y1) {
        int[] scratch = outputs;
        scratch[4] = x0;
        scratch[5] = y0;
        scratch[6] = x1;
        scratch[7] = y1;
    }

    /**
     * true maps to mode 0 and false to mode 1; dirty is cleared only when the mode actually
     * changes, so the next advance repeats the first handleCommand call.
     */
    public final void setFlipped(boolean flipped) {
        boolean currentlyDefault = mode == 0;
        if (flipped != currentlyDefault) {
            mode = (byte) (flipped ? 0 : 1);
            dirty = 0;
        }
    }

    public void pause() {
        frozen = false;
    }

    public void flushChildren() {
        Vector keep = children;
        Vector removeBuf = new Vector(keep.capacity(), 32);
        Vector addBuf = new Vector(keep.size(), 32);
        AnimNode[] children = new AnimNode[keep.size()];
        keep.copyInto(children);
        for (int i = 0; i < children.length; i++) {
            addBuf.addElement(children[i]);
        }
        removeBuf.removeAllElements();
        for (int i = 0; i < removeBuf.size(); i++) {
            removeChild((AnimNode) removeBuf.elementAt(i));
        }
    }

    public final void addChild(AnimNode child) {
        // indexOf compares with equals, so a node already present is not added twice.
        boolean has = children.indexOf(child) >= 0;
        if (!has) {
            children.addElement(child);
        }
    }

    /**
     * Children whose type chain leads to 2 get saved cleared, so their next advance reports again
     * even if unchanged; instanceof also skips null slots.
     */
    public void invalidateSaved() {
        for (int i = 0; i < children.size(); i++) {
            Object child = children.elementAt(i);
            if (child instanceof AnimNode) {
                byte t = ((AnimNode) child).type;
                byte[] nt = GameObject.parentLinks;

                // Walk the type chain looking for type 2
                boolean match = false;
                // Follows GameObject.parentLinks from the child's type until it reaches 2 (a
                // match) or -1 (end of chain).
                while (true) {
                    if (t == 2) {
                        match = true;
                        break;
                    }
                    if (t == -1) {
                        break;
                    }
                    t = nt[t];
                }
                if (match) {
                    ((AnimNode) child).saved = 0;
                }
            }
        }
    }

    public void handleCommand(int slot, boolean apply, AnimNode track) {
        // empty in the base class
    }

    public final void removeChild(AnimNode child) {
        int idx = children.indexOf(child);
        if (idx >= 0) {
            // Nulling keeps indices stable for a clock looping over children inside advance, so no
            // entry is skipped or repeated.
            children.setElementAt(null, idx);
            needsCompaction = true;
        }
    }

    public final void attachTo(AnimNode parent, int slot) {
        this.parent = parent;
        this.phase = slot;
        // Clearing both flags makes the next advance send the false command and then a full true
        // report to the new parent.
        dirty = 0;
        saved = 0;
    }

    public void advance(int parentPos, int dt) {
        switch (type) {
            default: {
                return;
            }
            case 3: {
                // Timeline/keyframe interpolation node type
                if (parent == null) {
                    return;
                }

                short[] fd = frameData;
                int[] os = outputs;
                int pos = parentPos;
                short keyCount = fd[1];

                int[] scratch = GameObject.scratchInts;

                // Wrap position within loop length
                short loopLen = fd[5];
                // Wraps into [0, loopLen): loopLen 100 and pos -30 give -30 % 100 = -30, then 70.
                if (loopLen != 0) {
                    pos %= loopLen;
                    if (pos < 0) {
                        pos += loopLen;
                    }
                }

                // Find which segment we're in
                int seg = GameObject.findKeyframe(pos, fd);
                // Key seg's values land in scratch[0..]; without blending they are copied to
                // outputs as they are, giving stepped output.
                GameObject.getKeyframe(seg, scratch, 0, fd);

                interpolate: {
                    // Interpolate between two keyframes
                    boolean blended = fd[4] == 1;
                    if (blended) {
                        GameObject.getKeyframe(seg + 1, scratch, 4, fd);

                        if (fd[2] > 2) {
                            // Multi-key: use key times for blend factor
                            int segStart = seg;
                            int segNext = seg + 1;
                            int tRaw = pos;
                            int timeStart = fd[7 + segStart];
                            int useIdx;
                            // Past the last key the span runs to the first key of the next loop,
                            // fd[5] + fd[7] - timeStart, and a position before timeStart moves one
                            // loop forward; with no loop length the span stays 0.
                            if (segNext >= fd[0]) {
                                useIdx = 0;
                                if (fd[5] != 0) {
                                    useIdx = fd[5] + fd[7];
                                    useIdx -= timeStart;
                                    if (tRaw < timeStart) {
                                        tRaw += fd[5];
                                    }
                                }
                            } else {
                                useIdx = fd[7 + segNext];
                                useIdx -= timeStart;
                            }

                            int blendFactor;
                            // A zero span gives factor 1.0, which takes key seg + 1 outright.
                            if (useIdx == 0) {
                                blendFactor = 65536;
                            } else {
                                // Blend factor in 16.16: timeStart 10, next key 30 and pos 15 give
                                // (5 << 16) / 20 = 16384, i.e. 0.25.
                                blendFactor = (tRaw - timeStart << 16) / useIdx;
                            }

                            for (int i = 0; i < keyCount; i++) {
                                // The long casts keep value times factor from overflowing; factor
                                // 0.25 yields 0.75 of key seg plus 0.25 of key seg + 1.
                                os[i] = (int) ((long) scratch[i] * (0x10000 - blendFactor) >> 16)
                                        + (int) ((long) scratch[i + 4] * blendFactor >> 16);
                            }
                            // Outputs are already blended; skip the copy below
                            break interpolate;
                        } else {
                            // Two-key linear interpolation
                            int k0 = GameObject.wrapIndex(seg, fd);
                            int k1 = GameObject.wrapIndex(seg + 1, fd);
                            int t0 = fd[7 + k0];
                            int t1 = fd[7 + k1];

                            // A segment that wraps past the loop end is unrolled: loopLen 100, t0
                            // 90, t1 10 and pos 5 become pos 105, t1 110, range 20.
                            if (k0 > k1) {
                                if (pos < t1) {
                                    pos += loopLen;
                                }
                                t1 += loopLen;
                            }

                            int range = t1 - t0;
                            // With a zero range scratch keeps key seg's values.
                            if (range != 0) {
                                int halfRange = range >> 1;
                                int absHalf = halfRange < 0 ? -halfRange : halfRange;
                                for (int i = 0; i < keyCount; i++) {
                                    int numerator = (t1 - pos) * scratch[i] + (pos - t0) * scratch[i + 4];
                                    // Half the range is added before dividing, so results round to
                                    // nearest with halves upward: t0 10, t1 20, pos 15 and keys 0
                                    // and 10 give numerator 50, then (50 + 5) / 10 = 5; -55
                                    // becomes -59 / 10 = -5.
                                    int rounding = numerator < 0 ? (-absHalf + 1) : absHalf;
                                    scratch[i] = (numerator + rounding) / range;
                                }
                            }
                        }
                    }

                    // Copy interpolated values to outputs
                    for (int i = 0; i < keyCount; i++) {
                        os[i] = scratch[i];
                    }
                }

                if (parent == null) {
                    return;
                }

                if (dirty == 0) {
                    parent.handleCommand((this.phase), false, this);
                    dirty = 1;
                }

                // Check if outputs changed
                boolean changed;
                // Only slots 0–3 are compared with the copy in 8–11.
                if (saved == 0) {
                    changed = true;
                } else {
                    changed = false;
                    for (int i = 0; i < 4; i++) {
                        if (outputs[8 + i] != outputs[0 + i]) {
                            changed = true;
                            break;
                        }
                    }
                }

                if (changed) {
                    // Storing slots 0–3 into 8–11 after reporting means the next tick reports only
                    // if the rectangle moves again.
                    parent.handleCommand((this.phase), true, this);
                    for (int i = 0; i < 4; i++) {
                        outputs[8 + i] = outputs[0 + i];
                    }
                    saved = 1;
                }
                return;
            }
            case 0: {
                // Timer/clock node — advances time and calls children
                short dummy;
                // A frozen clock or one with speed 0 neither moves nor advances its children, but
                // still packs its list below.
                if (frozen || speed == 0) {
                    dummy = 1;
                } else {
                    dummy = 0;
                }
                if (dummy == 0) {
                    if (speed != 65536) {
                        // Scales dt by the 16.16 speed and carries the fraction in phase: speed
                        // 0x8000 and dt 3 give 0x18000, so dt 1 and phase 0x8000; the next dt 3
                        // gives 0x20000, dt 2, phase 0.
                        int scaled = (int) ((long) (dt << 16) * speed >> 16) + phase;
                        dt = scaled >> 16;
                        phase = scaled - (dt << 16);
                    }

                    position += dt;

                    int pos = position;
                    // size() is re-read on every pass, so children added during the loop are still
                    // advanced, but with dt 0.
                    int startSize = children.size();
                    for (int i = 0; i < children.size(); i++) {
                        AnimNode child = (AnimNode) children.elementAt(i);
                        if (child != null) {
                            int childDt = i >= startSize ? 0 : dt;
                            child.advance(pos, childDt);
                        }
                    }
                }

                // Compact children if needed
                if (needsCompaction) {
                    while (true) {
                        // Each null is filled with the last element and the list shortened by one,
                        // so child order is not kept; a trailing null just moves and is caught on
                        // a later pass.
                        int idx = children.indexOf(null);
                        if (idx == -1) {
                            break;
                        }
                        children.setElementAt(
                                (AnimNode) children.elementAt(children.size() - 1),
                                idx);
                        children.removeElementAt(children.size() - 1);
                    }
                    needsCompaction = false;
                }
                return;
            }
        }
    }

    /**
     * Type 0 starts at speed 1.0 with an empty child list, type 1 gets neither list nor outputs,
     * and every other type gets the 12-slot outputs.
     */
    public AnimNode(int type) {
        this.type = (byte) type;
        switch (type) {
            case 0:
                speed = 0x10000; // 1.0 in 16.16
                children = new Vector(0, 32);
                phase = 0;
                break;
            case 1:
                break;
            default:
                outputs = new int[12];
                break;
            case 2:
                outputs = new int[12];
                break;
        }
    }

    /**
     * Rewinds position to 0 and freezes; phase, the fractional carry, is left as it is.
     */
    public void reset() {
        position = 0;
        frozen = true;
    }

    /**
     * Reads fields in a fixed order per type, which must match the stored data. Clocks read
     * position, frozen, speed (straight from reader.input), then a count and that many children,
     * replacing the current list; other types read the shared node fields and then frameData.
     */
    public void load(Bundle reader) {
        byte t = type;
        if (t == 2) {
            readNode(reader);
        } else if (t == 0) {
            position = reader.readInt();
            frozen = reader.readBoolean();
            speed = reader.input.readInt();

            int count = reader.readInt();
            children.removeAllElements();
            children.ensureCapacity(count);
            for (int i = 0; i < count; i++) {
                children.addElement((AnimNode) reader.readObject((byte) -1, true, false));
            }
            // The list was rebuilt, so the nulls that removeChild left behind are gone.
            needsCompaction = false;
        } else {
            readNode(reader);
            frameData = (short[]) reader.readObject((byte) 25, false, false);
        }
    }

    // stops the clock where it is (pause() starts it again, reset() also rewinds)
    public void flush() {
        frozen = true;
    }
}

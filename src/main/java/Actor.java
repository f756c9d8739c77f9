/**
 * A movable scene object that keeps a logical position (targetX, targetY, targetZ), projects it to
 * the screen through the parent PlayScene, and keeps a box centred on that position for overlap
 * tests. Each animate call grows offsetVec by velocity, moves to the target plus that offset, and
 * drifts interest between its limits, which can stop the actor. Command and trick ids are stored
 * as pairs and listed through overridable filters. Calls that need a parent do nothing or return
 * zero without one, and moveTo takes the layer from right2 and top, which only updateBounds sets.
 */
public class Actor extends AnimatedSprite {
    public boolean active;

    /**
     * Each row is a pair, and listCommands reads back only element 0, the id. The array holds at
     * most 27 pairs.
     */
    public int[][] commands;

    public int commandCount;

    public int[][] tricks;

    public int trickCount;

    /**
     * Per-axis offset added to the target on each moving animate call. setVelocity and
     * setVelocityScaled write this array, not velocity.
     */
    public int[] offsetVec;

    public int[] velocity;

    public byte[] levelData;

    /**
     * Kept within minInterest and maxInterest by the setters and by animate.
     */
    public int interest;

    public int targetX;

    public int targetY;

    public int targetZ;

    public int viewH;

    public int viewW;

    public boolean visible;

    public boolean locked;

    public int interestRate;

    public int minInterest;

    public int maxInterest;

    public boolean hidden;

    public boolean frozen;

    public int mark;

    public int flag;

    public int spare;

    public int width2;

    public int pivotY;

    public Actor(int layoutId) {
        commands = new int[27][2];
        tricks = new int[27][2];
        offsetVec = new int[3];
        velocity = new int[3];
        this.layoutId = layoutId;
        // interest and minInterest start at 0, so the range stays open upward until a setter
        // narrows it.
        maxInterest = 409600;
    }

    /**
     * The current buffer is dropped first, so a null value leaves levelData null.
     */
    public final void setData(byte[] value) {
        if (levelData != null) {
            levelData = null;
        }
        if (value != null) {
            levelData = GameApp.copyBytes(value);
        }
    }

    /**
     * A len of zero or less leaves levelData null.
     */
    public final void allocData(int len) {
        if (levelData != null) levelData = null;
        if (len > 0) levelData = GameApp.getString(len);
    }

    /**
     * Raising the minimum pulls interest up with it: interest 100 with a new minimum 500 becomes
     * 500.
     */
    public final void setMinInterest(int off) {
        minInterest = off;
        if (interest < minInterest) interest = minInterest;
    }

    public final void setMaxInterest(int limit) {
        maxInterest = limit;
        if (interest > maxInterest) interest = maxInterest;
    }

    public void start() {
        active = true;
    }

    public void stop() {
        active = false;
    }

    public void onSize(int screenWidth) {
    }

    public boolean offersCommand(int id) {
        return true;
    }

    public boolean offersTrick(int id) {
        return true;
    }

    public void onReset() {
    }

    public void onEvent(int event) {
    }

    /**
     * Pairs past the 27th are dropped without notice, because the arrays are sized in the
     * constructor.
     */
    public final void addCommand(int x, int y) {
        if (commandCount < 27) {
            commands[commandCount][0] = x;
            commands[commandCount][1] = y;
            commandCount++;
        }
    }

    public final void addTrick(int x, int y) {
        if (trickCount < 27) {
            tricks[trickCount][0] = x;
            tricks[trickCount][1] = y;
            trickCount++;
        }
    }

    /**
     * Appends command ids, then trick ids, each only if the matching offers method accepts it. A
     * null list gets nothing, not even the terminator.
     */
    public final void listCommands(ActionList list) {
        if (list != null) {
            for (int pointIndex = 0; pointIndex < commandCount; pointIndex++) {
                if (offersCommand(commands[pointIndex][0])) {
                    list.add(commands[pointIndex][0]);
                }
            }
            for (int pointIndex = 0; pointIndex < trickCount; pointIndex++) {
                if (offersTrick(tricks[pointIndex][0])) {
                    list.add(tricks[pointIndex][0]);
                }
            }
            // -1 ends the list
            list.add(-1);
        }
    }

    public final void setVelocity(int offsetX, int offsetY, int offsetZ) {
        offsetVec[0] = offsetX;
        offsetVec[1] = offsetY;
        offsetVec[2] = offsetZ;
    }

    public final void setSpeed(int speedX, int speedY, int speedZ) {
        velocity[0] = speedX;
        velocity[1] = speedY;
        velocity[2] = speedZ;
    }

    /**
     * Normalizes the direction, then scales it with fixedMul, so the vector's length follows scale
     * and not the inputs.
     */
    public final void setVelocityScaled(int directionX, int directionY, int directionZ,
                                        int scale) {
        offsetVec[0] = directionX;
        offsetVec[1] = directionY;
        offsetVec[2] = directionZ;
        GameApp.normalize(offsetVec, offsetVec);
        offsetVec[0] = GameApp.fixedMul(offsetVec[0], scale);
        offsetVec[1] = GameApp.fixedMul(offsetVec[1], scale);
        offsetVec[2] = GameApp.fixedMul(offsetVec[2], scale);
    }

    public final void resetVectors() {
        setVelocity(0, 0, 0);
        setSpeed(0, 0, 0);
    }

    public final boolean hasMotion() {
        return (offsetVec[0] != 0) || (offsetVec[1] != 0) || (offsetVec[2] != 0)
                || (velocity[0] != 0) || (velocity[1] != 0) || (velocity[2] != 0);
    }

    /**
     * Does nothing without a parent or when the position is unchanged. The screen y is reduced by
     * z, so height raises the sprite.
     */
    public final void moveTo(int x, int y, int z) {
        if (parent == null) {
            return;
        }
        if ((targetX != x) || (targetY != y) || (targetZ != z)) {
            PlayScene host = (PlayScene) parent;
            targetX = x;
            targetY = y;
            targetZ = z;
            int[] point = host.transformPoint(targetX, targetY);
            setPosition(point[0], point[1] - targetZ);
            setLayer(host.transformPoint(right2, top)[1]);
        }
    }

    public final void setTargetZ(int z) {
        moveTo(targetX, targetY, z);
    }

    public final void setViewWidth(int width) {
        if (parent == null) {
            return;
        }
        viewW = width;
    }

    public final void setViewHeight(int height) {
        if (parent == null) {
            return;
        }
        viewH = height;
    }

    public final int getRightSpan() {
        return parent != null ? screenX - parent.posX : 0;
    }

    public final int getBottomSpan() {
        return parent != null ? screenY - parent.posY : 0;
    }

    public final int getLeftSpan() {
        return parent != null ? right - parent.posX : 0;
    }

    public final int getTopSpan() {
        return parent != null ? bottom - parent.posY : 0;
    }

    public boolean isBlocked(int[] offsets) {
        return false;
    }

    public void onMove(int[] velocity) {
    }

    public int right2;

    public int left;

    public int bottom2;

    public int top;

    /**
     * The comparisons are strict, so boxes that only share an edge do not overlap: right2 10
     * against other.left 10 is false.
     */
    public final boolean overlaps(Actor other) {
        return (left < other.right2) && (right2 > other.left)
                && (top < other.bottom2) && (bottom2 > other.top);
    }

    public void onOverlap(Actor other) {
    }

    /**
     * Reused output buffer for getFrameOffset, so updateBounds allocates nothing.
     */
    public int[] scratch = new int[3];

    public void animate(int deltaTime) {
        if (hasMotion() && enabled && !frozen) {
            int[] tmpVec = new int[3];
            tmpVec[0] = offsetVec[0];
            tmpVec[1] = offsetVec[1];
            tmpVec[2] = offsetVec[2];
            // Multiplying by 4 and then shifting right by 12 scales velocity by deltaTime/1024:
            // velocity 4096 at deltaTime 50 gives 4096*200>>12 = 200. The long product cannot
            // overflow int.
            long scaledTime = deltaTime << 2;
            offsetVec[0] += (int) (velocity[0] * scaledTime >> 12);
            offsetVec[1] += (int) (velocity[1] * scaledTime >> 12);
            offsetVec[2] += (int) (velocity[2] * scaledTime >> 12);
            // moveTo stores the sum as the new target, so each step starts from the previous
            // position.
            moveTo(targetX + offsetVec[0], targetY + offsetVec[1],
                    targetZ + offsetVec[2]);
        }
        if ((!locked) && (interestRate != 0)) {
            // The rate is per 1000 ms: rate 4096 over deltaTime 250 adds 1024. Integer division
            // turns small steps to 0.
            interest += interestRate * deltaTime / 1000;
            if (interest <= minInterest) {
                interest = minInterest;
                // With a floor of zero the actor stops once interest runs out. A positive floor
                // only clamps.
                if (interest == 0) {
                    stop();
                }
            } else if (interest > maxInterest) {
                interest = maxInterest;
            }
        }
        super.animate(deltaTime);
    }

    public boolean canMove(int[] offsets) {
        return false;
    }

    public void onBlocked(int[] offsets) {
    }

    public final void updateBounds() {
        if (parent == null) {
            super.updateBounds();
            return;
        }
        // Frame offsets 0 and 1 give two corners, and mirrored swaps which x comes from which
        // frame. Both corners are shifted left by 12, mapped with transformXY, and their
        // difference becomes viewW and viewH.
        if (getFrameCount() >= 2) {
            PlayScene host = (PlayScene) parent;
            getFrameOffset(1, scratch);
            int right = 0;
            int top = 0;
            if (mirrored) {
                right = scratch[0];
            } else {
                top = scratch[0];
            }
            int bottom = scratch[1];
            getFrameOffset(0, scratch);
            if (mirrored) {
                top = scratch[0];
            } else {
                right = scratch[0];
            }
            int left = scratch[1];
            int[] corner = host.transformXY(top << 12, bottom << 12);
            viewW = corner[0];
            viewH = corner[1];
            int[] otherCorner = host.transformXY(right << 12, left << 12);
            viewW -= otherCorner[0];
            viewH -= otherCorner[1];
        }
        if (viewW < 0) {
            viewW = 0;
        }
        if (viewH < 0) {
            viewH = 0;
        }
        // A zero size falls back to 4096*5, so the box never collapses.
        if (viewW == 0) {
            viewW = 4096 * 5;
        }
        if (viewH == 0) {
            viewH = 4096 * 5;
        }
        // This centres the box. targetX 40960 with viewW 20480 gives left 30720 and right2 51200.
        left = targetX - (viewW >> 1);
        top = targetY - (viewH >> 1);
        right2 = left + viewW;
        bottom2 = top + viewH;
        super.updateBounds();
    }
}

/*
 * Packs many game roles into one class whose type byte picks, method by method, which branch runs:
 * byte streams over record stores and chunked resources, a bowling match moving through numbered
 * phases, statistics and mood records, sprite, font, marker and sound holders, and static
 * fixed-point and keyframe helpers. Most paths reach shared state through the static instance and
 * its engine, and random advances a seed kept in instance.capacity. A throw flows from confirm or
 * resolveThrow through beginThrow, tick and update into recordThrow, after which onEnterPhase,
 * finishTurn and notifyPhase choose the next phase. Saves go through type 6 record buffers whose
 * first four bytes hold a CRC-32 of the rest.
 */
import com.cyreria.GameMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Multi-purpose game object. The {@code type} byte selects which role an
 * instance plays (record store stream, resource stream, match state,
 * settings, statistics, sprite holder, sound holder and so on).
 */
public final class GameObject extends DataStream {
    public static Object lock;
    /**
     * Index of the top free vector in pool, or -1 when none is free; obtainVector pops from here
     * and zeroes what it takes.
     */
    public static int poolTop;
    public static byte[] defaultBytes;
    public boolean[][] needsRewrite;
    public Label[] sprites;
    public GameObject leader;
    public GameObject subGroup;
    public int laneFrame;
    public short[][] frameTables;
    public SoundChannel soundChannel;
    public Label marker;
    public int flagFrame;
    public BitmapFont font;
    /**
     * Role selector: readByte, save, load, release and most other methods branch on it, so the
     * same field means different things per role, for example 5 for a chunked resource stream and
     * 6 for a record-store buffer.
     */
    public byte type;
    public short pinMask;
    public GameObject currentSound;
    public int historySize;
    public GameObject[] children;
    /**
     * Re-entrant hold counts for acquireLock: slot 1 belongs to the game thread and slot 0 to
     * every other thread.
     */
    public static int[] lockCounts;
    public byte[] scratch;
    public InputStream stream;
    public int frameCount;
    public Match battle;
    public static GameScene sharedEngine;
    public SoundSystem playerCache;
    public int historyStart;
    public boolean hasPendingEvent;
    public static SimsBowling activeMidlet;
    public SoundClip mediaSource;
    public static byte[] modeBytes;
    public int unitCount;
    public GameScene engine;
    public int scale;
    public GameObject selection;
    public GameObject profile;
    public int position;
    public PhysicsBody motionState;
    public boolean active;
    public boolean flags;
    public int[] scores;
    public int bytesRead;
    public int[] tallies;
    public static Bundle[] pool;
    public static boolean enabled = true;
    public Bundle vectorB;
    public int[] counts;
    public boolean ready;
    public int round;
    public GameObject attachedGroup;
    public short[] patternKeys;
    public SimsBowling midlet;
    public int nextState;
    public static int[] scratchInts = new int[8];
    public GameObject audioSystem;
    public int trackSize;
    public Bundle vectorA;
    public byte[] byteBuf;
    public short previousPins;
    public static SimsBowling host;
    public static Surface sharedImage;
    public static boolean initialized;
    public int pending;
    public short[] lookupTable;
    public static byte[] parentLinks;
    public boolean[] dirtyFlags;
    public Vector events;
    public byte[][] byteTables;
    /**
     * When true, getPositionByte, getPower, getAngle and getSpin read the throw saved in bytesRead
     * and getStandingPins reads position, so the last throw runs again.
     */
    public boolean replay;
    public GameObject reader;
    public GameObject vibrator;
    public int[] patternColors;
    public GameObject fontInfo;
    /**
     * Shared object whose engine most methods reach for the match, profile, save, cheat and asset
     * objects; random also keeps its seed in this object's capacity.
     */
    public static GameObject instance;
    public boolean replayMark;
    public static MainCanvas canvas;
    /**
     * Throw step: 1 to 4 are the meter steps confirm walks through, 5 a rolling ball, 6 the
     * automatic throw notifyPhase picks for a player whose unitCount is 1; tick and the handlers
     * move it through 8 to 14.
     */
    public int phase;
    public Text storeName;
    /**
     * Side that must wait when both sides want the lock; each acquireLock hands it to the other
     * side before spinning.
     */
    public static int lockOwner;
    public int[] values;
    public Surface[] images;
    /**
     * Meaning depends on role: a match packs its throw here as four bytes (position in bits 24 to
     * 31, power 16 to 23, angle 8 to 15, spin 0 to 7), streams hold a buffer or part size, sprite
     * holders hold the asset id releaseResources frees, and on instance it is the random seed.
     */
    public int capacity;
    public int baseValue;
    public Bundle resource;
    public byte storeKind;

    static {
        byte[] signs = new byte[4];
        signs[0] = -1;
        signs[1] = -1;
        signs[2] = 1;
        signs[3] = 1;
        byte[] frameCodes = new byte[24];
        frameCodes[0] = 19;
        frameCodes[1] = 6;
        frameCodes[2] = 6;
        frameCodes[3] = 16;
        frameCodes[4] = 16;
        frameCodes[5] = 22;
        frameCodes[6] = 23;
        frameCodes[7] = 6;
        frameCodes[8] = 6;
        frameCodes[9] = 23;
        frameCodes[10] = 6;
        frameCodes[11] = 16;
        frameCodes[12] = 6;
        frameCodes[13] = 23;
        frameCodes[14] = 23;
        frameCodes[15] = 6;
        frameCodes[16] = 12;
        frameCodes[17] = 16;
        frameCodes[18] = 23;
        frameCodes[19] = 23;
        frameCodes[20] = 16;
        frameCodes[21] = 6;
        frameCodes[22] = 6;
        frameCodes[23] = -1;
        byte[] menuCodes = new byte[14];
        menuCodes[0] = 13;
        menuCodes[1] = 4;
        menuCodes[2] = 12;
        menuCodes[3] = 10;
        menuCodes[4] = 7;
        menuCodes[5] = 11;
        menuCodes[6] = -1;
        menuCodes[7] = -1;
        menuCodes[8] = 13;
        menuCodes[9] = -1;
        menuCodes[10] = -1;
        menuCodes[11] = 7;
        menuCodes[12] = -1;
        menuCodes[13] = -1;
        byte[] limits = new byte[6];
        limits[0] = 3;
        limits[1] = 4;
        limits[2] = 4;
        limits[3] = -1;
        limits[4] = -1;
        limits[5] = 3;
        // Both lock counts start at zero, so the first acquireLock from either side goes ahead
        // without waiting.
        lockOwner = 1;
        lockCounts = new int[2];
        byte[] eventCodes = new byte[46];
        eventCodes[0] = -1;
        eventCodes[1] = -1;
        eventCodes[2] = 1;
        eventCodes[3] = 11;
        eventCodes[4] = -1;
        eventCodes[5] = -1;
        eventCodes[6] = -1;
        eventCodes[7] = -1;
        eventCodes[8] = 45;
        eventCodes[9] = -1;
        eventCodes[10] = 3;
        eventCodes[11] = -1;
        eventCodes[12] = 3;
        eventCodes[13] = -1;
        eventCodes[14] = -1;
        eventCodes[15] = -1;
        eventCodes[16] = -1;
        eventCodes[17] = -1;
        eventCodes[18] = -1;
        eventCodes[19] = -1;
        eventCodes[20] = -1;
        eventCodes[21] = -1;
        eventCodes[22] = -1;
        eventCodes[23] = -1;
        eventCodes[24] = 42;
        eventCodes[25] = 3;
        eventCodes[26] = -1;
        eventCodes[27] = -1;
        eventCodes[28] = -1;
        eventCodes[29] = -1;
        eventCodes[30] = 3;
        eventCodes[31] = -1;
        eventCodes[32] = -1;
        eventCodes[33] = -1;
        eventCodes[34] = 3;
        eventCodes[35] = -1;
        eventCodes[36] = -1;
        eventCodes[37] = -1;
        eventCodes[38] = -1;
        eventCodes[39] = -1;
        eventCodes[40] = -1;
        eventCodes[41] = -1;
        eventCodes[42] = -1;
        eventCodes[43] = 3;
        eventCodes[44] = -1;
        eventCodes[45] = -1;
        // A hundred single-slot vectors are built for obtainVector; with poolTop set to -1 below,
        // obtainVector takes its allocate branch.
        Bundle[] vectors = new Bundle[100];
        for (int i = 0; i < 100; i++) {
            vectors[i] = new Bundle(1);
        }
        pool = vectors;
        poolTop = -1;
        Bundle[] pairs = new Bundle[20];
        for (int i = 0; i < 20; i++) {
            pairs[i] = new Bundle(2);
        }
        Bundle[] quads = new Bundle[50];
        for (int i = 0; i < 50; i++) {
            quads[i] = new Bundle(4);
        }
        byte[] emptyCodes = new byte[5];
        emptyCodes[0] = -1;
        emptyCodes[1] = -1;
        emptyCodes[2] = -1;
        emptyCodes[3] = -1;
        emptyCodes[4] = -1;
        byte[] modes = new byte[4];
        modes[0] = 1;
        modes[1] = -1;
        modes[2] = 1;
        modes[3] = 2;
        modeBytes = modes;
        byte[] defaults = new byte[4];
        defaults[0] = 3;
        defaults[1] = -1;
        defaults[2] = -1;
        defaults[3] = -1;
        defaultBytes = defaults;
        byte[] stepCodes = new byte[12];
        stepCodes[0] = 4;
        stepCodes[1] = 8;
        stepCodes[2] = 9;
        stepCodes[3] = 8;
        stepCodes[4] = -1;
        stepCodes[5] = 9;
        stepCodes[6] = 9;
        stepCodes[7] = -1;
        stepCodes[8] = -1;
        stepCodes[9] = -1;
        stepCodes[10] = 9;
        stepCodes[11] = 4;
        // Parent table for hasFlag: entry n is the parent of node n and -1 ends a chain.
        byte[] links = new byte[4];
        links[0] = 3;
        links[1] = 2;
        links[2] = -1;
        links[3] = 2;
        parentLinks = links;
        byte[] toggles = new byte[2];
        toggles[0] = 1;
        toggles[1] = -1;
        byte[] blanks = new byte[3];
        blanks[0] = -1;
        blanks[1] = -1;
        blanks[2] = -1;
        lock = new Object();
        initialized = false;
    }

    /**
     * Reads the Match of the player whose turn it is, not this object's own match.
     */
    public final Match currentMatch() {
        return currentPlayer().battle;
    }

    /**
     * Chooses what follows a settled throw: a finished match goes to phase 14 and sets the state
     * flag, a current player whose frame is done goes to phase 8 when the match is not one-player
     * or its result is 1, and anything else hands the turn on through finishTurn.
     */
    private void onEnterPhase() {
        if (this.battle.finished) {
            phase = 14;
            // store(true) only sets the flag when the engine's match is one-player.
            instance.engine.stateStore.store(true);
            instance.engine.sendToFocus(3, 0);
            return;
        }
        Match match = this.battle;
        if (match.players[match.current].battle.frameDone && (!this.battle.isOnePlayer() || this.battle.result == 1)) {
            phase = 8;
            instance.engine.sendToFocus(21, 1);
            return;
        }
        finishTurn();
    }

    /**
     * Runs once the ball settles. In replay it either restarts the saved throw or, once tick has
     * marked it ready, restores the stored phase; otherwise it scores the live throw, updates
     * statistics and mood for a player whose unitCount is not 1, saves that throw for a possible
     * replay and picks the next phase.
     */
    public final void update() {
        if (replay) {
            if (this.ready) {
                replay = false;
                // resumeTurn set nextState to 13, so a replay started there ends in onEnterPhase.
                phase = nextState;
                if (13 == phase) {
                    onEnterPhase();
                    return;
                }
                motionState.reset(getStartPosition(), getStandingPins());
                instance.engine.sendToFocus(1, getStandingPins());
                instance.engine.sendToFocus(2, 0);
                return;
            }
            // Not ready yet: start the saved throw rolling; tick sets ready before calling back
            // here.
            beginThrow();
            return;
        }
        GameObject current = currentPlayer();
        // The mask's set bits are what countBits and recordThrow count as pins down; a full mask
        // of 1023 has all ten low bits set.
        short pins = motionState.activeMask();
        boolean foul = isFoul();
        boolean gutterHit;
        // A gutter ball is one whose ball body hit the bounds while motionState.dirty is false.
        if (motionState.leader.hitBounds && !motionState.dirty) {
            gutterHit = true;
        } else {
            gutterHit = false;
        }
        boolean gutter = gutterHit;
        GameObject cheats = instance.engine.cheat;
        // Cheat slot 0 is one-shot: it forces all ten pins with no foul or gutter, then clears
        // itself.
        if (cheats.dirtyFlags[0]) {
            pins = 1023;
            foul = false;
            gutter = false;
            cheats.dirtyFlags[0] = false;
        }
        Match match = this.battle;
        // Mode 2 only records the throw and puts previousPins back into pinMask; every other mode
        // also feeds statistics, mood and game records.
        if (match.mode != 2) {
            short thrown = pins;
            boolean wasFoul = foul;
            current.recordThrow(pins, gutter, foul);
            Match playerMatch = current.battle;
            GameObject records = instance.engine.save;
            int fouled;
            // Statistics and mood are skipped when this match's result is 1.
            if (match.result == 1) {
                fouled = 1;
            } else {
                fouled = 0;
            }
            if (fouled == 0) {
                int isHuman;
                // Only a player whose unitCount is not 1 feeds statistics and mood.
                if (1 == current.unitCount) {
                    isHuman = 0;
                } else {
                    isHuman = 1;
                }
                if (isHuman != 0) {
                    int frame = match.frame;
                    int streak = playerMatch.index;
                    // With match.frame 0, records.round keeps the largest playerMatch.index seen,
                    // and each result 9 adds one to records.capacity.
                    if (frame == 0 && records.round < streak) {
                        records.round = streak;
                    }
                    if (playerMatch.result == 9) {
                        records.capacity++;
                    }
                    GameObject mood = records.profile;
                    GameObject cheatFlags = instance.engine.cheat;
                    // Cheat slots 1 and 2 raise or lower mood by their stored amount, clamped to
                    // 0..1000; only one fires per throw and each clears itself. Example: mood 980
                    // raised by 50 becomes 1000.
                    if (cheatFlags.dirtyFlags[1]) {
                        cheatFlags.dirtyFlags[1] = false;
                        int raised = mood.position + cheatFlags.values[1];
                        int clamped = 1000;
                        if (raised < 1000) {
                            clamped = raised;
                        }
                        mood.position = clamped;
                    } else if (cheatFlags.dirtyFlags[2]) {
                        cheatFlags.dirtyFlags[2] = false;
                        int lowered = mood.position - cheatFlags.values[2];
                        int clamped = 0;
                        if (lowered > 0) {
                            clamped = lowered;
                        }
                        mood.position = clamped;
                    }
                    int result = playerMatch.result;
                    GameObject stats = instance.engine.save;
                    int event = 20;
                    // Maps the throw result to a mood event, with 20 meaning none. Result 9 uses
                    // event 7 while records.capacity is 1, which the increment above makes true
                    // the first time, and event 10 after that.
                    switch (result) {
                        case 1:
                            event = 17;
                            break;
                        case 2:
                            event = 15;
                            break;
                        case 3:
                            event = 2;
                            break;
                        case 4:
                            event = 5;
                            break;
                        case 5:
                            event = 3;
                            break;
                        case 6:
                        case 7:
                        case 8:
                            event = 4;
                            break;
                        case 9:
                            if (1 == stats.capacity) {
                                event = 7;
                                break;
                            }
                            event = 10;
                            break;
                        case 10:
                            event = 16;
                            break;
                        default:
                            break;
                    }
                    int change = 0;
                    if (20 != event) {
                        change = 0 + mood.applyDelta(event);
                    }
                    int streakCount = playerMatch.index;
                    // Every fifth step of the index (5, 10, 15 and so on) adds event 6 on top; an
                    // index of zero never counts.
                    if (streakCount != 0 && streakCount % 5 == 0) {
                        change += mood.applyDelta(6);
                    }
                    // The change picks a feedback icon: 10 or more gives 1, 1 to 9 gives 0, -9 to
                    // -1 gives 2 and -10 or less gives 3; for example +12 shows icon 1 and -10
                    // shows icon 3.
                    if (change != 0) {
                        int icon;
                        if (10 <= change) {
                            icon = 1;
                        } else if (change > 0) {
                            icon = 0;
                        } else if (-10 < change) {
                            icon = 2;
                        } else {
                            icon = 3;
                        }
                        instance.engine.sendToFocus(23, icon);
                    }
                }
            }
            // While the frame continues, pinMask keeps the pins knocked so far, except after a
            // foul, when all ten fell, or when recordThrow has already put the ball back to 0 for
            // a new frame.
            if (!playerMatch.frameDone) {
                short mask;
                if (match.mode == 2) {
                    mask = 0;
                } else {
                    short kept = thrown;
                    if (playerMatch.ball == 0 || wasFoul || countBits(thrown) == 10) {
                        kept = 0;
                    }
                    mask = kept;
                }
                current.pinMask = mask;
            }
            // Once the match is over and its result is not 1, the first player's game goes to
            // records; firstWins is true only in a two-player match where the first total is
            // higher.
            match.finished = match.isOver();
            if (match.finished) {
                int fouledLast;
                if (match.result == 1) {
                    fouledLast = 1;
                } else {
                    fouledLast = 0;
                }
                if (fouledLast == 0) {
                    GameObject first = match.players[0];
                    boolean firstWins = false;
                    if (2 == match.total && first.battle.total > match.players[1].battle.total) {
                        firstWins = true;
                    }
                    // records.recordGame also passes the game on to the mood profile after
                    // updating the statistics.
                    records.recordGame(match.frame, first.battle, firstWins);
                }
            }
        } else {
            current.recordThrow(pins, gutter, foul);
            current.pinMask = current.previousPins;
        }
        // For a non-replay throw by a player whose unitCount is not 1, bytesRead keeps the packed
        // throw and position the pin mask to restore (1023 after a foul), which is what the replay
        // getters read.
        if (!replay) {
            int isHuman;
            if (1 == current.unitCount) {
                isHuman = 0;
            } else {
                isHuman = 1;
            }
            if (isHuman != 0) {
                bytesRead = capacity;
                short value;
                if (foul) {
                    value = 1023;
                } else {
                    value = this.battle.standingPins();
                }
                position = value;
            }
        }
        short thrown = pins;
        int isHuman;
        if (1 == current.unitCount) {
            isHuman = 0;
        } else {
            isHuman = 1;
        }
        boolean pendingEvent;
        // A replay is queued only for a full ten with no foul or gutter by such a player, while
        // this object's own unitCount is also not 1.
        if (isHuman != 0 && unitCount != 1 && countBits(thrown) == 10 && !foul && !gutter) {
            pendingEvent = true;
        } else {
            pendingEvent = false;
        }
        hasPendingEvent = pendingEvent;
        // With a result to show and the match either still running or a replay queued, phase 12
        // waits for resumeTurn; otherwise the turn settles at once.
        if (currentPlayer().battle.result != 0 && (!this.battle.finished || hasPendingEvent)) {
            phase = 12;
            instance.engine.sendToFocus(17, 0);
            return;
        }
        onEnterPhase();
    }

    /**
     * Phases 1 to 4 are the meter steps that confirm walks through; tick copies this into active.
     */
    public final boolean isInMeterPhase() {
        if (phase >= 1 && phase <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Prepares the next match from the profile: round comes from profile.capacity, then mode
     * values and options are copied, and frameCount is 1 only when round is not 1 and values[1] is
     * 6, otherwise 2. round and unitCount are set first because copyModeSettings and copyOptions
     * branch on them.
     */
    public final void setupMatch() {
        round = instance.engine.profile.capacity;
        unitCount = 0;
        copyModeSettings();
        copyOptions();
        if (1 == round) {
            frameCount = 2;
            return;
        }
        if (6 != values[1]) {
            frameCount = 2;
            return;
        }
        frameCount = 1;
    }

    /**
     * Opens part number part of a chunked resource, named storeName followed by the part number,
     * and sets capacity to that part's size; every part but the last is unitCount bytes. Example:
     * 10000 bytes in 4096-byte parts gives parts 0 and 1 of 4096 and part 2 of 10000 - 8192 =
     * 1808. While unitCount is still 0 the size is left alone, and a missing resource leaves
     * stream null.
     */
    private void loadResource(int part) {
        int chunkSize = unitCount;
        if (chunkSize > 0) {
            int chunks = position / chunkSize;
            int size;
            if (part < chunks) {
                size = chunkSize;
            } else {
                size = position - chunks * chunkSize;
            }
            capacity = size;
        }
        // bytesRead counts bytes consumed within the current part, so it restarts at 0.
        bytesRead = 0;
        String path = toJavaString(storeName.concat(new Text(part).bytes));
        InputStream resourceStream = GameMIDlet.getMIDletResourceAsStream(path);
        if (resourceStream == null) {
            stream = null;
            return;
        }
        stream = resourceStream;
    }

    /**
     * True only when the engine's match is one-player and its Match is locked.
     */
    public final boolean isLockedPractice() {
        if (instance.engine.match.battle.locked && isPracticeMatch()) {
            return true;
        }
        return false;
    }

    /**
     * Sets up a sprite holder: three widget slots, two images and six tables each for frames and
     * bytes (two images times three rows), with capacity keeping the asset id that
     * releaseResources hands back.
     */
    private void initArrays(int capacity) {
        frameTables = new short[6][];
        this.capacity = capacity;
        sprites = new Label[3];
        images = new Surface[2];
        byteTables = new byte[6][];
    }

    /**
     * A unit starts with bytesRead and position at 2, a blank name, round 6 and both pin masks
     * empty.
     */
    private void initStore(int count) {
        bytesRead = 2;
        unitCount = count;
        storeName = new Text(textOf(""));
        position = 2;
        previousPins = 0;
        pinMask = 0;
        ready = true;
        round = 6;
    }

    /**
     * Advances the Match to its next ball or player, then lets notifyPhase pick the new phase.
     * Outside replay the position byte of the packed throw is reset to 128, keeping power, angle
     * and spin; getStartPosition then gives (128 << 16) / 255 = 32896.
     */
    public final void finishTurn() {
        battle.advance();
        if (!replay) {
            capacity = capacity & 0xffffff | 0x80000000;
        }
        notifyPhase();
    }

    /**
     * For round 1 both values come straight from the profile; otherwise values[0] is
     * profile.bytesRead, values[1] is profile.position only when unitCount is 0, and a value of 7
     * there is replaced by a random pick from 0 to 5 that differs from values[0].
     */
    private void copyModeSettings() {
        GameObject settings = instance.engine.profile;
        if (1 == round) {
            for (int i = 0; i < 2; i++) {
                values[i] = settings.values[i];
            }
        } else {
            values[0] = settings.bytesRead;
            if (unitCount == 0) {
                values[1] = settings.position;
            }
            if (7 == values[1]) {
                values[1] = randomExcluding((short) 0, (short) 5, (short) values[0]);
            }
        }
    }

    /**
     * Launches the ball from the packed throw: motion is reset to the start position and standing
     * pins, then started with position, power and angle scaled to 0..65536 by toUnit and spin
     * mapped to -65536..65536 by toSigned. Already in phase 5 for a player whose unitCount is not
     * 1, it only signals event 26 during replay; otherwise it enters phase 5 and signals event 9.
     */
    public final void beginThrow() {
        ready = false;
        motionState.reset(getStartPosition(), getStandingPins());
        motionState.setPosition(getStartPosition(), toUnit(getPower()), toUnit(getAngle()), toSigned(getSpin()));
        if (5 == phase) {
            int isHuman;
            if (1 == currentPlayer().unitCount) {
                isHuman = 0;
            } else {
                isHuman = 1;
            }
            if (isHuman != 0) {
                if (5 == phase && replay) {
                    instance.engine.sendToFocus(26, 0);
                }
                return;
            }
        }
        phase = 5;
        instance.engine.sendToFocus(9, 0);
    }

    /**
     * Advances the simulation one step unless motionState.moving is already set; tick loops on
     * this until it is.
     */
    public final void stepPhysics() {
        if (!motionState.moving) {
            motionState.step();
        }
    }

    /**
     * Maps a character code to a glyph index through lookupTable, where entry 1 is the first code,
     * entry 2 the number of codes and entry 3 onwards the glyph per code. Codes outside the range,
     * and unmapped codes stored as -1 (255 after masking), both return 255. Example: first code
     * 32, count 95, code 65 gives offset 33 and reads entry 36.
     */
    private int lookupIndex(byte code) {
        short offset = (short) ((code & 0xff) - (lookupTable[1] & 0xff));
        if (offset >= 0 && offset < (lookupTable[2] & 0xff)) {
            return lookupTable[3 + offset] & 0xff;
        }
        return 255;
    }

    /**
     * Round 1 copies both option counts from the profile's tallies; other rounds set counts[0] to
     * 0 when the profile is ready and to 1 when not.
     */
    public final void copyOptions() {
        GameObject settings = instance.engine.profile;
        if (1 == round) {
            for (int i = 0; i < 2; i++) {
                this.counts[i] = settings.tallies[i];
            }
        } else {
            int[] counts = this.counts;
            int option;
            if (settings.ready) {
                option = 0;
            } else {
                option = 1;
            }
            counts[0] = option;
        }
    }

    /**
     * Close failures are only printed; stream is cleared either way so the next loadResource opens
     * a fresh one.
     */
    private void closeStream() {
        try {
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        stream = null;
    }

    /**
     * Whole-string width with trimLast on, so the final glyph uses its glyph entry 2 rather than
     * entry 6.
     */
    public final int textWidth(Text text) {
        return textWidth(text, 0, strlen(text.bytes), true);
    }

    /**
     * Position byte scaled by toUnit: 0 maps to 0, 255 to 65536 and 128 to 32896.
     */
    public final int getStartPosition() {
        return toUnit(getPositionByte());
    }

    /**
     * Blanks the statistics record: values, tallies and scores go to 0, and counts to -1, which
     * resolveThrow skips when averaging recent scores. A new Match and a new type 22 profile
     * replace the old ones; the profile constructor reads asset tables, so assets must already be
     * available.
     */
    private void reset() {
        unitCount = 0;
        bytesRead = 0;
        round = 0;
        capacity = 0;
        position = -1;
        battle = null;
        for (int i = 0; i < values.length; i++) {
            values[i] = 0;
        }
        for (int i = 0; i < tallies.length; i++) {
            tallies[i] = 0;
        }
        for (int i = 0; i < scores.length; i++) {
            scores[i] = 0;
        }
        for (int i = 0; i < counts.length; i++) {
            counts[i] = -1;
        }
        battle = new Match(0);
        profile = new GameObject(22);
    }

    /**
     * Flags both record kinds of slot 0 for rewriting, then processSaves resets everything and
     * writes fresh records over the stored ones.
     */
    public final void wipe() {
        for (int kind = 0; kind < 2; kind++) {
            for (int slot = 0; slot < 1; slot++) {
                needsRewrite[slot][kind] = true;
            }
        }
        processSaves();
    }

    public final boolean hasResource() {
        if (resource != null && resource.isLoaded()) {
            return true;
        }
        return false;
    }

    /**
     * Searches a sorted key table by stepping from index by step and halving the step, never below
     * 1. It has no bounds or not-found exit, so the key must be present; callers start at the
     * middle with half of it as step, for example index 20 and step 10 over the 41 pattern keys.
     */
    private int binarySearch(short[] keys, short key, int index, int step) {
        if (keys[index] == key) {
            return index;
        }
        int next;
        if (keys[index] <= key) {
            next = index + step;
        } else {
            next = index - step;
        }
        // A step of 1 stays 1, so the last moves walk one entry at a time toward the key.
        int half = step / 2;
        if (half == 0) {
            half++;
        }
        return binarySearch(keys, key, next, half);
    }

    /**
     * True when the engine's match exists and its Match is one-player; a missing match gives
     * false.
     */
    public final boolean isPracticeMatch() {
        GameObject game = instance.engine.match;
        Match match = null;
        if (game != null) {
            match = game.battle;
        }
        if (match != null && match.isOnePlayer()) {
            return true;
        }
        return false;
    }

    private void clearBytes() {
        for (int i = 0; i < byteBuf.length; i++) {
            byteBuf[i] = 0;
        }
    }

    /**
     * Record store name: kind 0 uses the game-state base name and kind 1 the options base name,
     * each followed by the text of the slot number; any other kind gives just the slot text.
     */
    public final Text storeNameFor(int kind, byte slot) {
        Text name = new Text(new Text());
        switch (kind) {
            case 0:
                {
                    name.append(textOf("state.bin").bytes);
                    break;
                }
            case 1:
                {
                    name.append(textOf("option.bin").bytes);
                    break;
                }
            default:
                break;
        }
        name.append(new Text(slot).bytes);
        return name;
    }

    public static void unlockMatch() {
        instance.engine.match.battle.locked = false;
    }

    /**
     * Scales value by 2 / scale and caps it at round. Example: scale 4 and round 10: value 12
     * gives 6, and value 30 gives 15, capped to 10.
     */
    public final int scaledValue(int value) {
        int scaled = value * 2 / scale;
        if (scaled > round) {
            scaled = round;
        }
        return scaled;
    }

    /**
     * Line height is entry 0 of the font's lookup table.
     */
    public final int getLineHeight() {
        return fontInfo.lookupTable[0];
    }

    /**
     * Writes the options record for the slot in byteBuf[1]: a 33-byte payload after the CRC header
     * is filled field by field, and clearStore stamps the CRC and stores it. While a one-player
     * match is running, its setup is first copied into the profile so the saved setup matches the
     * match in play.
     */
    public final void saveOptions() {
        GameObject file = new GameObject(storeNameFor(1, byteBuf[1]), (byte) 1, 33, 6);
        GameObject settings = instance.engine.profile;
        GameObject game = instance.engine.match;
        file.writeShort(settings.pinMask);
        int markFlag;
        if (settings.replayMark) {
            markFlag = 1;
        } else {
            markFlag = 0;
        }
        file.writeByte((byte) markFlag);
        int activeFlag;
        if (settings.active) {
            activeFlag = 1;
        } else {
            activeFlag = 0;
        }
        file.writeByte((byte) activeFlag);
        file.writeByte((byte) settings.capacity);
        file.writeByte((byte) settings.position);
        for (int i = 0; i < 2; i++) {
            file.writeByte((byte) settings.values[i]);
            file.writeByte((byte) settings.tallies[i]);
        }
        // This snapshot changes the profile object itself, not just the written record.
        if (instance.engine.stateStore.isPracticeMatch()) {
            settings.unitCount = game.round;
            for (int i = 0; i < 2; i++) {
                settings.scores[i] = game.values[i];
                settings.counts[i] = game.counts[i];
            }
            settings.round = game.frameCount;
        }
        file.writeByte((byte) settings.unitCount);
        for (int i = 0; i < 2; i++) {
            file.writeByte((byte) settings.scores[i]);
            file.writeByte((byte) settings.counts[i]);
        }
        file.writeByte((byte) settings.round);
        file.writeByte((byte) settings.bytesRead);
        settings.selection.save((DataStream) file);
        int readyFlag;
        if (settings.ready) {
            readyFlag = 1;
        } else {
            readyFlag = 0;
        }
        file.writeByte((byte) readyFlag);
        // The name is written as its length followed by the name padded with spaces to six
        // characters; a name of six or more is written as is.
        Text name = settings.storeName;
        int length = strlen(name.bytes);
        int padding = 6 - length;
        Text padded = new Text(name);
        for (int i = 0; i < padding; i++) {
            padded.append(textOf(" ").bytes);
        }
        file.writeInt(length);
        file.writeString(padded);
        file.writeByte(instance.engine.phaseCode);      // the chosen language: the 33rd byte of the buffer, read at boot as subScreen
        file.clearStore();
    }

    /**
     * Maps a step number to a history slot: steps up to historyStart share slot 0, later ones
     * count from there, and the result stops at historySize - 1. With 63 and 125: step 50 gives 0,
     * step 100 gives 37, step 300 gives 124.
     */
    private int clampIndex(int index) {
        int clamped;
        if (index <= historyStart) {
            clamped = 0;
        } else {
            clamped = index - historyStart;
        }
        if (clamped >= historySize) {
            clamped = historySize - 1;
        }
        return clamped;
    }

    /**
     * True when laneFrame lies in (from, to]; while laneFrame still holds 500000 it is false
     * unless to reaches that value.
     */
    public final boolean crossesLine(int from, int to) {
        if (laneFrame > from && laneFrame <= to) {
            return true;
        }
        return false;
    }

    /**
     * storeName becomes the text of bytesRead, and initFor picks the Match kind from mode.
     */
    private void initState(int bytesRead, int count, int round, int position, int mode) {
        this.bytesRead = bytesRead;
        unitCount = count;
        storeName = new Text(textOf("").concat(new Text(bytesRead).bytes));
        this.position = position;
        previousPins = 0;
        pinMask = 0;
        ready = true;
        this.round = round;
        initFor(mode);
    }

    /**
     * Resets profile, statistics and match to defaults, then writes options before game state for
     * each flagged slot and clears all flags. The resets run first, so the records written hold
     * the fresh defaults; byteBuf carries the slot number that saveOptions and saveGame pass to
     * storeNameFor.
     */
    public final void processSaves() {
        GameScene engine = instance.engine;
        engine.saveRequested = true;
        engine.profile.resetState();
        engine.save.release();
        engine.save.reset();
        engine.match.setupMatch();
        engine.match.clearPending();
        engine.match.battle.locked = false;
        for (int slot = 0; slot < 1; slot++) {
            if (needsRewrite[slot][1]) {
                byteBuf[1] = (byte) slot;
                saveOptions();
            }
        }
        for (int slot = 0; slot < 1; slot++) {
            if (needsRewrite[slot][0]) {
                byteBuf[0] = (byte) slot;
                saveGame();
            }
        }
        for (int i = 0; i < needsRewrite.length; i++) {
            for (int j = 0; j < needsRewrite[i].length; j++) {
                needsRewrite[i][j] = false;
            }
        }
    }

    /**
     * Top byte of the packed throw, from bytesRead during replay and capacity otherwise; the mask
     * and shift give 0..255 even when bit 31 is set.
     */
    public final int getPositionByte() {
        int bits;
        if (replay) {
            bits = this.bytesRead;
        } else {
            bits = capacity;
        }
        return (bits & ~0xffffff) >> 24 & 0xff;
    }

    /**
     * False for an empty Match; otherwise the current player's ready flag, which handleCompletion
     * then clears.
     */
    private boolean tryLoadState() {
        GameObject current = currentPlayer();
        if (!battle.isEmpty()) {
            return current.ready;
        }
        return false;
    }

    /**
     * Round 6 keeps the current position and capacity; other rounds take both from entry 0 of
     * asset child 14 + round, so round 2 reads child 16.
     */
    public final void loadDefaults() {
        if (6 != round) {
            GameObject defaults = (GameObject) instance.engine.assets.getChild(14 + round, true).getEntry(0);
            position = defaults.values[0];
            capacity = defaults.values[1];
        }
    }

    /**
     * In replay, position holds the mask update saved for the replayed throw; otherwise the Match
     * reports it.
     */
    public final short getStandingPins() {
        if (replay) {
            return (short) position;
        }
        return battle.standingPins();
    }

    /**
     * Per-frame driver: active mirrors whether a meter step is showing, phases 10, 11 and 12 run
     * their handlers, and phase 5 runs the physics to the end within this one call before update
     * scores it. ready is true only during that update, which is how update knows a replayed throw
     * has finished.
     */
    public final void tick() {
        active = false;
        if (isInMeterPhase()) {
            active = true;
        }
        if (10 == phase) {
            handleCompletion();
            return;
        }
        if (11 == phase) {
            handlePhase11();
            return;
        }
        if (5 == phase) {
            ready = true;
            while (!motionState.moving) {
                stepPhysics();
            }
            update();
            ready = false;
            return;
        }
        if (12 == phase) {
            resumeTurn();
        }
    }

    /**
     * Width of one character from its 8-short glyph record: entry 2 when it is the last and
     * trimming is on, entry 6 otherwise, plus entry 4 unless it is the first. Codes -1 and 10 and
     * unmapped codes add nothing.
     */
    private int tileCost(BitmapFont details, byte code, boolean first, boolean last, boolean trimLast) {
        int width = 0;
        short[] glyphs = details.frameData;
        int index = lookupIndex(code);
        if (code != -1 && code != 10 && index != 255) {
            int base = index << 3;
            if (last && trimLast) {
                width = glyphs[base + 2];
            } else {
                width = glyphs[base + 6];
            }
            if (!first) {
                width += glyphs[base + 4];
            }
        }
        return width;
    }

    /**
     * Low byte of the packed throw; setSpin writes the same bits.
     */
    public final int getSpin() {
        int bits;
        if (replay) {
            bits = this.bytesRead;
        } else {
            bits = capacity;
        }
        return bits & 0xff;
    }

    /**
     * clampIndex turns any step number into a valid scores slot.
     */
    public final int pinAt(int index) {
        return scores[clampIndex(index)];
    }

    public final void applyCurrentSlots() {
        applySlots(instance.engine.profile.selection);
    }

    /**
     * Does nothing unless this object's ready flag is set.
     */
    public final void vibrate(int duration) {
        if (ready) {
            SimsBowling app = instance.midlet;
            GameMIDlet.getMIDletDisplay(app).vibrate(duration);
        }
    }

    /**
     * Finishes a write buffer: for a writable store it computes CRC-32 over the bytes after the
     * 4-byte header up to unitCount, the highest position written, writes it at offset 0 and
     * stores unitCount bytes as the record. Buffer and name are dropped afterwards, so the object
     * cannot write again.
     */
    public final void clearStore() {
        if (storeKind != 0) {
            int crc = (int) crc32(byteBuf, readyHeader(), unitCount - readyHeader());
            position = 0;
            writeInt(crc);
            storeAccess(storeName, byteBuf, unitCount, true);
        }
        byteBuf = null;
        storeName = null;
    }

    /**
     * Starts a new game with the settings already in this object: releases what it holds,
     * snapshots mood into save.profile.capacity, clears pins and replay state, builds a Match from
     * unitCount, round, frameCount, values and counts, and seeds the packed throw with a fixed
     * starting word. finishTurn then advances into the first turn and notifyPhase picks its phase.
     */
    public final void clearPending() {
        release();
        flags = true;
        replayMark = true;
        GameObject mood = instance.engine.save.profile;
        mood.capacity = mood.position;
        motionState.reset(getStartPosition(), (short) 0);
        position = 1023;
        bytesRead = 0;
        replay = false;
        battle = createBattle(unitCount, round, frameCount, values, counts);
        phase = 0;
        capacity = -2130739072;
        finishTurn();
    }

    /**
     * Opens a record buffer. Kind 0 reads the last record of the named store into byteBuf and sets
     * ready only when the record is longer than the header and the CRC at offset 0 matches the
     * rest; a missing record leaves ready false. Kinds 1 and 2 start an empty buffer of size plus
     * the header with every cursor just past the header.
     */
    private void openStore(Text name, byte storeKind, int size, boolean create) {
        scratch = new byte[4];
        this.storeKind = storeKind;
        round = -1;
        storeName = new Text(name);
        switch (this.storeKind) {
            case 0:
                {
                    if (round < 0) {
                        Text recordName = storeName;
                        int recordSize = 0;
                        RecordStore store = null;
                        try {
                            // The store is opened with creation allowed, and any failure leaves
                            // the probed size at 0.
                            store = RecordStore.openRecordStore(toJavaString(recordName), true);
                            recordSize = store.getRecordSize(store.getNextRecordID() - 1);
                        } catch (Throwable e) {}
                        try {
                            if (store != null) {
                                store.closeRecordStore();
                            }
                        } catch (Throwable e) {}
                        round = recordSize;
                    }
                    capacity = round;
                    byteBuf = new byte[capacity];
                    byteBuf = storeAccess(storeName, null, 0, false);
                    int length;
                    if (byteBuf == null) {
                        length = -1;
                    } else {
                        capacity = byteBuf.length;
                        round = capacity;
                        length = capacity;
                        unitCount = length;
                        position = readyHeader();
                    }
                    if (length == -1) {
                        ready = false;
                        return;
                    }
                    boolean valid;
                    // Reading the stored CRC moves position to 0, so it is set back past the
                    // header for the reads that follow.
                    if (round > readyHeader()) {
                        int expected = (int) crc32(byteBuf, readyHeader(), unitCount - readyHeader());
                        position = 0;
                        int stored = readInt();
                        position = readyHeader();
                        if (expected == stored) {
                            valid = true;
                        } else {
                            valid = false;
                        }
                    } else {
                        valid = false;
                    }
                    ready = valid;
                    return;
                }
            case 1:
            case 2:
                {
                    int header = readyHeader();
                    capacity = size + header;
                    byteBuf = new byte[capacity];
                    round = header;
                    position = header;
                    unitCount = header;
                    ready = true;
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Adds a mood change from the leader table at event * 3 plus the band of the current mood,
     * clamps the result to 0..1000 and returns the change actually applied. Example: mood 650
     * (band 1) and event 5 read entry 16; a +20 there gives 670 and returns 20, while from 995 it
     * stops at 1000 and returns 5.
     */
    private int applyDelta(int event) {
        int before = position;
        int current = position;
        GameObject table = this.leader;
        int index = event * 3 + moodBand();
        int raised = current + table.values[index];
        int upper = 1000;
        if (raised < 1000) {
            upper = raised;
        }
        int clamped = 0;
        if (upper > 0) {
            clamped = upper;
        }
        position = clamped;
        return position - before;
    }

    /**
     * Reads length bytes from the chunked resource into buf at offset, crossing into the next part
     * whenever the current one is used up. Each pass reads at most what is left in the part; an
     * exception ends the pass and bytesRead still advances by the full chunk, and the return value
     * is always length.
     */
    public final int readBytes(byte[] buf, int offset, int length) {
        int remaining = length;
        int end = offset + length;
        do {
            int available = capacity - bytesRead;
            // When the part is used up, the next part opens and its full size becomes available;
            // loadResource has reset bytesRead to 0.
            if (available <= 0) {
                closeStream();
                round++;
                loadResource(round);
                available = capacity;
            }
            int chunk = available;
            if (remaining < available) {
                chunk = remaining;
            }
            int toRead = chunk;
            readChunk: {
                try {
                    int done = 0;
                    do {
                        // The target index is offset plus the bytes finished in earlier passes
                        // plus those read so far in this one.
                        done += stream.read(buf, end - remaining + done, toRead - done);
                        if (done == toRead) {
                            break readChunk;
                        }
                    } while (done >= 0);
                    throw new IOException();
                } catch (Exception e) {}
            }
            bytesRead += toRead;
            remaining -= toRead;
        } while (remaining > 0);
        return length;
    }

    /**
     * Loads a row of an image from byteTables, three rows per image so the index is image * 3 +
     * row, then refreshes the widget that shows it.
     */
    private void loadSubTable(byte sprite, byte image, byte row) {
        images[image].load(byteTables[image * 3 + row]);
        sprites[sprite].refresh();
    }

    /**
     * The random pick from 0 to 5 never equals the chosen bytesRead; the engine's match then
     * copies both.
     */
    public final void setMode(int bytesRead) {
        this.bytesRead = bytesRead;
        position = randomExcluding((short) 0, (short) 5, (short) bytesRead);
        instance.engine.match.copyModeSettings();
    }

    /**
     * Reads a player record in save's order, starting after the unitCount byte that save writes
     * first: bytesRead, position, the Match in compact or full form by mode, both pin masks and
     * round. initFor runs first so battle exists with the mode the switch tests.
     */
    public final void loadState(DataStream in, int mode) {
        initFor(mode);
        bytesRead = in.readByte();
        storeName = null;
        storeName = new Text(textOf("").concat(new Text(bytesRead).bytes));
        position = in.readByte();
        Match match = this.battle;
        switch (match.mode) {
            case 1:
            case 2:
            case 4:
                match.loadCompact(in);
                break;
            default:
                match.load(in);
                break;
        }
        previousPins = in.readShort();
        pinMask = in.readShort();
        round = in.readByte();
    }

    /**
     * Returns to nextState and resolves the throw. When the current player was flagged ready, that
     * flag is cleared; a pending replay mark for a player whose unitCount is not 1 is consumed and
     * the phase becomes 11, and a result 1 on a done frame becomes phase 9.
     */
    public final void handleCompletion() {
        phase = nextState;
        if (tryLoadState()) {
            currentPlayer().ready = false;
            if (replayMark) {
                int isHuman;
                if (1 == currentPlayer().unitCount) {
                    isHuman = 0;
                } else {
                    isHuman = 1;
                }
                if (isHuman != 0) {
                    replayMark = false;
                    phase = 11;
                    resolveThrow();
                    return;
                }
            }
            if (battle.result == 1 && battle.frameDone) {
                phase = 9;
            }
        }
        resolveThrow();
    }

    /**
     * Only one-player matches keep the flag; others ignore the call.
     */
    public final void store(boolean locked) {
        if (isPracticeMatch()) {
            hasPendingEvent = locked;
        }
    }

    /**
     * In phase 6 it builds the automatic player's packed throw from tables chosen by the standing
     * pin mask, jitters two of its four bytes and stores it in capacity, then signals event 20. In
     * other phases it resets the pins and signals event 4 for phase 1 or event 2 otherwise.
     */
    private void resolveThrow() {
        if (6 == phase) {
            GameObject current = currentPlayer();
            short pins = getStandingPins();
            GameObject colors = instance.engine.extraState;
            int level = current.capacity;
            int variant = current.position;
            // side picks one of two table columns at random; variant comes from the player's
            // position field.
            short side = random((short) 0, (short) 1);
            int standing = countBits(pins);
            int color;
            // More than three set bits, and not exactly four unless bit 0 is set, use the pattern
            // tables; sparser masks use the per-level base values. Symmetric masks (bits 1/2, 3/5,
            // 7/8 and 6/9 equal) search the 41 pattern keys and are inverted for variant 1, while
            // others search the 680 combination keys, whose values already hold both variants.
            if (3 < standing && (4 != standing || bitOf(pins, 0))) {
                int mirrored;
                if (bitOf(pins, 1) == bitOf(pins, 2) && bitOf(pins, 3) == bitOf(pins, 5) && bitOf(pins, 7) == bitOf(pins, 8)
                        && bitOf(pins, 6) == bitOf(pins, 9)) {
                    mirrored = 1;
                } else {
                    mirrored = 0;
                }
                if (mirrored != 0) {
                    int index = colors.binarySearch(colors.patternKeys, pins, 20, 10) * 2 + side;
                    color = invertColor(colors.patternColors[index], variant);
                } else {
                    // Layout of counts: variant * 1360 + key index * 2 + side, matching how
                    // loadAssets fills it.
                    int index = colors.binarySearch(colors.lookupTable, pins, 340, 170) * 2 + variant * 680 * 2 + side;
                    color = colors.counts[index];
                }
            } else {
                color = invertColor(colors.values[level * 2 + side], variant);
            }
            int packed = color;
            boolean[] jitter = new boolean[4];
            for (int i = 0; i < jitter.length; i++) {
                jitter[i] = false;
            }
            for (int i = 0; i < jitter.length; i++) {
                jitter[i] = false;
            }
            // first is 0..3 and second 0..2, bumped by one when it hits first, so two different
            // bytes are always picked.
            short first = random((short) 0, (short) 3);
            jitter[first] = true;
            int second = random((short) 0, (short) 2);
            if (jitter[second]) {
                second++;
            }
            jitter[second] = true;
            int[] channels = new int[4];
            channels[0] = (packed & ~0xffffff) >> 24 & 0xff;
            channels[1] = (packed & 0xff0000) >> 16;
            channels[2] = (packed & 0xff00) >> 8;
            channels[3] = packed & 0xff;
            for (int channel = 0; channel < 4; channel++) {
                if (jitter[channel]) {
                    Match match = instance.engine.match.battle;
                    int frame = match.frame;
                    GameObject records = instance.engine.save;
                    int total = 0;
                    int samples = 0;
                    // Average of up to four most recent scores kept for this frame slot, skipping
                    // -1 entries; none gives 0.
                    for (int k = 1; k < 5; k++) {
                        int score = records.counts[frame * 5 + k];
                        if (-1 != score) {
                            total += score;
                            samples++;
                        }
                    }
                    int average;
                    if (samples != 0) {
                        average = total / samples;
                    } else {
                        average = 0;
                    }
                    // tier is the highest of 2, 1, 0 whose threshold in attachedGroup is at most
                    // the average, or 3 when none is.
                    int tier = 2;
                    while (true) {
                        if (tier < 0) {
                            tier = 3;
                            break;
                        }
                        if (colors.attachedGroup.values[frame * 3 + tier] <= average) {
                            break;
                        }
                        tier--;
                    }
                    int streak = instance.engine.match.currentPlayer().battle.index;
                    int spread = 0;
                    // The spread is non-zero only in a one-player match: base * streak * tally /
                    // 100 + base. Example: base 10, streak 5, tally 20 gives 20, so the byte moves
                    // by -20..20 and is clamped to 0..255; a zero spread draws 0 without advancing
                    // the seed.
                    if (match.isOnePlayer()) {
                        int base = colors.scores[tier];
                        spread = streak * base * colors.tallies[tier] / 100 + base;
                    }
                    channels[channel] = random((short) -spread, (short) spread) + channels[channel];
                    if (channels[channel] > 255) {
                        channels[channel] = 255;
                    } else if (channels[channel] < 0) {
                        channels[channel] = 0;
                    }
                }
            }
            this.capacity = packColor(channels[0], channels[1], channels[2], channels[3]);
            instance.engine.sendToFocus(20, 0);
            return;
        }
        // Other phases redraw the pins for the current standing mask before signalling.
        motionState.reset(getStartPosition(), getStandingPins());
        if (1 == phase) {
            instance.engine.sendToFocus(4, 0);
            return;
        }
        instance.engine.sendToFocus(2, 0);
    }

    /**
     * Records one simulation step for playback: the ball's posX, spinAngle and posY go to values
     * at round * 3, the first step that crosses each posY limit or hits the bounds is kept in
     * laneFrame, frameCount and flagFrame (500000 meaning not yet), and pin states are stored
     * through trackOffset. With the sizes from the (scale, body, type) constructor, values covers
     * steps 0 to 187.
     */
    public final void advanceTurn() {
        phase++;
        round++;
        PhysicsBody ball = motionState.leader;
        int base = round * 3;
        int[] track = this.values;
        track[base + 0] = ball.posX;
        track[base + 1] = ball.spinAngle;
        track[base + 2] = ball.posY;
        if (ball.posY < 1255014 && laneFrame == 500000) {
            laneFrame = round;
        }
        if (ball.posY <= -1255014 && frameCount == 500000) {
            frameCount = round;
        }
        if (motionState.leader.hitBounds && flagFrame == 500000) {
            flagFrame = round;
        }
        // Step 0 and steps from position on are stored; steps 1 to position - 1 are skipped, and
        // step position reuses slot 0.
        if (round >= position || round == 0) {
            for (int pin = 0; pin < 10; pin++) {
                PhysicsBody body = motionState.children[pin];
                int offset = trackOffset(pin, round);
                int[] counts = this.counts;
                counts[offset + 0] = body.posX;
                counts[offset + 1] = body.spinAngle;
                counts[offset + 2] = body.posY;
                counts[offset + 3] = body.phase;
                counts[offset + 4] = body.spin;
            }
        }
        // pending is what accumulated since the last step; it is stored in this step's history
        // slot and restarted.
        scores[clampIndex(round)] = pending;
        pending = 0;
    }

    /**
     * Scores one ball into this player's Match from the mask of pins down now against
     * previousPins; a foul scores 0. Modes other than 0 only classify the ball: 3 for all ten at
     * once, a spare mark when the total reaches ten, 1 foul, 2 gutter, 11 when isValidPattern
     * holds on a fresh rack, 10 for none. Mode 0 keeps ten-frame scoring, recording 10 for a
     * strike, 11 for a spare, 12 for a foul, else the count.
     */
    private void recordThrow(short pins, boolean gutter, boolean foul) {
        Match match = this.battle;
        short before = this.previousPins;
        int standingBefore = countBits(before);
        int standingNow = countBits(pins);
        int knocked;
        if (foul) {
            knocked = 0;
        } else {
            knocked = standingNow - standingBefore;
        }
        boolean split = isValidPattern(pins);
        if (match.mode != 0) {
            int count = knocked;
            match.result = 0;
            if (knocked == 10) {
                match.result = 3;
                return;
            }
            if (countBits(before) + count == 10) {
                match.markSpare(before);
                return;
            }
            if (foul) {
                match.result = 1;
                return;
            }
            if (gutter) {
                match.result = 2;
                return;
            }
            if (before == 0 && split) {
                match.result = 11;
                return;
            }
            if (count == 0) {
                match.result = 10;
            }
        } else {
            int count = knocked;
            match.result = 0;
            scoring: {
                // First ball: a strike outside the last frame moves straight to the next frame;
                // otherwise the ball number advances and bonuses are updated when the frame before
                // was a spare or the two before were strikes.
                if (match.ball == 0) {
                    int recorded = count;
                    if (foul) {
                        match.index = 0;
                        match.result = 1;
                        recorded = 12;
                    } else if (count == 10) {
                        match.markStrike();
                        recorded = 10;
                    } else {
                        if (split) {
                            match.result = 11;
                            // Bit frame * 2 + ball of flags[31] marks the ball; frame 4, ball 0
                            // sets bit 8.
                            int bit = 1 << match.frame * 2 + match.ball;
                            int[] flags = match.flags;
                            flags[31] = bit | flags[31];
                        } else if (count == 0) {
                            match.result = 10;
                        }
                        match.index = 0;
                    }
                    match.recordBall(recorded);
                    if (count == 10) {
                        int lastFrame;
                        if (match.frame == 9) {
                            lastFrame = 1;
                        } else {
                            lastFrame = 0;
                        }
                        if (lastFrame == 0) {
                            match.nextFrame();
                            break scoring;
                        }
                    }
                    match.lastBall = match.ball;
                    match.ball++;
                    if (match.frame > 0 && match.pinsAt(match.frame - 1, 1) == 11
                            || match.frame > 1 && match.pinsAt(match.frame - 1, 0) == 10 && match.pinsAt(match.frame - 2, 0) == 10) {
                        match.updateBonus();
                    }
                } else if (match.ball == 1) {
                    int spareFlag;
                    if (match.countAt(match.frame, 0) + count == 10) {
                        spareFlag = 1;
                    } else {
                        spareFlag = 0;
                    }
                    int isSpare = spareFlag;
                    int recorded = count;
                    // Last frame, second ball: after a first-ball strike or on a spare a third
                    // ball follows; an open frame, or a foul without a first-ball strike, sets
                    // frameDone.
                    if (match.frame == 9) {
                        if (foul) {
                            match.index = 0;
                            match.result = 1;
                            match.recordBall(12);
                            if (match.pinsAt(match.frame, 0) == 10) {
                                match.lastBall = match.ball;
                                match.ball++;
                                if (match.pinsAt(match.frame - 1, 0) == 10) {
                                    match.updateBonus();
                                }
                            } else {
                                match.frameDone = true;
                                match.updateBonus();
                            }
                        } else if (match.pinsAt(match.frame, 0) == 10) {
                            if (count == 10) {
                                match.markStrike();
                                recorded = 10;
                            } else {
                                match.index = 0;
                            }
                            match.recordBall(recorded);
                            match.lastBall = match.ball;
                            match.ball++;
                            if (match.pinsAt(match.frame - 1, 0) == 10) {
                                match.updateBonus();
                            }
                        } else if (isSpare != 0) {
                            match.markSpare(before);
                            match.recordBall(11);
                            match.lastBall = match.ball;
                            match.ball++;
                            if (match.pinsAt(match.frame - 1, 0) == 10) {
                                match.updateBonus();
                            }
                        } else {
                            if (split && match.pinsAt(match.frame, 0) == 10) {
                                match.result = 11;
                            } else if (count == 0) {
                                match.result = 10;
                            }
                            match.index = 0;
                            match.recordBall(count);
                            match.frameDone = true;
                            match.updateBonus();
                        }
                    } else {
                        if (foul) {
                            match.result = 1;
                            recorded = 12;
                        } else if (isSpare != 0) {
                            match.markSpare(before);
                            recorded = 11;
                        } else if (count == 0) {
                            match.result = 10;
                        }
                        match.recordBall(recorded);
                        match.nextFrame();
                    }
                } else if (match.ball == 2) {
                    int recorded = count;
                    int second = match.pinsAt(match.frame, 1);
                    if (foul) {
                        match.index = 0;
                        match.result = 1;
                        recorded = 12;
                    } else if (second != 10 && second != 11 || count != 10) {
                        if (second != 11 && second != 10 && match.countAt(match.frame, 1) + count == 10) {
                            match.markSpare(before);
                            recorded = 11;
                        } else if (count == 0) {
                            match.result = 10;
                        }
                    } else {
                        match.markStrike();
                        recorded = 10;
                    }
                    match.recordBall(recorded);
                    match.frameDone = true;
                    match.updateBonus();
                }
            }
            // A gutter overrides the result to 2 and resets the index after scoring, in every
            // mode-0 path.
            if (gutter) {
                match.index = 0;
                match.result = 2;
                return;
            }
        }
    }

    /**
     * Replaces the low byte of the packed throw; value must be 0..255 or it spills into the angle
     * bits.
     */
    public final void setSpin(int value) {
        capacity = capacity & ~0xff | value;
    }

    /**
     * Handles the confirm key while aiming: phase 2 with a foul power reading copies the position
     * byte into the angle byte, sets spin to 128 and scores the throw at once; phase 4 launches
     * the ball; other phases step to the next meter. The switch then signals the meter for the new
     * phase, and past phase 4 signals event 8 unless the power reading is a foul.
     */
    public final void confirm() {
        if (2 == phase && isFoul()) {
            capacity = getPositionByte() << 8 | capacity & ~0xff00;
            setSpin(128);
            instance.engine.sendToFocus(6, 2);
            instance.engine.sendToFocus(8, 0);
            update();
        } else if (4 == phase) {
            beginThrow();
        } else {
            phase++;
        }
        switch (phase) {
            case 1:
                instance.engine.sendToFocus(4, 0);
                return;
            case 2:
                instance.engine.sendToFocus(5, 0);
                return;
            case 3:
                instance.engine.sendToFocus(6, 0);
                return;
            case 4:
                instance.engine.sendToFocus(7, 0);
                return;
            default:
                if (!isFoul()) {
                    instance.engine.sendToFocus(8, 0);
                }
                return;
        }
    }

    /**
     * Stops the single child's feedback while holding the lock that setSound also takes.
     */
    public final void updateChildren() {
        acquireLock();
        for (int i = 0; i < 1; i++) {
            children[i].stopFeedback();
        }
        releaseLock();
    }

    /**
     * A power byte of 240 or more counts as a foul; the type 15 start word has power 255.
     */
    public final boolean isFoul() {
        if (getPower() >= 240) {
            return true;
        }
        return false;
    }

    /**
     * Sums glyph widths for length characters from start, where a negative length means up to the
     * terminator. Trailing codes without width (-1, 10 or unmapped) are trimmed first so the
     * last-glyph rule in tileCost lands on a drawn glyph; a range that trims to nothing gives 0.
     */
    public final int textWidth(Text text, int start, int length, boolean trimLast) {
        int count = length;
        int width = 0;
        int pos = start;
        if (length < 0) {
            count = strlen(text.bytes) - start;
        }
        if (count > 0) {
            boolean first = true;
            byte code;
            do {
                code = text.bytes[start + count - 1];
            } while ((code == -1 || code == 10 || fontInfo.lookupIndex(code) == 255) && --count > 0);
            while (count-- > 0) {
                int sum = width;
                int at = pos;
                pos++;
                byte ch = text.bytes[at];
                boolean isFirst = first;
                boolean isLast;
                if (count <= 0) {
                    isLast = true;
                } else {
                    isLast = false;
                }
                width = sum + fontInfo.tileCost(font, ch, isFirst, isLast, trimLast);
                first = false;
            }
        }
        return width;
    }

    /**
     * Bits 16 to 23 of the packed throw, from bytesRead during replay and capacity otherwise.
     */
    public final int getPower() {
        int bits;
        if (replay) {
            bits = this.bytesRead;
        } else {
            bits = capacity;
        }
        return (bits & 0xff0000) >> 16;
    }

    /**
     * Leaves phase 12: with a queued replay it reruns the saved throw and comes back to phase 13
     * through update, otherwise it settles the turn now.
     */
    public final void resumeTurn() {
        phase = 13;
        if (hasPendingEvent) {
            hasPendingEvent = false;
            replay = true;
            nextState = phase;
            beginThrow();
            return;
        }
        onEnterPhase();
    }

    /**
     * Opens a resource stream named storeName once; initReader then either reads this object's
     * header from it (type 41) or resets its fields.
     */
    public final void openReader() {
        if (reader != null) {
            return;
        }
        reader = new GameObject(storeName, 5);
        initReader();
    }

    /**
     * Mode 0 and mode 1 build different Match kinds; any other mode leaves battle null.
     */
    private void initFor(int mode) {
        if (battle != null) {
            battle = null;
        }
        if (mode == 0) {
            battle = new Match(0);
            return;
        }
        if (1 == mode) {
            battle = new Match(5);
        }
    }

    /**
     * Turning on restores the default mask 191 only when the mask is 0, so a non-zero mask is
     * kept; turning off clears it.
     */
    public final void setSound(boolean enabled) {
        if (enabled) {
            int isSet;
            if (pinMask != 0) {
                isSet = 1;
            } else {
                isSet = 0;
            }
            if (isSet == 0) {
                pinMask = 191;
                return;
            }
        }
        if (!enabled && pinMask != 0) {
            pinMask = 0;
        }
    }

    /**
     * Returns to nextState, or to phase 9 when the last result was 1, and resolves the throw.
     */
    public final void handlePhase11() {
        phase = nextState;
        if (battle.result == 1) {
            phase = 9;
        }
        resolveThrow();
    }

    /**
     * Types other than 5 keep the name and open a resource reader for it. Type 5 is a chunked
     * resource stream: it opens part 0 of the name wrapped in the one-character strings for codes
     * 47 and 46, reads the part size and total size from the stream, and uses the total as the
     * part size when the part size is 0 or larger than the total.
     */
    public GameObject(Text name, int type) {
        this.type = (byte) type;
        if (type != 5) {
            values = null;
            storeName = new Text(name);
            openReader();
            return;
        }
        byteBuf = new byte[4];
        storeName = new Text();
        storeName.set(charString((byte) 47).concat(name.bytes).concat(charString((byte) 46).bytes));
        loadResource(0);
        if (stream != null) {
            // unitCount is still 0 here, so loadResource did not size the part; a temporary
            // capacity of 4096 lets the two header ints be read without rolling to another part.
            position = 4096;
            capacity = position;
            int chunkSize = readInt();
            int totalSize = readInt();
            bytesRead += 8;
            if (chunkSize == 0 || totalSize < chunkSize) {
                chunkSize = totalSize;
            }
            capacity = chunkSize;
            position = totalSize;
            unitCount = chunkSize;
            // seek(0) returns to offset 0 of part 0, reopening the part because bytesRead is
            // already past that point.
            seek(0);
        }
    }

    /**
     * A sound channel (type 23) stops its clip; any other type stops vibration.
     */
    public final void stopFeedback() {
        if (type != 23) {
            vibrate(0);
            return;
        }
        soundChannel.stop();
    }

    /**
     * Size of the CRC header at the front of every record buffer; tell and seek hide it from
     * callers.
     */
    private static int readyHeader() {
        return 4;
    }

    private GameObject(Text name, byte storeKind, int size, int type) {
        this.type = (byte) type;
        openStore(name, storeKind, size, true);
    }

    /**
     * Playback recorder over a physics body: values holds 188 ball steps of three ints (564),
     * counts 125 pin snapshots of ten pins by five ints (6250) and scores 125 history slots.
     * capacity holds scale as a 16.16 fraction of 1000, so scale 500 gives 32768.
     */
    public GameObject(int scale, PhysicsBody body, int type) {
        this.type = (byte) type;
        values = null;
        counts = null;
        scores = null;
        motionState = body;
        nextState = 6250;
        trackSize = 564;
        historySize = 125;
        this.scale = scale;
        capacity = (scale << 16) / 1000;
        unitCount = 0;
        baseValue = 0;
        historyStart = 63;
        flagFrame = 500000;
        laneFrame = 500000;
        frameCount = 500000;
        round = -1;
        bytesRead = -1;
        position = 63;
        pending = 0;
        new Bundle(1);
        scores = zeroArray(historySize);
        counts = zeroArray(nextState);
        values = zeroArray(trackSize);
    }

    /**
     * Record buffer with the default 1024-byte payload.
     */
    public GameObject(Text name, byte storeKind, int type) {
        this.type = (byte) type;
        openStore(name, storeKind, 1024, true);
    }

    /**
     * Type 8 keeps its position in vectorB and direction in vectorA, the reverse of other markers,
     * so the arguments are swapped; other types only resync while their marker is visible.
     */
    public final void syncMarker() {
        if (type != 8) {
            if (marker.visible) {
                setPosition(vectorA);
                setDirection(vectorB);
            }
            return;
        }
        setPosition(vectorB);
        setDirection(vectorA);
    }

    /**
     * A one-unit player at position 2, whose position and capacity are then replaced by asset
     * defaults unless round is 6.
     */
    public GameObject(int bytesRead, int round, int unused, int mode, int type) {
        this.type = (byte) type;
        initState(bytesRead, 1, round, 2, mode);
        capacity = 2;
        loadDefaults();
    }

    /**
     * Created on first use; the type 16 constructor also registers itself in instance.audioSystem.
     */
    public static GameObject getAudioSystem() {
        if (instance.audioSystem == null) {
            instance.audioSystem = new GameObject(16);
        }
        return instance.audioSystem;
    }

    /**
     * Created on first use and kept on instance.
     */
    public static GameObject getVibrator() {
        if (instance.vibrator == null) {
            instance.vibrator = new GameObject(44);
        }
        return instance.vibrator;
    }

    /**
     * Day number of a type 9 date that counts years from March, so February and its leap day end
     * the year; subtracting two results gives the days between the dates. January and February
     * count as months 13 and 14 of the previous year.
     */
    private static int julianDay(GameObject date) {
        int month = date.values[1];
        int adjustedMonth = month;
        int year = date.values[0];
        int adjustedYear = year;
        if (month < 3) {
            adjustedMonth = month + 12;
            adjustedYear = year - 1;
        }
        return date.values[2] + (153 * adjustedMonth - 457) / 5 + 365 * adjustedYear + adjustedYear / 4 + 1721116;
    }

    /**
     * Current offset from the start of the data: for a resource stream the part number times the
     * part size plus the bytes read in this part, otherwise position minus the 4-byte header.
     */
    public final int tell() {
        if (type != 5) {
            return position - readyHeader();
        }
        return bytesRead + round * unitCount;
    }

    /**
     * Switches the channel to another sound's clip under the lock. A playing clip is stopped, and
     * a stopped looping one too; asking for the clip already set keeps it. The old clip is stopped
     * unless its state is PREFETCHED, and a new clip is realized when it has no player yet, then
     * takes the channel's volume and looping.
     */
    public final void setSound(GameObject sound) {
        this.currentSound = sound;
        SoundChannel player = this.soundChannel;
        SoundClip clip;
        if (sound != null) {
            clip = sound.mediaSource;
        } else {
            clip = null;
        }
        acquireLock();
        if (player.clip != null) {
            if (!player.isPlaying()) {
                // acquireLock is re-entrant, so this nested pair only bumps the count.
                acquireLock();
                boolean looping = player.looping;
                releaseLock();
                if (looping) {
                    player.stop();
                }
            } else {
                player.stop();
            }
            if (player.clip == clip) {
                releaseLock();
                return;
            }
            if (player.clip.getState() != Player.PREFETCHED) {
                player.clip.stop();
            }
        }
        player.clip = clip;
        if (player.clip != null) {
            if (clip.player == null) {
                player.clip.realize();
            }
            player.setVolume(player.volume);
            player.setLooping(player.looping);
        }
        releaseLock();
    }

    /**
     * Row for image 0 comes from slots.byteBuf[0] and for image 1 from byteBuf[1]; each must be
     * 0..2.
     */
    public final void applySlots(GameObject slots) {
        loadSubTable((byte) 1, (byte) 0, slots.byteBuf[0]);
        loadSubTable((byte) 2, (byte) 1, slots.byteBuf[1]);
    }

    public final GameObject getPlayer(int index) {
        return battle.players[index];
    }

    public final GameObject currentPlayer() {
        Match match = this.battle;
        return match.players[match.current];
    }

    /**
     * Builds the fields of the role named by type; types not listed keep Java defaults.
     */
    public GameObject(int type) {
        this.type = (byte) type;
        switch (type) {
            case 2:
                vectorA = new Bundle(obtainVector(16));
                vectorB = new Bundle(obtainVector(16));
                return;
            case 7:
                byteBuf = new byte[2];
                clearBytes();
                return;
            case 8:
                vectorB = new Bundle(obtainVector(16));
                vectorA = new Bundle(obtainVector(16));
                return;
            case 9:
                {
                    values = new int[6];
                    Calendar calendar = Calendar.getInstance();
                    // Calendar.MONTH is zero-based, so one is added; the other fields are day of
                    // month, year, hour of day, minute and second.
                    values[1] = calendar.get(2) + 1;
                    values[2] = calendar.get(5);
                    values[0] = calendar.get(1);
                    values[3] = calendar.get(11);
                    values[4] = calendar.get(12);
                    values[5] = calendar.get(13);
                    return;
                }
            case 10:
                initArrays(10);
                return;
            case 12:
                initArrays(8);
                return;
            case 13:
                values = new int[1];
                tallies = new int[1];
                scores = new int[1];
                counts = new int[5];
                reset();
                return;
            case 15:
                values = null;
                counts = null;
                phase = 15;
                nextState = 15;
                round = 0;
                unitCount = 0;
                frameCount = 1;
                position = 1023;
                flags = true;
                replayMark = true;
                values = new int[2];
                counts = new int[2];
                for (int i = 0; i < 2; i++) {
                    values[i] = 0;
                    counts[i] = 1;
                }
                // Start throw word: position 128, power 255, angle 128 and spin 128, each set in
                // its own byte.
                capacity = capacity & 0xffffff | 0x80000000;
                capacity = capacity & ~0xff0000 | 0xff0000;
                capacity = capacity & ~0xff00 | 0x8000;
                setSpin(128);
                motionState = new PhysicsBody(0);
                return;
            case 16:
                {
                    children = null;
                    playerCache = new SoundSystem();
                    instance.audioSystem = this;
                    // One sound channel child, which updateChildren reaches through stopFeedback.
                    GameObject[] created = new GameObject[1];
                    for (int i = 0; i < 1; i++) {
                        created[i] = new GameObject(23);
                    }
                    children = created;
                    return;
                }
            case 18:
                lookupTable = null;
                return;
            case 19:
                values = null;
                return;
            case 22:
                {
                    hasPendingEvent = true;
                    // Mood tables from asset child 20: entry 30 drives applyDelta, and entries 29
                    // and 28 give the upper and lower score thresholds recordGame compares
                    // against.
                    Bundle tables = instance.engine.assets.getChild(20, true);
                    leader = (GameObject) tables.getEntry(30);
                    attachedGroup = (GameObject) tables.getEntry(29);
                    subGroup = (GameObject) tables.getEntry(28);
                    return;
                }
            case 23:
                soundChannel = new SoundChannel();
                return;
            case 24:
                initStore(1);
                capacity = 2;
                return;
            case 25:
                initArrays(6);
                return;
            case 27:
                values = new int[4];
                // Sizes match loadAssets: two words for each of 41 patterns (82), and two sides by
                // two variants for each of 680 combinations (2720).
                patternColors = new int[82];
                counts = new int[2720];
                scores = new int[3];
                tallies = new int[3];
                patternKeys = new short[41];
                lookupTable = new short[680];
                return;
            case 28:
                events = new Vector<>(0, 32);
                return;
            case 30:
                initArrays(9);
                return;
            case 33:
                byteBuf = new byte[2];
                // One slot by two record kinds (0 game state, 1 options), read and cleared by
                // processSaves.
                needsRewrite = new boolean[1][2];
                for (int i = 0; i < needsRewrite.length; i++) {
                    for (int j = 0; j < needsRewrite[i].length; j++) {
                        needsRewrite[i][j] = false;
                    }
                }
                return;
            case 34:
                initArrays(5);
                return;
            case 35:
                mediaSource = new SoundClip();
                return;
            case 36:
                dirtyFlags = new boolean[4];
                values = new int[4];
                return;
            case 38:
                values = null;
                tallies = null;
                scores = null;
                counts = null;
                pinMask = 191;
                active = true;
                replayMark = true;
                capacity = 0;
                position = 0;
                bytesRead = 6;
                unitCount = 0;
                nextState = 0;
                round = -1;
                values = new int[2];
                tallies = new int[2];
                for (int i = 0; i < 2; i++) {
                    values[i] = -1;
                    tallies[i] = 1;
                }
                scores = new int[2];
                counts = new int[2];
                for (int i = 0; i < 2; i++) {
                    scores[i] = -1;
                    counts[i] = 1;
                }
                selection = new GameObject(7);
                storeName = textOf("");
                return;
            case 43:
                initArrays(7);
                return;
            default:
                return;
        }
    }

    /**
     * The returned bundle points back at this object with index as its selector.
     */
    public final Bundle createLoader(int index) {
        Bundle ref = new Bundle(0);
        ref.loader = this;
        ref.selector = (short) index;
        return ref;
    }

    /**
     * Reads a recorded step back: body 0 is the ball from values at frame * 3, bodies 1 to 10 are
     * pins read through trackOffset, whose entries 3 and 4 fill the rotation's y and z.
     */
    public final void readTrack(byte body, int frame, Bundle pos, Bundle rotation) {
        if (body == 0) {
            int base = frame * 3;
            int[] track = this.values;
            pos.x = track[base + 0];
            pos.y = track[base + 1];
            pos.z = track[base + 2];
            return;
        }
        int offset = trackOffset(body - 1, frame);
        int[] counts = this.counts;
        rotation.x = 0;
        rotation.y = counts[offset + 3];
        rotation.z = counts[offset + 4];
        pos.x = counts[offset + 0];
        pos.y = counts[offset + 1];
        pos.z = counts[offset + 2];
    }

    /**
     * Moves a marker widget to a projected world point; a z of -6553600 hides it. Type 8 markers
     * pick a frame from depth, about 1 + depth * 14 / (17 << 16) capped at 14, or 0 in lane view
     * phase 9: a depth of 557056 gives frame 8. Other types only move in phase 9.
     */
    public final void setPosition(Bundle point) {
        if (this.type != 8) {
            GameScene active = instance.engine.getLaneView();
            vectorA.set(point);
            if (9 == active.currentPhase()) {
                BaseWidget element = this.marker;
                int hidden;
                if (point.z == -6553600) {
                    hidden = 1;
                } else {
                    hidden = 0;
                }
                boolean visible;
                if (hidden == 0) {
                    visible = true;
                } else {
                    visible = false;
                }
                element.setVisible(visible);
                if (this.marker.visible) {
                    // The projected point is shifted by 47 on each axis before placing the widget;
                    // type 8 uses 16.
                    short[] screen = copy2(active.readPosition(vectorA));
                    screen[0] -= 47;
                    screen[1] -= 47;
                    this.marker.setPosition(screen[0], screen[1]);
                }
            }
            return;
        }
        vectorB.set(point);
        BaseWidget element = this.marker;
        int hidden;
        if (point.z == -6553600) {
            hidden = 1;
        } else {
            hidden = 0;
        }
        boolean visible;
        if (hidden == 0) {
            visible = true;
        } else {
            visible = false;
        }
        element.setVisible(visible);
        if (this.marker.visible) {
            GameScene active = instance.engine.getLaneView();
            int frame = 0;
            if (9 != active.currentPhase()) {
                int depth = vectorB.z;
                if (depth < 0) {
                    depth = -depth;
                }
                frame = 1 + ((int) (((long) (depth * 14) << 16) / 1114112) >> 16);
                if (15 <= frame) {
                    frame = 14;
                }
            }
            this.marker.setFrame(frame);
            short[] screen = copy2(instance.engine.getLaneView().readPosition(vectorB));
            screen[0] -= 16;
            screen[1] -= 16;
            this.marker.setPosition(screen[0], screen[1]);
        }
    }

    /**
     * Type 19 reads a count then that many big-endian ints; type 4 sets up a bitmap font; any
     * other type reads a sound clip whose format index selects a MIME type, with unknown indexes
     * giving "Undefined".
     */
    public final void load(Bundle source) {
        byte kind = this.type;
        if (kind != 19) {
            if (kind != 4) {
                String mimeType;
                switch (source.readInt()) {
                    case 0:
                        mimeType = "audio/x-wav";
                        break;
                    case 1:
                        mimeType = "audio/midi";
                        break;
                    case 2:
                        mimeType = "Undefined";
                        break;
                    case 3:
                        mimeType = "audio/vnd.qcelp";
                        break;
                    case 4:
                        mimeType = "audio/aac";
                        break;
                    case 5:
                        mimeType = "audio/x-tone-seq";
                        break;
                    case 6:
                        mimeType = "application/x-smaf";
                        break;
                    case 7:
                        mimeType = "text/x-imelody";
                        break;
                    case 8:
                        mimeType = "audio/mpeg";
                        break;
                    case 9:
                        mimeType = "Undefined";
                        break;
                    case 10:
                        mimeType = "audio/amr";
                        break;
                    case 11:
                        mimeType = "Undefined";
                        break;
                    case 12:
                        mimeType = "Undefined";
                        break;
                    default:
                        mimeType = "Undefined";
                        break;
                }
                mediaSource = new SoundClip();
                mediaSource.mimeType = mimeType;
                mediaSource.data = readBlob(source);
                return;
            }
            fontInfo = (GameObject) source.readObject((byte) 16, false, false);
            font = (BitmapFont) source.readObject((byte) 6, true, false);
            storeKind = source.readByte();
            font.frameData = fontInfo.patternKeys;
            short[] glyphs = font.frameData;
            int glyphCount = font.getFrameCount();
            GameObject info = fontInfo;
            // The code-to-glyph table is built only once, while its count entry is 0. It spans the
            // code of the first glyph to the code of the last, clears each slot to -1 and writes
            // each glyph's index at its code, so glyphs must be stored in ascending code order.
            if (info.lookupTable[2] == 0) {
                int firstCode = glyphs[7] & 0xff;
                int lastCode = glyphs[(glyphCount - 1 << 3) + 7] & 0xff;
                short[] table = info.lookupTable;
                for (int code = firstCode; code <= lastCode; code++) {
                    table[3 + code - firstCode] = -1;
                }
                for (int glyph = 0; glyph < glyphCount; glyph++) {
                    table[3 + (glyphs[(glyph << 3) + 7] & 0xff) - firstCode] = (short) glyph;
                }
                table[1] = (short) firstCode;
                table[2] = (short) (lastCode - firstCode + 1);
            }
            return;
        }
        this.capacity = source.readInt();
        int count = this.capacity;
        byte[] raw = new byte[count * 4];
        source.input.readBytes(raw, 0, count * 4);
        int[] colors = new int[count];
        int index = 0;
        int at = 0;
        int end = count << 2;
        while (at < end) {
            int second = at + 1;
            int third = second + 1;
            int upper = (raw[second] & 0xff) << 16 | raw[at] << 24 | (raw[third] & 0xff) << 8;
            int fourth = third + 1;
            at = fourth + 1;
            colors[index] = upper | raw[fourth] & 0xff;
            index++;
        }
        values = colors;
    }

    /**
     * Type 8 only stores the vector. Other types in phase 9 turn it into a marker frame: pitch in
     * degrees capped at 90 picks a ring of 24 degrees; rings 1 to 3 use eight 45-degree heading
     * sectors (frames 1 to 24) and ring 4 twelve 30-degree sectors (frames 25 to 36). Example:
     * pitch 30, heading 100 gives ring 2, sector (100 + 22) / 45 = 2 and frame 2 + 6 = 8.
     */
    public final void setDirection(Bundle direction) {
        if (type != 8) {
            vectorB.set(direction);
            if (9 == instance.engine.getLaneView().currentPhase()) {
                int pitch;
                if ((pitch = radToDeg(16, vectorB.z) >> 16) > 90) {
                    pitch = 90;
                }
                int frame = 0;
                if (pitch != 0) {
                    int ring = pitch / 24 + 1;
                    int heading = radToDeg(16, vectorB.y) >> 16;
                    if (4 != ring) {
                        int sector = (heading + 22) % 360;
                        if (sector < 0) {
                            sector += 360;
                        }
                        frame = ring + sector / 45 * 3;
                    } else {
                        int sector = (heading + 15) % 360;
                        if (sector < 0) {
                            sector += 360;
                        }
                        frame = 25 + sector / 30;
                    }
                }
                marker.setFrame(frame);
            }
            return;
        }
        vectorA.set(direction);
    }

    public GameObject(int bytesRead, int count, int round, int position, int mode, int type) {
        this.type = (byte) type;
        initState(bytesRead, count, round, position, mode);
    }

    /**
     * Type 6 reads from the record buffer, type 5 from the chunked resource (moving to the next
     * part when the current one is used up), other types defer to DataStream. A failed resource
     * read still counts the byte and returns what byteBuf[0] last held.
     */
    @Override
    public final byte readByte() {
        byte kind = this.type;
        if (kind != 5) {
            if (kind != 6) {
                return super.readByte();
            }
            return this.byteBuf[position++];
        }
        if (bytesRead >= capacity) {
            closeStream();
            round++;
            loadResource(round);
        }
        byte[] buf = this.byteBuf;
        readOne: {
            try {
                int read;
                do {
                    read = stream.read(buf, 0, 1);
                    if (read >= 1) {
                        break readOne;
                    }
                } while (read >= 0);
                throw new IOException();
            } catch (Exception e) {}
        }
        bytesRead++;
        return buf[0];
    }

    /**
     * Both local forms are big-endian: bytes 0x01, 0x02, 0x03, 0x04 give 0x01020304.
     */
    @Override
    public final int readInt() {
        byte kind = this.type;
        if (kind != 5) {
            if (kind != 6) {
                return super.readInt();
            }
            byte[] buf = this.byteBuf;
            int at = position;
            int value = (buf[at] & 0xff) << 24 | (buf[at + 1] & 0xff) << 16 | (buf[at + 2] & 0xff) << 8 | buf[at + 3] & 0xff;
            position += 4;
            return value;
        }
        byte[] buf = this.byteBuf;
        readBytes(buf, 0, 4);
        return (buf[0] & 0xff) << 24 | (buf[1] & 0xff) << 16 | (buf[2] & 0xff) << 8 | buf[3] & 0xff;
    }

    public final int charWidth(byte code, boolean first, boolean last) {
        return fontInfo.tileCost(font, code, first, last, true);
    }

    /**
     * Type 11 gets only frame tables, types 42 and 24 a store unit, and every other type a sprite
     * holder of that asset id.
     */
    public GameObject(int capacity, int type) {
        this.type = (byte) type;
        if (type != 11) {
            if (type != 42 && type != 24) {
                initArrays(capacity);
                return;
            }
            initStore(capacity);
            return;
        }
        frameTables = new short[6][];
        this.capacity = capacity;
    }

    /**
     * Type 40 restarts recording: counters return to their start values, the crossing markers to
     * 500000, and advanceTurn records step 0 as round goes from -1 to 0. Type 23 resets its
     * channel. Other types restore option defaults, with both values at -1 and tallies at 1.
     */
    public final void resetState() {
        byte kind = this.type;
        if (kind != 40) {
            if (kind != 23) {
                pinMask = 191;
                replayMark = true;
                hasPendingEvent = false;
                active = true;
                bytesRead = 6;
                selection.clearBytes();
                ready = false;
                capacity = 0;
                position = 0;
                for (int i = 0; i < 2; i++) {
                    values[i] = -1;
                    tallies[i] = 1;
                }
                storeName = null;
                storeName = textOf("");
                return;
            }
            soundChannel.reset();
            return;
        }
        unitCount = 0;
        baseValue = capacity;
        flagFrame = 500000;
        laneFrame = 500000;
        frameCount = 500000;
        round = -1;
        bytesRead = -1;
        phase = 0;
        pending = 0;
        advanceTurn();
    }

    /**
     * Draws length characters from start, or up to the terminator when length is negative; a
     * length of 0 draws nothing. Codes 10, 13, 31 and 29 and unmapped codes are skipped without
     * moving x. The first drawn glyph is pulled left by its entry-4 offset, and each glyph
     * advances x by entries 6 and 4.
     */
    public final void drawText(Surface target, Text text, short x, short y, int start, int length) {
        int remaining = length;
        if (length == 0) {
            return;
        }
        if (length < 0) {
            remaining = strlen(text.bytes) - start;
            if (remaining <= 0) {
                return;
            }
        }
        int pos = start;
        int first = 1;
        do {
            int at = pos;
            pos++;
            byte code = text.bytes[at];
            if (code != 10 && code != 13 && code != 31 && code != 29) {
                int glyph = fontInfo.lookupIndex(code);
                if (glyph != 255) {
                    short drawX = x;
                    short[] glyphs = font.frameData;
                    int base = glyph << 3;
                    if (first != 0) {
                        drawX = (short) (x - glyphs[base + 4]);
                    }
                    font.blitPart(glyph, target, drawX, y, glyphs[base + 6], glyphs[base + 7], false, false);
                    x = (short) (drawX + glyphs[base + 6] + glyphs[base + 4]);
                    first = 0;
                }
            }
        } while (--remaining != 0);
    }

    /**
     * Fixed-point arctangent with bits fraction bits. Inputs above one in size use atan(x) = ±pi/2
     * - atan(1/x), where the reciprocal is 2^62 / value shifted down by 62 - 2 * bits; smaller
     * inputs use an odd polynomial evaluated Horner-style in x squared. Each constant is stored at
     * 16 fraction bits and shifted to match bits.
     */
    private static int atanFixed(int bits, int value) {
        int magnitude;
        if (value < 0) {
            magnitude = -value;
        } else {
            magnitude = value;
        }
        if (magnitude > 1 << bits) {
            int negative;
            if (value < 0) {
                negative = 1;
            } else {
                negative = 0;
            }
            if (negative == 0) {
                int pi;
                if (bits == 16) {
                    pi = 205887;
                } else if (bits < 16) {
                    pi = 205887 >> 16 - bits;
                } else {
                    pi = 205887 << bits - 16;
                }
                return (pi >> 1) - atanFixed(bits, (int) (4611686018427387904L / value >> 62 - 2 * bits));
            }
            int pi;
            if (bits == 16) {
                pi = 205887;
            } else if (bits < 16) {
                pi = 205887 >> 16 - bits;
            } else {
                pi = 205887 << bits - 16;
            }
            return -(pi >> 1) - atanFixed(bits, (int) (4611686018427387904L / value >> 62 - 2 * bits));
        }
        int square = (int) ((long) value * value >> bits);
        int coef1;
        if (bits == 16) {
            coef1 = 1365;
        } else if (bits < 16) {
            coef1 = 1365 >> 16 - bits;
        } else {
            coef1 = 1365 << bits - 16;
        }
        int acc1 = (int) ((long) coef1 * square >> bits);
        int coef2;
        if (bits == 16) {
            coef2 = 5579;
        } else if (bits < 16) {
            coef2 = 5579 >> 16 - bits;
        } else {
            coef2 = 5579 << bits - 16;
        }
        int acc2 = (int) ((long) (acc1 - coef2) * square >> bits);
        int coef3;
        if (bits == 16) {
            coef3 = 11805;
        } else if (bits < 16) {
            coef3 = 11805 >> 16 - bits;
        } else {
            coef3 = 11805 << bits - 16;
        }
        int acc3 = (int) ((long) (acc2 + coef3) * square >> bits);
        int coef4;
        if (bits == 16) {
            coef4 = 21646;
        } else if (bits < 16) {
            coef4 = 21646 >> 16 - bits;
        } else {
            coef4 = 21646 << bits - 16;
        }
        int acc4 = (int) ((long) (acc3 - coef4) * square >> bits);
        int coef5;
        if (bits == 16) {
            coef5 = 65527;
        } else if (bits < 16) {
            coef5 = 65527 >> 16 - bits;
        } else {
            coef5 = 65527 << bits - 16;
        }
        return (int) ((long) (acc4 + coef5) * value >> bits);
    }

    /**
     * Reduces the angle to 0..2 pi, folds it into the first quadrant while tracking the sign, then
     * evaluates 1 - c2 x^2 + c4 x^4. Example at 16 bits: an angle of 205887 falls in (pi/2, pi],
     * becomes 0 with sign -1, and returns -65536.
     */
    public static int cosFixed(int bits, int angle) {
        int sign = 1;
        int pi;
        if (bits == 16) {
            pi = 205887;
        } else if (bits < 16) {
            pi = 205887 >> 16 - bits;
        } else {
            pi = 205887 << bits - 16;
        }
        int piForHalf;
        if (bits == 16) {
            piForHalf = 205887;
        } else if (bits < 16) {
            piForHalf = 205887 >> 16 - bits;
        } else {
            piForHalf = 205887 << bits - 16;
        }
        int halfPi = piForHalf >> 1;
        int piForFull;
        if (bits == 16) {
            piForFull = 205887;
        } else if (bits < 16) {
            piForFull = 205887 >> 16 - bits;
        } else {
            piForFull = 205887 << bits - 16;
        }
        int twoPi = piForFull << 1;
        // These loops add or subtract whole turns one at a time, so very large angles cost many
        // passes.
        for (; angle > twoPi; angle -= twoPi) {}
        for (; angle < 0; angle += twoPi) {}
        if (angle > halfPi && angle <= pi) {
            angle = pi - angle;
            sign = -1;
        } else if (angle > halfPi && angle <= pi + halfPi) {
            angle -= pi;
            sign = -1;
        } else if (angle > pi + halfPi) {
            angle = (pi << 1) - angle;
        }
        int square = (int) ((long) angle * angle >> bits);
        int coef4;
        if (bits == 16) {
            coef4 = 2428;
        } else if (bits < 16) {
            coef4 = 2428 >> 16 - bits;
        } else {
            coef4 = 2428 << bits - 16;
        }
        int term = (int) ((long) coef4 * square >> bits);
        int coef2;
        if (bits == 16) {
            coef2 = 32551;
        } else if (bits < 16) {
            coef2 = 32551 >> 16 - bits;
        } else {
            coef2 = 32551 << bits - 16;
        }
        return ((int) ((long) (term - coef2) * square >> bits) + (1 << bits)) * sign;
    }

    /**
     * Angle of (x, y) in 16.16 over 0..2 pi, with negative y giving 0..pi. When |x| is 10 or less
     * the ratio is skipped and one of two vertical angles, 102944 or 308831 (half and three halves
     * of the pi constant, rounded), is returned. Example: x = 1 << 16 and y = -(1 << 16) use the
     * ratio 1.0 and stay in the first quadrant.
     */
    public static int atan2Fixed(int x, int y) {
        int absX;
        if (x < 0) {
            absX = -x;
        } else {
            absX = x;
        }
        if (absX > 10) {
            int absY;
            if (y < 0) {
                absY = -y;
            } else {
                absY = y;
            }
            int divisor;
            if (x < 0) {
                divisor = -x;
            } else {
                divisor = x;
            }
            int angle = atanFixed(16, (int) (((long) absY << 16) / divisor));
            int absAngle;
            if (angle < 0) {
                absAngle = -angle;
            } else {
                absAngle = angle;
            }
            if (x > 0 && y <= 0) {
                return absAngle;
            }
            if (x < 0 && y <= 0) {
                return 205887 - absAngle;
            }
            if (x < 0 && y >= 0) {
                return 205887 + absAngle;
            }
            return 411775 - absAngle;
        }
        int vertical;
        if (y <= 0) {
            vertical = 102944;
        } else {
            vertical = 308831;
        }
        return vertical;
    }

    /**
     * Multiplies by (180 << bits) / pi in the same format; at 16 bits an input of 205887 gives
     * about 180 << 16.
     */
    private static int radToDeg(int bits, int value) {
        int halfTurn = 180 << bits;
        int pi;
        if (bits == 16) {
            pi = 205887;
        } else if (bits < 16) {
            pi = 205887 >> 16 - bits;
        } else {
            pi = 205887 << bits - 16;
        }
        return (int) ((long) (int) (((long) halfTurn << bits) / pi) * value >> bits);
    }

    /**
     * Returns the index of the last key whose time is at most time, using the newTable layout:
     * entry 0 key count, entry 6 the cached last result (-1 for none), key times from entry 7. The
     * cached key and the one after it are tried first, then a binary search. Example: keys 0, 10,
     * 20, 30 and time 25 return 2 and cache it. A time before the first key clears the cache and,
     * if entry 5 is non-zero, searches again with entry 5 as the time; otherwise it returns -1.
     */
    public static int findKeyframe(int time, short[] track) {
        if (track[6] != -1) {
            short last = track[6];
            short next;
            if (last < track[0] - 1) {
                next = (short) (last + 1);
            } else {
                next = 0;
            }
            short candidate = next;
            if (track[7 + last] <= time && (next == 0 || track[7 + next] > time)) {
                return last;
            }
            short after;
            if (candidate < track[0] - 1) {
                after = (short) (candidate + 1);
            } else {
                after = 0;
            }
            if (track[7 + candidate] <= time && (after == 0 || track[7 + after] > time)) {
                track[6] = candidate;
                return candidate;
            }
        }
        int middle = track[0] >> 1;
        int high = track[0] - 1;
        int low = 0;
        while (high != low) {
            short key = track[7 + middle];
            if (key < time) {
                low = middle;
                int step = high - middle >> 1;
                if (step <= 0) {
                    step = 1;
                }
                middle += step;
                continue;
            }
            if (key <= time) {
                track[6] = (short) middle;
                return middle;
            }
            high = middle - 1;
            middle = high - (high - low >> 1);
        }
        if (low == 0 && track[7] > time) {
            track[6] = -1;
            if (track[5] != 0) {
                return findKeyframe(track[5], track);
            }
            return -1;
        }
        track[6] = (short) low;
        return low;
    }

    /**
     * Writes key index's time and its channel values, each taking stride bytes: 4 splits into high
     * and low shorts, 2 takes one short, and 1 packs two bytes per short, the even position in the
     * high byte and the odd in the low, keeping the neighbouring byte. The shift is applied to the
     * caller's channels array in place.
     */
    public static void setKeyframe(int index, short time, int[] channels, short[] track) {
        track[7 + index] = time;
        for (int i = 0; i < track[1]; i++) {
            channels[i] >>= -track[3];
        }
        int dataStart = 7 + track[0];
        short stride = track[2];
        int at = index * (stride * track[1]);
        if (stride > 1) {
            at = (at >> 1) + dataStart;
        }
        for (int channel = 0; channel < track[1]; channel++) {
            int value = channels[channel];
            if (stride == 4) {
                track[at++] = (short) (value >> 16);
                track[at] = (short) value;
            } else if (stride == 2) {
                track[at] = (short) value;
            } else {
                int slot = dataStart + (at >> 1);
                track[slot] = (short) (track[slot] & 255 << ((at & 1) << 3) | (value & 0xff) << ((~at & 1) << 3));
            }
            at++;
        }
    }

    /**
     * Takes a pooled vector when one is free, zeroed, and otherwise allocates a new one.
     */
    private static Bundle obtainVector(int size) {
        Bundle vector;
        if (poolTop >= 0) {
            vector = pool[poolTop--];
            vector.x = 0;
            vector.y = 0;
            vector.z = 0;
        } else {
            vector = new Bundle(0, 0, 0);
        }
        return vector;
    }

    /**
     * Reads key index, wrapped or clamped by wrapIndex, into channels from offset, in the layout
     * setKeyframe writes; single-byte values are sign-extended by the byte cast.
     */
    public static void getKeyframe(int index, int[] channels, int offset, short[] track) {
        short keyCount = track[0];
        short stride = track[2];
        short channelCount = track[1];
        int dataStart = 7 + keyCount;
        int at = wrapIndex(index, track) * stride * channelCount;
        if (stride > 1) {
            at = (at >> 1) + dataStart;
        }
        for (int channel = 0; channel < channelCount; channel++) {
            int value;
            if (stride == 4) {
                value = track[at++] << 16 | track[at] & 0xffff;
            } else if (stride == 2) {
                value = track[at];
            } else {
                value = (byte) (track[dataStart + (at >> 1)] >> ((~at & 1) << 3));
            }
            at++;
            channels[channel + offset] = value;
        }
    }

    /**
     * Walks two widget chains linked by next until they meet: a non-positive depth advances from,
     * sending it event -128 with 0 on the way, and a non-negative depth advances to, whose nodes
     * get event -128 with 1 after the recursion returns, so in reverse order. Depth 0 advances
     * both. The chains must meet, since a null next would be dereferenced.
     */
    public static void relink(BaseWidget from, BaseWidget to, int depth) {
        if (from == to) {
            return;
        }
        int nextDepth = depth;
        BaseWidget pendingNode = null;
        if (depth <= 0) {
            from.sendEvent(from, -128, 0);
            from = from.next;
            nextDepth = depth + 1;
        }
        if (depth >= 0) {
            pendingNode = to;
            to = to.next;
            nextDepth--;
        }
        relink(from, to, nextDepth);
        if (pendingNode != null) {
            pendingNode.sendEvent(pendingNode, -128, 1);
        }
    }

    public static short[] copy4(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        target[3] = source[3];
        return target;
    }

    /**
     * Allocates a keyframe track: seven header shorts, one time per key, then keyCount * stride *
     * channels bytes rounded up to shorts. Example: 4 keys, stride 2, 3 channels give 7 + 4 + 12 =
     * 23 shorts. Entry 5 starts at 0 (clamp rather than wrap) and entry 6 at -1 (no cached key).
     */
    public static short[] newTable(short keyCount, byte stride, byte shift, byte channels) {
        short[] track = new short[(keyCount * stride * channels + 1 >> 1) + (7 + keyCount)];
        track[0] = keyCount;
        track[2] = (short) stride;
        track[3] = (short) shift;
        track[1] = (short) channels;
        track[4] = 1;
        track[5] = 0;
        track[6] = -1;
        return track;
    }

    /**
     * Takes degrees in 16.16 and multiplies by 1144 / 65536; 90 << 16 gives 102960, close to half
     * the pi constant used above.
     */
    public static int degToRad(int degrees) {
        return (int) ((long) 1144 * degrees >> 16);
    }

    /**
     * Out-of-range indexes wrap round when entry 5 is non-zero and clamp to the ends otherwise:
     * with 4 keys, -1 becomes 3 or 0 and 4 becomes 0 or 3.
     */
    public static int wrapIndex(int index, short[] track) {
        short keyCount = track[0];
        if (index < 0) {
            int wrapped;
            if (track[5] != 0) {
                wrapped = keyCount - 1;
            } else {
                wrapped = 0;
            }
            index = wrapped;
        } else if (index >= keyCount) {
            int wrapped;
            if (track[5] != 0) {
                wrapped = 0;
            } else {
                wrapped = keyCount - 1;
            }
            index = wrapped;
        }
        return index;
    }

    /**
     * Transition -2 pushes the screen on top of the current one through its next link; any other
     * transition leaves the stack alone. Input is reset before the screen receives event -118 with
     * the transition.
     */
    public static void showScreen(byte mode, ScreenNode screen, int transition) {
        GameScene engine = instance.engine;
        if (transition == -2) {
            screen.next = engine.currentScreen;
            engine.currentScreen = screen;
        }
        engine.kind = mode;
        engine.resetInput();
        screen.sendEvent(engine.currentScreen, -118, transition);
    }

    /**
     * With a parent, that parent is shown in mode 1 with the same transition, which does not push
     * it again; without one, the screen is detached and reset and no screen stays current.
     */
    public static void closeScreen(int transition) {
        GameScene engine = instance.engine;
        ScreenNode screen = engine.currentScreen;
        ScreenNode parent = screen.next;
        if (parent != null) {
            showScreen((byte) 1, parent, transition);
            return;
        }
        engine.resetInput();
        engine.currentScreen = null;
        screen.setParent((WidgetGroup) null);
        screen.reset();
    }

    public static short[] makeRect(short x, short y, short width, short height) {
        short[] rect = new short[4];
        rect[0] = x;
        rect[1] = y;
        rect[2] = width;
        rect[3] = height;
        return rect;
    }

    /**
     * Shifting by bits before the root keeps the result in the same format: 4 << 16 at 16 bits
     * gives 2 << 16.
     */
    public static int sqrtFixed(int bits, int value) {
        return (int) Math.sqrt((long) value << bits);
    }

    public static short[] copy3(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        target[2] = source[2];
        return target;
    }

    /**
     * Mode 0 builds a scored Match from the given setup, mode 1 a Match of kind 2, and anything
     * else gives null.
     */
    private static Match createBattle(int mode, int round, int frameCount, int[] values, int[] counts) {
        if (mode == 0) {
            return new Match(0, round, frameCount, values, null, counts, 1);
        }
        if (1 == mode) {
            return new Match(2);
        }
        return null;
    }

    /**
     * Length-prefixed byte array: an int count, then that many bytes.
     */
    public static byte[] readBlob(Bundle source) {
        return source.readByteArray(source.readInt());
    }

    public static short[][] createRects(int count) {
        short[][] rects = new short[count][];
        for (int i = 0; i < count; i++) {
            rects[i] = new short[4];
        }
        return rects;
    }

    public static short[] copy2(short[] source) {
        short[] pair = new short[2];
        pair[0] = source[0];
        pair[1] = source[1];
        return pair;
    }

    private static Text charString(byte ch) {
        byte[] chars = new byte[2];
        chars[0] = ch;
        chars[1] = 0;
        return new Text(chars);
    }

    public static short[] copyInto(short[] source, short[] target) {
        target[0] = source[0];
        target[1] = source[1];
        return target;
    }

    public static int[] zeroArray(int length) {
        int[] array = new int[length];
        for (int i = 0; i < length; i++) {
            array[i] = 0;
        }
        return array;
    }

    public static Text[] newTexts(int count) {
        Text[] strings = new Text[count];
        for (int i = 0; i < count; i++) {
            strings[i] = new Text();
        }
        return strings;
    }

    /**
     * Maps key codes 5, 4 and 7 to 0, 1 and 2; every other code gives 3.
     */
    public static int directionIndex(byte key) {
        int index;
        switch (key) {
            case 4:
                index = 1;
                break;
            case 5:
                index = 0;
                break;
            case 7:
                index = 2;
                break;
            default:
                index = 3;
                break;
        }
        return index;
    }

    /**
     * True when ancestor is node itself or is reached by following parentLinks upward. With the
     * table 3, 2, -1, 2: node 0 reaches 2 via 3, so hasFlag(0, 2) is true, while node 1 goes to 2
     * and then -1, so hasFlag(1, 3) is false.
     */
    public static boolean hasFlag(byte node, byte ancestor) {
        byte[] links = GameObject.parentLinks;
        for (; node != ancestor; node = links[node]) {
            if (node == -1) {
                return false;
            }
        }
        return true;
    }

    public static short[] point(short first, short second) {
        short[] pair = new short[2];
        pair[0] = first;
        pair[1] = second;
        return pair;
    }

    public static int sign(int value) {
        if (value > 0) {
            return 1;
        }
        if (value < 0) {
            return -1;
        }
        return 0;
    }

    /**
     * Record buffers copy straight from byteBuf at position and need that many bytes to be there;
     * resource streams go through readBytes.
     */
    public final int read(byte[] buf, int length) {
        if (type != 5) {
            System.arraycopy(byteBuf, position, buf, 0, length);
            position += length;
            return length;
        }
        return readBytes(buf, 0, length);
    }

    /**
     * Copies into byteBuf at position, raising unitCount and round to the highest position
     * written, which clearStore uses as the record length. Resource streams cannot be written and
     * return 0; the buffer does not grow, so writes must fit the size given to openStore.
     */
    public final int write(byte[] buf, int length) {
        if (type != 5) {
            System.arraycopy(buf, 0, byteBuf, position, length);
            position += length;
            if (position > unitCount) {
                unitCount = position;
                round = position;
            }
            return length;
        }
        return 0;
    }

    @Override
    public final short readShort() {
        byte kind = this.type;
        if (kind != 5) {
            if (kind != 6) {
                return super.readShort();
            }
            short value = (short) (((this.byteBuf[position] & 0xff) << 8) + (this.byteBuf[position + 1] & 0xff));
            position += 2;
            return value;
        }
        byte[] buf = this.byteBuf;
        readBytes(buf, 0, 2);
        return (short) (buf[0] << 8 | buf[1] & 0xff);
    }

    /**
     * Type 6 reads a two-byte length, then that many bytes, and adds a zero terminator.
     */
    @Override
    public final Text readString() {
        if (type != 6) {
            return super.readString();
        }
        short length = readShort();
        byte[] chars = new byte[length + 1];
        if (length != 0) {
            read(chars, length * 1);
        }
        chars[length] = 0;
        return new Text(chars);
    }

    /**
     * Type 6 writes go through the four-byte scratch that openStore allocates, so they need a
     * store-opened object.
     */
    @Override
    public final void writeByte(byte value) {
        if (type != 6) {
            super.writeByte(value);
            return;
        }
        scratch[0] = value;
        write(scratch, 1);
    }

    @Override
    public final void writeShort(short value) {
        if (type != 6) {
            super.writeShort(value);
            return;
        }
        scratch[0] = (byte) (0xff & value >> 8);
        scratch[1] = (byte) (0xff & value);
        write(scratch, 2);
    }

    /**
     * Big-endian, the order readInt reads back.
     */
    @Override
    public final void writeInt(int value) {
        if (type != 6) {
            super.writeInt(value);
            return;
        }
        byte[] scratch = this.scratch;
        scratch[0] = (byte) (0xff & value >> 24);
        scratch[1] = (byte) (0xff & value >> 16);
        scratch[2] = (byte) (0xff & value >> 8);
        scratch[3] = (byte) (0xff & value);
        write(scratch, 4);
    }

    @Override
    public final void writeString(Text text) {
        if (type != 6) {
            super.writeString(text);
            return;
        }
        text.writeTo(this, true);
    }

    /**
     * Drops what each role holds: markers lose their widget, type 11 frees its assets, type 15
     * releases its Match, types 24, 13 and 42 drop their name, Match or profile, and every other
     * type is handled as a sprite holder whose widgets are detached (only while its resource is
     * loaded), whose tables are cleared and whose assets are released.
     */
    public final void release() {
        byte kind = this.type;
        if (kind != 8) {
            if (kind != 2) {
                if (kind != 11) {
                    if (kind != 15) {
                        if (kind != 24) {
                            if (kind != 13) {
                                if (kind != 42) {
                                    for (int i = 0; i < 3; i++) {
                                        if (hasResource() && this.sprites[i] != null) {
                                            this.sprites[i].setParent((WidgetGroup) null);
                                        }
                                    }
                                    for (int i = 0; i < this.sprites.length; i++) {
                                        this.sprites[i] = null;
                                    }
                                    lookupTable = null;
                                    for (int i = 0; i < images.length; i++) {
                                        images[i] = null;
                                    }
                                    for (int i = 0; i < byteTables.length; i++) {
                                        byteTables[i] = null;
                                    }
                                    releaseResources();
                                    return;
                                }
                                storeName = null;
                                battle = null;
                                return;
                            }
                            battle = null;
                            profile = null;
                            return;
                        }
                        storeName = null;
                        storeName = null;
                        storeName = null;
                        battle = null;
                        return;
                    }
                    if (battle != null) {
                        battle.release();
                        battle = null;
                    }
                    return;
                }
                releaseResources();
                return;
            }
            marker = null;
            return;
        }
        marker = null;
    }

    /**
     * Restores a role from a saved stream in the order save writes it: type 7 two slot bytes, type
     * 22 mood, type 15 match state, and every other type the statistics layout, which needs battle
     * and profile already set.
     */
    public final void load(DataStream in) {
        byte kind = this.type;
        if (kind != 15) {
            if (kind != 22) {
                if (kind != 7) {
                    for (int i = 0; i < 1; i++) {
                        values[i] = in.readInt();
                        tallies[i] = in.readInt();
                        this.scores[i] = in.readInt();
                    }
                    for (int i = 0; i < 5; i++) {
                        counts[i] = in.readInt();
                    }
                    unitCount = in.readInt();
                    bytesRead = in.readInt();
                    round = in.readShort();
                    capacity = in.readShort();
                    Match match = this.battle;
                    switch (match.mode) {
                        case 1:
                        case 2:
                        case 4:
                            match.loadCompact(in);
                            break;
                        default:
                            match.load(in);
                            break;
                    }
                    profile.load(in);
                    return;
                }
                for (int i = 0; i < 2; i++) {
                    byteBuf[i] = in.readByte();
                }
                return;
            }
            position = in.readShort();
            capacity = in.readShort();
            boolean pendingFlag;
            if (in.readByte() == 1) {
                pendingFlag = true;
            } else {
                pendingFlag = false;
            }
            hasPendingEvent = pendingFlag;
            boolean readyFlag;
            if (in.readByte() == 1) {
                readyFlag = true;
            } else {
                readyFlag = false;
            }
            ready = readyFlag;
            boolean activeFlag;
            if (in.readByte() == 1) {
                activeFlag = true;
            } else {
                activeFlag = false;
            }
            active = activeFlag;
            // The saved date is stored as month, day and year. The loop subtracts seven while more
            // than seven days remain, applying mood event 18 each time: 8 to 14 days apply it
            // once, 15 to 21 twice.
            GameObject savedDate = new GameObject(in.readByte(), in.readByte(), in.readShort(), 9);
            int days = julianDay(new GameObject(9)) - julianDay(savedDate);
            while (7 < days) {
                days -= 7;
                applyDelta(18);
            }
            return;
        }
        phase = in.readByte();
        capacity = in.readInt();
        // The Match is rebuilt from the mode, round and frame count bytes with no setup arrays,
        // then notifyPhase resumes play from the saved phase.
        if (this.battle != null) {
            this.battle.release();
            this.battle = null;
        }
        Match match = createBattle(in.readByte(), in.readByte(), in.readByte(), null, null);
        switch (match.mode) {
            case 1:
            case 2:
            case 4:
                match.loadCompact(in);
                break;
            default:
                match.load(in);
                break;
        }
        this.battle = match;
        hasPendingEvent = false;
        replay = false;
        notifyPhase();
    }

    /**
     * Writes each role's persistent fields in the order load reads them; the player layout is read
     * back by loadState after its leading unitCount byte.
     */
    public final void save(DataStream out) {
        byte kind = this.type;
        if (kind != 15) {
            if (kind != 22) {
                if (kind != 7) {
                    if (kind != 13) {
                        out.writeByte((byte) unitCount);
                        out.writeByte((byte) bytesRead);
                        out.writeByte((byte) position);
                        Match match = this.battle;
                        switch (match.mode) {
                            case 1:
                            case 2:
                            case 4:
                                match.saveCompact(out);
                                break;
                            default:
                                match.save(out);
                                break;
                        }
                        out.writeShort(previousPins);
                        out.writeShort(pinMask);
                        out.writeByte((byte) round);
                        return;
                    }
                    for (int i = 0; i < 1; i++) {
                        out.writeInt(values[i]);
                        out.writeInt(tallies[i]);
                        out.writeInt(scores[i]);
                    }
                    for (int i = 0; i < 5; i++) {
                        out.writeInt(counts[i]);
                    }
                    out.writeInt(unitCount);
                    out.writeInt(bytesRead);
                    out.writeShort((short) round);
                    out.writeShort((short) capacity);
                    Match match = this.battle;
                    switch (match.mode) {
                        case 1:
                        case 2:
                        case 4:
                            match.saveCompact(out);
                            break;
                        default:
                            match.save(out);
                            break;
                    }
                    profile.save(out);
                    return;
                }
                for (int i = 0; i < 2; i++) {
                    out.writeByte(byteBuf[i]);
                }
                return;
            }
            out.writeShort((short) position);
            out.writeShort((short) capacity);
            int pendingFlag;
            if (hasPendingEvent) {
                pendingFlag = 1;
            } else {
                pendingFlag = 0;
            }
            out.writeByte((byte) pendingFlag);
            int readyFlag;
            if (ready) {
                readyFlag = 1;
            } else {
                readyFlag = 0;
            }
            out.writeByte((byte) readyFlag);
            int activeFlag;
            if (active) {
                activeFlag = 1;
            } else {
                activeFlag = 0;
            }
            out.writeByte((byte) activeFlag);
            // The mood record stamps today's month, day and year so load can count the days that
            // passed.
            GameObject today = new GameObject(9);
            out.writeByte((byte) today.values[1]);
            out.writeByte((byte) today.values[2]);
            out.writeShort((short) today.values[0]);
            return;
        }
        out.writeByte((byte) phase);
        out.writeInt(capacity);
        Match match = this.battle;
        switch (match.mode) {
            case 1:
            case 2:
            case 4:
                match.saveCompact(out);
                return;
            default:
                match.save(out);
                return;
        }
    }

    /**
     * Type 41 reads its table from the opened reader: two ints are skipped, then a short count and
     * that many ints into values, which gets one spare slot. Other types only reset their flags
     * and counters.
     */
    public final void initReader() {
        if (type != 41) {
            ready = false;
            capacity = 0;
            hasPendingEvent = false;
            position = 0;
            unitCount = 0;
            return;
        }
        Bundle header = new Bundle(0);
        header.input = reader;
        header.readInt();
        header.readInt();
        short count = header.readShort();
        values = new int[count + 1];
        for (int i = 0; i < count; i++) {
            int value = header.readInt();
            values[i] = value;
        }
    }

    /**
     * Type 8 fetches its marker widget. Type 27 parses the automatic-throw tables from asset child
     * 1: four base words, 41 ten-byte pattern records (a big-endian key and two words), 680
     * eighteen-byte combination records (a key and four words), then three tier pairs for the
     * spread. Other types take sprite parts from resource in a fixed order: three widgets, the
     * lookup table, six frame tables, then each image followed by its three byte tables.
     */
    public final void loadAssets() {
        byte kind = this.type;
        if (kind != 8) {
            if (kind != 27) {
                resource.readCursor = 0;
                for (int i = 0; i < 3; i++) {
                    this.sprites[i] = (Label) resource.getEntry(-1);
                }
                this.lookupTable = (short[]) resource.getEntry(-1);
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 3; j++) {
                        short[] table = (short[]) resource.getEntry(-1);
                        frameTables[(byte) i * 3 + (byte) j] = table;
                    }
                }
                for (int i = 0; i < 2; i++) {
                    images[i] = (Surface) resource.getEntry(-1);
                    for (int j = 0; j < 3; j++) {
                        byte[] data = (byte[]) resource.getEntry(-1);
                        byteTables[(byte) i * 3 + (byte) j] = data;
                    }
                }
                return;
            }
            Bundle tables = instance.engine.assets.getChild(1, true);
            byte[] baseColors = (byte[]) tables.getEntry(0);
            byte[] patternData = (byte[]) tables.getEntry(1);
            byte[] comboData = (byte[]) tables.getEntry(2);
            byte[] spreadData = (byte[]) tables.getEntry(3);
            attachedGroup = (GameObject) tables.getEntry(4);
            int pos = 0;
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    int color = packColor(baseColors[pos] & 0xff, baseColors[pos + 1] & 0xff, baseColors[pos + 2] & 0xff, baseColors[pos + 3] & 0xff);
                    values[i * 2 + j] = color;
                    pos += 4;
                }
            }
            for (int entry = 0; entry < 41; entry++) {
                short[] keys = this.patternKeys;
                int start = entry * 10;
                int low = start + 1;
                short high = (short) ((short) patternData[start] << 8);
                int at = low + 1;
                keys[entry] = (short) (high | patternData[low] & 0xff);
                for (int j = 0; j < 2; j++) {
                    int color = packColor(patternData[at] & 0xff, patternData[at + 1] & 0xff, patternData[at + 2] & 0xff, patternData[at + 3] & 0xff);
                    patternColors[entry * 2 + j] = color;
                    at += 4;
                }
            }
            for (int entry = 0; entry < 680; entry++) {
                short[] keys = this.lookupTable;
                int start = entry * 18;
                int low = start + 1;
                short high = (short) ((short) comboData[start] << 8);
                int at = low + 1;
                keys[entry] = (short) (high | comboData[low] & 0xff);
                for (int variant = 0; variant < 2; variant++) {
                    for (int j = 0; j < 2; j++) {
                        int color = packColor(comboData[at] & 0xff, comboData[at + 1] & 0xff, comboData[at + 2] & 0xff, comboData[at + 3] & 0xff);
                        counts[variant * 680 * 2 + entry * 2 + j] = color;
                        at += 4;
                    }
                }
            }
            int at = 0;
            for (int tier = 0; tier < 3; tier++) {
                scores[tier] = spreadData[at];
                int[] tallies = this.tallies;
                int next = at + 1;
                at = next + 1;
                tallies[tier] = spreadData[next];
            }
            return;
        }
        marker = (Label) instance.engine.assets.getChild(40, true).getEntry(61);
    }

    /**
     * Record buffers set position just past the header. Resource streams find the part and the
     * offset within it, clamping an offset past the end to the end; the open part is kept when the
     * target is at or ahead of what has been read, otherwise it is reopened, and the rest is
     * skipped. Example: total 10000, parts of 4096, offset 5000 gives part 1, skip 904.
     */
    public final void seek(int offset) {
        if (type != 5) {
            position = readyHeader() + offset;
            return;
        }
        int total = position;
        int chunkSize = unitCount;
        int part;
        int skip;
        if (offset >= total) {
            part = (total - 1) / chunkSize;
            skip = total - part * chunkSize;
        } else {
            part = offset / chunkSize;
            skip = offset % chunkSize;
        }
        if (part == round && skip >= bytesRead) {
            skip -= bytesRead;
        } else {
            round = part;
            closeStream();
            loadResource(round);
        }
        int skipped = 0;
        int step = -1;
        try {
            // skip may return fewer bytes than asked, so it loops until done or until skip returns
            // 0.
            for (; skipped < skip && step != 0; step = (int) stream.skip(skip - skipped), skipped += step) {}
        } catch (Exception e) {
            e.printStackTrace();
        }
        bytesRead += skipped;
    }

    /**
     * Type 13 statistics: slot 0 updates the high score (position gets the old best, or -1 when
     * not beaten), game count, score total, the last five scores, the count of games whose every
     * frame recorded 10 on its first ball or 11 on its second, and the count of 300 games, then
     * passes the game to its profile. Type 22 mood: a 300 game, a win and the score against the
     * band thresholds each apply a mood event, and a pending flag adds one more.
     */
    private void recordGame(int slot, Match game, boolean won) {
        if (type != 22) {
            int score = game.total;
            int allStrikes = 1;
            position = -1;
            if (slot == 0) {
                if (values[slot] < score) {
                    position = values[slot];
                    values[slot] = score;
                    switch (slot) {
                        case 0:
                            battle = game;
                            break;
                        default:
                            break;
                    }
                    instance.engine.stateStore.store(true);
                }
                tallies[slot]++;
                this.scores[slot] += score;
                // Shifts the list down by one and puts the new score last: 100, 120, 140, 160, 180
                // plus 200 gives 120, 140, 160, 180, 200.
                for (int i = 1; i < 5; i++) {
                    counts[i - 1 + slot * 5] = counts[slot * 5 + i];
                }
                counts[slot * 5 + 4] = score;
            }
            if (slot == 0) {
                for (int frame = 0; frame <= 9; frame++) {
                    if (game.pinsAt(frame, 0) != 10 && game.pinsAt(frame, 1) != 11) {
                        allStrikes = 0;
                        break;
                    }
                }
                if (allStrikes != 0) {
                    unitCount++;
                }
            }
            if (slot == 0 && score == 300) {
                bytesRead++;
            }
            profile.recordGame(slot, game, won);
            return;
        }
        GameObject records = instance.engine.save;
        int score = game.total;
        // records.bytesRead was raised before this profile call, so 1 means the first 300 game.
        if (slot == 0 && 300 == score) {
            int event;
            if (1 == records.bytesRead) {
                event = 8;
            } else {
                event = 11;
            }
            applyDelta(event);
        }
        if (won) {
            applyDelta(19);
        }
        int highScore = game.total;
        GameObject upper = this.attachedGroup;
        // ready is set when the score beats the upper threshold for this band, active when it is
        // at or below the lower one; with neither, event 0 applies.
        int upperIndex = slot * 3 + moodBand();
        boolean aboveUpper;
        if (highScore > upper.values[upperIndex]) {
            aboveUpper = true;
        } else {
            aboveUpper = false;
        }
        ready = aboveUpper;
        int lowScore = game.total;
        GameObject lower = this.subGroup;
        int lowerIndex = slot * 3 + moodBand();
        boolean belowLower;
        if (lowScore <= lower.values[lowerIndex]) {
            belowLower = true;
        } else {
            belowLower = false;
        }
        active = belowLower;
        if (ready) {
            applyDelta(1);
        } else if (active) {
            applyDelta(14);
        } else {
            applyDelta(0);
        }
        if (hasPendingEvent) {
            applyDelta(13);
            hasPendingEvent = false;
        }
    }

    /**
     * Uniform pick from min..max that never returns excluded: the range shrinks by one and values
     * at or above excluded move up. Example: 0..5 excluding 2 draws from 0..4 and yields 0, 1, 3,
     * 4 or 5.
     */
    private static short randomExcluding(short min, short max, short excluded) {
        int inRange;
        if (excluded >= min && excluded <= max) {
            inRange = 1;
        } else {
            inRange = 0;
        }
        int skip = inRange;
        if (inRange != 0) {
            max--;
        }
        short value = random(min, max);
        if (skip != 0 && value >= excluded) {
            value++;
        }
        return value;
    }

    /**
     * Empty when the field's text starts with the terminator or equals "...".
     */
    public static boolean isEmpty(GameScene nameField) {
        Text name = new Text(nameField.textLabel.text);
        Text placeholder = new Text(textOf("..."));
        int empty;
        if (name.bytes[0] == 0) {
            empty = 1;
        } else {
            empty = 0;
        }
        if (empty == 0 && !name.contentEquals(placeholder)) {
            return false;
        }
        return true;
    }

    /**
     * Maps 0..255 to -65536..65536: 0 gives -65536, 255 gives 65536 and 128 gives 257.
     */
    public static int toSigned(int value) {
        return (value << 16) * 2 / 255 - 65536;
    }

    /**
     * Maps 0..255 to 0..65536 in 16.16; 128 gives 32896.
     */
    public static int toUnit(int value) {
        return (value << 16) / 255;
    }

    /**
     * Offset of an item in a space: mode 0 start, mode 1 centre, any other end. Space 100 and size
     * 40 give 0, 30 and 60.
     */
    public static short align(byte mode, short space, short size) {
        short offset = 0;
        if (mode != 0) {
            offset = (short) (space - size);
            if (mode == 1) {
                offset >>= 1;
            }
        }
        return offset;
    }

    /**
     * Standard reflected CRC-32 over data[offset, offset + length), with the table rebuilt on each
     * call; openStore and clearStore compare and write its low 32 bits.
     */
    private static long crc32(byte[] data, int offset, int length) {
        long[] table = new long[256];
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) != 0L) {
                    c = 0xedb88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            table[n] = c;
        }
        long crc = 4294967295L;
        for (int i = offset; i < length + offset; i++) {
            crc = table[(int) (crc ^ data[i]) & 0xff] ^ crc >> 8;
        }
        return crc ^ 0xffffffffL;
    }

    /**
     * Tests a fixed set of ten-bit pin masks bit by bit; recordThrow uses a true result to
     * classify a ball as result 11.
     */
    public static boolean isValidPattern(short pins) {
        if (bitOf(pins, 0) && (bitOf(pins, 5) && bitOf(pins, 8) && !bitOf(pins, 9)
                && (!bitOf(pins, 1) || !bitOf(pins, 2) || !bitOf(pins, 3) || !bitOf(pins, 4) || !bitOf(pins, 6) || !bitOf(pins, 7)) || bitOf(pins, 3) && bitOf(pins, 7)
                && !bitOf(pins, 6) && (!bitOf(pins, 1) || !bitOf(pins, 2) || !bitOf(pins, 4) || !bitOf(pins, 5) || !bitOf(pins, 8) || !bitOf(pins, 9)) || bitOf(pins, 4)
                && (bitOf(pins, 2) && bitOf(pins, 7) && !bitOf(pins, 5) && (!bitOf(pins, 3) || !bitOf(pins, 6) || !bitOf(pins, 1))
                || bitOf(pins, 1) && bitOf(pins, 8) && !bitOf(pins, 3) && (!bitOf(pins, 5) || !bitOf(pins, 9) || !bitOf(pins, 2))) || bitOf(pins, 4) && (!bitOf(pins, 8)
                && (!bitOf(pins, 1) || !bitOf(pins, 2) || !bitOf(pins, 3) || !bitOf(pins, 6)) && bitOf(pins, 5) && bitOf(pins, 7)
                || !bitOf(pins, 7) && (!bitOf(pins, 1) || !bitOf(pins, 2) || !bitOf(pins, 5) || !bitOf(pins, 9)) && bitOf(pins, 3) && bitOf(pins, 8)))) {
            return true;
        }
        return false;
    }

    public static boolean bitOf(short mask, int bit) {
        if ((mask >> bit & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Counts only the low ten bits, one per pin; 1023 gives 10.
     */
    private static int countBits(short mask) {
        int count = 0;
        for (int i = 0; i < 10; i++) {
            if ((mask & 1) != 0) {
                count++;
            }
            mask >>= 1;
        }
        return count;
    }

    /**
     * Packs four 0..255 bytes from high to low; resolveThrow also packs its throw words with it,
     * position first.
     */
    private static int packColor(int alpha, int red, int green, int blue) {
        return 0 | alpha << 24 | red << 16 | green << 8 | blue;
    }

    /**
     * Writes data as the store's last record (length -1 means the whole array) or reads the last
     * record back. Any failure is caught, so a read returns the passed data, null from openStore,
     * and a write reports nothing.
     */
    private static byte[] storeAccess(Text name, byte[] data, int length, boolean write) {
        String storeId = toJavaString(name);
        RecordStore store = null;
        storeId.length();
        try {
            store = RecordStore.openRecordStore(storeId, write);
            if (write) {
                if (length == -1) {
                    length = data.length;
                }
                // the record is replaced in place: if it cannot be written, the previous save stays
                if (store.getNumRecords() > 0) {
                    store.setRecord(store.getNextRecordID() - 1, data, 0, length);
                } else {
                    store.addRecord(data, 0, length);
                }
            } else {
                data = store.getRecord(store.getNextRecordID() - 1);
            }
        } catch (Throwable e) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Throwable e) {}
        return data;
    }

    /** Two-thread mutual exclusion between the game thread and any other thread. */
    public static void acquireLock() {
        // Follows the shape of Peterson's algorithm: raise this side's count, give the turn to the
        // other side, then sleep in 10 ms steps while the other side holds the lock and still has
        // the turn. A side already holding it just counts up, and every acquire needs a matching
        // releaseLock.
        Thread thread = Thread.currentThread();
        int self;
        if (thread == host.gameThread) {
            self = 1;
        } else {
            self = 0;
        }
        if (lockCounts[self] <= 0) {
            int other;
            if (thread == host.gameThread) {
                other = 0;
            } else {
                other = 1;
            }
            lockCounts[self] = 1;
            lockOwner = other;
            while (lockCounts[other] > 0 && lockOwner != self) {
                try {
                    Thread.sleep(10L);
                } catch (InterruptedException e) {}
            }
        } else {
            lockCounts[self]++;
        }
    }

    public static void releaseLock() {
        // Drops this side's count; at 0 the other side may go ahead.
        int[] held = GameObject.lockCounts;
        int self;
        if (Thread.currentThread() == host.gameThread) {
            self = 1;
        } else {
            self = 0;
        }
        held[self]--;
    }

    /**
     * Variant 1 replaces the first, third and fourth bytes from the top with 255 minus their value
     * and keeps the second; in a throw word that is position, angle and spin, with power kept.
     * Example: a position of 100 becomes 155. Variant 0 returns the word unchanged.
     */
    private static int invertColor(int color, int variant) {
        if (1 == variant) {
            color = packColor(255 - ((color & ~0xffffff) >> 24 & 0xff), (color & 0xff0000) >> 16, 255 - ((color & 0xff00) >> 8),
                    255 - (color & 0xff));
        }
        return color;
    }

    /**
     * Each byte up to the terminator becomes the char with the same 0..255 value.
     */
    public static String toJavaString(Text text) {
        char[] chars = new char[strlen(text.bytes)];
        for (int i = 0; i < strlen(text.bytes); i++) {
            chars[i] = (char) (text.bytes[i] & 0xff);
        }
        return new String(chars);
    }

    /**
     * Two bytes per char, high byte first, with no terminator; returns the offset after the last
     * byte.
     */
    public static int writeChars(String text, byte[] target, int offset) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            target[offset] = (byte) (ch >>> 8);
            int next = offset + 1;
            offset = next + 1;
            target[next] = (byte) (ch & 0xff);
        }
        return offset;
    }

    /**
     * String.getBytes uses the platform default encoding.
     */
    public static Text textOf(String text) {
        byte[] bytes = text.getBytes();
        Text result = new Text();
        result.copyFrom(bytes, 0, bytes.length);
        return result;
    }

    /**
     * Needs a zero terminator inside the array; without one the scan runs off the end.
     */
    public static int strlen(byte[] text) {
        int length;
        for (length = 0; text[length] != 0; length++) {}
        return length;
    }

    /**
     * Stops after copying a zero, so the terminator is included when it falls within maxLength;
     * otherwise exactly maxLength bytes are copied with no terminator.
     */
    public static void copyString(byte[] target, byte[] source, int targetOffset, int sourceOffset, int maxLength) {
        for (int i = 0; i < maxLength; i++) {
            target[targetOffset + i] = source[sourceOffset + i];
            if (source[sourceOffset + i] == 0) {
                return;
            }
        }
    }

    /** Writes the decimal digits of {@code value} ending at index 15 and returns the start index. */
    public static int formatInt(byte[] buffer, int value) {
        // Example: 42 writes its digits at 14 and 13 and returns 13; a negative value adds code 45
        // one place earlier.
        int negative = 0;
        if (value < 0) {
            negative = 1;
            value = -value;
        }
        int start = 15;
        buffer[15] = 0;
        do {
            start--;
            buffer[start] = (byte) (48 + value % 10);
            value /= 10;
        } while (value != 0);
        if (negative != 0) {
            start--;
            buffer[start] = 45;
        }
        return start;
    }

    /** Linear congruential generator seeded from the shared instance's capacity field. */
    public static short random(short min, short max) {
        // Equal bounds return min without advancing the seed. Otherwise bits 16 to 30 of the new
        // seed are reduced modulo the range size, and because the seed lives on instance, every
        // call anywhere changes later draws.
        if (max == min) {
            return min;
        }
        int seed = instance.capacity * 214013 + 2531011;
        instance.capacity = seed;
        return (short) (min + (seed >> 16 & 0x7fff) % (max - min + 1));
    }

    /**
     * Bits 8 to 15 of the packed throw, from bytesRead during replay and capacity otherwise.
     */
    public final int getAngle() {
        int bits;
        if (replay) {
            bits = this.bytesRead;
        } else {
            bits = capacity;
        }
        return (bits & 0xff00) >> 8;
    }

    /**
     * Hands the bundle whose id capacity holds back to the asset manager after dropping references
     * to it.
     */
    private void releaseResources() {
        resource = null;
        for (int i = 0; i < frameTables.length; i++) {
            frameTables[i] = null;
        }
        instance.engine.assets.release(capacity);
    }

    /**
     * Mood 0..399 is band 0, 400..699 band 1, 700 and above band 2; applyDelta and recordGame read
     * three table entries per event or slot, one per band.
     */
    private int moodBand() {
        if (400 > position) {
            return 0;
        }
        if (700 > position) {
            return 1;
        }
        return 2;
    }

    /**
     * Five ints per pin and ten pins per snapshot; steps up to position share snapshot 0. With
     * position 63, step 70, pin 2: (70 - 63) * 50 + 10 = 360.
     */
    private int trackOffset(int pin, int frame) {
        int step;
        if (frame <= position) {
            step = 0;
        } else {
            step = frame - position;
        }
        return step * 10 * 5 + pin * 5;
    }

    /**
     * Saves a non-empty match to the slot in byteBuf[0]. In-flight steps are run forward first, in
     * this order: a rolling ball is run out, phase 11 resolved, phase 8 finished, and phases 5, 12
     * and 13 ended. The record then holds a short and an int header, the match and the statistics
     * in a 373-byte payload, sealed by clearStore.
     */
    public final void saveGame() {
        GameScene engine = instance.engine;
        GameObject game = engine.match;
        if (!game.battle.isEmpty()) {
            if (game.phase == 5) {
                game.tick();
            }
            if (11 == game.phase) {
                game.handlePhase11();
            }
            if (8 == game.phase) {
                game.finishTurn();
            }
            if (5 == game.phase || 12 == game.phase || 13 == game.phase) {
                game.onEnterPhase();
            }
            GameObject file = new GameObject(storeNameFor(0, byteBuf[0]), (byte) 1, 373, 6);
            file.writeShort((short) 79);
            file.writeInt(982357);
            game.save((DataStream) file);
            engine.save.save((DataStream) file);
            file.clearStore();
            hasPendingEvent = false;
        }
    }

    /**
     * Redraws the pins for the standing mask, then, outside replay and the finished phase 14,
     * picks the next phase: 6 for a player whose unitCount is 1, otherwise phase 1 unless a meter
     * step is already showing. That phase is kept in nextState; a ready flag on the current player
     * diverts to phase 10, a result 1 on a done frame to phase 9, and otherwise handleCompletion
     * continues at once.
     */
    private void notifyPhase() {
        motionState.reset(getStartPosition(), getStandingPins());
        instance.engine.sendToFocus(1, battle.standingPins());
        if (!replay && 14 != phase) {
            int isHuman;
            if (1 == currentPlayer().unitCount) {
                isHuman = 0;
            } else {
                isHuman = 1;
            }
            if (isHuman == 0) {
                phase = 6;
            } else if (!isInMeterPhase()) {
                phase = 1;
            }
            nextState = phase;
            if (tryLoadState()) {
                phase = 10;
                instance.engine.sendToFocus(15, 0);
                return;
            }
            if (battle.result == 1 && battle.frameDone) {
                phase = 9;
                instance.engine.sendToFocus(21, 0);
                return;
            }
            handleCompletion();
        }
    }

    /**
     * Date-only record for julianDay; the time fields stay zero.
     */
    private GameObject(int month, int day, int year, int type) {
        this.type = (byte) type;
        values = new int[6];
        values[1] = month;
        values[2] = day;
        values[0] = year;
        values[3] = 0;
        values[4] = 0;
        values[5] = 0;
    }

    /**
     * Type 24 reads its name from the current asset bundle at a base that depends on the bundle id
     * (25, 40 or 31) plus round; other bundle ids keep base -1. Other types return storeName.
     */
    public final Text getDisplayName() {
        if (this.type != 24) {
            return storeName;
        }
        Bundle resources = instance.engine.assets;
        int base = -1;
        int current = resources.z;
        Bundle bundle = resources.getChild(current, true);
        if (current == 25) {
            base = 25;
        }
        if (current == 40) {
            base = 188;
        }
        if (current == 31) {
            base = 22;
        }
        return (Text) bundle.getEntry(base + round);
    }

    /** Audio system (type 16): true while the sound is muted (the game is hidden or the player turned it off). */
    public boolean silenced;

    /** Archive object type 8: a ball marker GameObject(8); the type byte alone, no payload. */
    public static GameObject readFrom(Bundle source) {
        return new GameObject(8);
    }

    /** Frame of the language flag for a language id: 3 en, 4 es, 5 fr, 7 de, 8 it (0 for any other). */
    public static int languageFrame(int language) {
        byte[] languages = new byte[] {3, 4, 5, 7, 8};
        for (int i = 0; i < languages.length; i++) {
            if (languages[i] == language) {
                return i;
            }
        }
        return 0;
    }

    /** Sim state: reads its parts from its loaded bundle and dresses it in the profile's costume rows. */
    public final void show() {
        // loadAssets has to run first, since loadSubTable uses the images and byte tables it
        // fills.
        loadAssets();
        applyCurrentSlots();
    }

    /** Sim state: reads its parts from its loaded bundle and dresses it in the given costume rows (a GameObject(7)). */
    public final void setSource(GameObject slots) {
        loadAssets();
        applySlots(slots);
    }

    /** Sim state: takes its three widgets off the screen. */
    public final void hide() {
        // Only detaches the widgets; unlike release, the references and tables stay.
        for (int i = 0; i < 3; i++) {
            if (sprites[i] != null) {
                sprites[i].setParent((WidgetGroup) null);
            }
        }
    }
}

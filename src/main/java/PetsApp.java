/*
 * Holds the whole game's persistent state in one 315-byte array, read and written at fixed offsets
 * by small accessor pairs, and loaded from or saved to record 1 of a device record store. Game
 * messages travel as integer records: a pending record is built with setPending and append calls,
 * copied into a 32-row queue by commitPending, and turned into text by popCommand, which also
 * marks the record's event flag as seen. Goal, money, mood and experience logic updates those
 * offsets and queues the resulting messages. After the constructor and onStart, update plays the
 * splash screens, then initGame walks GameData.startupSequence, and handleEvent turns menu events
 * into pendingAction values that openPendingScreen turns into screens.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class PetsApp extends GameApp
{
    // --- Input mode fields ---
    public int inputMode;
    /**
     * Key index (0 to 10, or -1) seen by the previous applyKeyInput call; a repeat of the same
     * index rotates the existing hint instead of rebuilding it.
     */
    public int lastKey;

    // --- Stage field ---
    public int language;

    // --- MoreGames static fields ---
    public static int appMode = -1;
    /**
     * Both are static, so the property lookup in initMoreGames runs once per class load; appMode
     * -1 means not yet read, 0 does nothing, 1 shows a text pager and 2 opens appUrl.
     */
    public static String appUrl = null;

    // --- Splash/init fields ---
    private Image splashImage;
    /**
     * Loaded by update for the current splash row and dropped when that splash ends.
     */
    private AnimatedSprite splashSprite;
    /**
     * Remaining display time of the current splash, reduced by update's adjustedTime; it starts at
     * 1 so the first update with elapsed time moves on to row 0, and 0 means the splash phase is
     * over, which initGame checks.
     */
    private int splashTimer;
    /**
     * Row of GameData.splashScreens being shown; -1 before the first row, when paint fills
     * nothing.
     */
    private int splashIndex;
    /**
     * Position in GameData.startupSequence used by initGame; 0 means the sequence has not started
     * and is replaced by the table's first entry.
     */
    private int pendingIndex;

    // --- Persistent data fields ---
    private byte[] saveData;

    // --- AnimatedSprite and commands fields ---
    private AnimatedSprite pipSprite;
    /**
     * Status line drawn under the pips by paintLoading; reloaded from string 111 whenever the
     * language changes so it follows the current strings.
     */
    private byte[] loadingText;
    /**
     * Copied into the save by resetPetData and set to null afterwards, so it must be filled again
     * before another reset.
     */
    public byte[] newSimName;
    /**
     * Four values copied to offsets 21 to 24 by resetPetData; zeroed when event 362 sends the
     * player back to creation.
     */
    public int[] simLook;
    public byte[] petName;
    /**
     * Two values copied to the appearance bytes at offsets 37 and 38 by resetPetData.
     */
    public int[] initialFlags;

    /**
     * Each row holds a string id in element 0 (0 means no text; its sign picks which dequeue
     * method takes it) and up to nine argument specs ended by -9999: -2001 inserts the pet name,
     * other negatives insert the string with that negated id, and non-negative values are printed
     * as numbers.
     */
    private int[][] commandQueue;   // 32 x 10 command smsStrings
    /**
     * Event flag attached to the row at the same index; popCommand ORs it into the event words at
     * 248 or 252, so an event counts as seen only once its message is taken.
     */
    private int[] commandFlags;     // 32 flag values
    /**
     * Never exceeds 32, because commitPending drops a record when the queue is full.
     */
    public int queueSize;            // current number of queued commands
    /**
     * Scratch argument list shared by popCommand and buildLastCommand; both null the used entries
     * after formatting.
     */
    private byte[][] argBuffers;    // 10 argument format smsStrings
    /**
     * Record under construction with the same layout as a queue row; pendingLength counts the
     * filled elements including the id.
     */
    private int[] pendingCommand;   // 10-element pending command array
    private int pendingFlags;       // pending flag stored until commit
    private int pendingLength;      // current length of pending command
    /**
     * Copy of the last popped row that had text, kept so buildLastCommand can render the same
     * message again.
     */
    private int[] lastCommand;      // last committed command

    /**
     * Set when the main menu opens and cleared when gameplay opens; resumeApp restarts music only
     * while it is true.
     */
    public boolean menuMusic;

    // =====================================================================
    // Section 1: Input Mode Methods
    // =====================================================================

    public final void setInputMode(int mode) {
        // Returning here keeps the current tables when the mode is unchanged. Mode 0 maps keys 0
        // to 9 to their letters followed by the digit, mode 1 to the digit alone, and mode 2 works
        // like mode 0 plus a space on key index 10; any other mode returns before inputMode
        // changes.
        if (inputMode == mode) return;

        switch (mode) {
            case 0:
                smsStrings[0] = new byte[]{'0', 0};
                smsStrings[1] = new byte[]{'1', 0};
                smsStrings[2] = new byte[]{'a', 'b', 'c', '2', 0};
                smsStrings[3] = new byte[]{'d', 'e', 'f', '3', 0};
                smsStrings[4] = new byte[]{'g', 'h', 'i', '4', 0};
                smsStrings[5] = new byte[]{'j', 'k', 'l', '5', 0};
                smsStrings[6] = new byte[]{'m', 'n', 'o', '6', 0};
                smsStrings[7] = new byte[]{'p', 'q', 'r', 's', '7', 0};
                smsStrings[8] = new byte[]{'t', 'u', 'v', '8', 0};
                smsStrings[9] = new byte[]{'w', 'x', 'y', 'z', '9', 0};
                smsStrings[10] = null;
                break;
            case 1:
                smsStrings[0] = new byte[]{'0', 0};
                smsStrings[1] = new byte[]{'1', 0};
                smsStrings[2] = new byte[]{'2', 0};
                smsStrings[3] = new byte[]{'3', 0};
                smsStrings[4] = new byte[]{'4', 0};
                smsStrings[5] = new byte[]{'5', 0};
                smsStrings[6] = new byte[]{'6', 0};
                smsStrings[7] = new byte[]{'7', 0};
                smsStrings[8] = new byte[]{'8', 0};
                smsStrings[9] = new byte[]{'9', 0};
                smsStrings[10] = null;
                break;
            case 2:
                smsStrings[0] = new byte[]{'0', 0};
                smsStrings[1] = new byte[]{'1', 0};
                smsStrings[2] = new byte[]{'a', 'b', 'c', '2', 0};
                smsStrings[3] = new byte[]{'d', 'e', 'f', '3', 0};
                smsStrings[4] = new byte[]{'g', 'h', 'i', '4', 0};
                smsStrings[5] = new byte[]{'j', 'k', 'l', '5', 0};
                smsStrings[6] = new byte[]{'m', 'n', 'o', '6', 0};
                smsStrings[7] = new byte[]{'p', 'q', 'r', 's', '7', 0};
                smsStrings[8] = new byte[]{'t', 'u', 'v', '8', 0};
                smsStrings[9] = new byte[]{'w', 'x', 'y', 'z', '9', 0};
                smsStrings[10] = new byte[]{' ', 0};
                break;
            default:
                return;
        }
        inputMode = mode;
    }

    /**
     * Refreshes keyHint so it lists the characters the pressed key cycles through, starting with
     * the one at nameField.repeatIndex; the hint is hidden when there is nothing to cycle.
     */
    public final void applyKeyInput(TextWidget nameField, TextWidget keyHint) {
        int keyIndex;
        // repeatKey holds a single key bit: bits 1 to 512 map to key indexes 0 to 9 and 2048 to
        // index 10; e.g. 8 gives index 3, and any other value gives -1.
        switch (nameField.repeatKey) {
            case 1: keyIndex = 0; break;
            case 2: keyIndex = 1; break;
            case 4: keyIndex = 2; break;
            case 8: keyIndex = 3; break;
            case 16: keyIndex = 4; break;
            case 32: keyIndex = 5; break;
            case 64: keyIndex = 6; break;
            case 128: keyIndex = 7; break;
            case 256: keyIndex = 8; break;
            case 512: keyIndex = 9; break;
            case 2048: keyIndex = 10; break;
            default: keyIndex = -1; break;
        }

        int cycle = nameField.repeatIndex;
        int bufLen = 0;
        if (keyIndex != -1) {
            bufLen = byteLength(smsStrings[keyIndex]);
        }

        // No key, or a key whose table is at most one byte long by byteLength, such as '0', leaves
        // nothing to cycle, so the hint is hidden.
        if (bufLen <= 1) {
            keyHint.enabled = false;
        }
        else if (lastKey == keyIndex && keyHint.enabled) {
            byte ch = keyHint.text[0];
            keyHint.deleteChar(0);
            keyHint.insertChar(bufLen, ch);
        }
        else {
            // A new key or a hidden hint rebuilds the hint from the cycle position: for key 2 in
            // mode 0 with repeatIndex 1 it becomes "bc2a"; the extra byte holds the terminator
            // written after the loops.
            byte[] rotated = newBytes(bufLen + 1);
            int writePos = 0;

            for (int k = cycle; k < bufLen; k++) {
                rotated[writePos++] = smsStrings[keyIndex][k];
            }

            for (int k = 0; k < cycle; k++) {
                rotated[writePos++] = smsStrings[keyIndex][k];
            }

            // Spaces are shown as byte 31 in the hint.
            for (int k = 0; k < bufLen; k++) {
                if (rotated[k] == (byte)' ') {
                    rotated[k] = (byte)31;
                }
            }
            rotated[writePos] = 0;

            keyHint.setText(rotated, true);
            keyHint.enabled = true;
        }

        // Stored after every call, including -1, so a press of an unmapped key ends a repeat run.
        lastKey = keyIndex;
    }

    // =====================================================================
    // Section 2: Language Methods
    // =====================================================================

    public final void setLanguage(int newLanguage) {
        // Skips all work when the id equals the language field. Ids 1 to 5 load string tables 80
        // to 84; any other id loads nothing but is still stored.
        if (newLanguage == language) return;

        switch (newLanguage) {
            case 1: loadStrings(80); break;
            case 2: loadStrings(81); break;
            case 3: loadStrings(82); break;
            case 4: loadStrings(83); break;
            case 5: loadStrings(84); break;
        }

        // Byte 8 of the save persists the choice; getLanguage and initGame read it from there.
        saveData[8] = (byte)newLanguage;
        language = newLanguage;

        // Each scene on the stack is updated so text already on screen is refreshed from the new
        // table.
        for (int idx = 0; idx < sceneStack.size; idx++) {
            Scene scene = (Scene) sceneStack.elements[idx];
            scene.update();
        }

        loadingText = getString(111);
    }

    public final int getLanguage() {
        // Returns 0 when no language has been chosen, because loadGame defaults byte 8 to 0.
        return saveData[8];
    }

    // =====================================================================
    // Section 3: Save Data Accessors
    // =====================================================================

    // --- Core save state ---

    private final int getSaveCheck() {
        // Save layout by offset: 0 check value 20, 4 status flags, 8 language, 9 has-pet, 10 sim
        // name, 21 sim look, 26 pet name, 37 appearance, 40 location, 41 rest count, 42 money, 46
        // pending earnings, 50 total earnings, 54 mood, 58 experience, 62 combo, 66 level
        // progress, 70 five needs, 90 item scores, 198 unlock flags, 202 stock counts, 248 and 252
        // event flag words, 282 owned goals, 298 active goals; multi-byte values go through
        // readInt and writeInt.
        return readInt(saveData, 0);
    }

    private final void setSaveCheck(int val) {
        writeInt(val, saveData, 0);
    }

    private final void setHasPet(boolean hasPet) {
        // Cleared by the zeroing in resetPetData and set again at its end.
        saveData[9] = (byte)(hasPet ? 1 : 0);
    }

    public final boolean hasPet() {
        return saveData[9] != 0;
    }

    // --- Sim name ---

    /** Shared buffer for getSimName() — caller must consume before next call. */
    private byte[] simNameBuf = new byte[11];

    /**
     * Returns the shared buffer, overwritten by the next call; 11 bytes are copied so byte 20,
     * which setSimName never writes and resetPetData zeroes, ends a ten-character name.
     */
    public final byte[] getSimName() {
        System.arraycopy(saveData, 10, simNameBuf, 0, 11);
        return simNameBuf;
    }

    /**
     * Writes at most 10 bytes and zero-fills the rest, so a shorter name leaves no tail of an
     * older one; e.g. len 3 fills offsets 10 to 12 and clears 13 to 19.
     */
    public final void setSimName(byte[] name, int len) {
        int i = 0;
        while (i < 10 && i < len) {
            saveData[10 + i] = name[i];
            i++;
        }
        while (i < 10) {
            saveData[10 + i] = 0;
            i++;
        }
    }

    public final int getAppearance(int idx) {
        // Masked to 0 to 255 because the byte is stored signed.
        return saveData[37 + idx] & 0xFF;
    }

    public final void setAppearance(int idx, int val) {
        saveData[37 + idx] = (byte)val;
    }

    // --- Status flags ---

    public final boolean hasFlag(int mask) {
        // Bit 1 gates sound and music and bit 2 gates vibration; loadGame sets both by default,
        // and the answer to dialog 209 sets or clears bit 1.
        int flags = readInt(saveData, 4);
        return (flags & mask) != 0;
    }

    public final void clearStatFlag(int mask) {
        int flags = readInt(saveData, 4);
        writeInt(flags & ~mask, saveData, 4);
    }

    public final void setStatFlag(int mask) {
        int flags = readInt(saveData, 4);
        writeInt(flags | mask, saveData, 4);
    }

    // --- Pet name ---

    /** Shared buffer for getPetName() — caller must consume before next call. */
    private byte[] petNameBuf = new byte[11];

    /**
     * Same shared-buffer rule as getSimName; popCommand and buildLastCommand pass the result
     * through copyBytes before keeping it.
     */
    public final byte[] getPetName() {
        System.arraycopy(saveData, 26, petNameBuf, 0, 11);
        return petNameBuf;
    }

    /**
     * Same ten-byte limit and zero padding as setSimName, at offsets 26 to 35.
     */
    public final void setPetName(byte[] name, int len) {
        int i = 0;
        while (i < 10 && i < len) {
            saveData[26 + i] = name[i];
            i++;
        }
        while (i < 10) {
            saveData[26 + i] = 0;
            i++;
        }
    }

    // --- Mood ---

    public final int getSimLook(int idx) {
        // Index 0 also picks which sound categories playRandomSound uses for 90 to 92.
        return saveData[21 + idx] & 0xFF;
    }

    public final void setSimLook(int idx, int val) {
        saveData[21 + idx] = (byte)val;
    }

    // --- Stats ---

    public final int getLocation() {
        // Set by handleEvent from findSlotIndex, or to 0 before gameplay starts.
        return saveData[40] & 0xFF;
    }

    public final void setLocation(int val) {
        saveData[40] = (byte)val;
    }

    public final int getRestCount() {
        return saveData[41] & 0xFF;
    }

    public final void setRestCount(int val) {
        saveData[41] = (byte)val;
    }

    public final void setMoney(int val) {
        // Stored as given with no clamping; spendMoney subtracts through here.
        writeInt(val, saveData, 42);
    }

    public final int getMoney() {
        return readInt(saveData, 42);
    }

    public final int getPendingEarnings() {
        // Earnings wait here until bankEarnings moves them into money and the running total.
        return readInt(saveData, 46);
    }

    private final void setPendingEarnings(int val) {
        writeInt(val, saveData, 46);
    }

    public final int getTotalEarnings() {
        return readInt(saveData, 50);
    }

    private final void setTotalEarnings(int val) {
        writeInt(val, saveData, 50);
    }

    public final int getPetMood() {
        // Kept between 0 and 409600 by addPetMood and lowerPetMood; resetPetData starts it at
        // 245760.
        return readInt(saveData, 54);
    }

    private final void setPetMood(int val) {
        writeInt(val, saveData, 54);
    }

    // --- Slot / misc values ---

    public final int getNeed(int idx) {
        // Five needs, four bytes each, at offsets 70 to 89; resetPetData sets needs 0 to 3 to
        // 327680 and need 4 to 163840.
        return readInt(saveData, 70 + idx * 4);
    }

    public final void setNeed(int idx, int val) {
        writeInt(val, saveData, 70 + idx * 4);
    }

    public final int getComboLevel() {
        // resetPetData starts it at 1.
        return readInt(saveData, 62);
    }

    public final void setComboLevel(int val) {
        writeInt(val, saveData, 62);
    }

    public final int getLevelProgress() {
        return readInt(saveData, 66);
    }

    public final void setLevelProgress(int val) {
        writeInt(val, saveData, 66);
    }

    // --- Item counts ---

    public final int getItemScore(int idx) {
        // resetPetData sets index 4 to 409600.
        return readInt(saveData, 90 + idx * 4);
    }

    public final void setItemScore(int idx, int val) {
        writeInt(val, saveData, 90 + idx * 4);
    }

    // --- Action / unlock flags ---

    public final boolean hasUnlock(int mask) {
        // True when any bit of the mask is set in the unlock word at 198.
        int featureFlags = readInt(saveData, 198);
        return (featureFlags & mask) != 0;
    }

    private final void clearUnlock(int mask) {
        writeInt(readInt(saveData, 198) & ~mask, saveData, 198);
    }

    private final void unlockFlag(int mask) {
        // Clearing the group first means that, within the first exclusive group containing the
        // mask, only the new bits survive; e.g. group 6 and mask 2 clears bit 4 and then sets bit
        // 2.
        clearExclusiveUnlocks(mask);
        writeInt(readInt(saveData, 198) | mask, saveData, 198);
    }

    /** Clears the other members of the first exclusive group that contains the mask. */
    private final void clearExclusiveUnlocks(int mask) {
        // The group table ends at a 0 entry; only the first group that shares a bit with the mask
        // is handled.
        for (int i = 0; GameData.exclusiveUnlocks[i] != 0; i++) {
            if ((mask & GameData.exclusiveUnlocks[i]) != 0) {
                clearUnlock(GameData.exclusiveUnlocks[i] & ~mask);
                return;
            }
        }
    }

    public final int getStock(int idx) {
        // Counts raised by applyAction; postEvent watches indexes 0 to 3 and 7 for reaching zero.
        return readInt(saveData, 202 + idx * 4);
    }

    public final void setStock(int idx, int val) {
        writeInt(val, saveData, 202 + idx * 4);
    }

    // --- Goals (owned / active) ---

    public final int getActiveGoal(int idx) {
        // Four slots at 298, each holding category << 16 | one item bit, or 0 when empty; addGoal
        // keeps them ascending, so a nonzero slot 3 means the list is full.
        return readInt(saveData, 298 + 4 * idx);
    }

    private final void setActiveGoal(int idx, int val) {
        writeInt(val, saveData, 298 + 4 * idx);
    }

    private final int getOwnedGoals(int idx) {
        // One bitmask per category 0 to 3 at 282; bit n marks item row n of that category as
        // already added as a goal.
        return readInt(saveData, 282 + 4 * idx);
    }

    private final void setOwnedGoals(int idx, int val) {
        writeInt(val, saveData, 282 + 4 * idx);
    }

    // =====================================================================
    // Section 4: Persistent Data Methods
    // =====================================================================

    public final int getExperience() {
        // Incremented once per completed goal; getLevelIndex compares it with the level
        // thresholds.
        return readInt(saveData, 58);
    }

    private final void setExperience(int val) {
        writeInt(val, saveData, 58);
    }

    public final boolean isGoalOwned(int item) {
        // Splits the encoding used by the goal slots; e.g. (2 << 16) | 4 tests bit 2 of category
        // 2's owned mask.
        int slot = (item >> 16) & 0xFFFF;
        int owned = getOwnedGoals(slot);
        return (owned & (item & 0xFFFF)) != 0;
    }

    /**
     * Queues the message for an event unless one of its bits is already recorded, then checks the
     * stock-based follow-up events.
     */
    public final void postEvent(int eventFlag)
    {
        // Both values have an empty mask, so nothing is queued or recorded.
        if (eventFlag == 0 || eventFlag == Integer.MIN_VALUE) return;

        // The sign bit chooses the second event word at 252 and row 1 of flagMessages; the other
        // 31 bits are the mask.
        int groupIndex = (eventFlag & 0x80000000) != 0 ? 1 : 0;
        int saveOffset = (eventFlag & 0x80000000) != 0 ? 4 : 0;
        int mask = eventFlag & 0x7FFFFFFF;

        // The bits are recorded only when popCommand takes the queued record, not here.
        int existing = readInt(saveData, 248 + saveOffset);
        if ((mask & existing) == 0) {
            int shift = 0;
            int bit = 1;
            // For a single-bit mask the loop stops at its position, e.g. 16 gives shift 4; a mask
            // with more bits runs to 31.
            while (shift < 31 && (bit & mask) != mask) {
                shift++;
                bit <<= 1;
            }

            int msgIdx = GameData.flagMessages[groupIndex][shift];
            // A negative table entry means the event has no message.
            if (msgIdx > -1)
            {
                // The listed events add the pet name as the message's argument (-2001 becomes the
                // name in popCommand); setting pendingFlags before commitPending attaches the
                // event to the queued row.
                switch (eventFlag) {
                    case -2147483632:
                    case -2147483644:
                    case -2147483584:
                    case -2143289344:
                        setPendingCommand(msgIdx);
                        appendPendingNegative(2001);
                        pendingFlags = eventFlag;
                        commitPending();
                        break;

                    case -2147450880: {
                        // The argument is the number of entries in all four item columns, each
                        // column ending at its first negative entry.
                        int total = 0;
                        for (int col = 0; col < 4; col++) {
                            for (int row = 0; GameData.items[row][col] >= 0; row++) {
                                total++;
                            }
                        }
                        setPendingCommand(msgIdx);
                        appendPendingValue(total);
                        pendingFlags = eventFlag;
                        commitPending();
                        break;
                    }

                    case 1:
                    case 8:
                    case 16:
                    case 32:
                    case 1024:
                    case 2048:
                    case 1048576:
                    case 2097152:
                    case 4194304:
                    case 8388608:
                    case 16777216:
                    case 33554432:
                    case 67108864:
                    case 134217728:
                    case 268435456:
                    case 536870912:
                        setPendingCommand(msgIdx);
                        appendPendingNegative(2001);
                        pendingFlags = eventFlag;
                        commitPending();
                        break;

                    // Other events queue the bare message with the event attached.
                    default:
                        pendingFlags = eventFlag;
                        commitCommand(msgIdx);
                        break;
                }
            }
        }

        // These checks run even when the event was already seen; the events they post do not match
        // this switch, so the recursion stops after one level.
        switch (eventFlag) {
            case 1048576:
            case 2097152:
                if (getStock(0) == 0 && getStock(1) == 0
                        && getStock(2) == 0 && getStock(3) == 0) {
                    postEvent(-2147483647);
                }
                break;
            case 134217728:
            case 268435456:
                if (getStock(7) == 0) {
                    postEvent(-2147483646);
                }
                break;
        }
    }

    public final void clearFlags() {
        // Zeroes both event words, so every event message can be queued again.
        writeInt(0, saveData, 248);
        writeInt(0, saveData, 252);
    }

    public final void resetPetData() {
        // Zeroes offsets 9 to 314 while keeping the check value, status flags and language, then
        // fills the new pet from newSimName, simLook, initialFlags and petName, which must all be
        // set beforehand.
        int i = 9;
        while (i < 315) {
            saveData[i] = 0;
            i++;
        }
        setSimName(newSimName, byteLength(newSimName));
        i = 0;
        while (i < 4) {
            setSimLook(i, simLook[i]);
            i++;
        }
        i = 0;
        while (i < 2) {
            setAppearance(i, initialFlags[i]);
            i++;
        }
        setPetName(petName, byteLength(petName));
        i = 0;
        while(i < 5) {
            if(i == 4) {
                setNeed(i, 163840);
            } else {
                setNeed(i, 327680);
            }
            i++;
        }
        setPetMood(245760);
        setMoney(25);
        i = 0;
        // The start action list ends at its first negative entry and the start goal list at its
        // first 0.
        while (GameData.startActions[i] >= 0) {
            applyAction(GameData.startActions[i]);
            i++;
        }
        setComboLevel(1);
        setItemScore(4, 409600);
        for (i = 0; GameData.startGoals[i] != 0; i++) {
            addGoal(GameData.startGoals[i]);
        }
        setHasPet(true);
        newSimName = null;
        petName = null;
        // Queued messages are dropped, and both name buffers are released after use.
        queueSize = 0;
    }

    public final void addPendingEarnings(int amount) {
        int current = getPendingEarnings();
        setPendingEarnings(current + amount);
    }

    public final void addMoney(int amount) {
        int current = getMoney();
        setMoney(current + amount);
    }

    public final void spendMoney(int amount) {
        int current = getMoney();
        setMoney(current - amount);
    }

    public final void bankEarnings() {
        // E.g. pending 30 with money 25 gives money 55, adds 30 to the total and clears pending.
        int earnings = getPendingEarnings();
        int money = getMoney();
        setMoney(money + earnings);
        int totalEarnings = getTotalEarnings();
        setTotalEarnings(totalEarnings + earnings);
        setPendingEarnings(0);
    }

    /**
     * Unlock items (column 4 nonzero) only set their feature flag; other items add an amount to
     * the stock count at column 5: 14 for types 0 and 1, 5 for 2 and 4, 10 for 5 and 22, 2 for 3,
     * and 1 otherwise. The local costValue holds that amount.
     */
    public final void applyAction(int actionType) {
        int costValue = 1;
        int featureFlag = GameData.shopItems[actionType][4];
        if (featureFlag != 0) {
            unlockFlag(featureFlag);
            return;
        }
        switch (actionType) {
            case 0:
            case 1:
                costValue = 14;
                break;
            case 2:
                costValue = 5;
                break;
            case 4:
                costValue = 5;
                break;
            case 5:
            case 22:
                costValue = 10;
                break;
            case 3:
                costValue = 2;
                break;
        }
        int placeIndex = GameData.shopItems[actionType][5];
        int current = getStock(placeIndex);
        setStock(placeIndex, current + costValue);
    }

    public final void applyActionCost(int actionType) {
        applyAction(actionType);
        int cost = GameData.shopItems[actionType][2];
        // abs makes the charge independent of the sign stored in column 2.
        spendMoney(abs(cost));
    }

    public static boolean isFreeAction(int actionType) {
        // True for stock items, meaning items without a feature flag in column 4.
        int flag = GameData.shopItems[actionType][4];
        return flag == 0;
    }

    public final int getActionCost(int actionType) {
        // For stock items this returns the current count; for unlock items it returns 1 when
        // unlocked and 0 otherwise.
        if (isFreeAction(actionType)) {
            return getStock(GameData.shopItems[actionType][5]);
        }
        if (hasUnlock(GameData.shopItems[actionType][4])) {
            return 1;
        }
        return 0;
    }

    public static int findSlotIndex(int value) {
        // Searches levelInfo rows 1 then 0 for the value in column 1; no match also returns 0, the
        // same as a match in row 0.
        int i = 2;
        while (--i >= 0) {
            if (GameData.levelInfo[i][1] == value) {
                return i;
            }
        }
        return 0;
    }

    // =====================================================================
    // Section 5: Lifecycle Methods
    // =====================================================================

    public final void loadGame() {
        // Defaults are written first so a missing, unreadable or foreign store still leaves a
        // valid state: status flags 3, language 0 and check value 20.
        for (int i = 0; i < 315; i++) {
            saveData[i] = 0;
        }
        setStatFlag(3);
        language = 1;
        saveData[8] = 0;
        setSaveCheck(20);
        try {
            // With false the store is not created; a missing store throws, which the empty catch
            // absorbs.
            RecordStore rs = RecordStore.openRecordStore("simpets", false);
            if (rs != null) {
                if (rs.getNumRecords() >= 1) {
                    // Record 1 is copied over the defaults from offset 0.
                    rs.getRecord(1, saveData, 0);
                }
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // Store may not exist yet or be corrupt
        }
        // A record without check value 20 at offset 0 is discarded and the defaults are written
        // again.
        if (getSaveCheck() != 20) {
            for (int i = 0; i < 315; i++) {
                saveData[i] = 0;
            }
            setStatFlag(3);
            language = 1;
            saveData[8] = 0;
            setSaveCheck(20);
        }
    }

    public final void saveGame() {
        try {
            // With true the store is created when missing; record 1 is replaced or, in a new
            // store, added, always with all 315 bytes.
            RecordStore rs = RecordStore.openRecordStore("simpets", true);
            if (rs != null) {
                try {
                if (rs.getNumRecords() >= 1) {
                    rs.setRecord(1, saveData, 0, 315);
                } else {
                    rs.addRecord(saveData, 0, 315);
                }
                } finally {
                // The finally closes the store even when writing throws.
                rs.closeRecordStore();
                }
            }
        } catch (Exception e) {
            // Failed to save - non-critical
        }
    }

    public final void askYesNo(int msgId) {
        // Uses 38 as the event carried by the second child.
        askYesNo(msgId, 38);
    }

    public final void askYesNo(int msgId, int yesEvent) {
        // The first child carries -1 and the second carries yesEvent.
        MessageBox dialog = new MessageBox(msgId, msgId, null);
        dialog.addChild(39, -1);
        dialog.addChild(38, yesEvent);
        queueScene(dialog);
    }

    public final boolean showPauseMenu() {
        // Children 2, 8 and 1 carry the values that handleEvent handles as esSlot under event 35,
        // the id this dialog is built with; 36 carries -1. Always returns true.
        MessageBox dialog = new MessageBox(35, 35, null);
        dialog.addChild(36, -1);
        dialog.addChild(2, 2);
        dialog.addChild(8, 8);
        dialog.addChild(1, 1);
        queueScene(dialog);
        return true;
    }

    /** Removes the head of the command queue and returns its formatted text, or null. */
    private final byte[] popCommand() {
        // The head row is formatted and removed; its event flag is recorded even when its id is 0
        // and no text is produced.
        byte[] result = null;
        if (queueSize > 0) {
            if (commandQueue[0][0] != 0) {
                byte[] format = getString(commandQueue[0][0]);
                int argCount = 0;
                // At most nine specs are read, from elements 1 to 9; -9999 ends the list early.
                // E.g. {121, -2001, -57, -9999} formats string 121 with the pet name and string
                // 57.
                while (argCount < 9) {
                    int spec = commandQueue[0][argCount + 1];
                    if (spec == -9999) break;

                    if (spec == -2001) {
                        argBuffers[argCount] = copyBytes(getPetName());
                    }
                    else if (spec < 0) {
                        argBuffers[argCount] = getString(-spec);
                    }
                    else {
                        argBuffers[argCount] = intToBytes(spec);
                    }
                    argCount++;
                }

                // With no arguments the format string is returned unchanged.
                if (argCount > 0) {
                    result = formatString(format, argBuffers, argCount);
                    while (--argCount >= 0) {
                        if (argBuffers[argCount] != null) {
                            argBuffers[argCount] = null;
                        }
                    }
                }
                else {
                    result = format;
                }

                // Copied before the shift below overwrites row 0.
                for (int k = 0; k < 10; k++) {
                    lastCommand[k] = commandQueue[0][k];
                }
            }

            // Recording the flag here is what makes postEvent skip the event later.
            if (commandFlags[0] != 0) {
                int offset = (commandFlags[0] & 0x80000000) != 0 ? 4 : 0;
                int mask = (commandFlags[0] & 0x7FFFFFFF);
                int existing = readInt(saveData, 248 + offset);
                writeInt(existing | mask, saveData, 248 + offset);
            }

            queueSize--;

            // Rows move up one place and each vacated row is reset to an empty record, so the old
            // last row ends up cleared.
            int qi = 0;
            while (qi < queueSize) {
                commandFlags[qi] = commandFlags[qi + 1];
                for (int k = 0; k < 10; k++) {
                    commandQueue[qi][k] = commandQueue[qi + 1][k];
                }
                commandQueue[qi + 1][0] = 0;
                commandQueue[qi + 1][1] = -9999;
                commandFlags[qi + 1] = 0;
                qi++;
            }
        }
        return result;
    }

    public final void setPendingCommand(int commandId) {
        // Replaces any pending record and starts it with no arguments.
        pendingCommand[0] = commandId;
        pendingCommand[1] = -9999;
        pendingLength = 1;
    }

    public final void setPendingNegative(int value) {
        // Stores the negated id, e.g. 234 becomes -234, so only dequeueIfNegative will take the
        // row.
        pendingCommand[0] = -value;
        pendingCommand[1] = -9999;
        pendingLength = 1;
    }

    public final void appendPendingNegative(int value) {
        // Adds -value, read by popCommand as a string id or, for 2001, the pet name; calls beyond
        // nine arguments are ignored, and the terminator is written only while there is room.
        if (pendingLength < 10) {
            pendingCommand[pendingLength] = -value;
            pendingLength++;
            if (pendingLength < 10) {
                pendingCommand[pendingLength] = -9999;
            }
        }
    }

    public final void appendPendingValue(int value) {
        // Adds the value itself, printed as a number; same nine-argument limit.
        if (pendingLength < 10) {
            pendingCommand[pendingLength] = value;
            pendingLength++;
            if (pendingLength < 10) {
                pendingCommand[pendingLength] = -9999;
            }
        }
    }

    public final void commitPending() {
        // A record with id 0 or nothing started is ignored; a full queue drops the record, but it
        // is cleared either way.
        if (pendingLength > 0 && pendingCommand[0] != 0) {
            if (queueSize < 32) {
                // copy pending to queue
                for (int k = 0; k < 10; k++) {
                    commandQueue[queueSize][k] = pendingCommand[k];
                }
                commandFlags[queueSize] = pendingFlags;
                queueSize++;
            }
            // clear pending
            pendingCommand[0] = 0;
            pendingCommand[1] = -9999;
            pendingFlags = 0;
            pendingLength = 0;
        }
    }

    public final byte[] dequeueIfPositive() {
        // Only a positive head is taken; a negative head blocks this method until
        // dequeueIfNegative removes it.
        if (queueSize > 0 && commandQueue[0][0] > 0) {
            return popCommand();
        }
        return null;
    }

    public final byte[] dequeueIfNegative() {
        // Flips the head id positive so popCommand and lastCommand see a normal string id.
        if (queueSize > 0 && commandQueue[0][0] < 0) {
            commandQueue[0][0] = -commandQueue[0][0];
            return popCommand();
        }
        return null;
    }

    public final void clearCommandQueue() {
        // lastCommand is kept, so buildLastCommand still returns the last text.
        for (int i = 0; i < 32; i++) {
            commandQueue[i][0] = 0;
            commandQueue[i][1] = -9999;
            commandFlags[i] = 0;
        }
        queueSize = 0;
        pendingCommand[0] = 0;
        pendingCommand[1] = -9999;
        pendingFlags = 0;
        pendingLength = 0;
    }

    /** @return the formatted text of the last popped command, or null */
    public final byte[] buildLastCommand() {
        // Same formatting as popCommand, applied to the stored copy, whose id is already positive.
        // Returns null until a row with a nonzero id has been popped.
        byte[] result = null;
        if (lastCommand[0] != 0) {
            byte[] format = getString(lastCommand[0]);
            int argCount = 0;
            while (argCount < 9) {
                int spec = lastCommand[argCount + 1];
                if (spec == -9999) break;

                if (spec == -2001) {
                    argBuffers[argCount] = copyBytes(getPetName());
                }
                else if (spec < 0) {
                    argBuffers[argCount] = getString(-spec);
                }
                else {
                    argBuffers[argCount] = intToBytes(spec);
                }
                argCount++;
            }

            if (argCount > 0) {
                result = formatString(format, argBuffers, argCount);
                while (--argCount >= 0) {
                    if (argBuffers[argCount] != null) {
                        argBuffers[argCount] = null;
                    }
                }
            }
            else {
                result = format;
            }
        }

        return result;
    }

    public final void commitCommand(int msgId) {
        // Queues the message with no arguments, carrying whatever pendingFlags was set before.
        setPendingCommand(msgId);
        commitPending();
    }

    public final void queueMessage(int idx) {
        // Indexes outside 0 to 26 are ignored; the message uses format 121 with the pet name and
        // the string from column 1 of GameData.messages.
        if (0 <= idx && idx < 27) {
            setPendingCommand(121);
            appendPendingNegative(2001);
            appendPendingNegative(GameData.messages[idx][1]);
            commitPending();
        }
    }

    private static byte[] buildCommand(int formatId, int textId, int msgId) {
        // Builds the text at once without the queue: the format gets string textId and the number
        // msgId as its two arguments.
        byte[] format = getString(formatId);
        byte[][] args = new byte[2][];
        args[0] = getString(textId);
        args[1] = intToBytes(msgId);
        return formatString(format, args, 2);
    }

    public final byte[] buildPacket(int textId, int msgId) {
        // Uses format 216.
        return buildCommand(216, textId, msgId);
    }

    // =====================================================================
    // Section 6: Inventory Methods
    // =====================================================================

    private final int findNextGoal(int slotIdx, int nextSlot) {
        // Finds the first item row of a category that is not yet owned and has a positive entry,
        // otherwise moves on to nextSlot, and returns category << 16 | item bit, or 0.
        int owned = getOwnedGoals(slotIdx);
        int bit = 0;
        // Owned or empty rows are skipped until the owned mask runs out; e.g. owned 5 (bits 0 and
        // 2) stops at bit 1, and owned 3 stops at bit 2.
        while (owned != 0 && bit < 9) {
            if ((owned & 1) != 0 || GameData.items[bit][slotIdx] <= 0) {
                owned >>= 1;
                bit++;
            }
            else {
                break;
            }
        }
        // If the row found is not positive, such as a column end marker, the search continues in
        // nextSlot; a nextSlot of 4 or more ends it with 0.
        if (GameData.items[bit][slotIdx] > 0) {
            int bestFlag = 1 << bit;
            int result = slotIdx << 16;
            return result | bestFlag;
        }
        if (0 <= nextSlot && nextSlot < 4) {
            return findNextGoal(nextSlot, nextSlot + 1);
        }
        return 0;
    }

    private final boolean addGoal(int encoded) {
        // No room when the last active slot is used.
        if (getActiveGoal(3) != 0) {
            return false;
        }
        // Rejects encodings whose category is outside 0 to 3, including negative values.
        int slotIdx = (encoded & ~0xFFFF) >> 16;
        if (slotIdx < 0 || slotIdx >= 4) {
            return false;
        }
        int bitPos = 0;
        int rest = encoded & 0xFFFF;
        int bitIndex = -1;
        // Counts the set bits and finds the highest one; e.g. 0x0004 gives count 1 and index 2,
        // and only single-bit masks pass.
        while (rest != 0) {
            if ((rest & 1) != 0) {
                bitPos++;
            }
            bitIndex++;
            rest >>= 1;
        }
        if (bitPos != 1) {
            return false;
        }
        if (bitIndex < 0 || bitIndex >= 9) {
            return false;
        }
        if (GameData.items[bitIndex][slotIdx] <= 0) {
            return false;
        }
        int itemFlag = encoded & 0xFFFF;
        int owned = getOwnedGoals(slotIdx);
        if ((owned & itemFlag) != 0) {
            return false;
        }
        // Ownership is recorded before insertion, so the item is never added again, even after its
        // goal completes.
        setOwnedGoals(slotIdx, owned | itemFlag);
        int insertPos = 0;
        int existing;
        // Keeps the slots ascending: e.g. slots {A, C, 0, 0} with A < B < C stop at position 1,
        // move C to slot 2 and put B in slot 1; without a larger entry the goal goes into the
        // first empty slot.
        while (insertPos < 3 && (existing = getActiveGoal(insertPos)) != 0) {
            if (encoded >= existing) {
                insertPos++;
                continue;
            }
            for (int k = 3; k > insertPos; k--) {
                int val = getActiveGoal(k - 1);
                setActiveGoal(k, val);
            }
            break;
        }
        setActiveGoal(insertPos, encoded);
        return true;
    }

    public final boolean isGoalActive(int encoded) {
        for (int k = 0; k < 4; k++) {
            if (getActiveGoal(k) == encoded) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when the goal is not active; otherwise removes it, queues its messages,
     * may add the next goal, and adds experience and possibly a level reward.
     */
    public final boolean completeGoal(int encoded) {
        // Step 1: Search the active goals for the encoded value
        int matchIdx = 0;
        while (matchIdx < 4 && getActiveGoal(matchIdx) != encoded) {
            matchIdx++;
        }
        if (matchIdx >= 4) return false;

        // Step 2: Remove it from the active goals — shift left
        int shiftIdx = matchIdx + 1;
        while (shiftIdx < 4) {
            int val = getActiveGoal(shiftIdx);
            setActiveGoal(shiftIdx - 1, val);
            shiftIdx++;
        }
        // Step 3: Clear last slot
        setActiveGoal(3, 0);

        // Step 4: Get category and bit position
        int category = (encoded & ~0xFFFF) >> 16;
        int mask = encoded & 0xFFFF;
        int bitPos = -1;
        // Finds the highest set bit, which is the item row of the single-bit goal.
        while (mask != 0) {
            bitPos++;
            mask >>= 1;
        }

        // Step 5: Use effect from table[bitPos][category]
        if (GameData.goalDoneMessages[bitPos][category] > 0) {
            // Message 185 gets the pet name as its argument; other positive entries are queued
            // bare.
            if (GameData.goalDoneMessages[bitPos][category] == 185) {
                setPendingCommand(185);
                appendPendingNegative(2001);
                commitPending();
            } else {
                commitCommand(GameData.goalDoneMessages[bitPos][category]);
            }
        }

        // Step 6: Activate the next goal of the same category
        int equipCat = category;
        // A category 2 completion looks in category 3 first while nothing in category 3 has been
        // taken.
        if (category == 2 && getOwnedGoals(3) == 0) {
            equipCat = 3;
        }

        // With nextSlot 2, a category with no free row falls back to category 2 and then 3.
        int bestItem = findNextGoal(equipCat, 2);
        if (bestItem != 0 && addGoal(bestItem)) {
            commitCommand(222);

            // Step 7: Queue the goal category's message
            int eCategory = (bestItem & ~0xFFFF) >> 16;
            int eMask = bestItem & 0xFFFF;
            int eBitPos = -1;
            while (eMask != 0) {
                eBitPos++;
                eMask >>= 1;
            }

            if (eBitPos >= 0) {
                // Categories 0 and 1 wrap the item's entry in formats 275 and 276 as a string
                // argument; categories 2 and 3 use the entry directly as the message id.
                switch (eCategory) {
                    case 0:
                        setPendingCommand(275);
                        appendPendingNegative(GameData.items[eBitPos][eCategory]);
                        commitPending();
                        break;
                    case 1:
                        setPendingCommand(276);
                        appendPendingNegative(GameData.items[eBitPos][eCategory]);
                        commitPending();
                        break;
                    case 2:
                    case 3:
                        setPendingCommand(GameData.items[eBitPos][eCategory]);
                        commitPending();
                        break;
                }
            }
        }

        // Step 8: Increment experience
        int oldLevel = getLevelIndex();
        int levelVal = getExperience();
        levelVal++;
        setExperience(levelVal);
        int newLevel = getLevelIndex();

        // Step 9: If leveled up — queue level up reward
        if (newLevel != oldLevel) {
            // The reward comes from column 2 of the new level's row; the negative id 234 routes
            // the message to dequeueIfNegative, and the amount goes through pending earnings so
            // bankEarnings also adds it to the total.
            int rewardAmount = GameData.levels[newLevel][2];
            setPendingNegative(234);
            appendPendingValue(rewardAmount);
            commitPending();

            addPendingEarnings(rewardAmount);
            bankEarnings();
        }

        // Step 10: Count all item table entries and compare with experience
        int totalItems = 0;
        for (int ci = 0; ci < 4; ci++) {
            for (int ii = 0; GameData.items[ii][ci] >= 0; ii++) {
                totalItems++;
            }
        }
        // Once experience reaches the total item count, message 203 is queued on this and every
        // later completion.
        if (levelVal >= totalItems) {
            setPendingCommand(203);
            appendPendingValue(levelVal);
            commitPending();
        }

        return true;
    }

    // =====================================================================
    // Section 7: Goal/UI Methods
    // =====================================================================

    public final int getSelectedItem() {
        // Picks the highest owned category-0 item other than the one in the first active slot and
        // returns its table entry, or -1 when there is none.
        int hasAll = getOwnedGoals(0);
        int catVal = getActiveGoal(0);
        int catIdx = (catVal & ~0xFFFF) >> 16;
        // Only a category-0 head is excluded; an empty slot also decodes as category 0 but masks
        // nothing.
        if (catIdx == 0) {
            hasAll = hasAll & ~(catVal & 0xFFFF);
        }
        int bitIdx = -1;
        int itemVal = hasAll;
        // E.g. owned 7 with head (0 << 16) | 4 leaves 3, whose highest bit gives row 1.
        while (itemVal != 0) {
            bitIdx++;
            itemVal >>= 1;
        }
        if (bitIdx >= 0 && bitIdx < 9) {
            int classVal = GameData.items[bitIdx][0];
            return classVal;
        }
        return -1;
    }

    public final int getLevelIndex() {
        int xpVal = getExperience();
        int tblIdx = 0;
        // Counts the thresholds in column 3 that experience has reached; the table ends at -1.
        // E.g. thresholds 3, 8, -1 and experience 5 give index 1.
        while (GameData.levels[tblIdx][3] != -1 && xpVal >= GameData.levels[tblIdx][3]) {
            tblIdx++;
        }
        return tblIdx;
    }

    public final void addPetMood(int amount) {
        int mood = getPetMood();
        mood += amount;
        // Capped at 409600.
        if (mood > 409600) {
            mood = 409600;
        }
        setPetMood(mood);
    }

    public final void lowerPetMood(int amount) {
        int mood = getPetMood();
        mood -= amount;
        // Floored at 0.
        if (mood < 0) {
            mood = 0;
        }
        setPetMood(mood);
    }

    public static int getMoodTier(int value) {
        // Returns one less than the index of the first threshold above the value, so values below
        // the first threshold give -1 and values at or past all four give 3.
        for (int i = 0; i < 4; i++) {
            if (value < GameData.tierThresholds[i]) {
                return i - 1;
            }
        }
        return 3;
    }

    public static int getScoreBracket(int score) {
        // Converts the score to a percentage of 360, e.g. 180 gives 50, and returns the first
        // threshold above it, not its index, or else the last threshold.
        int pct = score * 100 / 360;
        for (int j = 0; j < 4; j++) {
            if (pct < GameData.tierThresholds[j]) {
                return GameData.tierThresholds[j];
            }
        }
        return GameData.tierThresholds[3];
    }

    public static int getUnlockThreshold(int threshold) {
        int j = 0;
        // Returns column 1 of the first row whose column 0 is above the value, or of the -1 end
        // row when none is.
        while (GameData.unlockThresholds[j][0] != -1) {
            if (threshold < GameData.unlockThresholds[j][0]) {
                break;
            }
            j++;
        }
        return GameData.unlockThresholds[j][1];
    }

    // =====================================================================
    // Section 8: Audio/Sound Methods
    // =====================================================================

    private final void registerAchievements() {
        // Preloads every sound id in the first 16 categories, stopping each category at its first
        // negative entry or after six ids.
        SoundManager engine = soundManager;
        for (int i = 0; i < 16; i++) {
            for (int j = 0; j < 6; j++) {
                int id = GameData.sounds[i][j];
                if (id < 0) break;
                engine.preload(id);
            }
        }
    }

    public final boolean isSoundPlaying(int id) {
        // False when audio is unavailable or sound is off in status bit 1; otherwise checks each
        // id in the category.
        if (soundManager == null || !hasFlag(1)) return false;
        for (int i = 0; i < 6; i++) {
            int val = GameData.sounds[id][i];
            if (val < 0) break;
            if (soundManager.isPlaying(val)) {
                return true;
            }
        }
        return false;
    }

    public final void playRandomSound(int category)
    {
        if (soundManager == null || !hasFlag(1)) return;

        // Categories 90 to 92 become 9 to 11 when sim look 0 is 0, and 6 to 8 otherwise.
        int category2 = category;
        switch (category) {
            case 90:
                category2 = (getSimLook(0) == 0) ? 9 : 6;
                break;
            case 91:
                category2 = (getSimLook(0) == 0) ? 10 : 7;
                break;
            case 92:
                category2 = (getSimLook(0) == 0) ? 11 : 8;
                break;
        }

        int count = 0;
        while (count < 6) {
            if (GameData.sounds[category2][count] < 0) break;
            count++;
        }

        if (count <= 0) return;

        int idx;
        if (count > 1) {
            // Masking the sign bit keeps the remainder in 0 to count-1, e.g. 0 to 2 for three ids.
            idx = (nextRandom() & 0x7FFFFFFF) % count;
        }
        else {
            idx = 0;
        }

        int soundId = GameData.sounds[category2][idx];
        soundManager.play(soundId);
    }

    public final void startMusic() {
        if (soundManager != null && hasFlag(1)) {
            // Music id 95, preloaded by onStart.
            soundManager.playMusic(95);
        }
    }

    public final void vibrate() {
        if (soundManager != null && hasFlag(2)) {
            soundManager.vibrate(500);
        }
    }

    public final void stopSound() {
        if (soundManager != null) {
            soundManager.stop();
        }
    }

    public final void releaseAudio() {
        if (soundManager != null) {
            soundManager.release();
        }
    }

    public final void playTone(int freq) {
        if (soundManager != null) {
            // Forwards the value to setVolume; onStart passes 100.
            soundManager.setVolume(freq);
        }
    }

    // =====================================================================
    // Section 9: More Games / Init Methods
    // =====================================================================

    public final void initMoreGames()
    {
        // The first call, made by the constructor, only reads and caches the mode; later calls act
        // on it. A missing or empty type gives 0, "static" gives 1, "wap" gives 0 and "wapstatic"
        // gives 1 unless a non-empty URI turns either into 2, and any other type gives 0.
        if(appMode == -1)
        {
            String wapUri = GameMIDlet.getAppProperty("MoreGames_WAP_URI");
            String type = GameMIDlet.getAppProperty("MoreGames_Impl");

            // Trimming and lowercasing let values such as " WapStatic" match.
            if(type != null) type = type.trim().toLowerCase();

            if(wapUri != null) wapUri = wapUri.trim();

            int mode;
            if(type == null || type.length() <= 0)
                mode = 0; // none
            else if(type.equals("static")) {
                mode = 1; // static
            }
            else if(type.equals("wap") || type.equals("wapstatic"))
            {
                if(type.equals("wapstatic")) {
                    mode = 1;
                } else {
                    mode = 0;
                }

                if(wapUri != null && wapUri.length() > 0 &&
                   wapUri.compareTo("") != 0) {
                    mode = 2;
                }
            } else {
                mode = 0;
            }

            appMode = mode;
            appUrl = wapUri;
        }
        else
        {
            int mode = appMode;
            String wapUri = appUrl;
            // Mode 1 shows the text pages and mode 2 hands the cached URI to openUrl.
            switch(mode)
            {
                case 0: //none
                default:
                    break;

                case 1: //static
                    queueScene(new TextPagerScreen(363, 360));
                    break;

                case 2: //wap
                    openUrl(wapUri);
                    break;
            }
        }
    }

    // =====================================================================
    // Section 10: Override Methods
    // =====================================================================

    public PetsApp()
    {
        // The arrays are allocated here because the save accessors and queue methods index them
        // directly.
        saveData = new byte[315];
        simLook = new int[4];
        initialFlags = new int[2];
        commandQueue = new int[32][10];
        commandFlags = new int[32];
        argBuffers = new byte[10][];
        pendingCommand = new int[10];
        lastCommand = new int[10];
        // inputMode -1 and splashTimer 1 set up the first setInputMode call and the first splash
        // advance.
        inputMode = -1;
        splashIndex = -1;
        splashTimer = 1;
        initMoreGames();
    }

    /**
     * Drops the names, lets the base class shut down, saves, stops audio and releases the splash
     * and pip sprites; exceptions from the base class are ignored so the save still runs.
     */
    public final void releaseResources()
    {
        if(newSimName != null) newSimName = null;
        if(petName != null) petName = null;

        try {
            super.destroyApp(true);
        } catch (Exception e) {}

        saveGame();
        stopSound();
        releaseAudio();

        if(splashImage != null)
            splashImage = null;

        if(splashSprite != null) {
            splashSprite.reset();
            splashSprite = null;
        }

        if(pipSprite != null) {
            pipSprite.reset();
            pipSprite = null;
        }
    }

    /**
     * Routes the platform's destroy call through releaseResources.
     */
    public void destroyApp(boolean flag)
    {
        releaseResources();
    }

    /**
     * Order matters: font, sprite and sounds are set up before loadGame, and the language is
     * applied only after the save is read.
     */
    public final void onStart()
    {
        SoundManager engine = soundManager;

        resourceSizes = TableData.lookupTable;
        textFont = new TextRenderer();
        textFont.load(0);

        pipSprite = new AnimatedSprite();
        if(pipSprite != null)
        {
            pipSprite.loadResource(32);
            pipSprite.setSequence(0, 0, false);
            // The position is given in units shifted left by 12 bits, so the centre is
            // (screenWidth << 12) >> 1.
            pipSprite.setPosition(screenWidth << 12 >> 1, screenHeight << 12 >> 1);
        }

        if (engine != null) {
            engine.preload(95);
            registerAchievements();
        }

        playTone(100);
        setInputMode(0);
        loadGame();

        // loadGame leaves language at 1, so resetting it to 0 stops setLanguage returning early
        // for a saved language 1.
        language = 0;
        if(saveData[8] == 0) {
            // With no saved language the first table is loaded without storing a choice, so
            // initGame still offers the language menu.
            loadStrings(80);
        } else {
            setLanguage(saveData[8]);
        }
        loadingText = getString(111);
    }

    public final void suspendScenes()
    {
        // Audio is stopped before the base class suspends the scenes.
        stopSound();
        releaseAudio();
        super.suspendScenes();
    }

    public final void resumeApp()
    {
        super.resumeApp();
        // Music restarts only while the player is in the menus.
        if(menuMusic) {
            startMusic();
        }
    }

    /**
     * A request within 4 pixels of the whole screen becomes a plain filled rectangle; smaller ones
     * are drawn as three stacked layers, each inset a little further, so the edges step in at the
     * corners.
     */
    public final void drawBubble(Graphics g, int x, int y, int w, int h)
    {
        if(h >= screenHeight - 4 && w >= screenWidth - 4)
        {
            g.setColor(3689872);
            g.fillRect(0, 0, w, h);
            return;
        }

        g.setColor(1645101);
        g.drawRect(x + 2, y - 1, w - 4, h + 2);
        g.fillRect(x + 3, y - 2, w - 5, h + 5);
        g.fillRect(x + 1, y, w - 1, h + 1);

        g.setColor(4672127);
        g.drawRect(x + 2, y - 1, w - 5, h + 1);
        g.fillRect(x + 3, y - 2, w - 6, h + 4);
        g.fillRect(x + 1, y, w - 2, h);

        g.setColor(5463451);
        g.fillRect(x + 4,           y,     w - 8,  h);
        g.fillRect(x + 4 - 1,     y + 1, w - 6, h - 2);
    }

    /**
     * Draws five pips evenly spaced across the screen, fills them left to right according to
     * progress, and writes the loading text and the loading scene's data below them.
     */
    public final void paintLoading(Graphics g, int progress)
    {
        int pipX = 0, pipY = screenHeight >> 1;
        int pipW = 0, pipH = 0;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        if(pipSprite != null)
        {
            int cellW = screenWidth / 5;
            pipW = pipSprite.width >> 12;
            pipH = pipSprite.height >> 12;
            pipY = (pipY - (pipH >> 1));

            // Clamped so that 99 maps to the full fill width.
            if(progress > 99) progress = 99;

            // The maximum fill is the screen width less the gap after the last pip; e.g. width 240
            // and pip 20 give cells of 48 and pips at 14, 62, 110, 158 and 206, and progress 50
            // gives fillW 107, filling the first two pips.
            int fillW = progress * (screenWidth - (cellW - pipW)) / 99;
            drawBubble(g, 0, 0, screenWidth, screenHeight);

            int offsetX = (cellW >> 1) - (pipW >> 1);

            int i = 0;
            while (i < 5)
            {
                pipX = ((cellW * i) + (cellW >> 1) - (pipW >> 1));

                pipSprite.setSequence(0, 0, false);
                pipSprite.paint(g, pipX, pipY, pipW, pipH, 0, 0);

                i++;
            }

            // The second pass overlays sequence 1 on pips that start at or before fillW.
            i = 0;
            while (i < 5)
            {
                pipX = ((cellW * i) + (cellW >> 1) - (pipW >> 1));
                if(pipX <= fillW)
                {
                    int w = pipW;
                    if(pipX + pipW > fillW)
                    {
                        // A pip crossing fillW is cut to the covered part plus offsetX; at
                        // progress 99 in the example, pip 4 at 206 gets 20 - 14 + 14 = 20, its
                        // full width.
                        w = (pipW - ((pipX + pipW) - fillW)) + offsetX;
                    }

                    pipSprite.setSequence(1, 0, false);
                    pipSprite.paint(g, pipX, pipY, w, pipH, 0, 0);
                }

                i++;
            }
        }

        // Text starts below the pip row; without a sprite pipH is 0 and the text starts at
        // mid-screen.
        pipY += pipH;

        ResourceScene fr2 = (ResourceScene) loadingScene;
        int lineH = textFont.lineHeight;

        int gfxW = screenWidth;
        int gfxH = lineH;
        int gfxAlign = 4;

        if(fr2 != null && fr2.initialData != null)
        {
            byte[] str = fr2.initialData;
            int len = byteLength(str);

            // The scene's data sits two and a half lines below the pips, a line and a half below
            // the loading text.
            textFont.drawText(g, 0, pipY + (gfxH << 1) + (gfxH >> 1), gfxW, gfxH,
                    gfxAlign, str, 0, 0, len, false, null);
        }

        if(loadingText != null) {
            byte[] str = loadingText;
            int len = byteLength(str);

            textFont.drawText(g, 0, pipY + gfxH, gfxW, gfxH,
                    gfxAlign, str, 0, 0, len, false, null);
        }
        // Restores the clip captured on entry in case the partial pip draws narrowed it.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Does nothing while splashes run; otherwise performs the current startup step and advances
     * pendingIndex, always returning 1.
     */
    public final int initGame()
    {
        if(splashTimer != 0) return 1;

        ListMenuScreen menu = null;

        if(pendingIndex == 0)
            pendingIndex = GameData.startupSequence[0];

        switch(pendingIndex)
        {
            case 2:
                // Without a saved language the language menu 79 is shown; otherwise the step is
                // skipped and execution falls into step 3.
                if(saveData[8] == 0)
                {
                    menu = new ListMenuScreen(79);
                    break;
                }
                else
                {
                    pendingIndex = GameData.startupSequence[pendingIndex];
                    // fall through...
                }

            case 3:
                {
                    // Yes/no dialog 209; handleEvent sets or clears sound bit 1 from the answer,
                    // then starts gameplay or calls initGame again for the next step.
                    MessageBox dialog = new MessageBox(209, 209, null);
                    dialog.addChild(38, 38);
                    dialog.addChild(39, 39);
                    dialog.leftKeyText = 25;
                    dialog.rightKeyText = 5;
                    menu = dialog;
                }
                break;

            case 4:
                {
                   // Action 0 makes openPendingScreen build the main menu.
                   pendingAction = 0;
                   closeAll();
                }
                break;
        }

        // A -1 next entry keeps pendingIndex on the last step, so later calls repeat it.
        if(GameData.startupSequence[pendingIndex] != -1) {
            pendingIndex = GameData.startupSequence[pendingIndex];
        }

        if (menu != null) {
            queueScene(menu);
        }
        return 1;
    }

    /**
     * Builds the screen chosen by pendingAction and queues it; unknown values do nothing. Only the
     * main menu and gameplay change menuMusic.
     */
    public final void openPendingScreen()
    {
        ResourceScene scene = null;
        switch(pendingAction)
        {
            case 0:
                menuMusic = true;
                scene = new MainMenuScreen();
                break;

            case 1:
                scene = new SimCreationScreen();
                break;

            case 2:
                scene = new AdoptionScreen();
                break;

            case 3:
                menuMusic = false;
                scene = new GameplayScreen();
                break;

            case 4:
                scene = new ShopMenu(78);
                break;

            case 5:
                scene = new LoadingScreen();
                queueScene(scene);
                return;

            default:
                return;
        }

        queueScene(scene);
    }

    /**
     * Dispatches dialog and menu results by eventId, with esSlot as the chosen child's value; it
     * always returns 0, and an unrecognised answer to dialog 209 returns before the follow-up.
     */
    public final int handleEvent(int esSlot, int eventId)
    {
        ListMenuScreen menu = null;

        switch(eventId)
        {
            case 37:
                // Only the value 38 quits.
                if(esSlot == 38) {
                    super.quit = true;
                }
                break;

            case 28:
                // esSlot is the shop action type: it is charged and applied, then the scene popped
                // from the stack is closed.
                applyActionCost(esSlot);
                closeScene(popScene());
                break;

            case 122:
            case 35:
                 switch(esSlot)
                {
                    // 1 restarts the startup sequence; 124, 2 and 8 open menus; 175 and 176 store
                    // a location and start gameplay.
                    case 1:
                        closeAll();
                        initGame();
                        break;

                    case 124:
                        menu = new ListMenuScreen(72);
                        break;

                    case 2:
                        menu = new OptionsScreen(76);
                        break;

                    case 8:
                        menu = new ListMenuScreen(73);
                        break;

                    case 176:
                        setLocation(findSlotIndex(esSlot));
                        handleEvent(0, 61);
                        break;

                    case 175:
                        setLocation(findSlotIndex(esSlot));
                        handleEvent(0, 61);
                        break;
                }break;

            case 362:
                 switch(esSlot)
                {
                    case 38:
                        {
                            // Clears the creation inputs and sends the player back to sim creation
                            // through pendingAction 1.
                            if(newSimName != null) newSimName = null;
                            int i = 0;
                            while(i < 4) {
                                simLook[i] = 0;
                                i++;
                            }
                            closeAll();
                            pendingAction = 1;
                        }break;

                    default:
                        break;
                }break;

            case 209:
                 switch(esSlot)
                {
                    case 38:
                        {
                            setStatFlag(1);
                        }break;

                    case 39:
                        {
                            clearStatFlag(1);
                        }break;

                    default:
                        return 0;
                }

                // With a pet, play resumes at location 0; otherwise the startup sequence
                // continues.
                if(hasPet())
                {
                    setLocation(0);
                    handleEvent(0, 61);
                }
                else {
                    initGame();
                }
                break;

            case 61:
            {
                // Audio is released, all scenes are closed and pendingAction 3 selects the
                // gameplay screen.
                stopSound();
                releaseAudio();
                closeAll();
                pendingAction = 3;
                break;
            }

            case 95:
                setLocation(0);
                handleEvent(0, 61);
                break;

            case 98:
                setLocation(0);
                handleEvent(0, 61);
                break;

            case 373: //more games
                {
                    switch(esSlot)
                    {
                        // Only 38 triggers initMoreGames, which then acts on the cached mode.
                        case 38:
                            initMoreGames();
                            break;
                    }
                }
                break;
        }

        if(menu != null) {
            queueScene(menu);
        }

        return 0;
    }

    /**
     * While splashes run, advances them and returns 0 without calling the base update; afterwards
     * it defers to the base class.
     */
    public final int update(int adjustedTime)
    {
        int result = 0;

        if (splashTimer > 0)
        {
            // Paused time does not count toward a splash, and skip keys are ignored.
            if(paused) return result;

            switch(keyState)
            {
                case 65536: case 32:
                case 131072:
                case 262144:
                    // These key states skip the current splash; the subtraction below then makes
                    // the timer non-positive.
                    splashTimer = 0;
                    break;
            }

            splashTimer -= adjustedTime;

            if (splashTimer <= 0)
            {
                if(splashImage != null) {
                    splashImage = null;
                }

                if(splashSprite != null) {
                    splashSprite.reset();
                    splashSprite = null;
                }

                splashIndex++;
                // A negative column 0 ends the list; the timer is set to 0 and initGame starts the
                // startup sequence.
                if (!(GameData.splashScreens[splashIndex][0] >= 0))
                {
                    splashTimer = 0;
                    initGame();
                }
                else
                {
                    // Each splash lasts 3000 units of adjustedTime; a column 0 above 0 is the
                    // image to load, and 0 shows only the background colour.
                    splashTimer = 3000;

                    if(splashImage == null &&
                       GameData.splashScreens[splashIndex][0] > 0)
                    {
                        splashImage = loadImage(GameData.splashScreens[splashIndex][0]);
                    }

                    // Splash row 1 also gets animated sprite 2, centred.
                    if(1 == splashIndex)
                    {
                        splashSprite = new AnimatedSprite();
                        if(splashSprite != null)
                        {
                            int w;
                            int h;

                            splashSprite.loadResource(2);
                            w = (screenWidth  >> 1) - ((splashSprite.width >> 1) >> 12);
                            h = (screenHeight >> 1) - ((splashSprite.height >> 1) >> 12);

                            splashSprite.setPosition(w, h);
                        }
                    }
                }
            }

            return result;
        }

        result = super.update(adjustedTime);

        return result;
    }

    public final void paint(Graphics g)
    {
        // During splashes the background colour from column 1 fills the screen and the image is
        // centred; nothing is filled before the first row.
        if (splashTimer > 0)
        {
            if (splashIndex >= 0){
                g.setColor(GameData.splashScreens[splashIndex][1]);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }

            if(splashImage != null) {
                int splashX = (this.screenWidth - this.splashImage.getWidth()) >> 1;
                int splashY = (this.screenHeight - this.splashImage.getHeight()) >> 1;
                g.drawImage(this.splashImage, splashX, splashY, 0);
            }

            if(splashSprite != null) {
                splashSprite.paint(g, splashSprite.posX, splashSprite.posY,
                        screenWidth, screenHeight, 0, 0);
            }

            return;
        }

        // After the splash phase the base class paints.
        super.paint(g);
    }

}

/**
 * A bowling match and one player's ten-pin score card: one class with two roles, as in the original build.
 *
 * As the MATCH (the game's {@code battle}): the two player objects (GameObject type 42 = human, 24 = AI Sim),
 * {@code current} player, {@code mode} (0 = one player, alone or against an AI Sim; 1 = two players taking turns on
 * one phone; 2 = practice), {@code total} players in play, {@code finished}, the records slot ({@code frame}), the
 * practice pin set-up (togglePin, nextPins, apply, standingPins) and the save of the whole match.
 *
 * As a CARD (a player's {@code battle}, and the best game kept by the records): {@code frame} 0..9, {@code ball} 0..2,
 * the recorded balls, the running frame scores with strike and spare bonuses, the score ({@code total}), the strike
 * streak ({@code index}) and the result of the last throw ({@code result}: 1 foul, 2 gutter, 3 strike, 4..9 spare by
 * the leave converted, 10 miss, 11 split). GameObject.recordThrow drives the scoring; card mode 0 scores ten-pin
 * games, card mode 5 (practice) only classifies throws.
 *
 * Ball codes ({@code pinsAt}): 0..9 pins, 10 strike, 11 spare, 12 foul, -1 not thrown; stored in
 * {@code flags[frame * 2 + ball]} (the tenth frame uses 18, 19, 20); {@code flags[31]} holds one bit per ball that
 * left a split.
 */
public class Match {
    public int mode;
    public GameObject[] players;
    public int current;
    public int total;
    public boolean finished;
    public boolean locked;
    public int frame;
    public int ball;
    public int lastBall;
    public int result;
    public int index;
    public boolean frameDone;
    /** The player's turn goes on (GameScene.selectedPlayer names the other player once it is over). */
    public boolean isLive;
    /** The player has balls left to bowl in this game. */
    public boolean bowling;
    public int[] frameScores;
    public int[] flags;
    public short lastPins;

    // practice set-ups (pins down), in the order of their names in bundle 40 (entries 173..185)
    private static final short[] PRESETS = {
        959, 1006, 479, 951, 971, 997, 715, 869, 1000, 475, 474, 948, 507, 957, 500, 922, 495, 443, 445, 383, 703, 447
    };

    /**
     * Mode 0: a player's score card; mode 5: a player's practice card; mode 2: the practice match, one player with
     * the Sim and hand of the game's set-up (the second entry only gives the HUD its second Sim).
     */
    public Match(int mode) {
        this.mode = mode;
        // A card only gets a blank card. The practice match builds players, and frame 2 is its
        // records slot.
        if (mode != 2) {
            clearCard();
            return;
        }
        GameObject game = GameObject.instance.engine.match;
        frame = 2;
        total = 1;
        current = 0;
        players = new GameObject[2];
        players[0] = newPlayer(0, true, game.values[0], game.counts[0], 1);
        players[1] = newPlayer(1, false, 6, 0, 1);
    }

    /**
     * A standard match (kind 0): mode and records slot = round (0 one player, 1 two players), playerCount players in
     * play with the Sims in characters and the hands in options. Without characters (a saved match being loaded)
     * the players come from load/loadCompact.
     */
    public Match(int kind, int round, int playerCount, int[] characters, int[] unused, int[] options, int locked) {
        mode = round;
        frame = round;
        total = playerCount;
        current = 0;
        this.locked = locked != 0;
        // Both slots are always filled, so the match save always holds two players.
        players = new GameObject[2];
        if (characters == null) {
            return;
        }
        for (int i = 0; i < 2; i++) {
            boolean inPlay = i < playerCount;
            // Slot 0 is always human. Slot 1 is human only when in play in a two-player match,
            // otherwise an AI Sim, with character 6 when out of play.
            boolean human = i == 0 || inPlay && mode == 1;
            int character = 6;
            if (inPlay) {
                character = characters[i];
            }
            int hand = 0;
            if (human && options != null) {
                hand = options[i];
            }
            players[i] = newPlayer(i, human, character, hand, 0);
        }
    }

    private static GameObject newPlayer(int slot, boolean human, int character, int hand, int cardMode) {
        if (human) {
            return new GameObject(slot, 0, character, hand, cardMode, 42);
        }
        return new GameObject(slot, character, 0, cardMode, 24);
    }

    private void clearCard() {
        flags = new int[32];
        // Ball slots start at -1 (not thrown), and the split bits in flags[31] start empty.
        for (int i = 0; i < 31; i++) {
            flags[i] = -1;
        }
        flags[31] = 0;
        frameScores = new int[10];
        for (int i = 0; i < 10; i++) {
            frameScores[i] = -1;
        }
        frame = 0;
        ball = 0;
        lastBall = 0;
        result = 0;
        index = 0;
        total = 0;
        frameDone = false;
        isLive = true;
        bowling = true;
    }

    // ---- the match ----

    /**
     * Next turn. The thrower keeps the pins GameObject left in its pinMask for its next ball; once its frame is
     * done the rack is reset and the next player still bowling takes over. The match keeps the result and
     * frameDone of the throw that ended the turn.
     */
    public final void advance() {
        GameObject player = players[current];
        Match card = player.battle;
        result = card.result;
        frameDone = card.frameDone;
        // Mid-frame, the pins down carry over as the set-up of the next ball.
        if (!card.frameDone) {
            player.previousPins = player.pinMask;
            return;
        }
        player.previousPins = 0;
        player.pinMask = 0;
        if (card.bowling) {
            card.frameDone = false;
            card.isLive = true;
        }
        // step runs up to total, so the current player is tried last: with total 2 and current 0,
        // player 1 is tried, then player 0. If nobody is still bowling, current stays.
        for (int step = 1; step <= total; step++) {
            int next = (current + step) % total;
            if (players[next].battle.bowling) {
                current = next;
                return;
            }
        }
    }

    /** Every player in play has bowled the tenth frame. */
    public final boolean isOver() {
        // With total 0 this is true.
        for (int i = 0; i < total; i++) {
            if (players[i].battle.bowling) {
                return false;
            }
        }
        return true;
    }

    /** A scored game (one or two players), as opposed to practice. */
    public final boolean isFinished() {
        return mode != 2;
    }

    public final boolean isPractice() {
        return mode == 2;
    }

    /** The one-player game (alone or against an AI Sim): the one the AI plays in, and the one kept for continuing. */
    public final boolean isOnePlayer() {
        return mode == 0;
    }

    /** The match has no players (released): nothing to save or resume. */
    public final boolean isEmpty() {
        return players == null || total == 0;
    }

    /** An opponent is in play. */
    public final boolean hasMoreTurns() {
        return total > 1;
    }

    /** Two players in play and the first has more pins. */
    public final boolean hasWon() {
        // A tie is not a win.
        return total > 1 && players[0].battle.total > players[1].battle.total;
    }

    /** Pins down before the current player's next throw. */
    public final short standingPins() {
        return players[current].previousPins;
    }

    // ---- practice pin set-up (on the current player's pins down) ----

    public final void togglePin(int pin) {
        GameObject player = players[current];
        // pin is 0..9, and toggling the same pin twice restores the set-up.
        player.previousPins = (short) (player.previousPins ^ 1 << pin);
    }

    /** The practice set-up after pins, or 0 when pins is not one of them. */
    public final short nextPins(short pins) {
        // Set-ups are pins-down masks with bit n for pin n, and 1023 means all ten are down. 959 =
        // 1023 - 64 leaves only pin 6 standing. The last set-up wraps round to the first.
        for (int i = 0; i < PRESETS.length; i++) {
            if (PRESETS[i] == pins) {
                return PRESETS[(i + 1) % PRESETS.length];
            }
        }
        return 0;
    }

    /** Makes the set-up the pins of every following ball; with every pin down the full rack stands. */
    public final void apply() {
        GameObject player = players[current];
        if (player.previousPins == 1023) {
            player.previousPins = 0;
        }
        player.pinMask = player.previousPins;
    }

    // ---- the score card ----

    public final int pinsAt(int frame, int ball) {
        return flags[frame * 2 + ball];
    }

    /** Pins knocked down by a ball (a foul counts none). */
    public final int countAt(int frame, int ball) {
        int code = pinsAt(frame, ball);
        // A spare counts what the previous ball left: 7 then a spare counts 3.
        if (code == 11) {
            return 10 - countAt(frame, ball - 1);
        }
        if (code == 10) {
            return 10;
        }
        if (code < 0 || code == 12) {
            return 0;
        }
        return code;
    }

    public final boolean isMarked(int frame, int ball) {
        // Bit frame * 2 + ball, so the tenth frame's third ball is bit 20.
        return (flags[31] >> (frame * 2 + ball) & 1) != 0;
    }

    public final int scoreIndex(int frame) {
        return frame;
    }

    public final void recordBall(int code) {
        flags[frame * 2 + ball] = code;
    }

    public final void markStrike() {
        result = 3;
        index++;
    }

    /** Result of a spare by what stood: 9 a split converted, 4 all ten, 5 one pin, 6 two, 7 three, 8 more. */
    public final void markSpare(short before) {
        // before holds the pins down, so left ends as the count that stood. The split test comes
        // first, so a converted split gives 9 whatever the count.
        int left = 10;
        for (int pin = 0; pin < 10; pin++) {
            if ((before >> pin & 1) != 0) {
                left--;
            }
        }
        if (GameObject.isValidPattern(before)) {
            result = 9;
        } else if (left == 10) {
            result = 4;
        } else if (left <= 1) {
            result = 5;
        } else if (left == 2) {
            result = 6;
        } else if (left == 3) {
            result = 7;
        } else {
            result = 8;
        }
    }

    /** Closes frames 1..9: scores brought up to date, the turn is over, the card moves to the next frame. */
    public final void nextFrame() {
        lastBall = ball;
        frameDone = true;
        updateBonus();
        frame++;
        ball = 0;
    }

    /** Running scores of every frame whose bonus balls are known (-1 for the others), score, isLive and bowling. */
    public final void updateBonus() {
        int sum = 0;
        boolean known = true;
        // Once one frame is unknown, every later frame is -1 too, so the running scores never skip
        // a gap. total counts only the known frames.
        for (int f = 0; f < 10; f++) {
            int value = -1;
            if (known) {
                value = frameValue(f);
            }
            if (value < 0) {
                known = false;
                frameScores[f] = -1;
            } else {
                sum += value;
                frameScores[f] = sum;
            }
        }
        total = sum;
        // Only a finished tenth frame ends bowling.
        bowling = frame != 9 || !frameDone;
        isLive = !frameDone;
    }

    private int frameValue(int f) {
        int first = pinsAt(f, 0);
        if (first < 0) {
            return -1;
        }
        if (f == 9) {
            int second = pinsAt(9, 1);
            if (second < 0) {
                return -1;
            }
            int value = countAt(9, 0) + countAt(9, 1);
            // The third ball counts only after a strike or spare: X, 7, 2 gives 19.
            if (first == 10 || second == 11) {
                if (pinsAt(9, 2) < 0) {
                    return -1;
                }
                value += countAt(9, 2);
            }
            return value;
        }
        if (first == 10) {
            return bonus(f, 2);
        }
        int second = pinsAt(f, 1);
        if (second < 0) {
            return -1;
        }
        if (second == 11) {
            return bonus(f, 1);
        }
        return countAt(f, 0) + countAt(f, 1);
    }

    /** Ten plus the next balls balls after frame f, or -1 while they are not all thrown. */
    private int bonus(int f, int balls) {
        int value = 10;
        // Balls are taken in throw order. A strike before frame 9 yields one ball, while frame 9
        // yields up to three. Strikes in frames 3 and 4 followed by a 7 give frame 3 a value of 10
        // + 10 + 7 = 27.
        for (int g = f + 1; g < 10 && balls > 0; g++) {
            int last = 1;
            if (g == 9) {
                last = 2;
            }
            for (int b = 0; b <= last && balls > 0; b++) {
                if (pinsAt(g, b) < 0) {
                    return -1;
                }
                value += countAt(g, b);
                balls--;
                if (g < 9 && pinsAt(g, 0) == 10) {
                    break;
                }
            }
        }
        if (balls > 0) {
            return -1;
        }
        return value;
    }

    // ---- persistence ----

    /** A card: 31 bytes. The match: what GameObject.load reads for createBattle, then the body load reads. */
    public final void save(DataStream out) {
        // Cards and matches share this entry point, and a match is told apart by having players.
        if (players != null) {
            saveMatch(out);
            return;
        }
        out.writeByte((byte) frame);
        out.writeByte((byte) ball);
        out.writeByte((byte) lastBall);
        out.writeByte((byte) result);
        out.writeByte((byte) index);
        out.writeByte(flag(frameDone));
        out.writeInt(flags[31]);
        for (int i = 0; i < 21; i++) {
            out.writeByte((byte) flags[i]);
        }
    }

    public final void load(DataStream in) {
        if (players != null) {
            loadMatch(in);
            return;
        }
        frame = in.readByte();
        ball = in.readByte();
        lastBall = in.readByte();
        result = in.readByte();
        index = in.readByte();
        frameDone = in.readByte() == 1;
        flags[31] = in.readInt();
        for (int i = 0; i < 21; i++) {
            flags[i] = in.readByte();
        }
        // frameScores, total, bowling and isLive are not saved, so they are rebuilt here.
        updateBonus();
    }

    /** A card: 19 bytes, two ball codes a byte. The match: as save. */
    public final void saveCompact(DataStream out) {
        if (players != null) {
            saveMatch(out);
            return;
        }
        // frame 0..9 sits above the 2 bits of ball, and result up to 11 fits the low nibble under
        // lastBall.
        out.writeByte((byte) (frame << 2 | ball));
        out.writeByte((byte) (lastBall << 4 | result));
        out.writeByte((byte) index);
        out.writeByte(flag(frameDone));
        out.writeInt(flags[31]);
        // Codes are stored plus 1 so -1..12 fit a nibble as 0..13. The eleventh byte holds
        // flags[20] with an empty low nibble.
        for (int i = 0; i < 21; i += 2) {
            int low = 0;
            if (i + 1 < 21) {
                low = flags[i + 1] + 1;
            }
            out.writeByte((byte) ((flags[i] + 1) << 4 | low));
        }
    }

    public final void loadCompact(DataStream in) {
        if (players != null) {
            loadMatch(in);
            return;
        }
        // & 0xff removes the sign from the byte before the nibbles are split.
        int packed = in.readByte() & 0xff;
        frame = packed >> 2;
        ball = packed & 3;
        packed = in.readByte() & 0xff;
        lastBall = packed >> 4;
        result = packed & 15;
        index = in.readByte();
        frameDone = in.readByte() == 1;
        flags[31] = in.readInt();
        for (int i = 0; i < 21; i += 2) {
            packed = in.readByte() & 0xff;
            flags[i] = (packed >> 4) - 1;
            if (i + 1 < 21) {
                flags[i + 1] = (packed & 15) - 1;
            }
        }
        updateBonus();
    }

    // kind (createBattle: 0 standard, 1 practice), round, players in play; then the body, then both players
    private void saveMatch(DataStream out) {
        // Practice is saved as kind 1 with round 0.
        int kind = 0;
        int round = mode;
        if (mode == 2) {
            kind = 1;
            round = 0;
        }
        // kind, round and total are read before the match is built, so loadMatch starts at
        // current. The order here must match loadMatch.
        out.writeByte((byte) kind);
        out.writeByte((byte) round);
        out.writeByte((byte) total);
        out.writeByte((byte) current);
        out.writeByte((byte) frame);
        out.writeByte(flag(finished));
        out.writeByte((byte) result);
        out.writeByte(flag(frameDone));
        out.writeShort(lastPins);
        for (int i = 0; i < 2; i++) {
            players[i].save(out);
        }
    }

    private void loadMatch(DataStream in) {
        current = in.readByte();
        frame = in.readByte();
        finished = in.readByte() == 1;
        locked = !finished;    // a match read back is continued at the next start unless it was over
        result = in.readByte();
        frameDone = in.readByte() == 1;
        lastPins = in.readShort();
        int cardMode = 0;
        if (mode == 2) {
            cardMode = 1;
        }
        // Existing players are released and rebuilt from the stream. A kind byte is read before
        // each one, and 1 means an AI Sim (type 24) that then gets its defaults.
        for (int i = 0; i < 2; i++) {
            if (players[i] != null) {
                players[i].release();
            }
            int kind = in.readByte();
            int type = 42;
            if (kind == 1) {
                type = 24;
            }
            GameObject player = new GameObject(kind, type);
            player.loadState(in, cardMode);
            if (kind == 1) {
                player.loadDefaults();
            }
            players[i] = player;
        }
    }

    private static byte flag(boolean value) {
        if (value) {
            return 1;
        }
        return 0;
    }

    public final void release() {
        // A match releases its players, while a card drops only its arrays.
        if (players != null) {
            for (int i = 0; i < players.length; i++) {
                if (players[i] != null) {
                    players[i].release();
                }
                players[i] = null;
            }
            players = null;
            return;
        }
        flags = null;
        frameScores = null;
    }
}

/*
 * Drives one shared match through reflection helpers: a throw is set up on its motion body from
 * meter values, stepped until it settles, and judged by the mask of pins down and by the ball's
 * bounds flags. Other cases write the packed meter word to probe the foul limit. The AI's throw is
 * checked against its table entry. `roll` and `resolveThrow` both change the same `game` object,
 * so each case sets what it needs before reading back.
 */
package bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;
import static testsupport.Pets.call;
import static testsupport.Pets.get;
import static testsupport.Pets.num;
import static testsupport.Pets.set;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Throw rules: the ball and pins of PhysicsBody (16.16 fixed point) run until they settle, a ball
 * off the lane is a gutter ball, too much power a foul, and the AI's throw from its bundle 1 table.
 */
public class ThrowTest {

    /**
     * Fetched once in `boot` and reused by every case, so state a case leaves behind stays on this
     * object.
     */
    static Object game;

    @BeforeClass
    public static void boot() throws Exception {
        // The engine is brought up before its `match` field is read; this runs once for the class.
        firstRun();
        game = get(engine(), "match");
    }

    /**
     * Position, power and aim pass through this conversion; spin takes `toSigned` instead.
     */
    static int unit(int meter) {
        return (Integer) statCall("GameObject", "toUnit", meter);
    }

    /** A ball from that lane position, power, aim and spin (meter values 0-255) at the full rack, run until it settles. */
    static Object roll(int position, int power, int aim, int spin) {
        Object body = get(game, "motionState");
        return locked(() -> {
            // Reset comes before the new throw parameters, so a roll begins from the reset state
            // rather than from the previous roll's end.
            call(body, "reset", unit(position), (short) 0);
            call(body, "setPosition", unit(position), unit(power), unit(aim), statCall("GameObject", "toSigned", spin));
            // The loop takes at most 100 steps and stops once `moving` turns true; the assertion
            // below treats that flag as settled, so it fails only when 100 steps pass without it.
            for (int i = 0; i < 100 && !(Boolean) get(body, "moving"); i++) {
                call(body, "step");
            }
            assertTrue("settled", (Boolean) get(body, "moving"));
            return body;
        });
    }

    /**
     * `activeMask` is a short widened to int; 1023 has its ten low bits set.
     */
    static int down(Object body) {
        return (Short) call(body, "activeMask");
    }

    @Test
    public void aStraightBallSettlesWithThePinsItKnockedDownASlowerOneLeavesSome() {
        // All meters are at mid value 128, and power 200 is below the 240 foul line checked later.
        Object strike = roll(128, 200, 128, 128);
        assertEquals(1023, down(strike));
        assertFalse((Boolean) get(get(strike, "leader"), "hitBounds"));
        // At power 60 the mask must be neither empty nor full; its binary form is the failure
        // message.
        int leave = down(roll(128, 60, 128, 128));
        assertTrue(Integer.toBinaryString(leave), leave != 0 && leave != 1023);
    }

    @Test
    public void aPinLyingTippedPastSixtyDegreesTakesItsLargestSize() {
        Set<Integer> sizes = new HashSet<>(); // radius of the pins fallen and lying (mode 16) tipped past 60 degrees (1.05 in 16.16)
        for (Object pin : (Object[]) get(roll(128, 200, 128, 128), "children")) {
            if (num(pin, "mode") == 16 && num(pin, "frequency") > 68813) {
                sizes.add(num(pin, "radius"));
            }
        }
        // Every pin matching the filter must share the single radius 7185.
        assertEquals(Set.of(7185), sizes);
    }

    @Test
    public void aBallAimedOffTheLaneIsAGutterBallKnockingNothing() {
        Object gutter = roll(40, 200, 0, 128);
        assertEquals(0, down(gutter));
        assertTrue((Boolean) get(get(gutter, "leader"), "hitBounds"));
        // A gutter ball sets `hitBounds` but leaves `dirty` false.
        assertFalse((Boolean) get(get(gutter, "leader"), "dirty"));
    }

    @Test
    public void powerFrom240IsAFoul() {
        // Power sits in bits 16-23 of `capacity`: the mask 0xff00ffff clears that byte and keeps
        // the other three, and `239 << 16` writes the value below the limit.
        int meters = num(game, "capacity");
        set(game, "capacity", meters & 0xff00ffff | 239 << 16);
        assertFalse((Boolean) call(game, "isFoul"));
        set(game, "capacity", meters & 0xff00ffff | 240 << 16);
        assertTrue((Boolean) call(game, "isFoul"));
    }

    @Test
    public void theAiThrowsItsTablesAimWithTwoMetersJitteredWithinItsSpread() {
        // The match is built inside `locked`; setting `current` to 1 gives the turn to player 1,
        // the AI.
        Object match = locked(() -> make("Match", 0, 0, 2, new int[] {1, 3}, null, new int[] {0, 0}, 0));
        set(match, "current", 1);
        Object ai = ((Object[]) get(match, "players"))[1];
        Object tables = get(engine(), "extraState");
        // The table entry for the AI is found at index `capacity * 2` of `values`.
        int table = ((int[]) get(tables, "values"))[num(ai, "capacity") * 2];
        if (num(ai, "position") == 1) { // the other hand: position, aim and spin mirrored
            // XOR with 0xff turns each of the three flipped bytes into 255 minus itself, e.g. 0x40
            // becomes 0xBF; bits 16-23 are left as they are.
            table ^= 0xff00ffff;
        }
        // The spread is the largest value in `scores`; no meter byte may differ from the table by
        // more.
        int spread = 0;
        for (int s : (int[]) get(tables, "scores")) {
            spread = Math.max(spread, s);
        }
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 20; i++) {
            // `resolveThrow` needs the match in `battle` and phase 6; it leaves the result in
            // `capacity`.
            int meters = locked(() -> {
                set(game, "battle", match);
                set(game, "phase", 6);
                invoke(game, "resolveThrow");
                return num(game, "capacity");
            });
            int exact = 0;
            // Each of the four bytes is compared: for table 0x..EE.. and result 0x..F0.. at shift
            // 16, d is 2. At least two bytes must match exactly, and the 20 throws must give more
            // than one distinct value.
            for (int shift = 0; shift < 32; shift += 8) {
                int d = Math.abs((meters >> shift & 0xff) - (table >> shift & 0xff));
                assertTrue(Integer.toHexString(meters), d <= spread);
                exact += d == 0 ? 1 : 0;
            }
            assertTrue(Integer.toHexString(meters), exact >= 2);
            seen.add(meters);
        }
        assertTrue(seen.size() > 1);
    }
}

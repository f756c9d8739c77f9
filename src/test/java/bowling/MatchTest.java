/*
 * Works directly on Match objects built by make, without going through screens. One test covers a
 * practice match's pin toggling, set-up cycling and apply. Another writes a card to an in-memory
 * GameObject stream in full and compact form, then reads it into a fresh Match. boot runs a first
 * run once so the engine exists before the tests.
 */
package bowling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testsupport.Bowling.*;
import static testsupport.Pets.call;
import static testsupport.Pets.get;
import static testsupport.Pets.num;
import static testsupport.Pets.set;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules on Match: the practice pin set-up, and a card saved in full and compact form read back equal. */
public class MatchTest {

    @BeforeClass
    public static void boot() throws Exception {
        firstRun();
    }

    @Test
    public void practicePinsAreToggledCycledThroughTheSetUpsAndAppliedAFullRackWhenAllAreDown() {
        Object practice = locked(() -> make("Match", 2));
        Object player = ((Object[]) get(practice, "players"))[0];
        call(practice, "togglePin", 6);
        call(practice, "togglePin", 9);
        call(practice, "togglePin", 0);
        call(practice, "togglePin", 6);
        // Pin 6 was toggled twice and cancels out, leaving bits 0 and 9: 1 + 512 = 513.
        assertEquals(1 | 1 << 9, num(player, "previousPins"));
        // nextPins steps 447 to 959 and 959 to 1006, while 1, which is not among these masks,
        // gives 0.
        assertEquals(List.of((short) 1006, (short) 959, (short) 0),
                List.of(call(practice, "nextPins", (short) 959), call(practice, "nextPins", (short) 447),
                        call(practice, "nextPins", (short) 1)));
        call(practice, "apply");
        assertEquals(1 | 1 << 9, num(player, "pinMask"));
        set(player, "previousPins", (short) 1023);
        call(practice, "apply");
        // With all ten bits set (1023) in previousPins, apply yields a pinMask of 0.
        assertEquals(0, num(player, "pinMask"));
    }

    /** A memory stream of the game's (a GameObject of type 6 over a byte buffer). */
    static Object stream() {
        // The 512-byte buffer leaves ample room for both card forms, which take 31 and 19 bytes.
        Object s = make("GameObject", statCall("GameObject", "textOf", "memory"), 5);
        set(s, "type", (byte) 6);
        set(s, "byteBuf", new byte[512]);
        set(s, "scratch", new byte[4]);
        set(s, "position", 0);
        return s;
    }

    /**
     * The int arrays are turned into strings because list equality on arrays compares identity,
     * not contents.
     */
    static List<Object> fields(Object card) {
        return List.of(get(card, "frame"), get(card, "ball"), get(card, "lastBall"), get(card, "result"),
                get(card, "index"), get(card, "frameDone"), Arrays.toString((int[]) get(card, "flags")),
                Arrays.toString((int[]) get(card, "frameScores")));
    }

    @Test
    public void aCardSavedInFullOrCompactFormIsReadBackEqual() {
        Object player = newPlayer();
        // The balls include a strike, a spare, a foul (-1) and another strike, so the card has
        // several flags and scores to carry.
        roll(player, 10, 7, 3, -1, 4, 10);
        ball(player, (short) 447, false, false); // a split
        Object card = get(player, "battle");
        int[] sizes = new int[2];
        String[][] forms = {{"save", "load"}, {"saveCompact", "loadCompact"}};
        for (int i = 0; i < 2; i++) {
            Object out = stream();
            call(card, forms[i][0], out);
            sizes[i] = num(out, "position");
            set(out, "position", 0);
            Object read = make("Match", 0);
            call(read, forms[i][1], out);
            assertEquals(forms[i][1], fields(card), fields(read));
            // The reader must stop exactly where the writer stopped.
            assertEquals(sizes[i], num(out, "position"));
        }
        assertArrayEquals(new int[] {31, 19}, sizes);
    }
}

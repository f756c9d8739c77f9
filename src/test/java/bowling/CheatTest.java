package bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;
import static testsupport.Pets.get;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Cheat codes, typed in a game after key 5 held 3 s; a code wrongly typed does nothing. */
public class CheatTest {

    Object cheat;

    @Before
    public void aimingTheFirstBall() throws Exception {
        GameTest.start(GameTest.opponents(), 6); // alone
        await(1);
        cheat = get(engine(), "cheat");
    }

    /** Key 5 held 3 s (the game's key 12), then the keys of a code. */
    static void code(char... keys) {
        press('5');
        // 31 steps of 100 ms hold the key 3.1 s, just past the 3 s needed.
        for (int i = 0; i < 31; i++) {
            advance(100);
        }
        release('5');
        assertTrue((Boolean) get(engine(), "cheat.hasPendingEvent"));
        for (char k : keys) {
            key(k);
        }
    }

    List<Boolean> flags() {
        boolean[] f = (boolean[]) get(cheat, "dirtyFlags");
        return List.of(f[0], f[1], f[2], f[3]);
    }

    @Test
    public void code1111StrikesTheNextBall() {
        code('1', '1', '1', '1');
        assertEquals(List.of(true, false, false, false), flags());
        // From the right edge this ball would end in the gutter; the code makes it a strike.
        bowl(255, 200, 128, 128); // from the right edge: a gutter ball but for the code
        assertEquals(10, testsupport.Pets.call(card(0), "pinsAt", 0, 0));
        await(1); // the game goes on: the next frame
    }

    @Test
    public void anUnknownCodeOrOneCancelledWithPoundDoesNothing() {
        code('5', '5', '5', '5');
        assertFalse((Boolean) get(cheat, "hasPendingEvent"));
        // The pound key cancels, so the 11 after it completes no code.
        code('1', '1', '#', '1', '1');
        assertFalse((Boolean) get(cheat, "hasPendingEvent"));
        assertEquals(List.of(false, false, false, false), flags());
    }
}

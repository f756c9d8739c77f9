package bowling;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static testsupport.Bowling.*;
import static testsupport.Pets.get;
import static testsupport.Pets.num;

import org.junit.Before;
import org.junit.Test;

/** The New player screen a first run leads to after the title. */
public class ProfileTest {

    Object screen;
    Object field;

    @Before
    public void newPlayer() throws Exception {
        firstRun();
        key(FIRE);
        screen = hurry(PROFILE);
        field = get(engine(), "inputTarget"); // the name field (GameScene mode 9) has the keys
        freeze(); // the multi-tap letter commits after a pause: the clock is stepped
    }

    /** Keypad groups, each one letter (a key pressed that many times), a pause after each. */
    void type(String... groups) {
        for (String g : groups) {
            for (char c : g.toCharArray()) {
                key(c);
            }
            // A pause of 1100 ms lets the multi-tap letter commit. The next group therefore starts
            // a new letter even on the same key, so "66", "66" gives two N.
            advance(1100);
        }
    }

    String typed() {
        return shown(get(field, "textLabel"));
    }

    Object profile() {
        return get(engine(), "profile");
    }

    @Test
    public void aNameTypedOnTheKeypadASimAndColoursArePickedSavedShownHomeAndReadAtTheNextStart() throws Exception {
        // On the keypad 2 gives A, 66 gives N, and 6 gives M.
        type("2", "66", "66", "6");
        assertEquals("ANNM", typed());
        // While the name has text, the right label offers clear.
        assertEquals(source("en", "clear"), shown(get(screen, "rightLabel")));
        // CLEAR deletes the last letter only.
        key(CLEAR);
        assertEquals("ANN", typed());
        key(DOWN, RIGHT); // the Sim: the second of six
        // bytesRead counts from 0, so 1 is the second Sim.
        assertEquals(1, num(profile(), "bytesRead"));
        assertEquals(1, num(screen, "selectedIndex")); // its preview
        key(DOWN, DOWN, RIGHT, RIGHT, DOWN, RIGHT); // shirt 2, trousers 1
        // The selection buffer holds the shirt first, then the trousers.
        assertArrayEquals(new byte[] {2, 1}, (byte[]) get(get(profile(), "selection"), "byteBuf"));
        key(SOFT_LEFT); // Done
        choose(list(hurry(4)), 49); // the Sim's mood, as a new player's first screen; its Menu item
        key(FIRE);
        // The greeting shows the name as typed, in capitals.
        assertEquals(source("en", "hello") + "ANN", shown(entry(hurry(HOME), 4)));
        // After a restart the saved profile is read back with the same name, Sim and colours.
        pick("en", false);
        screen(DIALOG);
        assertEquals("ANN", name());
        assertEquals(1, num(profile(), "bytesRead"));
        assertArrayEquals(new byte[] {2, 1}, (byte[]) get(get(profile(), "selection"), "byteBuf"));
    }

    @Test
    public void anEmptyNameIsAskedForAgain() throws Exception {
        key(SOFT_LEFT);
        Object dialog = hurry(DIALOG);
        assertEquals(source("en", "msg_info"), shown(entry(dialog, 7)));
        // Nothing has been saved, so the name stays empty.
        assertEquals("", name());
        key(SOFT_RIGHT); // its one key (action 1, back)
        hurry(PROFILE);
    }
}

package com.cyreria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import testsupport.Midp;

/** The bundle's start as a user goes through it: language screen, game menu, fire starts the JAD's game. */
public class SelectorTest {

    static final int HIGHLIGHT = 0xE07B00; // image 24, the chosen language row
    static final int FRAME = 0xFFA825;     // the orange frame of the chosen menu item

    /** Row (0..4) of the highlighted language, -1 if none. */
    static int languageRow() {
        Image s = Midp.screen();
        // Rows are 54 pixels high, so the first highlight pixel in column 25 gives the row. For
        // example, y = 60 gives row 1.
        for (int y = 0; y < 296; y++) {
            if (Midp.rgb(s, 25, y) == HIGHLIGHT) {
                return y / 54;
            }
        }
        return -1;
    }

    /** Top of the orange frame on the game menu, -1 if none. */
    static int frameY() {
        Image s = Midp.screen();
        // The first frame-coloured pixel from the top of column 1 is the top of the frame.
        for (int y = 0; y < 320; y++) {
            if (Midp.rgb(s, 1, y) == FRAME) {
                return y;
            }
        }
        return -1;
    }

    /** startApp calls the probe game got in the running bundle. */
    static int started() {
        try {
            // The counter is read by reflection from the class the running bundle loaded. A
            // reflection failure fails the test.
            return Midp.midletClass("testsupport.ProbeGame").getField("started").getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void languageThenMenuThenFireStartsTheGameTheJadNames() throws Exception {
        Midp.property("microedition.locale", "pt-BR");
        // Here Game-1 names a missing class and Game-2 the probe, so a counted start proves the
        // second item was fired.
        Midp.start("com.cyreria.Selector", "Game-1: Sims Bowling, , NoSuchGame",
                "Game-2: Sims Pets, /pets.png, testsupport.ProbeGame");
        assertEquals(0, languageRow());
        Midp.key(56);                          // 8: down to Français
        assertEquals(1, languageRow());
        Midp.key(53);                          // 5: choose
        assertEquals("Plus de jeux", ((String[]) Midp.field(Midp.current(), "localText"))[0]);
        int first = frameY();
        // The frame starts on the first game, in the top 100 pixels.
        assertTrue("frame on the first game", first >= 0 && first < 100);
        Midp.key(-2);
        assertTrue("frame moves down to the Pets game", frameY() > first + 100);
        Midp.key(-5);
        assertTrue("Game-2 started", Midp.await(() -> started() == 1, 3000));
        assertEquals("Please wait screen", 0x101010, Midp.rgb(Midp.screen(), 5, 5));
    }
}

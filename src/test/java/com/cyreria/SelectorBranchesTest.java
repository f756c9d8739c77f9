/*
 * Starts the selector MIDlet under a chosen locale and a set of JAD lines, then reads the screen
 * through `SelectorTest`'s pixel helpers to see which branch it took: the menu in a language or
 * the language screen, wrap-around on both lists, the more-games item and its buy URIs, and exit
 * on the right soft key. Each case calls `start` again, so the runs are kept apart.
 */
package com.cyreria;

import static com.cyreria.SelectorTest.frameY;
import static com.cyreria.SelectorTest.languageRow;
import static com.cyreria.SelectorTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import testsupport.Midp;

/** The branches the selector's jobs rest on: locale choice, more-games attributes, menu wrap-around, exit. */
public class SelectorBranchesTest {

    /**
     * Game-1 names the probe class whose `startApp` calls are counted. Game-2 names a class that
     * does not exist, so only Game-1 can register as started.
     */
    static final String GAME_1 = "Game-1: Sims Bowling, , testsupport.ProbeGame";
    static final String GAME_2 = "Game-2: Sims Pets, , NoSuchGame";

    /**
     * The locale is set before the MIDlet starts. The two game lines always come first, with any
     * extra JAD lines after them.
     */
    static void start(String locale, String... jad) throws Exception {
        Midp.property("microedition.locale", locale);
        String[] lines = new String[jad.length + 2];
        lines[0] = GAME_1;
        lines[1] = GAME_2;
        System.arraycopy(jad, 0, lines, 2, jad.length);
        Midp.start("com.cyreria.Selector", lines);
    }

    static String title() throws Exception {
        // The first entry of the current screen's `localText` is the text used to identify the
        // menu language.
        return ((String[]) Midp.field(Midp.current(), "localText"))[0];
    }

    @Test
    public void aKnownLocaleOpensTheMenuInItsLanguageAnyOtherTheLanguageScreen() throws Exception {
        // A locale with or without a region opens the menu in that language; a frame at y >= 0
        // shows the menu is up.
        String[][] cases = {{"en", "More games"}, {"fr-FR", "Plus de jeux"}, {"it", "Altri giochi"},
            {"de-AT", "Mehr Spiele"}, {"es", "M\u00e1s juegos"}};
        for (String[] c : cases) {
            start(c[0]);
            assertEquals(c[0], c[1], title());
            assertTrue(c[0], frameY() >= 0);
        }
        // A locale outside these five opens the language screen on row 0 with no menu frame.
        start("pt");
        assertEquals(0, languageRow());
        assertEquals(-1, frameY());
    }

    @Test
    public void languageScreenWrapsBothWays() throws Exception {
        start("pt");
        // Up from row 0 wraps to row 4, and down from row 4 wraps back to 0.
        Midp.key(-1);
        assertEquals(4, languageRow());
        Midp.key(-2);
        assertEquals(0, languageRow());
        Midp.key(50, 50);                      // 2, 2: up twice
        assertEquals(3, languageRow());
        Midp.key(-6);                          // left soft key chooses Deutsch
        assertEquals("Mehr Spiele", title());
    }

    @Test
    public void gameMenuWrapsAndRightSoftKeyExits() throws Exception {
        start("en");
        int top = frameY();
        Midp.key(-1);                          // up from the first game: the last one
        assertTrue(frameY() > top);
        Midp.key(-2);                          // down from the last: the first again
        assertEquals(top, frameY());
        Midp.key(-7);
        assertTrue(Midp.destroyed());
    }

    @Test
    public void moreGamesItemListsTheJadProductsAndOpensTheirBuyUris() throws Exception {
        // All three spellings of the setting, including the one with a trailing space, must enable
        // the item. XYZ has no buy URI, so only TET and HPP are listed.
        for (String impl : new String[] {"wap", "static", "WapStatic "}) {
            start("en", "MG_Impl: " + impl, "MG_PRODUCTS: TET,XYZ,HPP",
                    "MG_BUYURI_TET: http://example.com/tet", "MG_BUYURI_HPP: http://example.com/hpp");
            Midp.key(-1, -5);                  // up to the last item, more games; fire opens it
            assertEquals(impl, -1, frameY());  // no frame, and not the black "Please wait" screen
            // The pixel colour at (5, 5) tells the more-games screen apart from the dark wait
            // screen.
            assertEquals(impl, 0x004D8F, Midp.rgb(Midp.screen(), 5, 5));
        }
        Midp.key(-2, -2, -5);                  // two products: down twice wraps to TET
        Midp.key(56, 53);                      // 8, 5: HPP
        assertEquals(List.of("http://example.com/tet", "http://example.com/hpp"), Midp.requests);
        Midp.key(-7);                          // back
        // Back returns to the menu with the frame low on the last item, and the MIDlet is still
        // running.
        assertTrue(frameY() > 200);
        assertFalse(Midp.destroyed());
    }

    @Test
    public void withoutValidMoreGamesAttributesTheMenuHasTwoGames() throws Exception {
        // Each case lacks a usable pair: no attributes, `off`, an unknown implementation, products
        // with no buy URIs, or no product list. The menu is then two games long, so two presses of
        // down wrap back to Game-1.
        String[][] cases = {{}, {"MG_Impl: off", "MG_PRODUCTS: TET"}, {"MG_Impl: other", "MG_PRODUCTS: TET"},
            {"MG_Impl: wap", "MG_PRODUCTS: XYZ,ABC"}, {"MG_Impl: wap"}};
        for (String[] c : cases) {
            start("en", c);
            Midp.key(-2, -2, -5);              // down twice wraps to the first game; fire starts Game-1
            assertTrue(String.join(",", c), Midp.await(() -> started() == 1, 3000));
        }
    }
}

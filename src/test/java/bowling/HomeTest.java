/*
 * Drives the home menu of the running game through key presses and checks what each screen shows
 * or saves. Each test reaches home through StartTest. It then opens an entry with open and reads
 * fields of the engine, its profile and the widgets on screen. Statistics and options are also
 * checked after the game is ended and started again, so the saved values must survive a restart.
 */
package bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;
import static testsupport.Pets.call;
import static testsupport.Pets.get;
import static testsupport.Pets.num;

import java.util.List;

import org.junit.Test;

import testsupport.Midp;

/** The home menu's statistics, mood, options, about and more games. */
public class HomeTest {

    /**
     * Selects the action on the home list, presses FIRE and returns what hurry yields for that
     * mode, so callers can read that screen's widgets directly.
     */
    static Object open(Object home, int action, int mode) {
        choose(list(home), action);
        key(FIRE);
        return hurry(mode);
    }

    static Object profile() {
        return get(engine(), "profile");
    }

    /**
     * These three profile fields are compared before and after the option rows are switched, so a
     * failure shows which value moved.
     */
    static List<Object> options() {
        return List.of(get(profile(), "pinMask"), get(profile(), "replayMark"), get(profile(), "active"));
    }

    @Test
    public void theStatisticsShowTheGamesRecordedAndSaved() throws Exception {
        StartTest.home();
        RecordsTest.game(RecordsTest.times(20, 3)); // 60
        RecordsTest.game(RecordsTest.times(21, 5)); // 150, clean
        Midp.endBowling(); // saved as the game ends
        Object stats = open(StartTest.again(), 73, 1);
        List<String> shown = texts(call(call(list(stats), "item", 0), "child", 1));
        // The two games give a higher score of 150 and a mean of (60 + 150) / 2 = 105. Only the
        // last four texts of the row are compared.
        assertEquals(List.of("150", "105", "1", "0"), shown.subList(shown.size() - 4, shown.size()));
    }

    @Test
    public void theMoodScreenShowsTheSimsMoodOnItsBar() throws Exception {
        Object mood = open(StartTest.home(), 57, 4);
        int position = num(get(get(engine(), "save"), "profile"), "position");
        Object bar = entry(mood, 7);
        // The bar height is the unfilled share of the 0 to 1000 mood, scaled to 100: a position of
        // 400 gives (1000 - 400) * 100 / 1000 = 60. The height is polled for up to ten seconds
        // rather than read once.
        assertTrue(await(() -> num(bar, "height") == (1000 - position) * 100 / 1000, 10000));
        key(SOFT_RIGHT); // Back
        hurry(HOME);
    }

    @Test
    public void optionsTurnedOffAreSavedAndReadAtTheNextStart() throws Exception {
        Object options = open(StartTest.home(), 52, 2);
        assertEquals(List.of((short) 191, true, true), options());
        key(RIGHT, DOWN, RIGHT, DOWN, RIGHT); // sound, intro screens, vibration: off
        // Turning the three rows off clears the mask from 191 to 0 and sets both flags to false.
        assertEquals(List.of((short) 0, false, false), options());
        for (int row = 0; row < 3; row++) {
            // Each row's second child now has index 1 selected.
            assertEquals(1, num(call(call(list(options), "item", row), "child", 1), "selected"));
        }
        key(SOFT_RIGHT);
        hurry(HOME);
        // After a restart the sound prompt starts on No, because the saved mask is 0, and the
        // options read back as they were saved.
        pick("en", false);
        assertEquals(124, selected(list(screen(DIALOG)))); // sound: No
        assertEquals(List.of((short) 0, false, false), options());
    }

    @Test
    public void aboutShowsTheVersionTheJadsVersionIsComparedWith() throws Exception {
        String version = shown(entry(open(StartTest.home(), 37, 10), 4));
        assertTrue(version, version.contains("1.26.54") && !version.contains("Error"));
        version = shown(entry(open(StartTest.home("MIDlet-Version: 1.0.0"), 37, 10), 4));
        // With the JAD declaring MIDlet-Version 1.0.0, the about text shows the same version with
        // -Error appended.
        assertTrue(version, version.contains("1.26.54-Error"));
    }

    @Test
    public void aWrappedTextOfManyLinesIsBrokenAtEachOfThem() throws Exception {
        Object text = entry(open(StartTest.home(), 37, 10), 4); // the about text, wrapped
        String lines = "a\r".repeat(60) + "end";
        // Sixty "a\r" pieces and a final "end" give 60 breaks, hence 61 lines.
        locked(() -> call(text, "setText", statCall("GameObject", "textOf", lines)));
        assertEquals(61, num(text, "lineCount"));
    }

    @Test
    public void moreGamesWithoutTheJadsLinkShowTheMainMenuWithoutItsMoreGamesItem() throws Exception {
        Object menu = open(StartTest.home("MoreGames_Impl: none"), 81, 21);
        assertFalse((Boolean) get(call(list(menu), "item", 4), "visible"));
        // No platform request is made, so nothing is opened outside the game.
        assertEquals(List.of(), testsupport.Midp.requests);
    }
}

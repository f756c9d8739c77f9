package bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;
import static testsupport.Pets.get;
import static testsupport.Pets.num;

import java.util.List;

import org.junit.Test;

/** From the pause menu of a game, practice, the score card, resume, save and quit. */
public class PauseTest {

    /** A game against the AI with its first ball bowled (8 pins) or not, then the pause menu (the game's right soft key). */
    static Object paused(boolean bowled) throws Exception {
        play(StartTest.home());
        if (bowled) {
            // This middle ball at power 60 knocks down 8 pins, which the tests below count on.
            bowl(128, 60, 128, 128);
        }
        await(1);
        key(SOFT_RIGHT);
        // Screen 8 is the pause menu.
        return hurry(8);
    }

    static void menu(Object paused, int action) {
        choose(list(paused), action);
        key(FIRE);
    }

    static Object player() {
        // Index 0 is the first player, Ann.
        return ((Object[]) get(get(game(), "battle"), "players"))[0];
    }

    @Test
    public void practicePinsAreSetOnTheKeypadThenBowledAtBallAfterBall() throws Exception {
        menu(paused(false), 105); // Practice
        hurry(GAME);
        assertTrue((Boolean) testsupport.Pets.call(get(game(), "battle"), "isPractice"));
        await(1);
        key('#'); // set-up
        assertEquals(7, num(game(), "phase"));
        key('1', '2', '3', '4', '5', '6', '8', '9'); // down: all but the 7 and 10 pins
        // Bits 6 and 9 stay clear: 1023 - 64 - 512 = 959, with the 7 and 10 pins standing.
        assertEquals(1023 - (1 << 6) - (1 << 9), num(player(), "previousPins"));
        key(FIRE);
        bowl(128, 60, 128, 128); // through the middle, between them
        // A result of 10 is a miss, since the ball passes between the two pins.
        assertEquals(10, num(get(player(), "battle"), "result")); // a miss
        assertEquals(1023 - (1 << 6) - (1 << 9), num(player(), "pinMask")); // the same set-up next
    }

    @Test
    public void theScoreCardShowsTheBallsBowledAndBothPlayers() throws Exception {
        menu(paused(true), 70);
        List<String> card = texts(hurry(0));
        assertEquals(List.of("1", "8", " ", " ", "2"), card.subList(1, 6));
        // The names sit between the "Total" heading and "OK". A change to either label's text
        // breaks this slice.
        List<String> names = card.subList(card.indexOf("Total") + 1, card.indexOf("OK"));
        assertEquals(card.toString(), 2, names.size()); // Ann and her opponent
        assertEquals("Ann", names.get(0));
        key(SOFT_RIGHT); // OK
        hurry(8);
    }

    @Test
    public void resumeGoesOnWithTheBallAndTheOptionsComeBackToTheMenu() throws Exception {
        Object paused = paused(true);
        // Action 53 opens screen 2, and its right soft key leads back to the pause menu.
        menu(paused, 53);
        hurry(2);
        key(SOFT_RIGHT);
        menu(hurry(8), 83); // Resume
        hurry(GAME);
        await(1);
        // Ball 1 is the second ball of the frame, so resuming does not restart the frame.
        assertEquals(1, num(card(0), "ball"));
        // The eight pins already down are carried into the resumed ball.
        assertEquals(8, Integer.bitCount(num(player(), "previousPins")));
    }

    @Test
    public void aMatchSavedAndQuitResumesAfterARestartAtItsFrameBallAndPins() throws Exception {
        menu(paused(true), 95); // Save and quit
        // Screen 21 is the main menu.
        hurry(21); // the main menu
        pick("en", false);
        screen(DIALOG);
        key(FIRE);
        hurry(4); // the mood, "Continue"
        key(SOFT_LEFT);
        hurry(18);
        key(SOFT_LEFT);
        hurry(GAME);
        await(1);
        // The saved match comes back at frame 0, ball 1, with 8 pins for the first ball.
        assertEquals(List.of(0, 1, 8), List.of(num(card(0), "frame"), num(card(0), "ball"), testsupport.Pets.call(card(0), "pinsAt", 0, 0)));
        assertEquals(8, Integer.bitCount(num(player(), "previousPins")));
    }
}

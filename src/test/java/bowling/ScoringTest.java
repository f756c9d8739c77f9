/*
 * Checks ten-pin scoring on one player's card by rolling balls and reading the card's fields.
 * frameScores holds the running total for each frame, or -1 while a frame waits for its bonus
 * balls. total and frame follow play, and bowling says whether the card still takes balls. boot
 * runs a first run once for the class, and each test calls newCard to start from a fresh player.
 */
package bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;
import static testsupport.Pets.call;
import static testsupport.Pets.get;
import static testsupport.Pets.num;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The scoring rules, on a player's card as GameObject.recordThrow (the scoring driver) and
 * Match keep it: each ball is the mask of pins down, carried within a frame as the game carries it.
 */
public class ScoringTest {

    /**
     * The current player, replaced by newCard so that cards are not carried from one check to the
     * next.
     */
    Object player;

    @BeforeClass
    public static void boot() throws Exception {
        firstRun();
    }

    Object card() {
        return get(player, "battle");
    }

    void newCard() {
        player = newPlayer();
    }

    void roll(int... balls) {
        testsupport.Bowling.roll(player, balls);
    }

    List<Integer> scores() {
        List<Integer> r = new ArrayList<>();
        for (int s : (int[]) get(card(), "frameScores")) {
            r.add(s);
        }
        return r;
    }

    @Test
    public void aStrikeScoresTheNextTwoBallsAndASpareTheNextOneOnceThrown() {
        newCard();
        roll(10);
        // A strike waits for two more balls, so frame 0 stays -1 after the 10 and the 7.
        assertEquals(-1, (int) scores().get(0));
        roll(7);
        assertEquals(-1, (int) scores().get(0));
        roll(3);
        // 10 + 7 + 3 gives 20, while the spare in frame 1 still waits.
        assertEquals(List.of(20, -1), scores().subList(0, 2));
        roll(4, 2);
        // The 4 completes the spare: 20 + 10 + 4 = 34. The open 4 and 2 add 6 to make 40, and
        // frame 3 is not yet bowled.
        assertEquals(List.of(20, 34, 40, -1), scores().subList(0, 4));
        assertEquals(40, num(card(), "total"));
        // frame counts from 0, so 3 is the fourth frame.
        assertEquals(3, num(card(), "frame"));
    }

    @Test
    public void theTenthFrameGivesAThirdBallOnlyAfterAStrikeOrASpare() {
        newCard();
        // Eighteen zero balls fill the first nine frames, leaving only the tenth.
        roll(new int[18]);
        roll(6, 3);
        // An open 6 and 3 ends the card with a total of 9.
        assertFalse((Boolean) get(card(), "bowling"));
        assertEquals(9, num(card(), "total"));
        newCard();
        roll(new int[18]);
        roll(6, 4);
        // A spare in the tenth keeps the card open for one more ball: 10 + 5 = 15.
        assertTrue((Boolean) get(card(), "bowling"));
        roll(5);
        assertFalse((Boolean) get(card(), "bowling"));
        assertEquals(15, num(card(), "total"));
        newCard();
        roll(new int[18]);
        // Three strikes in the tenth score 30 and then end the card.
        roll(10, 10, 10);
        assertFalse((Boolean) get(card(), "bowling"));
        assertEquals(30, num(card(), "total"));
    }

    @Test
    public void twelveStrikesArePerfect300() {
        newCard();
        for (int i = 0; i < 12; i++) {
            roll(10);
        }
        // Each strike followed by two more strikes adds 30, so the frames run 30, 60, and so on up
        // to 300.
        assertEquals(List.of(30, 60, 90, 120, 150, 180, 210, 240, 270, 300), scores());
        assertFalse((Boolean) get(card(), "bowling"));
        // index reads 12 after twelve strikes in a row.
        assertEquals(12, num(card(), "index")); // the strike streak
    }

    @Test
    public void aGutterGameScoresNothingEveryBallAGutterBall() {
        newCard();
        for (int i = 0; i < 20; i++) {
            // A ball of -2 is recorded with result 2 and no pins.
            roll(-2);
            assertEquals(2, num(card(), "result"));
        }
        assertEquals(List.of(0, 0, 0, 0, 0, 0, 0, 0, 0, 0), scores());
        assertFalse((Boolean) get(card(), "bowling"));
    }

    @Test
    public void aFoulScoresNoPinsAndTheNextBallFacesTheFullRack() {
        newCard();
        roll(-1);
        assertEquals(1, num(card(), "result"));
        // The foul records 12 at frame 0, ball 0, and leaves previousPins at 0, so the next ball
        // faces all ten pins.
        assertEquals(12, call(card(), "pinsAt", 0, 0));
        assertEquals(0, num(player, "previousPins"));
        // Ten pins on the ball after a foul count as a spare, recorded as 11.
        roll(10); // ten of the full rack: a spare
        assertEquals(11, call(card(), "pinsAt", 0, 1));
    }

    @Test
    public void aFirstBallLeavingPinsApartIsASplitMarkedOnTheCardALonePinIsNot() {
        newCard();
        // 1023 - 64 - 512 = 447 leaves bits 6 and 9, the 7 and 10 pins, standing, and the card
        // marks this ball.
        ball(player, (short) (1023 - (1 << 6) - (1 << 9)), false, false); // the 7 and 10 pins stand
        assertEquals(11, num(card(), "result"));
        assertEquals(true, call(card(), "isMarked", 0, 0));
        roll(0);
        assertEquals(10, num(card(), "result")); // a miss
        // 511 clears bit 9 only, leaving a single pin, which gets neither result 11 nor a mark.
        ball(player, (short) 511, false, false); // the 10 pin stands
        assertEquals(0, num(card(), "result"));
        assertEquals(false, call(card(), "isMarked", 1, 0));
    }
}

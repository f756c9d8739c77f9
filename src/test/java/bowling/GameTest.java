package bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;
import static testsupport.Pets.call;
import static testsupport.Pets.get;
import static testsupport.Pets.num;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** Issue 10, jobs 2-5: the opponent, a game against the AI or of two players, the scores and the match's end, vibration. */
public class GameTest {

    /** The opponent list of the Play screen from home (Ann plays Sim 1). */
    static Object opponents() throws Exception {
        choose(list(StartTest.home()), 101);
        key(FIRE);
        return call(call(list(screen(OPPONENT)), "item", 0), "child", 1);
    }

    /** From the opponent screen with that opponent chosen: Play, "Get ready" Play; the game, its clock stopped. */
    static void start(Object opponents, int sim) {
        while (num(opponents, "selected") != sim) {
            key(RIGHT);
        }
        key(SOFT_LEFT);
        screen(18);
        key(SOFT_LEFT);
        screen(GAME);
        freeze();
    }

    static int current() {
        return num(get(game(), "battle"), "current");
    }

    /** The total the scoreboard shows. */
    static String scoreboard() {
        return shown(call(call(get(get(testsupport.Bowling.current(), "animator"), "summaryFrame"), "child", 1), "child", 0));
    }

    @Test
    public void theOpponentListSkipsThePlayersOwnSimAndTheChoiceIsPlayed() throws Exception {
        Object sims = opponents();
        TreeSet<Integer> seen = new TreeSet<>();
        for (int i = 0; i < 7; i++) {
            key(RIGHT);
            seen.add(num(sims, "selected"));
        }
        assertEquals("Sims 0, 2-5 and none (6)", "[0, 2, 3, 4, 5, 6]", seen.toString());
        start(sims, 3);
        assertEquals(3, ((int[]) get(game(), "values"))[1]);
    }

    @Test
    public void aBallGoesThroughItsMetersRollsItsPinsAreCountedThenTheAiBowlsItsFrame() throws Exception {
        start(opponents(), 3);
        bowl(128, 60, 128, 128);
        int meters = num(game(), "capacity"); // position, power, aim, spin as the meters stood
        int[] wanted = {128, 60, 128, 128};
        for (int i = 0; i < 4; i++) {
            assertTrue(Integer.toHexString(meters), Math.abs((meters >>> 24 - 8 * i & 0xff) - wanted[i]) <= 8);
        }
        int first = Integer.bitCount((Short) locked(() -> call(get(game(), "motionState"), "activeMask")));
        assertTrue(first > 0 && first < 10);
        assertEquals(first, call(card(0), "pinsAt", 0, 0));
        bowl(128, 60, 128, 128);
        assertEquals(1, current());
        await(1); // the AI bowled its frame: the player's turn
        assertEquals(0, current());
        assertEquals(1, num(card(1), "frame"));
    }

    @Test
    public void twoPlayersTakeTurnsAndTheScoreboardShowsTheRunningTotal() throws Exception {
        choose(list(StartTest.home()), 54);
        key(FIRE);
        screen(17);
        key(SOFT_LEFT);
        screen(17); // the second player's Sim
        key(SOFT_LEFT);
        screen(18);
        key(SOFT_LEFT);
        screen(GAME);
        freeze();
        for (int player = 0; player < 2; player++) {
            bowl(128, 60, 128, 128);
            bowl(128, 60, 128, 128);
            await(1); // the ball's result panel, then the "next player" panel, each taken with fire
            assertEquals(1 - player, current());
        }
        assertEquals(String.valueOf(((int[]) get(card(0), "frameScores"))[0]), scoreboard());
    }

    /** Job 5: the ball dropping into the gutter vibrates (vibration on; the host plays no sound, the game goes on). */
    @Test
    public void aBallDroppingIntoTheGutterVibrates() throws Exception {
        start(opponents(), 3);
        bowl(255, 200, 128, 128); // from the right edge
        assertEquals(2, num(card(0), "result"));
        assertEquals(List.of(500), testsupport.Midp.vibrations);
    }

    /**
     * Also issue 11, job 3: the results. The tenth frame bowled (nine frames of gutter balls recorded before it),
     * the match is over with its total on the scoreboard, the mood screen shows its change, then the results
     * with the score, whose "Play again" starts a new match.
     */
    @Test
    public void aMatchIsOverAfterTheTenthFrameTheMoodThenTheResultsShown() throws Exception {
        start(opponents(), 6); // no opponent
        Object player = ((Object[]) get(get(game(), "battle"), "players"))[0];
        roll(player, new int[18]);
        bowl(128, 60, 128, 128);
        bowl(128, 60, 128, 128);
        assertTrue((Boolean) get(get(game(), "battle"), "finished"));
        int total = num(card(0), "total");
        assertTrue(total > 0 && total < 10);
        assertEquals(String.valueOf(total), scoreboard());
        key(FIRE);
        hurry(4);
        key(SOFT_LEFT);
        Object results = hurry(15);
        assertEquals(String.valueOf(total), shown(call(entry(results, 4), "child", 4)));
        choose(list(results), 111); // Play again
        key(FIRE);
        hurry(GAME);
        assertEquals(-1, call(card(0), "pinsAt", 0, 0));
    }
}

package bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;
import static testsupport.Pets.call;
import static testsupport.Pets.get;
import static testsupport.Pets.num;

import java.util.List;
import java.util.TreeSet;

import org.junit.Test;

/** The opponent, a game against the AI or of two players, the scores and the match's end, vibration. */
public class GameTest {

    /** The opponent list of the Play screen from home (Ann plays Sim 1). */
    static Object opponents() throws Exception {
        choose(list(StartTest.home()), 101);
        key(FIRE);
        // Action 101 opens Play; the second child of item 0 is the opponent selector.
        return call(call(list(screen(OPPONENT)), "item", 0), "child", 1);
    }

    /** From the opponent screen with that opponent chosen: Play, "Get ready" Play; the game, its clock stopped. */
    static void start(Object opponents, int sim) {
        // sim must be one the list offers, or this never stops.
        while (num(opponents, "selected") != sim) {
            key(RIGHT);
        }
        key(SOFT_LEFT);
        // Screen 18 is "Get ready"; its Play starts the game.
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
        // Seven presses go round the offered list at least once.
        for (int i = 0; i < 7; i++) {
            key(RIGHT);
            seen.add(num(sims, "selected"));
        }
        assertEquals("Sims 0, 2-5 and none (6)", "[0, 2, 3, 4, 5, 6]", seen.toString());
        start(sims, 3);
        // values[1] keeps the chosen opponent.
        assertEquals(3, ((int[]) get(game(), "values"))[1]);
    }

    @Test
    public void aBallGoesThroughItsMetersRollsItsPinsAreCountedThenTheAiBowlsItsFrame() throws Exception {
        start(opponents(), 3);
        bowl(128, 60, 128, 128);
        int meters = num(game(), "capacity"); // position, power, aim, spin as the meters stood
        int[] wanted = {128, 60, 128, 128};
        for (int i = 0; i < 4; i++) {
            // One byte per meter, position in the top byte: Java binds - before >>> and >>> before
            // &. A meter still moving is allowed 8 either way.
            assertTrue(Integer.toHexString(meters), Math.abs((meters >>> 24 - 8 * i & 0xff) - wanted[i]) <= 8);
        }
        // Each set bit of activeMask counts as a fallen pin; this first ball takes some pins but
        // not all.
        int first = Integer.bitCount((Short) locked(() -> call(get(game(), "motionState"), "activeMask")));
        assertTrue(first > 0 && first < 10);
        assertEquals(first, call(card(0), "pinsAt", 0, 0));
        bowl(128, 60, 128, 128);
        assertEquals(1, current());
        await(1); // the AI bowled its frame: the player's turn
        assertEquals(0, current());
        assertEquals(1, num(card(1), "frame"));
    }

    /** From home: "2 players", both players' Sims as offered, "Get ready"'s Play; the game, its clock stopped. */
    static void twoPlayers() throws Exception {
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
    }

    @Test
    public void twoPlayersTakeTurnsEachNamedOnTheTurnPanelAndTheScoreboardShowsTheRunningTotal() throws Exception {
        twoPlayers();
        for (int player = 0; player < 2; player++) {
            bowl(128, 60, 128, 128);
            bowl(128, 60, 128, 128);
            await(8); // the ball's result panel taken with fire: the "your turn" panel names the player to bowl next
            Object panel = get(testsupport.Bowling.current(), "optionsPanel");
            // labelA names the next player: "player2" after the first turn, "player1" after the
            // second.
            assertEquals(source("en", "player" + (2 - player)), shown(get(panel, "labelA")));
            await(1);
            assertEquals(1 - player, current());
        }
        assertEquals(String.valueOf(((int[]) get(card(0), "frameScores"))[0]), scoreboard());
    }

    /** Fire while the ball rolls skips to its end: nothing of that ball comes back in the next player's turn. */
    @Test
    public void aRollSkippedWithFireLeavesNoPinMapUpForTheNextPlayer() throws Exception {
        twoPlayers();
        bowl(128, 60, 128, 128);
        bowl(128, 60, 128, 128, true);
        await(8);
        for (int i = 0; i < 10; i++) {
            advance(150); // the turn panel read
        }
        key(FIRE);
        await(1);
        advance(1000);
        assertEquals(false, get(testsupport.Bowling.current(), "gamePanel.panelNode.visible"));
    }

    /** A two-player game whose Player 1 strikes its first ball (cheat 1111, typed after key 5 held 3 s). */
    static void playerOneStrikes() throws Exception {
        twoPlayers();
        await(1);
        CheatTest.code('1', '1', '1', '1');
        bowl(128, 60, 128, 128);
    }

    /**
     * A strike is replayed once its result is read; played to its end, the replay's lane view goes with it: the next
     * player aims on the game's own lane, under the Sim, with no pin map.
     */
    @Test
    public void aStrikesReplayPlayedToItsEndLeavesTheLaneToTheNextPlayer() throws Exception {
        playerOneStrikes();
        assertEquals(10, call(card(0), "pinsAt", 0, 0));
        // Up to 600 steps of 50 ms. Fire goes in on every fourth step, and only past phase 8, so
        // the replay is not skipped.
        for (int i = 0; i < 600 && num(game(), "phase") != 8; i++) {
            if (i % 4 == 3 && num(game(), "phase") > 8) {
                key(FIRE); // the result read; not the replay
            }
            advance(50);
        }
        assertEquals(8, num(game(), "phase"));
        key(FIRE);
        await(1);
        Object screen = testsupport.Bowling.current();
        assertEquals(List.of(false, false, true), List.of(get(screen, "infoPanel.visible"),
                get(screen, "gamePanel.panelNode.visible"), get(screen, "gamePanel.parent") == entry(screen, 56)));
    }

    /** A foul (the power meter stopped at its top), fire pressed again before its vibration ends: the game goes on. */
    @Test
    public void fireAgainAtOnceAfterAFoulShowsItsResultAndTheGameGoesOn() throws Exception {
        twoPlayers();
        await(1);
        key(FIRE);
        meterAt(2, 255); // the power meter at its top
        key(FIRE, FIRE);
        assertEquals(List.of(1, true), List.of(num(card(0), "result"), get(testsupport.Bowling.current(), "resultPanel.visible")));
        advance(600); // the vibration's end
        await(1);
        assertEquals(List.of(0, 1), List.of(current(), num(card(0), "ball")));
    }

    /** Whether a widget and all that hold it are visible. */
    static boolean showing(Object widget) {
        // Walks up the parent chain; one hidden holder hides the widget.
        for (Object w = widget; w != null; w = get(w, "parent")) {
            if (!(Boolean) get(w, "visible")) {
                return false;
            }
        }
        return true;
    }

    /** A strike's two green mood marks show above the Sim while their clock runs, then go: none is above the next player's Sim. */
    @Test
    public void theMoodMarksOfAStrikeGoBeforeTheNextPlayersTurn() throws Exception {
        playerOneStrikes();
        advance(50);
        Object animator = get(testsupport.Bowling.current(), "animator");
        String[] marks = {"leftFrame", "rightFrame", "hintFrame", "secondHintFrame"};
        assertTrue(showing(get(animator, marks[0])) && showing(get(animator, marks[1])));
        advance(3300); // the marks' clock run out, the result still up
        assertFalse(showing(get(animator, marks[0])));
        await(1);
        assertEquals(1, current());
        for (String mark : marks) {
            assertFalse(mark, showing(get(animator, mark)));
        }
    }

    /** The ball dropping into the gutter vibrates (vibration on; the host plays no sound, the game goes on). */
    @Test
    public void aBallDroppingIntoTheGutterVibrates() throws Exception {
        start(opponents(), 3);
        bowl(255, 200, 128, 128); // from the right edge
        assertEquals(2, num(card(0), "result"));
        // Exactly one vibration, of 500 ms.
        assertEquals(List.of(500), testsupport.Midp.vibrations);
    }

    /**
     * Also the results. The tenth frame bowled (nine frames of gutter balls recorded before it),
     * the match is over with its total on the scoreboard, the mood screen shows its change, then the results
     * with the score, whose "Play again" starts a new match.
     */
    @Test
    public void aMatchIsOverAfterTheTenthFrameTheMoodThenTheResultsShown() throws Exception {
        start(opponents(), 6); // no opponent
        Object player = ((Object[]) get(get(game(), "battle"), "players"))[0];
        // Eighteen zeros are nine frames of two gutter balls; the two balls bowled next make the
        // tenth.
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
        // The new match's card starts with -1 at its first ball.
        assertEquals(-1, call(card(0), "pinsAt", 0, 0));
    }
}

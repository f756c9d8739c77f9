/*
 * Checks the statistics and mood that the save object keeps. Games are rolled on a new player's
 * card and passed to recordGame as a finished one-player match. The mood's applyDelta is run from
 * fixed starting positions against its own table. The saved date in state.bin0 is moved back to
 * see the mood drop at the next start. Each test begins from a fresh first run.
 */
package bowling;

import static org.junit.Assert.assertEquals;
import static testsupport.Bowling.*;
import static testsupport.Pets.get;
import static testsupport.Pets.num;
import static testsupport.Pets.set;

import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import testsupport.Midp;

/** The statistics recordGame keeps, the mood's changes and bounds, the days away. */
public class RecordsTest {

    @Before
    public void boot() throws Exception {
        firstRun();
    }

    /** A finished game of those balls, recorded as the end of a one-player match records it. */
    static void game(int... balls) {
        Object player = newPlayer();
        roll(player, balls);
        locked(() -> invoke(get(engine(), "save"), "recordGame", 0, get(player, "battle"), false));
    }

    /**
     * Builds n balls of the same pin count; for example, times(20, 3) is an open game of 60.
     */
    static int[] times(int n, int pins) {
        int[] r = new int[n];
        Arrays.fill(r, pins);
        return r;
    }

    @Test
    public void statisticsKeepTheBestTheAverageCleanAnd300GamesAndTheLastFiveScores() {
        game(times(12, 10));
        game(times(21, 5)); // spares all through: 150
        game(times(20, 3));
        game(times(20, 3));
        game(times(20, 3));
        game(times(20, 4));
        Object records = get(engine(), "save");
        List<Integer> last = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            last.add(((int[]) get(records, "counts"))[i]);
        }
        // Six games were played, so the five slots hold the last five in play order and the 300
        // game has dropped out.
        assertEquals(List.of(150, 60, 60, 60, 80), last);
        // 300 is the best game and 6 the number of games. 710 = 300 + 150 + 60 + 60 + 60 + 80 is
        // the total. 2 counts the games with no open frame (300 and 150), and 1 the single perfect
        // game.
        assertEquals(List.of(300, 6, 710, 2, 1), List.of(((int[]) get(records, "values"))[0],
                ((int[]) get(records, "tallies"))[0], ((int[]) get(records, "scores"))[0], num(records, "unitCount"),
                num(records, "bytesRead")));
    }

    @Test
    public void theMoodMovesByItsTableAndStaysWithin0And1000() {
        Object mood = get(get(engine(), "save"), "profile");
        int[] table = (int[]) get(get(mood, "leader"), "values");
        // The table holds three deltas per event, one for each band of the starting position.
        for (int event = 0; event < table.length / 3; event++) {
            for (int from : new int[] {0, 500, 1000}) {
                set(mood, "position", from);
                int e = event;
                int change = (Integer) locked(() -> invoke(mood, "applyDelta", e));
                // The bands are below 400, 400 to 699, and 700 and up.
                int band = from < 400 ? 0 : from < 700 ? 1 : 2;
                // The result is clamped to 0 to 1000, so from 1000 a positive delta leaves 1000
                // and a change of 0.
                int expected = Math.max(0, Math.min(1000, from + table[event * 3 + band]));
                assertEquals("event " + event + " from " + from, expected, num(mood, "position"));
                // applyDelta returns the change actually made after clamping, not the table value.
                assertEquals(expected - from, change);
            }
        }
    }

    @Test
    public void eachWeekAwayPastTheFirstLowersTheMoodAtTheNextStart() throws Exception {
        Object mood = get(get(engine(), "save"), "profile");
        int[] table = (int[]) get(get(mood, "leader"), "values");
        int expected = num(mood, "position");
        for (int week = 0; week < 2; week++) { // 15 days: two weeks past the first
            // Event 18's delta is applied once per week, with the band taken from the running
            // value and only the floor of 0 applied.
            expected = Math.max(0, expected + table[18 * 3 + (expected < 400 ? 0 : expected < 700 ? 1 : 2)]);
        }
        Midp.endBowling();
        // The game must have ended first so that state.bin0 holds today's save date.
        byte[] state = record("state.bin0");
        LocalDate today = LocalDate.now();
        LocalDate away = today.minusDays(15);
        // The date is found by scanning back from four bytes before the end for today's month, day
        // and two-byte year.
        int at = state.length - 4;
        while (!(state[at] == today.getMonthValue() && state[at + 1] == today.getDayOfMonth()
                && ByteBuffer.wrap(state).getShort(at + 2) == today.getYear())) {
            at--; // the mood's save date: month, day, short year
        }
        state[at] = (byte) away.getMonthValue();
        state[at + 1] = (byte) away.getDayOfMonth();
        ByteBuffer.wrap(state).putShort(at + 2, (short) away.getYear());
        // withCrc rewrites the checksum, so the record is read at the next start rather than
        // re-created as one with a bad CRC would be.
        write("state.bin0", withCrc(state));
        pick("en", false);
        screen(DIALOG);
        // At the next start the mood shows the two weekly drops.
        assertEquals(expected, num(get(get(engine(), "save"), "profile"), "position"));
    }
}

/*
 * Each case opens a pet game, completes goals either through the shop or by calling
 * `completeGoal`, and then reads the four active goal slots, the drained event queue, the money
 * and the level index. The status screen case checks the text shown for the pet's page and for the
 * Sim's page.
 */
package pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Pets.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import testsupport.Midp;

/** Goals and levels (issue 6, job 2) and the status screen that shows them (job 3). */
public class GoalsTest {

    Object app;

    @Before
    public void open() throws Exception {
        app = petGame();
    }

    /** The active goals (slot << 16 | bit), in the order PetsApp keeps them. */
    static List<Integer> active() {
        // Four slots are read in order; the loop below treats a zero in slot 0 as no goals left.
        List<Integer> a = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            a.add(number("getActiveGoal", k));
        }
        return a;
    }

    /** The queued event messages, formatted, in order. */
    static List<String> messages() {
        List<String> m = new ArrayList<>();
        // Drains the queue completely, trying `dequeueIfPositive` first and falling back to
        // `dequeueIfNegative`, so later calls see only new messages.
        while (num(app(), "queueSize") > 0) {
            Object t = call(app(), "dequeueIfPositive");
            m.add(text(t != null ? t : call(app(), "dequeueIfNegative")));
        }
        return m;
    }

    @Test
    public void buyingTheItemOfAGoalCompletesItSetsTheNextAndPaysTheLevelUp() throws Exception {
        set(app, "pendingAction", 4); // the shop, as the in-game screen opens it
        waitTop("ShopMenu");
        key(DOWN, FIRE); // Care
        assertEquals("Chew stick", shown(1500));
        key(FIRE, FIRE, FIRE); // one, buy it, yes
        assertEquals(List.of("fido reached a goal!", "New goal!", "Buy: Race ticket", "Level up! Bonus: ~10"),
                messages());
        // Buying the chew stick advances slot 1 from bit 1 to bit 2.
        assertEquals(List.of(0x1, 0x10002, 0x20001, 0x30001), active());
        // 25 to start, minus 3 for the item, plus the level bonus of 10, gives 32.
        assertEquals(25 - 3 + 10, number("getMoney"));
        assertEquals(1, number("getLevelIndex"));
    }

    @Test
    public void theStatusScreenShowsThePetsGoalsAndTheSimsLevel() throws Exception {
        call(app, "completeGoal", 0x1); // sit learnt: the next trick is set, level 1
        call(app, "queueScene", Midp.midletClass("PetStatusScreen").getConstructor().newInstance());
        waitTop("PetStatusScreen");
        assertEquals("fido", shown(603));
        // Widget 600 holds the pet's page. DOWN switches it to the Sim's page and UP switches it
        // back.
        assertEquals("fido\nFavourite: Sit\nGoals:\nLearn: Beg\nBuy: Chew stick\nHouse-train your pet\nPlay catch",
                shown(600));
        key(DOWN);
        assertEquals("rex", shown(603));
        // The money shown is 25 plus the level-1 bonus of 10, which is 35.
        assertEquals("Level: Pet pal\nNext: Pet lover\nMoney: ~35", shown(600));
        key(UP);
        assertEquals("fido", shown(603));
    }

    // ---------------------------------------------------------------- the rules underneath

    @Test
    public void everyGoalIsReachedInTurnWithTheLevelsAndTheirRewards() throws Exception {
        // `names[i][0]` is the string id of level i's name.
        int[][] names = (int[][]) Midp.midletClass("GameData").getField("levels").get(null);
        List<String> levels = new ArrayList<>();
        List<String> said = null;
        int done = 0;
        // 0x2 is bit 2 of slot 0, which is not active while slot 0 holds 0x1.
        assertFalse((Boolean) call(app, "completeGoal", 0x2)); // not an active goal
        while (active().get(0) != 0) {
            int level = number("getLevelIndex");
            // The goal in slot 0 is always the one completed, and the slots are read again after
            // each completion.
            assertTrue((Boolean) call(app, "completeGoal", active().get(0)));
            done++;
            // Only the last completion's messages are kept; they are checked after the loop.
            said = messages(); // the queue holds 32
            if (number("getLevelIndex") != level) {
                levels.add(done + ":" + str(names[number("getLevelIndex")][0]));
            }
            // For the first 17 completions the fourth slot must still hold a goal.
            if (done < 18) {
                assertNotEquals(0, (int) active().get(3)); // four goals while there are four more
            }
        }
        assertEquals(21, done);
        assertEquals(List.of("1:Pet pal", "3:Pet lover", "6:Trainer", "10:Expert", "15:Pet star"), levels);
        // The start money of 25 plus the five level rewards 10, 20, 30, 50 and 100 gives 235.
        assertEquals(25 + 10 + 20 + 30 + 50 + 100, number("getMoney"));
        assertEquals(List.of("fido reached a goal!", "All 21 goals done!"), said);
    }
}

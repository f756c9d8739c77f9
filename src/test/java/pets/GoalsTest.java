package pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static testsupport.Pets.DOWN;
import static testsupport.Pets.FIRE;
import static testsupport.Pets.UP;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import testsupport.Midp;
import testsupport.Pets;

/** Goals and levels (issue 6, job 2) and the status screen that shows them (job 3). */
public class GoalsTest {

    Object app;

    /**
     * The main menu of a game with a new pet made by PetsApp's own methods (the Sim "rex", the
     * pet "fido"), sound off; a save left by another test is forgotten first.
     */
    static Object petGame() throws Exception {
        Object app = Pets.start();
        if (!Pets.top().getClass().getName().equals("ListMenuScreen")) {
            RecordStore.deleteRecordStore("simpets");
            Pets.call(app, "loadGame"); // ends as a first run
            app = Pets.start();
        }
        Pets.waitTop("ListMenuScreen");
        Pets.key(FIRE); // English
        Pets.waitTop("MapLayer");
        Pets.key(DOWN, FIRE); // no sound
        Pets.waitTop("redHeadedWoodpecker");
        app.getClass().getField("newPetName").set(app, "rex\0".getBytes());
        app.getClass().getField("ownerName").set(app, "fido\0".getBytes());
        Pets.call(app, "resetPetData");
        Pets.call(app, "saveGame");
        return app;
    }

    /** A child of the top scene by its layout anchor. */
    static Object child(int anchor) {
        Object c = Pets.get(Pets.top(), "children");
        Object[] e = (Object[]) Pets.get(c, "elements");
        for (int i = 0; i < (Integer) Pets.get(c, "size"); i++) {
            if ((Integer) Pets.get(e[i], "anchorX") == anchor) {
                return e[i];
            }
        }
        throw new AssertionError("no anchor " + anchor);
    }

    static String text(int anchor) {
        return Pets.text(Pets.get(child(anchor), "text"));
    }

    static int num(String method, Object... args) {
        return (Integer) Pets.call(Pets.app(), method, args);
    }

    /** The active goals (slot << 16 | bit), in the order PetsApp keeps them. */
    static List<Integer> active() {
        List<Integer> a = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
            a.add(num("getEquipped", k));
        }
        return a;
    }

    /** The queued event messages, formatted, in order. */
    static List<String> messages() {
        List<String> m = new ArrayList<>();
        while ((Integer) Pets.get(Pets.app(), "queueSize") > 0) {
            Object t = Pets.call(Pets.app(), "dequeueIfPositive");
            m.add(Pets.text(t != null ? t : Pets.call(Pets.app(), "dequeueIfNegative")));
        }
        return m;
    }

    @Before
    public void start() throws Exception {
        app = petGame();
    }

    @Test
    public void buyingTheItemOfAGoalCompletesItSetsTheNextAndPaysTheLevelUp() throws Exception {
        app.getClass().getField("pendingAction").setInt(app, 4); // the shop, as the in-game screen opens it
        Pets.waitTop("ShopMenu");
        Pets.key(DOWN, FIRE); // Care
        assertEquals("Chew stick", text(1500));
        Pets.key(FIRE, FIRE, FIRE); // one, buy it, yes
        assertEquals(List.of("fido reached a goal!", "New goal!", "Buy: Race ticket", "Level up! Bonus: ~10"),
                messages());
        assertEquals(List.of(0x1, 0x10002, 0x20001, 0x30001), active());
        assertEquals(25 - 3 + 10, num("getEnergy"));
        assertEquals(1, num("getLevelIndex"));
    }

    @Test
    public void theStatusScreenShowsThePetsGoalsAndTheSimsLevel() throws Exception {
        Pets.call(app, "tryUseItem", 0x1); // sit learnt: the next trick is set, level 1
        Pets.call(app, "queueScene", Midp.midletClass("PetStatusScreen").getConstructor().newInstance());
        Pets.waitTop("PetStatusScreen");
        assertEquals("fido", text(603));
        assertEquals("fido\nFavourite: Sit\nGoals:\nLearn: Beg\nBuy: Chew stick\nHouse-train your pet\nPlay catch",
                text(600));
        Pets.key(DOWN);
        assertEquals("rex", text(603));
        assertEquals("Level: Pet pal\nNext: Pet lover\nMoney: ~35", text(600));
        Pets.key(UP);
        assertEquals("fido", text(603));
    }

    // ---------------------------------------------------------------- the rules underneath

    @Test
    public void everyGoalIsReachedInTurnWithTheLevelsAndTheirRewards() throws Exception {
        int[][] names = (int[][]) Midp.midletClass("GameData").getField("levels").get(null);
        List<String> levels = new ArrayList<>();
        List<String> said = null;
        int done = 0;
        assertFalse((Boolean) Pets.call(app, "tryUseItem", 0x2)); // not an active goal
        while (active().get(0) != 0) {
            int level = num("getLevelIndex");
            assertTrue((Boolean) Pets.call(app, "tryUseItem", active().get(0)));
            done++;
            said = messages(); // the queue holds 32
            if (num("getLevelIndex") != level) {
                levels.add(done + ":" + Pets.text(Pets.call(app, "getString", names[num("getLevelIndex")][0])));
            }
            if (done < 18) {
                assertNotEquals(0, (int) active().get(3)); // four goals while there are four more
            }
        }
        assertEquals(21, done);
        assertEquals(List.of("1:Pet pal", "3:Pet lover", "6:Trainer", "10:Expert", "15:Pet star"), levels);
        assertEquals(25 + 10 + 20 + 30 + 50 + 100, num("getEnergy"));
        assertEquals(List.of("fido reached a goal!", "All 21 goals done!"), said);
    }
}

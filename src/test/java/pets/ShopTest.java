package pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pets.GoalsTest.child;
import static pets.GoalsTest.num;
import static pets.GoalsTest.text;
import static testsupport.Pets.DOWN;
import static testsupport.Pets.FIRE;
import static testsupport.Pets.SOFT_RIGHT;
import static testsupport.Pets.UP;

import org.junit.Before;
import org.junit.Test;

import testsupport.Pets;

/** The shop (issue 6, job 4) as pendingAction 4 opens it, and its hidden +1000 money code (job 7). */
public class ShopTest {

    Object app;

    @Before
    public void shop() throws Exception {
        app = GoalsTest.petGame();
        app.getClass().getField("pendingAction").setInt(app, 4);
        Pets.waitTop("ShopMenu");
    }

    static boolean shown(int anchor) {
        return (Boolean) Pets.get(child(anchor), "enabled");
    }

    @Test
    public void categoriesThenItemsThenQuantityThenConfirmTakesThePriceFromTheMoney() throws Exception {
        assertEquals("Food", text(1500));
        Pets.key(FIRE);
        assertEquals("Dry food", text(1500));
        assertEquals("~ 25", text(3000));
        assertEquals("~ 3", text(2000));
        assertEquals("Dry food\nYou have: 14", text(2501));
        Pets.key(FIRE);
        assertTrue(shown(4105));
        Pets.key(UP, UP); // three packs
        assertEquals("3", text(4105));
        assertEquals("9", text(4108));
        assertEquals("16", text(4109));
        Pets.key(FIRE);
        assertTrue(shown(4202));
        Pets.key(FIRE); // yes
        assertFalse(shown(4202));
        assertEquals(16, num("getEnergy"));
        assertEquals(14 + 3 * 14, num("getPlacement", 0));
        assertEquals("~ 16", text(3000));
        Pets.key(SOFT_RIGHT, SOFT_RIGHT);
        Pets.waitTop("redHeadedWoodpecker");
    }

    // ---------------------------------------------------------------- the rules underneath

    @Test
    public void uniqueThingsAreBoughtOnceOneRugAtATimeAndOnlyWithTheMoneyForThem() throws Exception {
        Pets.key(DOWN, DOWN, FIRE); // Home: what no goal holds back
        assertEquals("Blue rug", text(1500));
        assertEquals("Red rug", text(1501));
        assertFalse(shown(1502));
        Pets.key(FIRE, FIRE); // unique: no quantity, straight to yes
        assertEquals(10, num("getEnergy"));
        assertTrue((Boolean) Pets.call(app, "hasUnlock", 0x20));
        assertEquals("Red rug", text(1500)); // owned, no longer offered
        assertFalse(shown(1501));
        Pets.key(FIRE);
        assertTrue(shown(4001));
        assertEquals("Not enough money!", text(4001));
        Pets.key(FIRE);
        Pets.key('#', '*', '9', '9'); // the hidden code
        assertEquals(1010, num("getEnergy"));
        assertEquals("~ 1,010", text(3000));
        Pets.key(FIRE, FIRE);
        assertEquals(995, num("getEnergy"));
        assertFalse((Boolean) Pets.call(app, "hasUnlock", 0x20));
        assertTrue((Boolean) Pets.call(app, "hasUnlock", 0x40));
        assertEquals("Blue rug", text(1500));
    }
}

/*
 * Exercises the shop on a game with a pet, opened by setting pendingAction to 4, and checks what
 * it shows and how buying changes money, stock and unlocks. Keys move from category to item to
 * quantity to confirmation. Screen items are read by id: rows from 1500, money at 3000, price at
 * 2000, the selected thing with its stock at 2501, the quantity dialog at 4105 to 4109, and the
 * confirm and no-money dialogs at 4202 and 4001.
 */
package pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Pets.*;

import org.junit.Before;
import org.junit.Test;

/** The shop (issue 6, job 4) as pendingAction 4 opens it, and its hidden +1000 money code (job 7). */
public class ShopTest {

    /**
     * The game under test; each test starts on the shop screen.
     */
    Object app;

    @Before
    public void shop() throws Exception {
        // Setting pendingAction to 4 makes the game open the shop, which is waited for as
        // ShopMenu.
        app = petGame();
        set(app, "pendingAction", 4);
        waitTop("ShopMenu");
    }

    @Test
    public void categoriesThenItemsThenQuantityThenConfirmTakesThePriceFromTheMoney() throws Exception {
        assertEquals("Food", shown(1500));
        key(FIRE);
        assertEquals("Dry food", shown(1500));
        assertEquals("~ 25", shown(3000));
        assertEquals("~ 3", shown(2000));
        assertEquals("Dry food\nYou have: 14", shown(2501));
        key(FIRE);
        assertTrue(enabled(4105));
        // UP raises the quantity, so two presses from one give three.
        key(UP, UP); // three packs
        assertEquals("3", shown(4105));
        // Three packs at 3 cost 9, leaving 25 - 9 = 16.
        assertEquals("9", shown(4108));
        assertEquals("16", shown(4109));
        key(FIRE);
        assertTrue(enabled(4202));
        key(FIRE); // yes
        assertFalse(enabled(4202));
        assertEquals(16, number("getMoney"));
        // Each pack adds 14 to stock 0, which held 14 before.
        assertEquals(14 + 3 * 14, number("getStock", 0));
        assertEquals("~ 16", shown(3000));
        // Two right soft key presses back out through the items and the categories to the main
        // menu.
        key(SOFT_RIGHT, SOFT_RIGHT);
        waitTop("MainMenuScreen");
    }

    // ---------------------------------------------------------------- the rules underneath

    @Test
    public void uniqueThingsAreBoughtOnceOneRugAtATimeAndOnlyWithTheMoneyForThem() throws Exception {
        key(DOWN, DOWN, FIRE); // Home: what no goal holds back
        assertEquals("Blue rug", shown(1500));
        assertEquals("Red rug", shown(1501));
        assertFalse(enabled(1502));
        key(FIRE, FIRE); // unique: no quantity, straight to yes
        // The blue rug costs 15, so 25 - 15 = 10, and buying it sets unlock 0x20.
        assertEquals(10, number("getMoney"));
        assertTrue((Boolean) call(app, "hasUnlock", 0x20));
        assertEquals("Red rug", shown(1500)); // owned, no longer offered
        assertFalse(enabled(1501));
        // The red rug costs more than the 10 left, so buying it opens the no-money message 4001.
        key(FIRE);
        assertTrue(enabled(4001));
        assertEquals("Not enough money!", shown(4001));
        key(FIRE);
        key('#', '*', '9', '9'); // the hidden code
        // The code adds 1000, shown with a thousands separator.
        assertEquals(1010, number("getMoney"));
        assertEquals("~ 1,010", shown(3000));
        key(FIRE, FIRE);
        // The red rug costs 15 (1010 - 995) and replaces the blue one: 0x20 is cleared, 0x40 is
        // set, and the blue rug is offered again.
        assertEquals(995, number("getMoney"));
        assertFalse((Boolean) call(app, "hasUnlock", 0x20));
        assertTrue((Boolean) call(app, "hasUnlock", 0x40));
        assertEquals("Blue rug", shown(1500));
    }

    @Test
    public void aThingBoughtOnTheLastRowLeavesTheCursorOnTheRowLeft() throws Exception {
        key(DOWN, DOWN, FIRE, DOWN); // Home, the red rug on the last row
        assertEquals("Red rug\nYou have: 0", shown(2501));
        key(FIRE, FIRE);
        assertEquals(10, number("getMoney"));
        assertFalse(enabled(1501));
        assertEquals(11, current(top())); // the blue rug's row
        assertEquals("Blue rug\nYou have: 0", shown(2501));
        key(FIRE);
        // The blue rug also costs more than the 10 left.
        assertEquals("Not enough money!", shown(4001));
    }
}

package pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testsupport.Pets.*;

import java.util.Arrays;

import org.junit.Test;

import testsupport.Midp;

/** The location choice and the living room (issue 5) through the in-game screen as PetsApp opens it. */
public class WorldTest {

    /** Closes the event messages on top of the room. */
    static void dismiss() {
        // The loop returns only when the room is idle with no event message on top, and that is
        // checked once more after one extra frame.
        while (true) {
            // Each wait allows up to 3 s for the game to be idle with either a message on top or
            // an empty queue.
            assertTrue(Midp.await(() -> idle() && (message() || num(app(), "queueSize") == 0), 3000));
            if (message()) {
                key(FIRE);
            } else {
                nextFrame(); // a message moving onto the stack looks idle for a moment
                if (idle() && !message()) {
                    return;
                }
            }
        }
    }

    static boolean message() {
        Object top = top(); // read once: the game thread may change it between two reads
        // Kind 2000 marks the event messages; other message boxes are left alone.
        return name(top).equals("MessageBox") && num(top, "kind") == 2000;
    }

    /** Waits for the condition while the game runs, closing the event messages that stop it. */
    static boolean until(java.util.function.BooleanSupplier condition, long ms) {
        return Midp.await(() -> {
            if (idle() && message()) {
                key(FIRE);
            }
            return condition.getAsBoolean();
        }, ms);
    }

    /** Keys as a player presses them in the room, closing event messages that come up first. */
    static void press(int... keys) {
        for (int k : keys) {
            dismiss();
            key(k);
        }
    }

    static int[] codes(Object screen) {
        // The last of the menu.size rows is left out; Math.max keeps an empty menu from giving a
        // negative length, which Arrays.copyOf rejects.
        return Arrays.copyOf((int[]) get(screen, "menu.codes"), Math.max(0, num(screen, "menu.size") - 1));
    }

    /**
     * Opens the selected object's menu and chooses the action, as soon as it is offered. The pet
     * comes over once done with what it is at (its pace follows the frame rate), and a message
     * coming up closes the menu: it is opened again, as a player would.
     */
    static void choose(Object screen, int code) {
        press(FIRE);
        assertTrue("offers " + code + ": " + state(screen), until(() -> {
            // The menu is opened again with FIRE only when the screen is on top and no menu is
            // open, so the key never goes to a message box.
            if (idle() && top() == screen && get(screen, "menuOwner") == null) {
                key(FIRE);
            }
            return place(screen, code)[0] >= 0;
        }, 45000));
        // The cursor moves one row at a time towards the code's row, and both rows are read again
        // after each key, because the menu may change as it moves.
        for (int[] p = place(screen, code); p[0] != p[1]; p = place(screen, code)) {
            assertTrue("still offers " + code, p[0] >= 0);
            press(p[0] > p[1] ? DOWN : UP);
        }
        press(FIRE);
        // Choosing an action closes the menu.
        assertNull(get(screen, "menuOwner"));
    }

    /** The row of the menu offering the code (-1: none) and the current row, read between frames (each rebuilds the menu). */
    static int[] place(Object screen, int code) {
        // indexOf gives -1 when no row carries the code.
        return between(() -> new int[] {Arrays.stream(codes(screen)).boxed().toList().indexOf(code), num(screen, "current")});
    }

    static String state(Object s) {
        Object pet = pet(s);
        return "pet state " + num(pet, "currentState") + " action " + num(pet, "currentAction") + " carries "
                + get(pet, "carriedItem") + ", ball out " + get(entity(s, 0), "enabled") + ", puddle " + get(entity(s, 7), "enabled");
    }

    static Object pet(Object screen) {
        return get(screen, "play.player");
    }

    static int need(Object screen, int slot) {
        return ((int[]) get(pet(screen), "needs"))[slot];
    }

    static Object entity(Object screen, int kind) {
        return call(get(screen, "play"), "getEntity", kind);
    }

    @Test
    public void theLocationChoiceOpensThatPlacesRoomWithThePetLivingInIt() throws Exception {
        Object home = roomGame();
        assertEquals("Home", text(get(home, "initialData")));
        // The '0' key opens the location choice (kind 122).
        press('0');
        Object where = waitTop("MessageBox");
        assertEquals(122, num(where, "kind"));
        key(DOWN, FIRE); // Park
        Object park = room();
        assertNotSame(home, park);
        assertEquals(1, call(app(), "getLocation"));
        assertEquals("Park", text(get(park, "initialData")));
        assertEquals(20, num(park, "play.level.columns")); // map 65, drawn from tiles 66
        Object pet = pet(park);
        int x = num(pet, "targetX"), y = num(pet, "targetY"), energy = need(park, 1);
        // The pet picks a new target within 15 s, and by then its energy has had time to fall.
        assertTrue("the pet walks about", until(() -> num(pet, "targetX") != x || num(pet, "targetY") != y, 15000));
        assertTrue("its needs fall", need(park, 1) < energy);
    }

    @Test
    public void theSelectedThingsActionsAreChosenByKeysAndTheBallIsThrownForThePetToFetch() throws Exception {
        Object s = roomGame();
        Object pet = pet(s);
        assertSame(pet, get(s, "play.selected"));
        choose(s, 2700); // the pet's menu: Ball
        Object ball = entity(s, 0);
        assertSame(ball, get(s, "play.selected"));
        assertEquals("Ball", shown(s, 700));
        press(RIGHT);
        assertSame(pet, get(s, "play.selected"));
        press(LEFT);
        assertSame("the pet and the ball are all there is to pick: " + state(s), ball, get(s, "play.selected"));
        choose(s, 2100); // Throw
        assertTrue("the ball flies", until(() -> (Boolean) call(ball, "hasMotion"), 2000));
    }

    @Test
    public void eventMessagesShowWithThePetsNameAndRaiseTheirSound() throws Exception {
        roomGame();
        Object box = waitTop("MessageBox");
        assertEquals(2000, num(box, "kind"));
        assertEquals("rex is happy to see you!", text(get(box, "messageText.text")));
        assertTrue((Boolean) call(get(app(), "soundManager"), "isPlaying", 94)); // a Sim's voice (category 90)
        assertTrue((Boolean) get(box, "fullScreen")); // OK closes, Menu opens the pause menu
        key(FIRE);
        assertEquals(2000, num(waitTop("MessageBox"), "kind")); // the next one, then the room
        key(FIRE);
        waitTop("GameplayScreen");
    }

    // ---------------------------------------------------------------- the rules underneath

    @Test
    public void theRoomIsBuiltFromItsMapAndTheSelectionSkipsThingsWithoutActions() throws Exception {
        Object s = roomGame();
        dismiss();
        Object play = get(s, "play");
        assertEquals(16, num(play, "level.columns")); // map 63
        assertEquals(22, num(play, "level.rows"));
        for (String b : new String[] {"cameraLimits", "viewBounds", "mapBounds"}) {
            int[] r = (int[]) get(play, b);
            // Each rectangle is read as left, top, right, bottom, and must have some width and
            // height.
            assertTrue(b, r[2] > r[0] && r[3] > r[1]);
        }
        for (int kind : new int[] {0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12}) { // codes 9, 8, 3, 4, 15-18, 24, 27; home only: 10, 11
            assertNotNull("kind " + kind, entity(s, kind));
        }
        assertNotNull(get(play, "bowlFood")); // code 26
        // only enabled things that offer actions are picked: the pet, then the ball once it is out
        Object pet = pet(s);
        between("selectNext", play);
        assertSame(pet, get(play, "selected"));
        between("selectByEvent", play, 16);
        Object ball = get(play, "selected");
        assertSame(entity(s, 0), ball);
        between("selectNext", play);
        assertSame(pet, get(play, "selected"));
        between("selectPrevious", play);
        assertSame(ball, get(play, "selected"));
    }

    @Test
    public void aLessonAndAMealChangeScoresMoodMoneyStockAndNeeds() throws Exception {
        Object s = roomGame();
        dismiss();
        Object app = app(), pet = pet(s);
        // the last lesson of a trick: its score is full, the mood rises, its goal is done and pays
        ((int[]) get(pet, "itemScores"))[5] = 307200;
        int mood = (Integer) call(app, "getPetMood"), money = (Integer) call(app, "getMoney");
        // Sit is asked up to three times, each time waiting up to 8 s for praise to be offered.
        for (int i = 0; i < 3 && !(Boolean) call(pet, "offersCommand", 1); i++) { // its AI may cut a trick short
            between("act", s, 5); // Sit
            until(() -> (Boolean) call(pet, "offersCommand", 1), 8000);
        }
        assertTrue("it does the trick", (Boolean) call(pet, "offersCommand", 1));
        between("act", s, 1); // Praise
        assertEquals(409600, ((int[]) get(pet, "itemScores"))[5]);
        assertTrue((Integer) call(app, "getPetMood") > mood);
        assertFalse((Boolean) call(app, "isGoalActive", 0x1)); // learn to sit: itemList index 0
        assertTrue((Integer) call(app, "getMoney") > money); // the first goal is a level up
        // a meal takes one of the stock, brings out the bowl, and the pet eats until it is fuller
        int stock = (Integer) call(app, "getStock", 0), hunger = need(s, 3);
        // Action 1300 serves a meal: one unit of stock 0 is used up and the bowl (entity 5) comes
        // out.
        between("act", s, 1300);
        assertEquals(stock - 1, call(app, "getStock", 0));
        assertTrue((Boolean) get(entity(s, 5), "enabled"));
        assertTrue("it eats", until(() -> need(s, 3) > hunger, 15000));
    }

    @Test
    public void aThrownBallFliesBouncesAndIsFetched() throws Exception {
        Object s = roomGame();
        dismiss();
        Object play = get(s, "play"), pet = pet(s);
        between("act", s, 2700);
        Object ball = get(play, "selected");
        // The ball's spot before the throw, to show that it lands elsewhere.
        int x = num(ball, "targetX"), y = num(ball, "targetY");
        between("act", s, 2100);
        assertTrue("it flies", (Boolean) call(ball, "hasMotion"));
        assertTrue("and lands away from the spot", until(() -> !(Boolean) call(ball, "hasMotion"), 5000));
        assertTrue(num(ball, "targetX") != x || num(ball, "targetY") != y);
        int fun = need(s, 2);
        assertTrue("the pet fetches it: " + state(s), until(() -> get(pet, "carriedItem") == ball, 15000));
        assertTrue("playing is fun", need(s, 2) > fun);
    }
}

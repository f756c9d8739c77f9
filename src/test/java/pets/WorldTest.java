package pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testsupport.Pets.*;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import testsupport.Midp;

/** The location choice and the living room (issue 5) through the in-game screen as PetsApp opens it. */
public class WorldTest {

    static final String[] BUNDLE = {"MIDlet-Version: 1.26.54", "Game-1: Sims Bowling, , SimsBowling",
            "Game-2: Sims Pets, , PetsApp", "Fullscreen: 1", "ScreenWidth: 240", "ScreenHeight: 320"};

    static int num(Object o, String path) {
        return ((Number) get(o, path)).intValue();
    }

    static String name(Object o) {
        return o == null ? null : o.getClass().getName();
    }

    /**
     * A first run (English, sound on) with a pet set up as adoption leaves it (rex, a dog); the
     * sound prompt then goes into the home (event 61). The in-game screen's messages stay up.
     */
    static Object game() throws Exception {
        Midp.start("com.cyreria.Selector", BUNDLE); // ends the game before
        try {
            RecordStore.deleteRecordStore("simpets");
        } catch (Exception none) {
        }
        Object app = start();
        waitTop("ListMenuScreen");
        key(FIRE);
        waitTop("MapLayer");
        for (String f : new String[] {"newPetName", "ownerName"}) {
            set(app, f, "rex\0".getBytes(StandardCharsets.ISO_8859_1));
        }
        call(app, "resetPetData");
        key(FIRE);
        return room();
    }

    /** The in-game screen once it is loaded and nothing else is opening or closing. */
    static Object room() throws InterruptedException {
        assertTrue(Midp.await(() -> idle() && name(((Object[]) get(app(), "sceneStack.elements"))[0]).equals("MenuScreen"),
                10000));
        return ((Object[]) get(app(), "sceneStack.elements"))[0];
    }

    /** Closes the event messages on top of the room. */
    static void dismiss() throws InterruptedException {
        while (true) {
            assertTrue(Midp.await(() -> idle() && (message() || num(app(), "queueSize") == 0), 3000));
            if (!message()) {
                return;
            }
            key(FIRE);
        }
    }

    static boolean message() {
        return name(top()).equals("MapLayer") && num(top(), "kind") == 2000;
    }

    /** Waits for the condition while the game runs, closing the event messages that stop it. */
    static boolean until(java.util.function.BooleanSupplier condition, long ms) throws InterruptedException {
        return Midp.await(() -> {
            if (idle() && message()) {
                key(FIRE);
            }
            return condition.getAsBoolean();
        }, ms);
    }

    /** Keys as a player presses them in the room, closing event messages that come up first. */
    static void press(int... keys) throws InterruptedException {
        for (int k : keys) {
            dismiss();
            key(k);
        }
    }

    static int[] codes(Object screen) {
        return Arrays.copyOf((int[]) get(screen, "menu.codes"), Math.max(0, num(screen, "menu.size") - 1));
    }

    /** Opens the selected object's menu and chooses the action, as soon as it is offered. */
    static void choose(Object screen, int code) throws InterruptedException {
        press(FIRE);
        assertTrue("offers " + code, until(() -> Arrays.stream(codes(screen)).anyMatch(c -> c == code), 15000));
        while (codes(screen)[num(screen, "current")] != code) {
            press(Arrays.stream(codes(screen)).boxed().toList().indexOf(code) > num(screen, "current") ? DOWN : UP);
        }
        press(FIRE);
        assertNull(get(screen, "menuOwner"));
    }

    static Object child(Object scene, int anchor) {
        return Arrays.stream((Object[]) get(scene, "children.elements")).filter(c -> c != null && num(c, "anchorX") == anchor)
                .findFirst().get();
    }

    /** Calls into the game between two of its frames (its thread stands still meanwhile). */
    static Object between(String method, Object on, Object... args) throws InterruptedException {
        Object app = app();
        set(app, "paused", true);
        Thread.sleep(100);
        try {
            return call(on, method, args);
        } finally {
            set(app, "paused", false);
        }
    }

    static void set(Object o, String field, Object value) {
        try {
            o.getClass().getField(field).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String state(Object s) {
        Object pet = pet(s);
        return "pet state " + num(pet, "currentState") + " action " + num(pet, "currentAction") + " carries "
                + get(pet, "focusedCreature") + ", ball out " + get(entity(s, 0), "enabled") + ", puddle " + get(entity(s, 7), "enabled");
    }

    static Object pet(Object screen) {
        return get(screen, "play.player");
    }

    static int need(Object screen, int slot) {
        return ((int[]) get(pet(screen), "slotValues"))[slot];
    }

    static Object entity(Object screen, int kind) {
        return call(get(screen, "play"), "getEntity", kind);
    }

    @Test
    public void theLocationChoiceOpensThatPlacesRoomWithThePetLivingInIt() throws Exception {
        Object home = game();
        assertEquals("Home", text(get(home, "initialData")));
        press('0');
        Object where = waitTop("MapLayer");
        assertEquals(122, num(where, "kind"));
        key(DOWN, FIRE); // Park
        Object park = room();
        assertNotSame(home, park);
        assertEquals(1, call(app(), "getAge"));
        assertEquals("Park", text(get(park, "initialData")));
        assertEquals(20, num(park, "play.level.columns")); // map 65, drawn from tiles 66
        Object pet = pet(park);
        int x = num(pet, "targetX"), y = num(pet, "targetY"), energy = need(park, 1);
        assertTrue("the pet walks about", until(() -> num(pet, "targetX") != x || num(pet, "targetY") != y, 15000));
        assertTrue("its needs fall", need(park, 1) < energy);
    }

    @Test
    public void theSelectedThingsActionsAreChosenByKeysAndTheBallIsThrownForThePetToFetch() throws Exception {
        Object s = game();
        Object pet = pet(s);
        assertSame(pet, get(s, "play.selected"));
        choose(s, 2700); // the pet's menu: Ball
        Object ball = entity(s, 0);
        assertSame(ball, get(s, "play.selected"));
        assertEquals("Ball", text(get(child(s, 700), "text")));
        press(RIGHT);
        assertSame(pet, get(s, "play.selected"));
        press(LEFT);
        assertSame("the pet and the ball are all there is to pick: " + state(s), ball, get(s, "play.selected"));
        choose(s, 2100); // Throw
        assertTrue("the ball flies", until(() -> (Boolean) call(ball, "hasMotion"), 2000));
    }

    @Test
    public void eventMessagesShowWithThePetsNameAndRaiseTheirSound() throws Exception {
        game();
        Object box = waitTop("MapLayer");
        assertEquals(2000, num(box, "kind"));
        assertEquals("rex is happy to see you!", text(get(box, "target.text")));
        assertTrue((Boolean) call(get(app(), "ticker"), "isPlaying", 94)); // a Sim's voice (category 90)
        assertTrue((Boolean) get(box, "fullScreen")); // OK closes, Menu opens the pause menu
        key(FIRE);
        assertEquals(2000, num(waitTop("MapLayer"), "kind")); // the next one, then the room
        key(FIRE);
        waitTop("MenuScreen");
    }

    // ---------------------------------------------------------------- the rules underneath

    @Test
    public void theRoomIsBuiltFromItsMapAndTheSelectionSkipsThingsWithoutActions() throws Exception {
        Object s = game();
        dismiss();
        Object play = get(s, "play");
        assertEquals(16, num(play, "level.columns")); // map 63
        assertEquals(22, num(play, "level.rows"));
        for (String b : new String[] {"cameraLimits", "viewBounds", "mapBounds"}) {
            int[] r = (int[]) get(play, b);
            assertTrue(b, r[2] > r[0] && r[3] > r[1]);
        }
        for (int kind : new int[] {0, 1, 2, 3, 4, 5, 7, 8, 9, 10, 11, 12}) { // codes 9, 8, 3, 4, 15-18, 24, 27; home only: 10, 11
            assertNotNull("kind " + kind, entity(s, kind));
        }
        assertNotNull(get(play, "specialEnemy")); // code 26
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
        Object s = game();
        dismiss();
        Object app = app(), pet = pet(s);
        // the last lesson of a trick: its score is full, the mood rises, its goal is done and pays
        ((int[]) get(pet, "itemScores"))[5] = 307200;
        int mood = (Integer) call(app, "getCoins"), money = (Integer) call(app, "getEnergy");
        for (int i = 0; i < 3 && !(Boolean) call(pet, "acceptPrimary", 1); i++) { // its AI may cut a trick short
            between("act", s, 5); // Sit
            until(() -> (Boolean) call(pet, "acceptPrimary", 1), 8000);
        }
        assertTrue("it does the trick", (Boolean) call(pet, "acceptPrimary", 1));
        between("act", s, 1); // Praise
        assertEquals(409600, ((int[]) get(pet, "itemScores"))[5]);
        assertTrue((Integer) call(app, "getCoins") > mood);
        assertFalse((Boolean) call(app, "isEquipped", 0x1)); // learn to sit: itemList index 0
        assertTrue((Integer) call(app, "getEnergy") > money); // the first goal is a level up
        // a meal takes one of the stock, brings out the bowl, and the pet eats until it is fuller
        int stock = (Integer) call(app, "getPlacement", 0), hunger = need(s, 3);
        between("act", s, 1300);
        assertEquals(stock - 1, call(app, "getPlacement", 0));
        assertTrue((Boolean) get(entity(s, 5), "enabled"));
        assertTrue("it eats", until(() -> need(s, 3) > hunger, 15000));
    }

    @Test
    public void aThrownBallFliesBouncesAndIsFetched() throws Exception {
        Object s = game();
        dismiss();
        Object play = get(s, "play"), pet = pet(s);
        between("act", s, 2700);
        Object ball = get(play, "selected");
        int x = num(ball, "targetX"), y = num(ball, "targetY");
        between("act", s, 2100);
        assertTrue("it flies", (Boolean) call(ball, "hasMotion"));
        assertTrue("and lands away from the spot", until(() -> !(Boolean) call(ball, "hasMotion"), 5000));
        assertTrue(num(ball, "targetX") != x || num(ball, "targetY") != y);
        int fun = need(s, 2);
        assertTrue("the pet fetches it: " + state(s), until(() -> get(pet, "focusedCreature") == ball, 15000));
        assertTrue("playing is fun", need(s, 2) > fun);
    }
}

package pets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Pets.CLEAR;
import static testsupport.Pets.DOWN;
import static testsupport.Pets.FIRE;
import static testsupport.Pets.LEFT;
import static testsupport.Pets.RIGHT;
import static testsupport.Pets.SOFT_RIGHT;
import static testsupport.Pets.UP;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import testsupport.Midp;
import testsupport.Pets;

/** A new game as the player makes it: the Sim (napoleonFish), the pet (ItemScreen), the main menu after. */
public class CreationTest {

    private Object app;

    /** Opens the main menu of a game with no saved pet (one saved by an earlier test is forgotten). */
    @Before
    public void mainMenu() throws Exception {
        app = Pets.start();
        if ((Boolean) Pets.call(app, "isAwake")) {
            forget();
            app = Pets.start(); // the game before saved the blank record as it ended
        }
        if (Pets.top().getClass().getName().equals("ListMenuScreen")) {
            Pets.waitTop("ListMenuScreen");
            key(FIRE); // English
        }
        Pets.waitTop("MapLayer");
        key(FIRE); // sound on
        Pets.waitTop("redHeadedWoodpecker");
    }

    @After
    public void forget() throws Exception {
        try {
            RecordStore.deleteRecordStore("simpets");
        } catch (Exception e) {
            // no save yet
        }
        Pets.call(app, "loadGame");
    }

    @Test
    public void newGameMakesTheSim() throws Exception {
        openSim();
        assertEquals("Body", text(201));
        assertEquals("Man", text(202));
        assertEquals("[21/9, 22/25]", shown());
        key(RIGHT);
        assertEquals("Woman", text(202));
        assertEquals("[23/9, 24/25]", shown());
        assertFalse(enabled(301));
        key(DOWN);
        assertEquals("Skin", text(201));
        assertTrue(enabled(301));
        assertEquals(Pets.get(child(311), "posY"), Pets.get(child(304), "posY"));
        key(RIGHT, DOWN, DOWN, RIGHT, DOWN);
        assertEquals("Your name", text(201));
        assertEquals("[23/10, 24/26]", shown());
        assertFalse(enabled(300));
        key('5', '5', '5', '6');
        assertEquals("lm", text(202));
        key(FIRE);
        Pets.waitTop("ItemScreen");
        assertEquals("lm", Pets.text(Pets.get(app, "newPetName")));
        assertArrayEquals(new int[] {1, 1, 0, 1}, (int[]) Pets.get(app, "petStats"));
    }

    @Test
    public void adoptionSavesThePetAndAsksWhereToGo() throws Exception {
        makeSim();
        assertEquals("Pet", text(201));
        assertEquals("Dog", text(202));
        assertEquals("[34/13]", shown());
        key(RIGHT);
        assertEquals("Cat", text(202));
        assertEquals("[36/30]", shown());
        key(DOWN);
        assertEquals("Coat", text(201));
        assertEquals("Ginger", text(202));
        key(RIGHT);
        assertEquals("Grey", text(202));
        assertEquals("[36/13]", shown());
        key(DOWN);
        assertEquals("Pet's name", text(201));
        key('2', '8'); // 8 types, it does not turn the page
        assertEquals("at", text(202));
        key(FIRE);
        Pets.waitTop("MapLayer");
        assertEquals(122, Pets.get(Pets.top(), "kind"));
        assertEquals("Where shall we go?", text(50));
        assertEquals("Home", text(1));
        assertEquals("Park", text(2));
        RecordStore rs = RecordStore.openRecordStore("simpets", false);
        byte[] save = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(1, save[9]); // a pet exists
        assertEquals("l", Pets.text(Arrays.copyOfRange(save, 10, 21)));
        assertArrayEquals(new byte[] {0, 0, 0, 0}, Arrays.copyOfRange(save, 21, 25));
        assertEquals("at", Pets.text(Arrays.copyOfRange(save, 26, 37)));
        assertArrayEquals(new byte[] {1, 1}, Arrays.copyOfRange(save, 37, 39));
        key(DOWN, FIRE); // Park: the in-game screen opens there
        assertTrue(Midp.await(() -> Pets.idle() && Pets.get(app, "sceneStack.elements") instanceof Object[] o
                && o[0] != null && o[0].getClass().getName().equals("MenuScreen"), 10000));
        assertEquals(1, Pets.call(app, "getAge"));
    }

    @Test
    public void mainMenuShowsTheSimAndThePet() throws Exception {
        makeSim();
        key(RIGHT, DOWN, DOWN, '2', '8', FIRE);
        Pets.waitTop("MapLayer");
        Pets.call(app, "beginNewGame"); // the pause menu (the in-game screen's), over the location choice
        assertTrue(Midp.await(() -> Pets.idle() && Pets.get(Pets.top(), "kind").equals(35), 5000));
        key(DOWN, DOWN, DOWN, FIRE); // Main menu
        Pets.waitTop("redHeadedWoodpecker");
        assertEquals("[21/9, 22/25, 36/30]", shown());
        assertEquals("at", text(300));
        assertEquals("l", text(302));
        assertTrue(enabled(202));
        assertFalse(enabled(400));
        Object items = Pets.get(Pets.top(), "itemList");
        assertEquals(2, Pets.get(((Object[]) Pets.get(items, "elements"))[1], "clipWidth")); // continue
    }

    @Test
    public void nameEntryTypesByRepeatedPresses() throws Exception {
        makeSim();
        key(DOWN, DOWN, FIRE); // an empty name is refused
        Pets.waitTop("MapLayer");
        assertEquals("Please enter a name.", text(50));
        key(FIRE);
        Pets.waitTop("ItemScreen");
        key('2', '2');
        assertEquals("b", text(202));
        assertEquals("bc2a", text(3001)); // the key's letters, the current one first
        key('3');
        assertEquals("bd", text(202));
        key(LEFT, '4');
        assertEquals("gbd", text(202));
        key(RIGHT, RIGHT, RIGHT, SOFT_RIGHT);
        assertEquals("gb", text(202));
        key(CLEAR, SOFT_RIGHT);
        assertEquals("", text(202));
        assertEquals("Pet's name", text(201)); // back only deleted
        key(SOFT_RIGHT);
        assertEquals("Coat", text(201));
    }

    @Test
    public void choicesWrapAround() throws Exception {
        openSim();
        key(LEFT);
        assertEquals("Woman", text(202));
        key(DOWN, LEFT);
        assertEquals("Dark", text(202));
        key(DOWN, LEFT);
        assertEquals("Sporty", text(202));
        key(RIGHT);
        assertEquals("Casual", text(202));
        key(DOWN, DOWN, '5', FIRE);
        Pets.waitTop("ItemScreen");
        key(LEFT);
        assertEquals("Cat", text(202));
        key(RIGHT);
        assertEquals("Dog", text(202));
        key(DOWN, LEFT);
        assertEquals("Brown", text(202));
        assertEquals("[34/29]", shown());
    }

    @Test
    public void backKeepsTheSimAndLeavesToTheMainMenu() throws Exception {
        makeSim();
        key(DOWN, SOFT_RIGHT, SOFT_RIGHT); // coat page, type page, Sim creation
        Pets.waitTop("napoleonFish");
        assertEquals("Your name", text(201));
        assertEquals("l", text(202));
        key(SOFT_RIGHT, SOFT_RIGHT, UP, UP, UP);
        assertEquals("Body", text(201));
        key(SOFT_RIGHT);
        Pets.waitTop("redHeadedWoodpecker");
    }

    private static void openSim() throws Exception {
        key(FIRE);
        Pets.waitTop("napoleonFish");
    }

    /** New game, the Sim left as it is and named "l": ItemScreen on top. */
    private static void makeSim() throws Exception {
        openSim();
        key(DOWN, DOWN, DOWN, DOWN, '5', '5', '5', FIRE);
        Pets.waitTop("ItemScreen");
    }

    /**
     * Keys pressed and released one by one, each handled before the next. Pets.key returns before
     * MicroEmulator delivers the key, and GameApp.update clears pressedKeys at the end of a frame even when
     * the key came too late for the frame to see it: so each key goes down while the game's frames are held
     * (GameApp.paused, after two loop turns) and is let go once the game took it (pressedKeys back to 0).
     * Sim creation also ignores keys for two frames after it draws a page (pendingStep), as a person's pace
     * would not notice.
     */
    private static void key(int... keys) throws Exception {
        Object app = Pets.app();
        Field paused = app.getClass().getField("paused");
        Field lastTime = app.getClass().getSuperclass().getDeclaredField("lastTime");
        lastTime.setAccessible(true);
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        for (int k : keys) {
            Object s = Pets.top();
            if (s.getClass().getName().equals("napoleonFish")) {
                await(s, s.getClass().getDeclaredField("pendingStep"), 0, true);
            }
            paused.setBoolean(app, true);
            for (int turn = 0; turn < 2; turn++) {
                await(app, lastTime, lastTime.getLong(app), false);
            }
            d.keyPressed(k);
            await(app, app.getClass().getField("keyState"), 0, false);
            paused.setBoolean(app, false);
            await(app, app.getClass().getField("pressedKeys"), 0, true);
            d.keyReleased(k);
            await(app, app.getClass().getField("keyState"), 0, true);
        }
    }

    /** Waits until a field of o equals (or no longer equals) the value. */
    private static void await(Object o, Field f, long value, boolean equal) throws InterruptedException {
        f.setAccessible(true);
        if (!Midp.await(() -> {
            try {
                return (((Number) f.get(o)).longValue() == value) == equal;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 10000)) {
            throw new AssertionError(f.getName() + (equal ? " stays away from " : " stays at ") + value);
        }
    }

    /** The top scene's widget of that anchor. */
    private static Object child(int anchor) {
        for (Object c : children()) {
            if (((Number) Pets.get(c, "anchorX")).intValue() == anchor) {
                return c;
            }
        }
        throw new AssertionError("no anchor " + anchor);
    }

    private static List<Object> children() {
        Object list = Pets.get(Pets.top(), "children");
        Object[] e = (Object[]) Pets.get(list, "elements");
        return Arrays.asList(e).subList(0, ((Number) Pets.get(list, "size")).intValue());
    }

    private static String text(int anchor) {
        return Pets.text(Pets.get(child(anchor), "text"));
    }

    private static boolean enabled(int anchor) {
        return (Boolean) Pets.get(child(anchor), "enabled");
    }

    /** The Sim and pet sprites shown, as "sprite/palette", sorted. */
    private static String shown() {
        List<String> out = new ArrayList<>();
        for (Object c : children()) {
            int id = ((Number) Pets.get(c, "anchorY")).intValue();
            if (c.getClass().getName().equals("AnimatedSprite") && (Boolean) Pets.get(c, "enabled")
                    && ((id >= 21 && id <= 24) || id == 34 || id == 36)) {
                out.add(id + "/" + Pets.get(c, "loadPriority"));
            }
        }
        out.sort(null);
        return out.toString();
    }
}

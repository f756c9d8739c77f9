/*
 * Each case starts from the main menu of a game with no save and drives keys through
 * `SimCreationScreen` and `AdoptionScreen`. It reads the result from widget texts and enabled
 * flags by id, from the visible Sim and pet sprites, and from the save record's bytes. `openSim`
 * and `makeSim` bring the screens to a known point, and `sprites` reduces the top scene's children
 * to sorted sprite/palette pairs.
 */
package pets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Pets.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** A new game as the player makes it: the Sim (SimCreationScreen), the pet (AdoptionScreen), the main menu after. */
public class CreationTest {

    /**
     * Replaced by `menu` before every case, so each case sees the app of its own fresh start.
     */
    private Object app;

    /** Opens the main menu of a game with no save. */
    @Before
    public void menu() throws Exception {
        mainMenu(true);
        app = app();
    }

    @Test
    public void newGameMakesTheSim() throws Exception {
        openSim();
        // Widget 201 shows the current row's label and 202 its value.
        assertEquals("Body", shown(201));
        assertEquals("Man", shown(202));
        // Choosing Woman swaps sprites 21 and 22 for 23 and 24 while the palettes 9 and 25 stay
        // the same.
        assertEquals("[21/9, 22/25]", sprites());
        key(RIGHT);
        assertEquals("Woman", shown(202));
        assertEquals("[23/9, 24/25]", sprites());
        // Widget 301 is disabled on the first row and enabled from the second.
        assertFalse(enabled(301));
        key(DOWN);
        assertEquals("Skin", shown(201));
        assertTrue(enabled(301));
        assertEquals(get(child(top(), 311), "posY"), get(child(top(), 304), "posY"));
        // After these choices both palettes are one higher than at the start: 9 becomes 10 and 25
        // becomes 26.
        key(RIGHT, DOWN, DOWN, RIGHT, DOWN);
        assertEquals("Your name", shown(201));
        assertEquals("[23/10, 24/26]", sprites());
        assertFalse(enabled(300));
        // Multi-tap entry: three presses of 5 give "l", and one press of 6 starts a new letter
        // "m".
        key('5', '5', '5', '6');
        assertEquals("lm", shown(202));
        key(FIRE);
        waitTop("AdoptionScreen");
        // By the time `AdoptionScreen` is on top, the name and look are already stored in the app.
        assertEquals("lm", text(get(app, "newSimName")));
        assertArrayEquals(new int[] {1, 1, 0, 1}, (int[]) get(app, "simLook"));
    }

    @Test
    public void adoptionSavesThePetAndAsksWhereToGo() throws Exception {
        makeSim();
        assertEquals("Pet", shown(201));
        assertEquals("Dog", shown(202));
        assertEquals("[34/13]", sprites());
        key(RIGHT);
        assertEquals("Cat", shown(202));
        assertEquals("[36/30]", sprites());
        key(DOWN);
        assertEquals("Coat", shown(201));
        assertEquals("Ginger", shown(202));
        key(RIGHT);
        assertEquals("Grey", shown(202));
        assertEquals("[36/13]", sprites());
        key(DOWN);
        assertEquals("Pet's name", shown(201));
        key('2', '8'); // 8 types, it does not turn the page
        assertEquals("at", shown(202));
        key(FIRE);
        waitTop("MessageBox");
        assertEquals(122, get(top(), "kind"));
        assertEquals("Where shall we go?", shown(50));
        assertEquals("Home", shown(1));
        assertEquals("Park", shown(2));
        // Save layout as checked: byte 9 flags the pet, 10-20 hold the Sim name, 21-24 the four
        // look bytes, 26-36 the pet name. Bytes 37-38 hold 1 and 1, matching one RIGHT on the pet
        // row (Cat) and one on the coat row (Grey).
        byte[] save = record();
        assertEquals(1, save[9]); // a pet exists
        assertEquals("l", text(Arrays.copyOfRange(save, 10, 21)));
        assertArrayEquals(new byte[] {0, 0, 0, 0}, Arrays.copyOfRange(save, 21, 25));
        assertEquals("at", text(Arrays.copyOfRange(save, 26, 37)));
        assertArrayEquals(new byte[] {1, 1}, Arrays.copyOfRange(save, 37, 39));
        // DOWN selects Park, which is location 1.
        key(DOWN, FIRE); // Park: the in-game screen opens there
        room();
        assertEquals(1, call(app, "getLocation"));
    }

    @Test
    public void mainMenuShowsTheSimAndThePet() throws Exception {
        makeSim();
        // Cat with the default coat, named "at" by one press of 2 and one of 8.
        key(RIGHT, DOWN, DOWN, '2', '8', FIRE);
        waitTop("MessageBox");
        // The pause menu is opened by calling `showPauseMenu` directly while the location message
        // is up.
        between("showPauseMenu", app); // the pause menu (the in-game screen's), over the location choice
        assertEquals(35, num(waitTop("MessageBox"), "kind"));
        key(DOWN, DOWN, DOWN, FIRE); // Main menu
        waitTop("MainMenuScreen");
        // The main menu shows the Sim's two sprites and the cat at palette 30.
        assertEquals("[21/9, 22/25, 36/30]", sprites());
        assertEquals("at", shown(300));
        assertEquals("l", shown(302));
        assertTrue(enabled(202));
        assertFalse(enabled(400));
        // With a pet saved, the second menu item is 2, Continue.
        assertEquals(2, (int) items(top()).get(1)); // continue
    }

    @Test
    public void nameEntryTypesByRepeatedPresses() throws Exception {
        makeSim();
        // DOWN twice moves from the pet row to the name row, so FIRE submits an empty name.
        key(DOWN, DOWN, FIRE); // an empty name is refused
        waitTop("MessageBox");
        assertEquals("Please enter a name.", shown(50));
        key(FIRE);
        waitTop("AdoptionScreen");
        key('2', '2');
        assertEquals("b", shown(202));
        // Widget 3001 lists the key's letters, rotated so that the current letter comes first.
        assertEquals("bc2a", shown(3001)); // the key's letters, the current one first
        // A different key commits "b" and starts "d".
        key('3');
        assertEquals("bd", shown(202));
        key(LEFT, '4');
        assertEquals("gbd", shown(202));
        // Three RIGHT presses move back to the end, and SOFT_RIGHT deletes the last letter.
        key(RIGHT, RIGHT, RIGHT, SOFT_RIGHT);
        assertEquals("gb", shown(202));
        key(CLEAR, SOFT_RIGHT);
        assertEquals("", shown(202));
        assertEquals("Pet's name", shown(201)); // back only deleted
        // Back on an empty name moves up one row instead.
        key(SOFT_RIGHT);
        assertEquals("Coat", shown(201));
    }

    @Test
    public void choicesWrapAround() throws Exception {
        // LEFT on the first choice wraps from the first value to the last.
        openSim();
        key(LEFT);
        assertEquals("Woman", shown(202));
        key(DOWN, LEFT);
        assertEquals("Dark", shown(202));
        key(DOWN, LEFT);
        assertEquals("Sporty", shown(202));
        key(RIGHT);
        assertEquals("Casual", shown(202));
        // One press of 5 names the Sim "j" so that `AdoptionScreen` can open.
        key(DOWN, DOWN, '5', FIRE);
        waitTop("AdoptionScreen");
        key(LEFT);
        assertEquals("Cat", shown(202));
        key(RIGHT);
        assertEquals("Dog", shown(202));
        // LEFT on the first coat wraps to Brown, which is drawn with palette 29.
        key(DOWN, LEFT);
        assertEquals("Brown", shown(202));
        assertEquals("[34/29]", sprites());
    }

    @Test
    public void backKeepsTheSimAndLeavesToTheMainMenu() throws Exception {
        makeSim();
        key(DOWN, SOFT_RIGHT, SOFT_RIGHT); // coat page, type page, Sim creation
        waitTop("SimCreationScreen");
        assertEquals("Your name", shown(201));
        assertEquals("l", shown(202));
        // As on the pet page, the first back deletes "l" and the second moves up a row. Three UP
        // presses then reach Body, where back leaves to the main menu.
        key(SOFT_RIGHT, SOFT_RIGHT, UP, UP, UP);
        assertEquals("Body", shown(201));
        key(SOFT_RIGHT);
        waitTop("MainMenuScreen");
    }

    private static void openSim() throws Exception {
        key(FIRE);
        waitTop("SimCreationScreen");
    }

    /** New game, the Sim left as it is and named "l": AdoptionScreen on top. */
    private static void makeSim() throws Exception {
        openSim();
        // Four DOWN presses reach the name row, and three presses of 5 type "l".
        key(DOWN, DOWN, DOWN, DOWN, '5', '5', '5', FIRE);
        waitTop("AdoptionScreen");
    }

    /** The Sim and pet sprites shown, as "sprite/palette", sorted. */
    private static String sprites() {
        List<String> out = new ArrayList<>();
        // Only the first `children.size` entries of `elements` are live; the rest of the array is
        // ignored.
        Object[] e = (Object[]) get(top(), "children.elements");
        for (Object c : Arrays.asList(e).subList(0, num(top(), "children.size"))) {
            int id = num(c, "spriteId");
            // `getName` gives the bare name only for classes in the default package, so the match
            // is against that.
            if (c.getClass().getName().equals("AnimatedSprite") && (Boolean) get(c, "enabled")
                    && ((id >= 21 && id <= 24) || id == 34 || id == 36)) {
                out.add(id + "/" + get(c, "loadPriority"));
            }
        }
        // Sorting makes the result independent of the order of the children.
        out.sort(null);
        return out.toString();
    }
}

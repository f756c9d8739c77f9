/*
 * Checks the in-game pause menu, the saved record and the hidden key codes, each test starting
 * from petGame, a game with a pet. The pause menu is opened between frames with showPauseMenu and
 * then driven with keys. Saving is checked by quitting, reading the raw record from the record
 * store at fixed byte offsets, and starting again. One test alters a stored byte so loading is
 * refused, and the last types hidden codes on the options screen and watches the sound manager and
 * the memory flag.
 */
package pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testsupport.Pets.*;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import testsupport.Midp;

/** The pause menu (issue 6, job 5), saving (job 6) and the hidden sound and memory codes (job 7). */
public class PauseSaveTest {

    Object app;

    @Before
    public void open() throws Exception {
        app = petGame();
    }

    static Object soundManager() {
        return get(app(), "soundManager");
    }

    @Test
    public void thePauseMenuOpensOptionsAndHelpAndLeadsBackOrToTheMainMenu() throws Exception {
        // The main menu that lies under the pause menu, kept to tell a return to it from a rebuilt
        // menu.
        Object under = top();
        between("showPauseMenu", app);
        // Kind 35 is the pause menu: title item 50 and four rows.
        assertEquals(35, get(waitTop("MessageBox"), "kind"));
        assertEquals(List.of("Menu", "Continue", "Options", "Help", "Main menu"),
                List.of(shown(50), shown(1), shown(2), shown(3), shown(4)));
        key(DOWN, FIRE);
        waitTop("OptionsScreen");
        key(SOFT_RIGHT);
        waitTop("MessageBox");
        key(DOWN, FIRE);
        assertEquals(73, get(waitTop("ListMenuScreen"), "resourceId"));
        key(SOFT_RIGHT);
        waitTop("MessageBox");
        // From Help, two DOWNs pass Main menu and wrap round to Continue.
        key(DOWN, DOWN, FIRE); // round to Continue
        // Continue returns to the very screen that was under the menu.
        assertSame(under, waitTop("MainMenuScreen"));
        between("showPauseMenu", app);
        waitTop("MessageBox");
        // Main menu builds a new main menu and leaves only it on the stack.
        key(DOWN, DOWN, DOWN, FIRE);
        assertNotSame(under, waitTop("MainMenuScreen"));
        assertEquals(1, num(app, "sceneStack.size"));
    }

    @Test
    public void quittingSavesAndTheNextStartReadsBackMoneyGoalsThingsAndNames() throws Exception {
        call(app, "completeGoal", 0x1); // a goal done, level 1: ~10
        call(app, "applyActionCost", 13); // the blue rug: ~15
        call(app, "applyActionCost", 1); // canned food: ~5
        key(SOFT_RIGHT);
        waitTop("MessageBox");
        key(DOWN, FIRE); // quit: yes (the game ends as it handles it)
        assertTrue(Midp.await(Midp::destroyed, 5000));
        // The record is 315 bytes, read big-endian as ByteBuffer does by default. It holds the int
        // 20 at 0, the level at 9, 11-byte name fields at 10 and 26, and money at 42.
        ByteBuffer r = ByteBuffer.wrap(record());
        assertEquals(315, r.capacity());
        assertEquals(20, r.getInt(0));
        assertEquals(1, r.get(9));
        assertEquals("rex", text(Arrays.copyOfRange(r.array(), 10, 21)));
        assertEquals("fido", text(Arrays.copyOfRange(r.array(), 26, 37)));
        // Money 25, plus 10 for the goal, minus 15 and 5 for the purchases, gives 15, which
        // getMoney returns after the restart.
        assertEquals(25 + 10 - 15 - 5, r.getInt(42));
        assertEquals(1, r.getInt(58));
        assertEquals(0x20, r.getInt(198));
        assertEquals(14, r.getInt(206)); // stock 1
        assertEquals(List.of(0x3, 0x1, 0x1, 0x1), List.of(r.getInt(282), r.getInt(286), r.getInt(290), r.getInt(294)));
        assertEquals(List.of(0x2, 0x10001, 0x20001, 0x30001),
                List.of(r.getInt(298), r.getInt(302), r.getInt(306), r.getInt(310)));
        // start reads the record back into a new game.
        app = start();
        assertTrue((Boolean) call(app, "hasPet"));
        assertEquals(15, number("getMoney"));
        assertEquals(1, number("getLevelIndex"));
        assertEquals(0x2, number("getActiveGoal", 0));
        assertEquals(14, number("getStock", 1));
        assertTrue((Boolean) call(app, "hasUnlock", 0x20));
        assertEquals("fido", text(call(app, "getPetName")));
    }

    @Test
    public void aRecordWithoutTheCheckValueIsNotLoaded() throws Exception {
        // Opens the existing store without creating one; record 1 holds the save.
        RecordStore rs = RecordStore.openRecordStore("simpets", false);
        byte[] r = rs.getRecord(1);
        // Byte 3 is the low byte of the big-endian int at 0, so 20 becomes 21.
        r[3] = 21;
        rs.setRecord(1, r, 0, r.length);
        rs.closeRecordStore();
        call(app, "loadGame");
        assertFalse((Boolean) call(app, "hasPet"));
        // The record is refused, so the game keeps first-run values: no pet, money 0, sound on.
        assertEquals(0, number("getMoney"));
        assertTrue(flag(1)); // sound on again, as on a first run
    }

    @Test
    public void hiddenCodesPlayTheSoundsInTurnAndShowTheFreeMemory() throws Exception {
        key(DOWN, FIRE); // Options (no Continue: the menu was built before the pet)
        waitTop("OptionsScreen");
        assertFalse((Boolean) call(soundManager(), "isBusy")); // sound is off: no music
        // The code star, hash, 1 plays the first sound; star, hash, 3 plays the sounds one after
        // another; four stars turn on the memory display.
        key('*', '#', '1');
        assertTrue((Boolean) call(soundManager(), "isPlaying", 85)); // the first sound (95, the music, is skipped)
        key('*', '#', '3');
        assertTrue(Midp.await(() -> (Boolean) call(soundManager(), "isPlaying", 87), 5000)); // one after another
        assertFalse((Boolean) get(app, "showMemory"));
        key('*', '*', '*', '*');
        assertTrue((Boolean) get(app, "showMemory"));
    }
}

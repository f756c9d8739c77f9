package pets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static pets.GoalsTest.num;
import static pets.GoalsTest.text;
import static testsupport.Pets.DOWN;
import static testsupport.Pets.FIRE;
import static testsupport.Pets.SOFT_RIGHT;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import testsupport.Midp;
import testsupport.Pets;

/** The pause menu (issue 6, job 5), saving (job 6) and the hidden sound and memory codes (job 7). */
public class PauseSaveTest {

    Object app;

    @Before
    public void start() throws Exception {
        app = GoalsTest.petGame();
    }

    static Object ticker() {
        return Pets.get(Pets.app(), "ticker");
    }

    static ByteBuffer record() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("simpets", false);
        try {
            return ByteBuffer.wrap(rs.getRecord(1));
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void thePauseMenuOpensOptionsAndHelpAndLeadsBackOrToTheMainMenu() throws Exception {
        Object under = Pets.top();
        Pets.call(app, "beginNewGame");
        assertEquals(35, Pets.get(Pets.waitTop("MapLayer"), "kind"));
        assertEquals(List.of("Menu", "Continue", "Options", "Help", "Main menu"),
                List.of(text(50), text(1), text(2), text(3), text(4)));
        Pets.key(DOWN, FIRE);
        Pets.waitTop("MenuController");
        Pets.key(SOFT_RIGHT);
        Pets.waitTop("MapLayer");
        Pets.key(DOWN, FIRE);
        assertEquals(73, Pets.get(Pets.waitTop("ListMenuScreen"), "resourceId"));
        Pets.key(SOFT_RIGHT);
        Pets.waitTop("MapLayer");
        Pets.key(DOWN, DOWN, FIRE); // round to Continue
        assertSame(under, Pets.waitTop("redHeadedWoodpecker"));
        Pets.call(app, "beginNewGame");
        Pets.waitTop("MapLayer");
        Pets.key(DOWN, DOWN, DOWN, FIRE);
        assertNotSame(under, Pets.waitTop("redHeadedWoodpecker"));
        assertEquals(1, ((Number) Pets.get(app, "sceneStack.size")).intValue());
    }

    @Test
    public void quittingSavesAndTheNextStartReadsBackMoneyGoalsThingsAndNames() throws Exception {
        Pets.call(app, "tryUseItem", 0x1); // a goal done, level 1: ~10
        Pets.call(app, "applyActionCost", 13); // the blue rug: ~15
        Pets.call(app, "applyActionCost", 1); // canned food: ~5
        Pets.key(SOFT_RIGHT);
        Pets.waitTop("MapLayer");
        Pets.key(DOWN);
        Midp.key(FIRE); // quit: yes (the game ends as it handles it)
        assertTrue(Midp.await(Midp::destroyed, 5000));
        ByteBuffer r = record();
        assertEquals(315, r.capacity());
        assertEquals(20, r.getInt(0));
        assertEquals(1, r.get(9));
        assertEquals("rex", Pets.text(Arrays.copyOfRange(r.array(), 10, 21)));
        assertEquals("fido", Pets.text(Arrays.copyOfRange(r.array(), 26, 37)));
        assertEquals(25 + 10 - 15 - 5, r.getInt(42));
        assertEquals(1, r.getInt(58));
        assertEquals(0x20, r.getInt(198));
        assertEquals(14, r.getInt(206)); // stock 1
        assertEquals(List.of(0x3, 0x1, 0x1, 0x1), List.of(r.getInt(282), r.getInt(286), r.getInt(290), r.getInt(294)));
        assertEquals(List.of(0x2, 0x10001, 0x20001, 0x30001),
                List.of(r.getInt(298), r.getInt(302), r.getInt(306), r.getInt(310)));
        app = Pets.start();
        assertTrue((Boolean) Pets.call(app, "isAwake"));
        assertEquals(15, num("getEnergy"));
        assertEquals(1, num("getLevelIndex"));
        assertEquals(0x2, num("getEquipped", 0));
        assertEquals(14, num("getPlacement", 1));
        assertTrue((Boolean) Pets.call(app, "hasUnlock", 0x20));
        assertEquals("fido", Pets.text(Pets.call(app, "getOwnerName")));
    }

    @Test
    public void aRecordWithoutTheCheckValueIsNotLoaded() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("simpets", false);
        byte[] r = rs.getRecord(1);
        r[3] = 21;
        rs.setRecord(1, r, 0, r.length);
        rs.closeRecordStore();
        Pets.call(app, "loadGame");
        assertFalse((Boolean) Pets.call(app, "isAwake"));
        assertEquals(0, num("getEnergy"));
        assertTrue((Boolean) Pets.call(app, "hasFlag", 1)); // sound on again, as on a first run
    }

    @Test
    public void hiddenCodesPlayTheSoundsInTurnAndShowTheFreeMemory() throws Exception {
        Pets.key(DOWN, FIRE); // Options (no Continue: the menu was built before the pet)
        Pets.waitTop("MenuController");
        assertFalse((Boolean) Pets.call(ticker(), "isBusy")); // sound is off: no music
        Pets.key('*', '#', '1');
        assertTrue((Boolean) Pets.call(ticker(), "isPlaying", 85)); // the first sound (95, the music, is skipped)
        Pets.key('*', '#', '3');
        assertTrue(Midp.await(() -> (Boolean) Pets.call(ticker(), "isPlaying", 87), 5000)); // one after another
        assertFalse((Boolean) Pets.get(app, "showMemory"));
        Pets.key('*', '*', '*', '*');
        assertTrue((Boolean) Pets.get(app, "showMemory"));
    }
}

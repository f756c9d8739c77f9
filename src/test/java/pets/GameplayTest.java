package pets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pets.WorldTest.*;
import static testsupport.Pets.*;

import java.nio.ByteBuffer;

import org.junit.Test;

import testsupport.Midp;

/** What the in-game screen leads to (issue 6): games, status, shop, pause menu, saving. */
public class GameplayTest {

    /** Plays the game the code starts (a pet command), matching the first `right` arrows; returns the grade text. */
    static String play(Object s, int code, int right) {
        // A pet command code starts the game, and round 0 means it has begun.
        between("act", s, code);
        assertTrue("the game starts", until(() -> num(s, "round") == 0, 20000));
        // The first `right` rounds are answered correctly and the rest wrong. For example, right =
        // 3 scores 3 of 4.
        for (int r = 0; r < 4; r++) {
            answer(s, r, r < right);
        }
        return grade();
    }

    /** Presses an arrow for the round (again if an event message took the key first). */
    static void answer(Object s, int round, boolean right) {
        // This loops because an event message can take the key press. dismiss closes the message
        // before the arrow is pressed again.
        while (num(s, "round") == round) {
            dismiss();
            // Arrow 0 is the left arrow. LEFT is pressed when it is 0 and the answer should match,
            // or when it is not 0 and should miss.
            press(num(s, "arrow") == 0 == right ? LEFT : RIGHT);
            Midp.await(() -> num(s, "round") != round || message(), 1000);
        }
    }

    /** The grade's message, once it shows (other event messages before it are closed). */
    static String grade() {
        // Any other event message is closed with FIRE until the grade shows.
        while (true) {
            assertTrue(Midp.await(() -> idle() && message(), 3000));
            String t = text(get(waitTop("MessageBox"), "messageText.text")); // settled: it may still be loading
            if (t.contains("scored")) {
                return t;
            }
            key(FIRE);
        }
    }

    static boolean goal(int code) {
        return (Boolean) call(app(), "isGoalActive", code);
    }

    /**
     * This reads n big-endian ints from `at`. For example, at 70 with n 5 reads bytes 70 to 89.
     */
    static int[] saved(byte[] record, int at, int n) {
        int[] v = new int[n];
        ByteBuffer b = ByteBuffer.wrap(record);
        for (int i = 0; i < n; i++) {
            v[i] = b.getInt(at + 4 * i);
        }
        return v;
    }

    @Test
    public void aRaceIsPlayedWithTheArrowKeysAndItsGradeRaisesTheNeed() throws Exception {
        Object s = roomGame();
        int social = need(s, 4);
        choose(s, 2300); // the pet's menu: Race
        assertTrue(until(() -> num(s, "round") == 0, 5000));
        for (int r = 0; r < 4; r++) {
            // The button for the shown arrow must be enabled.
            assertTrue((Boolean) get(get(s, num(s, "arrow") == 0 ? "play.leftBtn" : "play.rightBtn"), "enabled"));
            answer(s, r, true);
        }
        assertEquals("rex scored 4 of 4!", grade());
        assertTrue(need(s, 4) > social);
        // Activity 0 means the pet is idle again after the race.
        assertEquals(0, num(pet(s), "activity"));
    }

    @Test
    public void theStatusScreenTheShopAndThePauseMenuOpenFromTheRoomAndCloseBackToIt() throws Exception {
        roomGame();
        press('1');
        waitTop("PetStatusScreen");
        key(SOFT_RIGHT);
        waitTop("GameplayScreen");
        press('3');
        waitTop("ShopMenu");
        key(SOFT_RIGHT);
        waitTop("GameplayScreen");
        press(SOFT_RIGHT);
        assertEquals(35, num(waitTop("MessageBox"), "kind"));
        key(FIRE); // Continue
        waitTop("GameplayScreen");
        // an event message leads to the pause menu too (its right soft key is Menu)
        between("commitCommand", app(), 222);
        // Kind 2000 is an event message.
        assertEquals(2000, num(waitTop("MessageBox"), "kind"));
        key(SOFT_RIGHT);
        assertEquals(35, num(waitTop("MessageBox"), "kind"));
        key(DOWN, DOWN, DOWN, FIRE); // Main menu
        waitTop("MainMenuScreen");
    }

    @Test
    public void leavingSavesThePetAndContinueBringsItBackAsItWas() throws Exception {
        Object s = roomGame();
        dismiss();
        between("act", s, 1300); // one of the 14 dry food
        press(SOFT_RIGHT);
        waitTop("MessageBox");
        key(DOWN, DOWN, DOWN, FIRE); // Main menu
        waitTop("MainMenuScreen");
        Object app = app();
        int[] needs = new int[5];
        for (int i = 0; i < 5; i++) {
            needs[i] = (Integer) call(app, "getNeed", i);
        }
        byte[] r = record();
        assertArrayEquals(needs, saved(r, 70, 5));
        // The stock of 14 dry food drops to 13 after one is used.
        assertEquals(13, saved(r, 202, 1)[0]);
        key(DOWN, FIRE); // Continue
        Object again = room();
        int[] now = (int[]) get(pet(again), "needs");
        for (int i = 0; i < 5; i++) {
            // A tolerance of 400 allows for the needs falling while the screens change.
            assertTrue(Math.abs(needs[i] - now[i]) < 400); // less than a second of falling
        }
        assertEquals(13, call(app, "getStock", 0));
        assertEquals("rex", text(call(app, "getPetName")));
    }

    // ---------------------------------------------------------------- the rules underneath

    @Test
    public void theGradeCountsTheArrowsMatchedAndOnlyAFullGradePaysItsGoal() throws Exception {
        Object s = roomGame();
        dismiss();
        between("completeGoal", app(), 0x20001); // a goal done; the next in its row, winning a game, is set
        assertTrue(goal(0x20002));
        int done = (Integer) call(app(), "getExperience");
        assertEquals("rex scored 3 of 4!", play(s, 2200, 3));
        // A grade of 3 of 4 leaves the goal active. Only 4 of 4 completes it and adds one
        // experience.
        assertTrue(goal(0x20002));
        dismiss();
        assertEquals("rex scored 4 of 4!", play(s, 2200, 4));
        assertFalse(goal(0x20002));
        assertEquals(done + 1, call(app(), "getExperience"));
    }

    @Test
    public void theSaveRecordIsWrittenWhenPausedAndClosedAndReadBackOnTheNextStart() throws Exception {
        Object s = roomGame();
        dismiss();
        Object app = app();
        between("act", s, 1300); // one of the 14 dry food
        call(app, "pauseApp"); // the canvas hidden
        byte[] r = record();
        assertEquals(13, saved(r, 202, 1)[0]);
        assertArrayEquals((int[]) get(pet(s), "needs"), saved(r, 70, 5));
        call(app, "resumeApp");
        between("act", s, 1300);
        ((int[]) get(pet(s), "itemScores"))[6] = 12345;
        assertTrue(Midp.await(() -> (Integer) call(app, "getItemScore", 6) == 12345, 2000)); // the game follows the pet
        start(); // closing the bundle saves, the next start reads it back
        // Two dry food have been used from 14.
        assertEquals(12, call(app(), "getStock", 0));
        assertEquals(12345, call(app(), "getItemScore", 6));
    }
}

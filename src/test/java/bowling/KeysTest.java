/*
 * Checks how device key codes reach the game: the canvas's mapKey table, the soft keys and CLEAR
 * acting as select and back, auto-repeat timing under a frozen clock, and suspension while the
 * canvas is hidden. Each test starts from a first run and reads fields of the engine, canvas and
 * host after sending keys.
 */
package bowling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static testsupport.Bowling.*;
import static testsupport.Pets.call;
import static testsupport.Pets.get;
import static testsupport.Pets.num;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import testsupport.Midp;

/** Keys reach the game as MainCanvas maps them, repeat while held; hiding pauses, showing resumes. */
public class KeysTest {

    @Test
    public void theCanvasMapsDeviceKeysToTheGamesCodes() throws Exception {
        firstRun();
        int[] device = {UP, DOWN, LEFT, RIGHT, FIRE, SOFT_LEFT, SOFT_RIGHT, CLEAR, '*', '#', '0', '5', '9'};
        List<Integer> codes = new ArrayList<>();
        for (int k : device) {
            codes.add((Integer) call(canvas(), "mapKey", k));
        }
        // Arrow, fire and soft keys get fixed codes. The digits shown map to 7 plus the digit, so
        // '5' gives 12 and '9' gives 16.
        assertEquals(List.of(1, 2, 3, 4, 24, 20, 22, 23, 17, 18, 7, 12, 16), codes);
    }

    @Test
    public void theLeftSoftKeySelectsAsFireDoesAndClearLeavesAsTheRightSoftKey() throws Exception {
        Object prompt = list(firstRun());
        choose(prompt, 124); // No
        key(SOFT_LEFT);
        screen(TITLE);
        // SOFT_LEFT confirmed No just as FIRE does, so the mask is 0.
        assertEquals(0, num(get(engine(), "profile"), "pinMask"));
        firstRun(); // Exit on the right soft key
        key(CLEAR);
        assertTrue(Midp.await(Midp::destroyed, 10000));
    }

    @Test
    public void aHeldKeyRepeatsAfter350msThenEvery150msUntilReleased() throws Exception {
        pick("pt-BR", true);
        Object list = list(screen(LANGUAGE));
        freeze();
        press(DOWN);
        assertEquals(1, num(list, "selected"));
        // Waiting until the engine has a timeout scheduled makes the advances below count from
        // that tick.
        assertTrue(await(() -> num(engine(), "timeout") != Integer.MAX_VALUE, 10000)); // a tick since the press
        int[] steps = {340, 20, 140, 20};
        List<Integer> seen = new ArrayList<>();
        for (int ms : steps) {
            advance(ms);
            seen.add(num(list, "selected"));
        }
        // Cumulative times of 340, 360, 500 and 520 ms give selections 1, 2, 2 and 3. So the first
        // repeat lands between 340 and 360 ms, and the next between 500 and 520 ms.
        assertEquals(List.of(1, 2, 2, 3), seen);
        release(DOWN);
        // After release no further repeat fires, even a full second later.
        advance(1000);
        assertEquals(3, num(list, "selected"));
    }

    @Test
    public void hidingTheCanvasPausesTheGameAndShowingItResumes() throws Exception {
        Object list = list(firstRun());
        Object host = host();
        Object audio = statCall("GameObject", "getAudioSystem");
        assertFalse((Boolean) get(audio, "silenced"));
        hide();
        assertTrue(await(() -> (Boolean) get(host, "suspended"), 10000));
        assertTrue((Boolean) get(engine(), "paused"));
        assertTrue((Boolean) get(audio, "silenced"));
        int time = num(canvas(), "lastTime");
        // lastTime must stay unchanged for 300 ms, which shows the loop does not tick while
        // hidden.
        assertFalse(Midp.await(() -> num(canvas(), "lastTime") != time, 300)); // no tick
        show();
        assertTrue(await(() -> !(Boolean) get(host, "suspended"), 10000));
        assertFalse((Boolean) get(engine(), "paused"));
        assertFalse((Boolean) get(audio, "silenced"));
        assertTrue(Midp.await(() -> num(canvas(), "lastTime") != time, 10000));
        key(UP);
        // The prompt lists No (124) before Yes (123) and starts on Yes. UP reaching 124 therefore
        // shows that keys are handled again after resuming.
        assertEquals(124, selected(list));
    }
}
